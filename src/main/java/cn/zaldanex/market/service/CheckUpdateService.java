/*
 * Checks for a newer app release, then registers this device and marks it online. onHandleIntent
 * starts a separate thread that compares the server's latest version with the installed
 * versionName. Without waiting for that thread, it runs addMobileInformation on the service's
 * worker thread. An IMEI stored in Prefs records that registration succeeded.
 */
package cn.zaldanex.market.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.zaldanex.market.dao.DaoHelper;
import cn.zaldanex.market.data.Prefs;
import cn.zaldanex.market.models.MobileInfo;
import cn.zaldanex.market.models.SoftVersion;
import cn.zaldanex.market.util.ActivityUtil;
import cn.zaldanex.market.util.Constants;

public class CheckUpdateService extends IntentService {

	private static final String CLASSTAG = CheckUpdateService.class.getSimpleName();
	
	public CheckUpdateService() {
		super(CheckUpdateService.class.getSimpleName());
	}

	/**
	 * Registers the device once, then reports it online on every call, even if registration
	 * failed.
	 */
	public void addMobileInformation() {
		
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		
		Prefs myprefs = new Prefs(this);
		// 手机第一次运行，则把手机信息发送到服务器
		if (myprefs.getImei() == "") {
			// Stays "0" unless the SIM is ready, in which case the reported line number is used.
			String SerialNumber = "0";
			// 手机是否有SIM卡
			int simState = telephonyManager.getSimState();
			if (simState == TelephonyManager.SIM_STATE_READY) {
				// ・SIM状態"をREADYとしている
				SerialNumber = telephonyManager.getLine1Number();
			}
			// 手机型号
			String model_type = Build.MODEL;
			// 硬件生产商
			String MANUFACTURER = ActivityUtil.getDeviceManufacturer();
			// andriond version
			String andriondversion = Build.VERSION.RELEASE;
			
			MobileInfo info = new MobileInfo();
			info.imei = imei;
			// Joins manufacturer, model and Android release with "/", e.g. "Maker/ModelX/4.4".
			info.andriond_version = MANUFACTURER + "/" + model_type + "/" + andriondversion;
			info.iandroid_id = MANUFACTURER;
			info.state = Constants.STATE_OFFLINE;
			info.mobile_number = SerialNumber;
			info.company = Constants.CHANNEL_ID;
			
			Log.i(CLASSTAG, "addMobileInfo start");
			boolean result = DaoHelper.addMobileInfo(info);
			Log.i(CLASSTAG, "addMobileInfo end,result=" + result);
			// 插入成功则保存此手机的IMEI
			if (result) {
				myprefs.setImei(imei);
				myprefs.save();
			}
		}

		Log.i(CLASSTAG, "updateClientState online start");
		boolean result = DaoHelper.updateClientState(imei, Constants.STATE_ONLINE);
		Log.i(CLASSTAG, "updateClientState online end,result=" + result);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		new Thread() {
			public void run() {
				try {
					// check software version
					SoftVersion softVersion = DaoHelper.getLastSoftVersion();
					String versionName = CheckUpdateService.this.getPackageManager().getPackageInfo(CheckUpdateService.this.getPackageName(), 0).versionName;
					// Compared as floats, so installed "1.4" and server "1.5" give 1.5 > 1.4 and
					// open the update screen; a non-numeric version throws and ends the check.
					float version = Float.parseFloat(versionName);
					if (softVersion != null && Float.parseFloat(softVersion.version) > version) {
						Intent it = new Intent(Constants.ACTION_NEW_VERSION);
						// Required because the activity is started from a service context, not an
						// activity.
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						it.putExtra("path", softVersion.path);
						it.putExtra("description", softVersion.description);
						it.putExtra("version", softVersion.version);
						it.putExtra("size", softVersion.size);
						
						CheckUpdateService.this.startActivity(it);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		
		addMobileInformation();
	}

}
