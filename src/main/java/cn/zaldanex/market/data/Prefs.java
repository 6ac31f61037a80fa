/*
 * Reads and writes the app's private key-value settings in the preferences file PREFS_PRIVATE.
 * Setters queue changes on one editor created in the constructor, and nothing is stored until
 * save() commits it. Getters read the stored values, so a value that was set but not yet saved is
 * not returned.
 */
package cn.zaldanex.market.data;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
	//Preference file
	private SharedPreferences _prefs = null;
	/**
	 * The editor is created once and reused, so changes from several setters build up until the
	 * next save.
	 */
	private SharedPreferences.Editor _editor = null;
	private String _userName = "";
	private String _userId = "";
	private String _imei = "";
	
	public Prefs(Context context) {
		_prefs = context.getSharedPreferences("PREFS_PRIVATE", Context.MODE_PRIVATE);
		_editor = _prefs.edit();	
	}
	
	public String getValue(String key, String defaultvalue){
		return _prefs == null? "" : _prefs.getString(key, defaultvalue);
	}
	
	public void setValue(String key, String value) {		
		if(_editor != null){
			_editor.putString(key, value);
		}
	}
	
	public void setBoolean(String key, boolean value) {		
		if(_editor != null){
			_editor.putBoolean(key, value);
		}
	}
	
	public boolean getBoolean(String key, boolean defaultvalue){
		return _prefs == null? defaultvalue : _prefs.getBoolean(key, defaultvalue);
	}
	
	public String getUserName(){
		if(_prefs == null) {
			return "";
		}else {
			// The field only holds the last value read, and each call reads the stored preferences
			// again.
			_userName = _prefs.getString("userName", "");
			return _userName;
		}
	}

	public void setUserName(String userName){
		if(_editor != null){
			_editor.putString("userName", userName);
		}
	}

	public String getUserId(){
		if(_prefs == null) {
			return "";
		}else {
			_userId = _prefs.getString("userId", "");
			return _userId;
		}
	}

	public void setImei(String imei) {
		if(_editor != null){
			_editor.putString("imei", imei);
		}
	}
	public String getImei() {
		if(_prefs == null) {
			return "";
		}else {
			_imei = _prefs.getString("imei", "");
			return _imei;
		}
	}
	public void setUserId(String userId){
		if(_editor != null){
			_editor.putString("userId", userId);
		}
	}

	public void setShortCut(boolean isInstalled) {
    if (_editor != null) {
      _editor.putBoolean("shortcut", isInstalled);
    }
	}

  public boolean getShortCut() {
    // Returns false when the flag was never saved.
    return _prefs == null? false : _prefs.getBoolean("shortcut", false);
  }
	
	public void save() {
		if(_editor != null){
			// commit writes on the calling thread and blocks until the write is finished.
			_editor.commit();
		}
	}
}
