package cn.zaldanex.market.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets TabHost and its TabSpec run as in Android, so tab contents are really started. */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class HostTabSpec {
	}
}
