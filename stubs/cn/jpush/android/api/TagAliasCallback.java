// Stand-in for the push service's alias/tags callback (its Android SDK is not served as a jar).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

	void gotResult(int responseCode, String alias, Set<String> tags);
}
