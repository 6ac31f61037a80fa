package cn.zaldanex.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static cn.zaldanex.market.Phone.home;
import static cn.zaldanex.market.Phone.text;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import cn.zaldanex.market.data.DBHelper;
import cn.zaldanex.market.models.DownloadInfo;
import stubs.MarketServer;

/** DownloadAsyncTask; its helpers serve the other download tests too. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/** A download from a home row's button: the APK saved, status 2 with its path, the installing notification, reports 0 then 2. */
	@Test
	public void downloadFromRowButton() throws Exception {
		MarketApplication app = Phone.setUp();
		ListView list = home(Phone.launch()).getListView();
		Phone.waitUntil(() -> list.getAdapter().getCount() > 0);
		row(list, 0).findViewById(R.id.btn_operation).performClick();
		Phone.waitUntil(() -> app.getDownloadTask("1") == null && MarketServer.downloads().size() == 2);
		String[] rec = record("1");
		assertEquals("2", rec[0]);
		assertArrayEquals(apk(), Files.readAllBytes(Path.of(rec[1])));
		Notification n = notes().getNotification(1);
		assertEquals("下载完成,点击安装", n.tickerText);
		Intent it = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW + " " + Uri.fromFile(new File(rec[1])), it.getAction() + " " + it.getData());
		assertEquals("[1:0, 1:2]", reports());
	}

	/** A partial file resumes with Range: the file ends whole and the progress at 100%. */
	@Test
	public void resumesPartialFile() throws Exception {
		MarketApplication app = Phone.setUp();
		File part = partial(app, "6");
		DownloadAsyncTask task = start(app, "6");
		assertArrayEquals(apk(), Files.readAllBytes(part.toPath()));
		assertEquals(100, task.getPercent());
	}

	/** A reply that ignores Range and has no length starts the file again; a 404 ends failed and leaves the part. */
	@Test
	public void wholeReplyRestartsAndMissingFileFails() throws Exception {
		MarketApplication app = Phone.setUp();
		File part = partial(app, "6");
		MarketServer.setFileStatus(200);
		start(app, "6");
		assertEquals("2", record("6")[0]);
		assertArrayEquals(apk(), Files.readAllBytes(part.toPath()));
		part = partial(app, "7");
		MarketServer.setFileStatus(404);
		start(app, "7");
		assertEquals("要下载的文件不存在", ShadowToast.getTextOfLatestToast());
		assertEquals("1", record("7")[0]);
		assertEquals(4, part.length());
	}

	/** The first 4 bytes of goods id's APK, where a download of it resumes. */
	private static File partial(MarketApplication app, String id) throws Exception {
		File part = new File(app.getFilesDir(), ("http://www.appmarket.example/apk/" + id + "/app.apk").hashCode() + ".apk");
		Files.write(part.toPath(), Arrays.copyOf(apk(), 4));
		return part;
	}

	/** Too little free space toasts and ends failed; so does a goods with no APK. */
	@Test
	public void endsFailed() {
		MarketApplication app = Phone.setUp();
		Phone.setFreeSpace(40);
		start(app, "4");
		assertEquals("存储空间不足", ShadowToast.getTextOfLatestToast());
		Phone.setFreeSpace(100L << 20);
		start(app, "99");
		for (String id : new String[] {"4", "99"}) {
			assertEquals("1", record(id)[0]);
			assertEquals("下载失败,请重试", notes().getNotification(Integer.valueOf(id)).tickerText);
		}
	}

	/** Cancelled while it waits behind another download, a task leaves no row and is no longer the goods' task. */
	@Test
	public void cancelWhileWaiting() {
		MarketApplication app = Phone.setUp();
		MarketServer.setDelayMillis(300);
		execute(app, "6");
		execute(app, "7").cancelTask();
		Phone.waitUntil(() -> app.getDownloadTask("7") == null);
		assertNull(record("7"));
		Phone.waitUntil(() -> app.getDownloadTask("6") == null);
		assertEquals("2", record("6")[0]);
	}

	private static DownloadAsyncTask start(MarketApplication app, String id) {
		DownloadAsyncTask task = execute(app, id);
		Phone.waitUntil(() -> app.getDownloadTask(id) == null);
		return task;
	}

	/** A download of goods id as the app starts one: its row, the task registered, then run. */
	private static DownloadAsyncTask execute(MarketApplication app, String id) {
		seed(id, "G" + id, "0", null);
		DownloadAsyncTask task = new DownloadAsyncTask(app);
		app.addDownloadTask(id, task);
		task.execute(id, "G" + id);
		return task;
	}

	static View row(ListView list, int i) {
		list.measure(480, 800);
		list.layout(0, 0, 480, 800);
		return list.getChildAt(i);
	}

	/** The texts of these views in each row, rows split by '|'. */
	static String rows(ListView list, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; row(list, i) != null; i++) {
			b.append(i > 0 ? "|" : "");
			for (int id : ids) {
				b.append(text(list.getChildAt(i), id)).append(id == ids[ids.length - 1] ? "" : " ");
			}
		}
		return b.toString();
	}

	static ShadowNotificationManager notes() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService("notification"));
	}

	/** The stand-in's AddUserDownloadFile calls as goods_id:rank_type. */
	static String reports() {
		return MarketServer.downloads().stream().map(d -> d.get("goods_id") + ":" + d.get("rank_type"))
				.collect(Collectors.toList()).toString();
	}

	static byte[] apk() throws Exception {
		return Files.readAllBytes(Path.of("stubs/files/app.apk"));
	}

	static void seed(String id, String name, String status, String path) {
		DownloadInfo d = new DownloadInfo();
		d.goods_id = id;
		d.goods_name = name;
		d.status = status;
		new DBHelper(RuntimeEnvironment.getApplication()).insertDownloadRecord(d);
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.updateDownloadStatus(id, status, path);
		db.cleanup();
	}

	/** A download row's status and file path, or null when there is none. */
	static String[] record(String id) {
		shadowOf(Looper.getMainLooper()).idle();
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		Cursor c = db.rawQuery("select status, filePath from download_list where goods_id=?", new String[] {id});
		String[] rec = c.moveToFirst() ? new String[] {c.getString(0), c.getString(1)} : null;
		c.close();
		db.cleanup();
		return rec;
	}
}
