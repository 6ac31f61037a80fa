/*
 * Tests three system-facing parts: CheckNetwork's dialog when no network is active, AppReceiver's
 * handling of a package-added broadcast, and SearchSuggestionProvider returning saved keywords.
 * setUp keeps the active NetworkInfo so a test can remove the network and later put it back.
 * Download records are written through DBHelper with status 2 and a real file, and each DBHelper
 * opened here is closed with cleanup.
 */
package cn.zaldanex.market;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import cn.zaldanex.market.data.DBHelper;
import cn.zaldanex.market.data.Prefs;
import cn.zaldanex.market.models.DownloadInfo;

/** The no-network screen, the package-installed receiver, the suggestions provider. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
	private Application app;
	private ConnectivityManager cm;
	private NetworkInfo network;

	@Before
	public void setUp() {
		app = Phone.setUp();
		cm = app.getSystemService(ConnectivityManager.class);
		// Saved before any test clears the network, so the retry test can restore the same
		// NetworkInfo.
		network = cm.getActiveNetworkInfo();
	}

	/** With no network, MainPage's home list opens CheckNetwork, which is set up here with that intent. */
	private CheckNetwork openCheckNetwork() {
		// With no active network, the launch starts CheckNetwork. Robolectric only records that
		// start, so the activity is built here from the recorded intent.
		shadowOf(cm).setActiveNetworkInfo(null);
		Phone.launch();
		Intent it = shadowOf(app).getNextStartedActivity();
		assertEquals(CheckNetwork.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(CheckNetwork.class, it).setup().get();
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs whatever the button posted before the assertions read state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noNetworkOpensCheckNetworkWhoseRetryClosesOnceBack() {
		CheckNetwork check = openCheckNetwork();
		// Retry without a network keeps the dialog showing and the activity open.
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(check.isFinishing());
		shadowOf(cm).setActiveNetworkInfo(network);
		// Once the network is back, the same button finishes the activity.
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(check.isFinishing());
	}

	@Test
	public void checkNetworkSettingsAndExitFinishingNextListScreen() {
		CheckNetwork check = openCheckNetwork();
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertFalse(check.isFinishing());
		// Exit finishes CheckNetwork and sets isExit in Prefs. The next list screen created, here
		// DownloadList, finishes itself and resets the flag to false.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(check.isFinishing());
		assertTrue(new Prefs(app).getBoolean("isExit", false));
		DownloadList list = Robolectric.buildActivity(DownloadList.class).setup().get();
		assertTrue(list.isFinishing());
		assertFalse(new Prefs(app).getBoolean("isExit", true));
	}

	/**
	 * Inserts a record for the goods, creates an empty apk named after its id, then updates the
	 * record to status 2 with that path.
	 */
	private File download(String goodsId, String packageName) throws Exception {
		DownloadInfo info = new DownloadInfo();
		info.goods_id = goodsId;
		info.package_name = packageName;
		new DBHelper(app).insertDownloadRecord(info);
		File apk = new File(app.getFilesDir(), goodsId + ".apk");
		apk.createNewFile();
		DBHelper db = new DBHelper(app);
		db.updateDownloadStatus(goodsId, "2", apk.getPath());
		db.cleanup();
		return apk;
	}

	/**
	 * A row counts as present when getAPKFilePath returns a path for the goods.
	 */
	private boolean hasRow(String goodsId) {
		DBHelper db = new DBHelper(app);
		String path = db.getAPKFilePath(goodsId);
		db.cleanup();
		return path != null;
	}

	@Test
	public void packageAddedDeletesItsDownloadRowAndFileOnly() throws Exception {
		File filemgr = download("1", "cn.example.filemgr");
		File battery = download("3", "cn.example.battery");
		// Only filemgr's package is added, so goods 1's row and file must go while goods 3's stay.
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:cn.example.filemgr"));
		// Confirms the manifest routes this broadcast to AppReceiver before it is sent.
		assertEquals(AppReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
		// Robolectric registers the manifest's receivers with their actions alone: add the manifest's scheme.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.broadcastReceiver instanceof AppReceiver) {
				w.intentFilter.addDataScheme("package");
			}
		}
		app.sendBroadcast(added);
		// The row check is polled, because the receiver's work may finish after sendBroadcast
		// returns.
		Phone.waitUntil(() -> !hasRow("1"));
		assertFalse(filemgr.exists());
		assertTrue(hasRow("3"));
		assertTrue(battery.exists());
	}

	@Test
	public void savedSearchComesBackAsSuggestion() {
		// Searching for the keyword saves it; the provider is then queried with a one-character
		// prefix of it as the selection argument.
		SearchTest.find(SearchTest.open(), "音乐");
		Uri uri = Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/search_suggest_query");
		String[] found = new String[1];
		// The query is repeated, closing each cursor, until a row appears, since the keyword may
		// be saved only after the search ends.
		Phone.waitUntil(() -> {
			Cursor c = app.getContentResolver().query(uri, null, null, new String[] { "音" }, null);
			if (c.moveToFirst()) {
				found[0] = c.getString(c.getColumnIndex("suggest_text_1"));
			}
			c.close();
			return found[0] != null;
		});
		assertEquals("音乐", found[0]);
	}
}
