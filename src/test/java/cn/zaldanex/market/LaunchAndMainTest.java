/*
 * Robolectric tests of the splash launch and the main tab screen. They check that the launcher
 * shortcut is sent once, the update service starts, download rows left at status 0 without a
 * running task are reset, and MainPage opens after one second. They also check the tab labels and
 * icons, the about and feedback menu items, and the exit dialog. Confirming that dialog finishes
 * the app, empties the icon cache and starts the exit service.
 */
package cn.zaldanex.market;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static cn.zaldanex.market.Phone.home;
import static cn.zaldanex.market.Phone.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import cn.zaldanex.market.service.CheckUpdateService;
import cn.zaldanex.market.service.ExitAppService;

/** Launch and the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndMainTest {

	@Test
	public void launchAddsShortcutOnceResetsStaleRowAndOpensMainAfterOneSecond() {
		Application app = Phone.setUp();
		// Both rows start at status 0; only goods 2 gets a registered task below, so only goods 1
		// should be reset.
		DownloadTest.seed("2", null, "0", null);
		DownloadTest.seed("1", null, "0", null);
		((MarketApplication) app).addDownloadTask("2", new DownloadAsyncTask(app));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// t0 anchors the splash timer, so the idle below lands 1 ms short of one second.
		long t0 = SystemClock.uptimeMillis();
		Activity splash = Robolectric.buildActivity(MySplashScreen.class, launcher).setup().get();
		assertEquals(1, shortcuts(app));
		assertEquals(CheckUpdateService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t0 + 999 - SystemClock.uptimeMillis()));
		assertFalse(splash.isFinishing());
		// One more millisecond reaches exactly 1000 ms, and the splash finishes and starts
		// MainPage.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(splash.isFinishing());
		assertEquals(MainPage.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Row 1, which has no task, becomes 1; row 2 keeps 0 because its task is registered.
		Phone.waitUntil(() -> "1".equals(DownloadTest.record("1")[0]));
		assertEquals("0", DownloadTest.record("2")[0]);

		// A second launch must not broadcast another shortcut.
		Phone.launch();
		assertEquals(1, shortcuts(app));
	}

	@Test
	public void mainScreenShowsTabsMenuAndAsksBeforeQuitting() throws Exception {
		MarketApplication app = Phone.setUp();
		MainPage main = Phone.launch();
		TabWidget tabs = main.getTabWidget();
		String[] titles = { "首页", "分类", "搜索", "管理" };
		int[] icons = { R.drawable.home, R.drawable.category, R.drawable.search, R.drawable.mgmt };
		for (int i = 0; i < 4; i++) {
			View tab = tabs.getChildTabViewAt(i);
			assertEquals(titles[i], text(tab, R.id.tv_name));
			ImageView icon = (ImageView) tab.findViewById(R.id.image_icon);
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}

		// The about dialog's text ends with the installed versionName.
		shadowOf((Activity) main).clickMenuItem(R.id.menu_about);
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertTrue(text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), R.id.text_content)
				.endsWith(version));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf((Activity) main).clickMenuItem(R.id.menu_feedback);
		// The feedback item is checked through the log line it writes.
		assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream()
				.anyMatch(l -> l.msg.startsWith("openFeedbackActivity")));

		IndexList home = Phone.home(main);
		File cache = new File(app.getCacheDir(), "app_icons");
		// Every featured tile and row shows its icon, so no icon is still on its way into the cache.
		ListView lv = home.getListView();
		Phone.waitUntil(() -> lv.getChildCount() > 1 && Phone.iconsShown(lv, R.id.iv_icon)
				&& Phone.iconsShown((ViewGroup) home.findViewById(R.id.llayout_image_list), R.id.iv_image));
		// Icons shown on screen have been written to the app_icons cache directory.
		assertTrue(cache.list().length > 0);
		back(home);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗?", shadowOf(exit).getMessage());
		// The negative button only closes the dialog; the main screen stays.
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertFalse(main.isFinishing());
		back(home);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// Destroying MainPage after the confirmed exit empties the icon cache directory.
		new Instrumentation().callActivityOnDestroy(main);
		assertEquals(0, cache.list().length);
		Intent exitIntent = shadowOf(app).getNextStartedService();
		// Other started services are skipped until the ExitAppService intent.
		while (!ExitAppService.class.getName().equals(exitIntent.getComponent().getClassName())) {
			exitIntent = shadowOf(app).getNextStartedService();
		}
		assertEquals("exit_app", exitIntent.getAction());
	}

	static void back(Activity shown) {
		// Only the key-down event is sent; idling then runs whatever the back handling posted.
		shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts the broadcasts that carry the launcher's INSTALL_SHORTCUT action.
	 */
	private static long shortcuts(Application app) {
		return shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
	}
}
