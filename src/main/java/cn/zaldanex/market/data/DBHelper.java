/*
 * Keeps the app's local SQLite store of past search keywords and downloaded goods. The constructor
 * opens a writable database through the nested DBOpenHelper, which creates both tables on first
 * use and rebuilds them when the version changes. Every public method then works on that single
 * handle. cleanup closes the handle and sets it to null, and only the constructor opens it, so no
 * other method may be called on the same instance after cleanup.
 */
package cn.zaldanex.market.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.zaldanex.market.models.DownloadInfo;

/**
 * 数据库操作类
 *
 */
public class DBHelper {

  public static final String DB_NAME = "iandroid.db";

  /**
   * Raising DB_VERSION makes onUpgrade drop and recreate both tables on existing installs, which
   * loses their rows.
   */
  public static final int DB_VERSION = 7;
  
  public static final String TAB_SEARCH_RECORD = "search_record";
  
  public static final String TAB_DOWNLOAD = "download_list";
  
  private SQLiteDatabase db;
  
  private final DBOpenHelper dbOpenHelper;
  
  public DBHelper(Context context) {
    dbOpenHelper = new DBOpenHelper(context);
    establishDb();
  }
  
  private void establishDb() {
    if(db == null)
      db = dbOpenHelper.getWritableDatabase();
  }
  
  public void cleanup() {
    if(db != null) {
      db.close();
      db = null;
    }
  }
  
  /**
   * Inserts the keyword only if no identical row exists, so each keyword is stored once. Returns
   * the new row id, 0 when the keyword was already there, or -1 if the insert fails. A null
   * keyword is looked up as the text "null".
   */
  public long insertSearchRecord(String keyword) {
    long result = 0;
    ContentValues values = new ContentValues();
    values.put("keyword", keyword);
    final String sql = "select * from " + TAB_SEARCH_RECORD + " where keyword=?"; 
    Cursor c = db.rawQuery(sql, new String[] { String.valueOf(keyword) });
    if(c.moveToFirst() == false) 
      result = db.insert(TAB_SEARCH_RECORD, null, values);
    c.close();
    return result;
  }
  
  public void clearSearchRecord() {
    db.delete(TAB_SEARCH_RECORD, null, null);
  }
  
  /**
   * 插入下载历史记录
   * @param info
   */
  public void insertDownloadRecord(DownloadInfo info) {
    // Checking goods_id first keeps the insert from breaking the UNIQUE constraint, and an
    // existing row is left unchanged.
    final String sql = "select goods_id from " + TAB_DOWNLOAD + " where goods_id=?";
    Cursor c = db.rawQuery(sql, new String[] { info.goods_id }); 
    if(c.moveToFirst() == false) {
      ContentValues values = new ContentValues();
      values.put("goods_id", info.goods_id);
      values.put("goods_name", info.goods_name);
      values.put("icon", info.icon);
      values.put("status", info.status);
      values.put("package_name", info.package_name);
      db.insert(TAB_DOWNLOAD, "0", values);
    }
    c.close();
    // Closes the database at the end, so this instance cannot be used for anything else
    // afterwards.
    cleanup();
  }
  
  public String getAPKFilePath(String goods_id) {
    String filePath = null;
    final String sql = "select filePath from " + TAB_DOWNLOAD + " where goods_id=?"; 
    Cursor c = db.rawQuery(sql, new String[] { String.valueOf(goods_id) });
    // Stays null when there is no row for goods_id or when its filePath was never set.
    if(c.moveToFirst())
      filePath = c.getString(c.getColumnIndex("filePath"));
    c.close();
    return filePath;
  }
  
  /**
   * 更新下载记录的状态及文件的保存路径
   * @param goods_id
   * @param status
   * @param filePath
   * @return
   */
  public int updateDownloadStatus(String goods_id, String status, String filePath) {
    ContentValues args = new ContentValues();
    args.put("status", status);
    // A null filePath keeps the stored path and changes only status. The return value is the
    // number of rows changed, which is 0 for an unknown goods_id.
    if(filePath != null) {
      args.put("filePath", filePath);
    }
    return db.update(TAB_DOWNLOAD, args, " goods_id=?", new String[] { String.valueOf(goods_id) });
  }
  
  /**
   * 删除下载历史记录
   * @param goods_id
   */
  public void deleteDownload(String goods_id) {
    // A null id is ignored and never passed as a bound argument.
    if(goods_id != null)
      db.delete(TAB_DOWNLOAD, "goods_id=?", new String[] { goods_id });
  }
  
  /**
   * 查询数据库
   * @param sql
   * @param selectionArgs
   * @return
   */
  public Cursor rawQuery(String sql, String[] selectionArgs) {
    // The caller owns the returned Cursor and must close it.
    return db.rawQuery(sql, selectionArgs);
  }
  
  private static class DBOpenHelper extends SQLiteOpenHelper {

    public DBOpenHelper(Context context) {
      super(context, DB_NAME, null, DB_VERSION);
    }

    private static final String SEARCH_RECORD_CREATE = "CREATE TABLE " +
    TAB_SEARCH_RECORD + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
    "keyword TEXT" +
    ");";
    
    private static final String DOWNLOAD_CREATE = "CREATE TABLE " +
    TAB_DOWNLOAD + " (_id INTEGER PRIMARY KEY , goods_id TEXT UNIQUE NOT NULL, goods_name TEXT, package_name TEXT, " +
    "icon TEXT, byte_offset INTEGER, byte_total INTEGER,progress INTEGER,filePath TEXT, status TEXT);";

    @Override
    public void onCreate(SQLiteDatabase db) {
      try {
        db.execSQL(SEARCH_RECORD_CREATE);
        db.execSQL(DOWNLOAD_CREATE);
      } catch(SQLException e) {
        e.printStackTrace();
      }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Drops both tables before calling onCreate, whatever the old and new versions are, so every
      // upgrade starts with empty tables.
      db.execSQL("DROP TABLE IF EXISTS " + TAB_DOWNLOAD);
      db.execSQL("DROP TABLE IF EXISTS " + TAB_SEARCH_RECORD);
      onCreate(db);
    }
    
  }
}
