/*
 * Drives the management screen reached from MainPage's fourth tab: the installed-apps list and the
 * download list, checked through row text and button clicks. Download records and files are seeded
 * with DownloadTest's helpers (seed, record, apk, notes, reports), and Robolectric's package
 * manager supplies the installed packages. Each test calls Phone.setUp first. The download tab is
 * reached by clicking tab 1 of the Management tab widget after openManage.
 */
package cn.zaldanex.market;

import static cn.zaldanex.market.DownloadTest.*;
import static cn.zaldanex.market.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MarketServer;

/** Management, in MainPage's manage tab. */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {

	/** Installed apps (no system ones) with uninstall; download rows by status: download again, install, delete, then the empty text. */
	@Test
	public void manage() throws Exception {
		MarketApplication app = Phone.setUp();
		// Each entry is short name, label and version; only "sys" gets FLAG_SYSTEM, so the
		// installed list is expected to leave it out.
		String[][] apps = {{"alpha", "Alpha", "1.1"}, {"beta", "Beta", "2.0"}, {"sys", "Sys", "9"}};
		for (String[] a : apps) {
			PackageInfo pi = new PackageInfo();
			pi.packageName = "cn.example." + a[0];
			pi.versionName = a[2];
			pi.applicationInfo = new ApplicationInfo();
			pi.applicationInfo.packageName = pi.packageName;
			pi.applicationInfo.nonLocalizedLabel = a[1];
			pi.applicationInfo.flags = a[0].equals("sys") ? ApplicationInfo.FLAG_SYSTEM : 0;
			shadowOf(app.getPackageManager()).installPackage(pi);
		}
		// The apk is written before seeding, so goods 3 can be seeded with status 2 and a real
		// path, while goods 2 gets status 1 and no path; the download tab lists goods 3 first and
		// goods 2 second.
		File done = new File(app.getFilesDir(), "3.apk");
		Files.write(done.toPath(), apk());
		seed("2", "Task Killer Pro", "1", null);
		seed("3", "电池医生", "2", done.getPath());
		Management manage = openManage();
		ListView installed = ((AppInstallList) manage.getCurrentActivity()).getListView();
		// Three rows are expected: the app itself plus Alpha and Beta, without the system package.
		// The count is polled because the list fills after the screen opens.
		Phone.waitUntil(() -> installed.getAdapter().getCount() == 3);
		assertEquals("应用市场 版本:1.0|Alpha 版本:1.1|Beta 版本:2.0", rows(installed, R.id.tv_app_title, R.id.tv_app_version));
		// Row 1 is Alpha, so its operation button must start an ACTION_DELETE intent for that
		// package.
		row(installed, 1).findViewById(R.id.btn_operation).performClick();
		Intent delete = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE + " package:cn.example.alpha", delete.getAction() + " " + delete.getData());

		manage.getTabWidget().getChildTabViewAt(1).performClick();
		DownloadList downloads = (DownloadList) manage.getCurrentActivity();
		ListView list = downloads.getListView();
		assertEquals("电池医生 下载完成 删除 安装|Task Killer Pro 下载失败 删除 下载",
				rows(list, R.id.tv_app_title, R.id.tv_status, R.id.btn_operation, R.id.btn_operation2));
		View failed = row(list, 1);
		// The second button on the failed row restarts its download, and the row switches at once
		// to the downloading status with its progress bar visible.
		failed.findViewById(R.id.btn_operation2).performClick();
		assertEquals("正在下载 " + View.VISIBLE, text(failed, R.id.tv_status) + " " + failed.findViewById(R.id.download_pbar).getVisibility());
		// The wait ends when the application no longer holds a task for goods 2 and the same row
		// view shows the completed status with the install button.
		Phone.waitUntil(() -> app.getDownloadTask("2") == null
				&& "下载完成 安装".equals(text(failed, R.id.tv_status) + " " + text(failed, R.id.btn_operation2)));
		// The file path is read now, because deleting the row below removes the record.
		String file = record("2")[1];

		// Row 0 is the completed goods 3; its second button must open the installer on the seeded
		// file with the apk MIME type.
		row(list, 0).findViewById(R.id.btn_operation2).performClick();
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(done) + " application/vnd.android.package-archive", installer.getData() + " " + installer.getType());
		// Notification 2, left by goods 2's download, must survive the install and go only when
		// that row is deleted.
		assertNotNull(notes().getNotification(2));
		failed.findViewById(R.id.btn_operation).performClick();
		assertNull(record("2"));
		assertNull(notes().getNotification(2));
		assertFalse(new File(file).exists());
		// Once the failed row is gone, the completed one is at index 0. Deleting it removes the
		// seeded file and empties the list, so the empty text shows.
		row(list, 0).findViewById(R.id.btn_operation).performClick();
		assertFalse(done.exists());
		assertEquals(View.VISIBLE, downloads.findViewById(R.id.tv_list_empty).getVisibility());
	}

	/** Back on the download tab while a task runs: the row shows downloading with its bar; delete cancels the task. */
	@Test
	public void runningRowAndDelete() {
		MarketApplication app = Phone.setUp();
		seed("2", "Task Killer Pro", "1", null);
		Management manage = openManage();
		manage.getTabWidget().getChildTabViewAt(1).performClick();
		ListView list = ((DownloadList) manage.getCurrentActivity()).getListView();
		// An 800 ms server delay keeps the download running through the tab switches and checks
		// below.
		MarketServer.setDelayMillis(800);
		row(list, 0).findViewById(R.id.btn_operation2).performClick();
		// Leaving the download tab and coming back checks that the rows shown afterwards still
		// reflect the running task.
		manage.getTabWidget().getChildTabViewAt(0).performClick();
		manage.getTabWidget().getChildTabViewAt(1).performClick();
		Phone.waitUntil(() -> notes().getNotification(2) != null);
		View running = row(list, 0);
		// A running row shows the downloading status and its progress bar and hides the second
		// button.
		assertEquals("正在下载 " + View.VISIBLE + " " + View.GONE, text(running, R.id.tv_status) + " "
				+ running.findViewById(R.id.download_pbar).getVisibility() + " " + running.findViewById(R.id.btn_operation2).getVisibility());
		running.findViewById(R.id.btn_operation).performClick();
		Phone.waitUntil(() -> app.getDownloadTask("2") == null);
		assertNull(record("2"));
		assertEquals(0, notes().size());
		// After the cancel there is no record, no notification and no partial file left in the
		// files directory.
		assertEquals(0, app.getFilesDir().list().length);
		// reports() holds exactly one entry, 2:0, for the cancelled download.
		assertEquals("[2:0]", reports());
	}

	/**
	 * Launches the app as a user would through Phone.launch, then opens tab 3, whose current
	 * activity is Management.
	 */
	private static Management openManage() {
		MainPage main = Phone.launch();
		main.getTabWidget().getChildTabViewAt(3).performClick();
		return (Management) main.getCurrentActivity();
	}
}
