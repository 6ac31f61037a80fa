/*
 * Static helpers over Android system services: toasts, cancelling notifications, install and
 * uninstall intents, the installed-package listing as AppInfo objects, the device id and
 * manufacturer, and whether external storage is mounted. Each call goes straight to the platform
 * API, and nothing is kept between calls.
 */
package cn.zaldanex.market.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cn.zaldanex.market.models.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActivityUtil {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void cancelNotify(Context context, int id) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
	}

	/**
	 * Installer intent for an APK; new task, since callers may pass the application context.
	 */
	public static Intent getInstallApp(File file, Context context) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		// A file URI with the APK MIME type is what routes the intent to the package installer.
		it.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return it;
	}

	public static void openAPK(File file, Context context) {
		context.startActivity(getInstallApp(file, context));
	}

	public static void uninstallApp(Context context, String packageName) {
		// Unlike getInstallApp, this adds no new-task flag, so the context passed should be an
		// Activity.
		context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
	}

	/**
	 * Installed packages; system packages only when isSysPack is true.
	 */
	public static List<AppInfo> getInstalledApps(Context context, Boolean isSysPack) {
		PackageManager pm = context.getPackageManager();
		List<AppInfo> apps = new ArrayList<AppInfo>();
		for (PackageInfo pi : pm.getInstalledPackages(0)) {
			// A package with no applicationInfo counts as non-system and is kept.
			boolean isSys = pi.applicationInfo != null
					&& (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			// With isSysPack true every package is kept, user and system alike; with false, system
			// packages are skipped. isSysPack is unboxed here, so it must not be null.
			if (isSys && !isSysPack) {
				continue;
			}
			AppInfo info = new AppInfo();
			info.packageName = pi.packageName;
			info.versionName = pi.versionName;
			info.versionCode = pi.versionCode;
			if (pi.applicationInfo != null) {
				info.name = pi.applicationInfo.loadLabel(pm).toString();
				info.appIcon = pi.applicationInfo.loadIcon(pm);
			}
			apps.add(info);
		}
		return apps;
	}

	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static boolean hasSDCard() {
		// Only the fully mounted state counts; storage mounted read-only gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
