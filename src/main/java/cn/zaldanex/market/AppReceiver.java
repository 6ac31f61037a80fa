/*
 * Handles package-added broadcasts. It takes the package name from the intent's "package:" data
 * string and, on a new thread, looks that package up in the download_list table. If a record is
 * found, its saved APK file is deleted along with the record. The removed action is matched but
 * does nothing.
 */
package cn.zaldanex.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import cn.zaldanex.market.data.DBHelper;

import java.io.File;

/**
 * 自定义应用广播接收器
 * 
 *
 */
public class AppReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			String dataStr = intent.getDataString();
			String prefix = "package:";
			if(dataStr != null) {
				dataStr = dataStr.trim();
				if (dataStr.startsWith(prefix)) {
					// Keeps everything after the first colon, so "package:com.example" gives
					// "com.example".
					final String package_name = dataStr.substring(dataStr.indexOf(":")+1);
					// The file and database work runs on its own thread instead of in onReceive.
					new Thread() {
						public void run() {
							delDownloadByPName(context, package_name);
						}
					}.start();
				}
			}
			
		} else if(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			
		}
	}
	
	private void delDownloadByPName(Context cx, String package_name) {
		//删除download_list表中的该包名记录
		DBHelper db = new DBHelper(cx.getApplicationContext());
		String sql = "select * from download_list where package_name=?";
		Cursor c = db.rawQuery(sql, new String[] { package_name });
		String goods_id = null, apk_file = null;
		// Only the first matching row is read; any other rows for the same package stay.
		if(c.moveToFirst()) {
			goods_id = c.getString(c.getColumnIndex("goods_id"));
			apk_file = c.getString(c.getColumnIndex("filePath"));
		}
		c.close();
		
		// With no matching row goods_id stays null and nothing is deleted, but the helper is still
		// cleaned up below.
		if(goods_id != null) {
			//delete file
			File file = new File(apk_file);
			if(file.exists()) file.delete();
					
			//delete item from table download_list
			db.deleteDownload(goods_id);
		}
		
		db.cleanup();
	}

}
