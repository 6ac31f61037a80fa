/*
 * Tests the update path from launch. CheckUpdateService registers the device with MarketServer
 * and, when a newer version exists, starts an Action.NewVersion activity that resolves to Update,
 * whose dialog downloads the apk and opens it. run builds a service, starts one command and waits
 * until the service stops itself. checkUpdate also joins threads whose class name starts with
 * CheckUpdateService's, so the version check has ended before any assertion. ExitAppService is
 * shown to mark the device offline only for the intent MainPage starts when destroyed.
 */
package cn.zaldanex.market;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import cn.zaldanex.market.data.Prefs;
import cn.zaldanex.market.service.CheckUpdateService;
import cn.zaldanex.market.service.ExitAppService;
import stubs.MarketServer;

/** The update check, Update's dialog and the exit service. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private Application app;

	@Before
	public void setUp() {
		app = Phone.setUp();
	}

	private static void run(Class<? extends Service> c, Intent intent) {
		Service s = Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
		Phone.waitUntil(() -> shadowOf(s).isStoppedBySelf());
	}

	/** Runs CheckUpdateService with the intent the splash screen starts it with, and its version check thread. */
	private void checkUpdate() throws InterruptedException {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The splash screen is built only so that it starts CheckUpdateService; that service
		// intent is taken below.
		Robolectric.buildActivity(MySplashScreen.class, launcher).setup();
		run(CheckUpdateService.class, shadowOf(app).getNextStartedService());
		// Threads are matched by class-name prefix, which also covers nested and anonymous classes
		// of the service.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(CheckUpdateService.class.getName())) {
				t.join();
			}
		}
	}

	private Intent nextStarted(String action) {
		Intent[] it = new Intent[1];
		// Drains started activities, skipping any with another action, until one has the given
		// action; waitUntil fails the test on timeout.
		Phone.waitUntil(() -> (it[0] = shadowOf(app).getNextStartedActivity()) != null && action.equals(it[0].getAction()));
		return it[0];
	}

	/** Update as the manifest resolves the check's intent to it, with its dialog. */
	private AlertDialog openUpdate() throws InterruptedException {
		checkUpdate();
		Intent it = nextStarted("Action.NewVersion");
		// The custom action must resolve through the manifest to Update, which is then built from
		// that same intent.
		assertEquals(Update.class.getName(), app.getPackageManager().resolveActivity(it, 0).activityInfo.name);
		Robolectric.buildActivity(Update.class, it).setup();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private File[] apks() {
		return app.getFilesDir().listFiles((d, n) -> n.endsWith(".apk"));
	}

	@Test
	public void updateCheckRegistersAndUpdateInstallsNewVersion() throws Exception {
		AlertDialog dialog = openUpdate();
		// The check registered the device, and the server records its state as "1".
		assertEquals("1", MarketServer.deviceState(Phone.IMEI));
		assertEquals("1.1版本更新", shadowOf(dialog).getTitle().toString());
		assertTrue(((TextView) dialog.findViewById(R.id.tv_desc)).getText().toString().startsWith("1.1 版更新内容"));
		dialog.findViewById(R.id.dialog_btn1).performClick();
		File apk = new File(nextStarted(Intent.ACTION_VIEW).getData().getPath());
		// The file opened by ACTION_VIEW must match the served apk's size.
		assertEquals(new File("stubs/files/market.apk").length(), apk.length());
		Phone.waitUntil(() -> dialog.getOwnerActivity().isFinishing());
		// The progress bar's final value equals the file's byte count.
		assertEquals(apk.length(), ((ProgressBar) dialog.findViewById(R.id.pbar_download)).getProgress());
	}

	@Test
	public void checkRegistersOnceOnSuccessAndOffersOnlyNewerVersion() throws Exception {
		// While the server fails, no IMEI is saved in Prefs.
		MarketServer.setFailing(true);
		checkUpdate();
		assertEquals("", new Prefs(app).getImei());
		MarketServer.setFailing(false);
		ShadowBuild.setManufacturer("Sony Ericsson");
		// The second check runs with the installed version equal to the served 1.1: it registers,
		// saves the IMEI and sends the manufacturer as iandroid_id.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
		checkUpdate();
		assertEquals(Phone.IMEI, new Prefs(app).getImei());
		assertEquals("1", MarketServer.deviceState(Phone.IMEI));
		assertEquals("Sony Ericsson", MarketServer.devices().get(Phone.IMEI).get("iandroid_id"));
		MarketServer.devices().clear();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
		// With the IMEI already saved, this check registers nothing; with version 1.0 it offers
		// 1.1 exactly once.
		checkUpdate();
		assertTrue(MarketServer.devices().isEmpty());
		assertEquals("1.1", nextStarted("Action.NewVersion").getStringExtra("version"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void updateCancelStopsDownloadAndShortSpaceOrErrorReplyEnds() throws Exception {
		// A 1000 ms delay keeps the download open, so the cancel lands mid-transfer.
		MarketServer.setDelayMillis(1000);
		AlertDialog dialog = openUpdate();
		dialog.findViewById(R.id.dialog_btn1).performClick();
		Phone.waitUntil(() -> apks().length > 0);
		dialog.findViewById(R.id.dialog_btn2).performClick();
		assertTrue(dialog.getOwnerActivity().isFinishing());
		// The wait ends when the partial apk is gone or an activity was started; the next line
		// requires that none was started.
		Phone.waitUntil(() -> apks().length == 0 || shadowOf(app).peekNextStartedActivity() != null);
		assertNull(shadowOf(app).getNextStartedActivity());

		MarketServer.setDelayMillis(0);
		// 10 bytes gives 10 / 4096 = 0 free blocks, so the download is refused with a toast and
		// the button is enabled again.
		Phone.setFreeSpace(10);
		dialog = openUpdate();
		Button download = (Button) dialog.findViewById(R.id.dialog_btn1);
		download.performClick();
		Phone.waitUntil(() -> download.isEnabled());
		assertEquals("存储空间不足", ShadowToast.getTextOfLatestToast());
		Phone.setFreeSpace(100L << 20);
		// A 500 reply for the file ends the download with no installer intent.
		MarketServer.setFileStatus(500);
		download.performClick();
		Phone.waitUntil(() -> download.isEnabled());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void exitMarksDeviceOfflineOnlyForExitAction() throws Exception {
		checkUpdate();
		// A service intent with another action leaves the device state at "1".
		run(ExitAppService.class, new Intent(app, ExitAppService.class).setAction("other"));
		assertEquals("1", MarketServer.deviceState(Phone.IMEI));
		// Destroying MainPage starts ExitAppService with the exit intent, which sets the device
		// state to "0".
		Robolectric.buildActivity(MainPage.class).setup().destroy();
		run(ExitAppService.class, shadowOf(app).getNextStartedService());
		assertEquals("0", MarketServer.deviceState(Phone.IMEI));
	}
}
