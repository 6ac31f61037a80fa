package cn.zaldanex.market.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Lets an activity embedded by LocalActivityManager see its real parent and finish through it,
 * as Android does; Robolectric's own shadow drops both.
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
	@RealObject
	private Activity real;

	@Implementation
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(real, "mParent");
	}

	@Implementation
	protected void finish() {
		super.finish();
		Activity parent = ReflectionHelpers.getField(real, "mParent");
		if (parent != null) {
			parent.finishFromChild(real);
		}
	}
}
