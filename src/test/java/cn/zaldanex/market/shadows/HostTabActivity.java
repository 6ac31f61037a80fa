package cn.zaldanex.market.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Lets TabActivity's own code run (Robolectric's shadow replaces it). */
@Implements(TabActivity.class)
public class HostTabActivity extends HostActivityGroup {
}
