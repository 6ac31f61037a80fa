/*
 * Shows the splash layout for one second, then opens MainPage and finishes. Before that it asks
 * the launcher once for a home-screen shortcut, starts CheckUpdateService, and on a background
 * thread marks downloads with no running task as failed.
 */
package cn.zaldanex.market;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;

import cn.zaldanex.market.data.DBHelper;
import cn.zaldanex.market.data.Prefs;
import cn.zaldanex.market.service.CheckUpdateService;
import cn.zaldanex.market.util.Constants;

public class MySplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		
		Shortcut();
		Intent intent = new Intent(this, CheckUpdateService.class);
		startService(intent);
		
		clearDownloadStat();
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Back within the first second has closed the splash screen: the app stays closed.
				if (isFinishing()) {
					return;
				}
				startActivity(new Intent(MySplashScreen.this, MainPage.class));
				finish();
			}

		}, 1000);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reinflates the layout on an orientation change the activity handles itself, so that
		// orientation's resources apply.
		if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation
				|| Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
			setContentView(R.layout.splash_screen);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void clearDownloadStat() {
		new Thread() {
			public void run() {
				MarketApplication app = (MarketApplication) getApplication();
				DBHelper db = new DBHelper(getApplicationContext());
				// Rows with status '0' whose goods id has no task in the application's map have no
				// running download, so each is set to STATUS_DOWNLOAD_FAILED.
				Cursor c = db.rawQuery("select * from download_list where status='0'", null);
				while (c.moveToNext()) {
					String goods_id = c.getString(c.getColumnIndex("goods_id"));
					if (app.getDownloadTask(goods_id) == null){
						db.updateDownloadStatus(goods_id, Constants.STATUS_DOWNLOAD_FAILED, null);
					}
				}
				c.close();
				db.cleanup();
			};
		}.start();
	}
	
	public void Shortcut(){
        Prefs myprefs = new Prefs(this);
        
        // The saved flag makes this happen once per install; it is set right after the broadcast,
        // with no reply from the launcher.
        if(!myprefs.getShortCut()){	
        	  Intent addshortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");  

        	  //	快捷方式的标题   
        	  addshortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.shortcut_app_name));  

        	  addshortcut.putExtra("duplicate", false);//	不允许重复创建	  
        	  

        	  // Builds this activity's full name, e.g. cn.zaldanex.market plus MySplashScreen
        	  // gives cn.zaldanex.market.MySplashScreen, so the shortcut launches the splash
        	  // screen.
        	  String appClass = this.getPackageName() + "." + this.getLocalClassName();  
        	  ComponentName comp = new ComponentName(this.getPackageName(), appClass);  
        	  addshortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(comp));  
        	  
        	  // The icon goes as a resource reference that the launcher resolves from this
        	  // package.
        	  Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);  
        	  	
        	  addshortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);  
        	  	
        	  sendBroadcast(addshortcut);//		发送广播
        	  myprefs.setShortCut(true);
        	  myprefs.save();
        }
	}

}
