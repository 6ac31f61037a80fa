package cn.zaldanex.market;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import cn.zaldanex.market.service.CheckUpdateService;
import stubs.MarketServer;

/**
 * The phone of README's start: the market stand-in up, a connected network, an IMEI and free
 * storage; launch() opens the app from its launcher as a user does.
 */
public final class Phone {
	public static final String IMEI = "860000000000001";

	public static MarketApplication setUp() {
		MarketServer.start();
		MarketServer.reset();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
		setFreeSpace(100L << 20);
		return (MarketApplication) app;
	}

	public static void setFreeSpace(long bytes) {
		int blocks = (int) (bytes / 4096);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks + 1, blocks, blocks);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks + 1, blocks, blocks);
	}

	/** The launcher's intent to the splash screen, its 1000 ms, then the MainPage it starts. */
	public static MainPage launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(MySplashScreen.class, launcher).setup().get();
		Intent service = shadowOf(app).getNextStartedService();
		assertTrue(service.getComponent().getClassName().equals(CheckUpdateService.class.getName()));
		Robolectric.buildService(CheckUpdateService.class, service).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(splash.isFinishing());
		Intent main = shadowOf(app).getNextStartedActivity();
		while (main != null && !MainPage.class.getName().equals(main.getComponent().getClassName())) {
			main = shadowOf(app).getNextStartedActivity();
		}
		return Robolectric.buildActivity(MainPage.class, main).setup().get();
	}

	/** Lets the main looper and the app's background work run until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static IndexList home(MainPage main) {
		Index index = (Index) ((ActivityStack) main.getCurrentActivity()).getCurrentActivity();
		return (IndexList) index.getCurrentActivity();
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Each child's image view of this id shows a loaded image, not none or the placeholder. */
	public static boolean iconsShown(ViewGroup parent, int id) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			ImageView icon = (ImageView) parent.getChildAt(i).findViewById(id);
			if (icon != null && (icon.getDrawable() == null
					|| shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.app_empty_icon)) {
				return false;
			}
		}
		return true;
	}
}
