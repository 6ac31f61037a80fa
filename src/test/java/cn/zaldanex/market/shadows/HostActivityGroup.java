package cn.zaldanex.market.shadows;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Lets ActivityGroup's own code run (Robolectric's shadow replaces it). */
@Implements(ActivityGroup.class)
public class HostActivityGroup extends HostActivity {
}
