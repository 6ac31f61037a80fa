/*
 * Blocks the user with a non-cancelable dialog until the network is available, and finishes itself
 * as soon as it is. The check runs on every onResume, so coming back from the wireless settings
 * screen rechecks automatically. The dialog's buttons retry, open settings, or record an exit
 * request in Prefs and close.
 */
package cn.zaldanex.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import cn.zaldanex.market.data.Prefs;
import cn.zaldanex.market.util.HttpUtil;

public class CheckNetwork extends Activity {

	protected static final int CHECK_NETWORK_DIALOG = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkNetwork();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case CHECK_NETWORK_DIALOG:
			dialog = createCheckNetworkDialog();
			break;
		default:
			break;
		}
		return dialog;
	}

	private Dialog createCheckNetworkDialog() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.tips)
				.setCancelable(false)
				.setMessage(R.string.network_dialog_msg)
				.setPositiveButton(R.string.dialog_retry_btn,
						mDialogClickListener)
				.setNegativeButton(R.string.dialog_cancel_btn,
						mDialogClickListener)
				.setNeutralButton(R.string.dialog_setting_btn,
						mDialogClickListener).create();
		return dialog;
	}
	
	private void checkNetwork() {
		if(!HttpUtil.isNetworkAvailable(this.getApplicationContext())) { 
			// Removing first forces onCreateDialog to build a fresh dialog instead of reshowing a
			// cached one.
			this.removeDialog(CHECK_NETWORK_DIALOG);
			this.showDialog(CHECK_NETWORK_DIALOG);//弹出没有网络连接提示框，重试、设置网络、退出 
		} else { 
			// With a connection there is nothing to show, so the activity closes at once.
			this.finish();
		}
	}
	
	private DialogInterface.OnClickListener mDialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// retry 重试
				checkNetwork();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// exit 退出
				Prefs pref = new Prefs(getApplicationContext());
				// Saved before finishing so the exit choice outlives this activity in preferences.
				pref.setBoolean("isExit", true);
				pref.save();
				finish();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				// 设置网络
				Intent it = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(it);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops the dialog when the activity is hidden, e.g. while the settings screen is open;
		// onResume shows it again if still offline.
		this.removeDialog(CHECK_NETWORK_DIALOG);
	}
}
