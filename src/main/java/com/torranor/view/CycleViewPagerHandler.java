/*
 * Handler that keeps a Context and adds no message handling itself.
 */
package com.torranor.view;

import android.content.Context;
import android.os.Handler;

public class CycleViewPagerHandler extends Handler
{
	Context context;

	public CycleViewPagerHandler(Context context)
	{
		this.context = context;
	}

}
