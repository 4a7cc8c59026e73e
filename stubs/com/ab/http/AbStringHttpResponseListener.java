// Stand-in for the AndBase library's HTTP answer listener, which no registry serves:
// the four callbacks that AbHttpUtil.post gives, as the app's screens override them.
package com.ab.http;

public abstract class AbStringHttpResponseListener {

	public abstract void onStart();

	public abstract void onFinish();

	public abstract void onSuccess(int statusCode, String content);

	public abstract void onFailure(int statusCode, String content, Throwable error);
}
