/*
 * Reports this device as offline to the server when started with the exit_app action; with any
 * other action it only logs that it started and completed.
 */
package cn.zaldanex.market.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.zaldanex.market.dao.DaoHelper;
import cn.zaldanex.market.util.Constants;

public class ExitAppService extends IntentService {

	public static final String EXIT_APP_ACTION = "exit_app";
	public static final String CLASS_NAME = ExitAppService.class.getSimpleName();
	
	public ExitAppService() {
		super(CLASS_NAME);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		Log.d(CLASS_NAME, "started service");
		// The action match ignores case; the device id used here is the same one
		// CheckUpdateService registers and marks online.
		if (EXIT_APP_ACTION.equalsIgnoreCase(action)) {
			// send info to server, update the mobile state
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// 把“状态”设置为离线
			Log.i(CLASS_NAME, "updateClientState online start");
			boolean result = DaoHelper.updateClientState(tm.getDeviceId(), Constants.STATE_OFFLINE);
			Log.i(CLASS_NAME, "updateClientState online end,result=" + result);
		}
		Log.d(CLASS_NAME, "completed service");
	}

}
