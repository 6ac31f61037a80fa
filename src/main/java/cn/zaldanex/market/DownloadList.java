/*
 * Shows every row of the download_list table, newest first, with live progress, install, retry and
 * delete actions. The adapter binds each row from the cursor and registers the activity's handler
 * with any running DownloadAsyncTask; the handler then finds the row's progress bar by its
 * goods_id tag to update it or to switch it to the finished state. Button clicks are dispatched by
 * the button's current label, starting, cancelling or installing downloads and keeping the
 * database, APK file and notification in step. Handlers are detached in onPause and re-attached by
 * rebinding after onResume.
 */
package cn.zaldanex.market;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zaldanex.market.adapter.ImageAsyncTask;
import cn.zaldanex.market.cache.CacheManager;
import cn.zaldanex.market.data.DBHelper;
import cn.zaldanex.market.util.ActivityUtil;
import cn.zaldanex.market.util.Constants;

import java.io.File;
import java.util.HashMap;

public class DownloadList extends BaseListActivity {
	
	/**
	 * Goods ids whose completion arrived while this screen was showing; bindView uses them to
	 * force the success state even if the cursor still holds an older status. Cleared in onPause.
	 */
	private final HashMap<String, String> mDownSuccess = new HashMap<String, String>();
	
	/**
	 * Runs on the UI thread and receives MSG_DOWNLOADING and MSG_DOWNLOAD_COMPLETED from tasks,
	 * each carrying goods_id in its data bundle.
	 */
	private final Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.MSG_DOWNLOADING:
				String downloading_id = msg.getData().getString("goods_id");
				// Progress bars are tagged with goods_id in bindView; if the row is scrolled off
				// screen no view matches and the update is ignored.
				ProgressBar pbar = (ProgressBar) getListView().findViewWithTag(downloading_id);
				if(pbar != null){
					pbar.setMax(msg.arg2);
					pbar.setProgress(msg.arg1);
				}
				break;
			// Hides the bar and shows the second button as Install on success or Download (retry)
			// on failure; the first button becomes Delete either way.
			case Constants.MSG_DOWNLOAD_COMPLETED:
				String goods_id = msg.getData().getString("goods_id");
				pbar = (ProgressBar) getListView().findViewWithTag(goods_id);
				if(pbar != null){
					View parent = (View) pbar.getParent();
					TextView tv_status = (TextView) parent.findViewById(R.id.tv_status);
					Button btn_operation2 = (Button) parent.findViewById(R.id.btn_operation2);
					Button btn_operation = (Button) parent.findViewById(R.id.btn_operation);
					btn_operation.setText(R.string.btn_delete);
					pbar.setVisibility(View.GONE);
					btn_operation2.setVisibility(View.VISIBLE);
					File file = (File)msg.obj;
					if(file != null){
						tv_status.setText(R.string.download_success);
						btn_operation2.setText(R.string.button_install);
						// Only the key matters; the value is never read.
						mDownSuccess.put(goods_id, null);
					}else{
						tv_status.setText(R.string.download_failed);
						btn_operation2.setText(R.string.btn_download);
					}
				}
				break;
			}
			// After handling a progress message, any queued progress messages are discarded so a
			// burst does not pile up; the next callback sends a fresh one.
			if (msg.what == Constants.MSG_DOWNLOADING) {
				removeMessages(msg.what);
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.install_list);
		getListView().setOnItemClickListener(this);
	}
	
	/**
	 * Requeries on each resume so status changes made while away are shown; autoRequery lets the
	 * adapter refresh when the cursor's data changes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Cursor c = new DBHelper(getApplicationContext()).rawQuery("select * from download_list order by _id desc", null);
		startManagingCursor(c);
		ListAdapter mAdapter = new DownloadCursorAdapter(this, c, true);
		setListAdapter(mAdapter);
		// Switches to the empty view when a requery, such as after a delete, leaves no rows.
		c.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (c.getCount() == 0) {
					toggleLoad2Empty(null, true, true);
				}
			}
		});
		if (c.getCount() == 0) {
			toggleLoad2Empty(null, true, true);
		}
	}

	/**
	 * Detaches the handler so tasks stop messaging a paused screen; bindView re-attaches it for
	 * rows still downloading.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		getApp().removeHandlerFromTask(handler);
		mDownSuccess.clear();
	}
	
	class DownloadCursorAdapter extends CursorAdapter {
		CacheManager cm;
		
		public DownloadCursorAdapter(Context context, Cursor c,boolean autoRequery) {
			super(context, c, autoRequery);
		}

		public DownloadCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		/**
		 * Binding is driven by the status column: success shows Install, downloading shows the bar
		 * and hides the second button, null or failed shows Download.
		 */
		@Override
		public void bindView(View view, Context context, Cursor c) {
			 ViewHolder vh = (ViewHolder)view.getTag();
			 if(cm == null){
				 MarketApplication app = (MarketApplication)context.getApplicationContext();
				 cm = app.getCacheManager();
			 }
			 
			 String goods_name = c.getString(c.getColumnIndex("goods_name"));
			 vh.tv_name.setText(goods_name);
			 String imageUrl = Constants.WebServerUrl + c.getString(c.getColumnIndex("icon"));
			 Bitmap bm = cm.getCacheImage(CacheManager.TYPE_APP, imageUrl);
			 if(bm != null){
				 vh.iv_icon.setImageBitmap(bm);
			 }else{
				 vh.iv_icon.setImageResource(R.drawable.app_empty_icon);
				 // Shows a placeholder icon until the asynchronous load fills the cache.
				 ImageAsyncTask task = new ImageAsyncTask(this, CacheManager.TYPE_APP);
				 task.execute(cm, imageUrl, null);
			 }
			 String goods_id = c.getString(c.getColumnIndex("goods_id"));
			 // The same goods_id tag on bar and buttons lets the handler and the click listener
			 // map a view back to its download.
			 vh.pbar_download.setTag(goods_id);
			 
			 vh.btn_operation2.setTag(goods_id);
			 vh.btn_operation.setTag(goods_id);
			 vh.btn_operation2.setContentDescription(goods_name);
			 vh.btn_operation.setContentDescription(goods_name);
			 view.setContentDescription(goods_id);
			 
			 // Restores the bar from the running task's last reported byte counts so a rebind does
			 // not reset it to zero.
			 DownloadAsyncTask task = getApp().getDownloadTask(goods_id);
			 if(task != null){
				 vh.pbar_download.setMax(task.getmTotal());
				 vh.pbar_download.setProgress(task.getProgress());
			 }
			 
			 String status = c.getString(c.getColumnIndex("status"));
			 if(Constants.STATUS_DOWNLOAD_SUCCESS.equals(status)){
				 status = getString(R.string.download_success);
				 vh.btn_operation2.setText(R.string.button_install);
				 vh.btn_operation2.setVisibility(View.VISIBLE);
				 vh.btn_operation.setText(R.string.btn_delete);
				 
				 vh.pbar_download.setVisibility(View.GONE);
			 }else if(Constants.STATUS_DOWNLOADING.equals(status)){
				 status = getString(R.string.downloading);
				 vh.btn_operation2.setText(R.string.btn_pause);
				 vh.btn_operation2.setVisibility(View.GONE);
				 vh.btn_operation.setText(R.string.btn_delete);
				 
				 vh.pbar_download.setVisibility(View.VISIBLE);
				 // Registers this activity's handler with the running task so progress and
				 // completion messages reach this row.
				 getApp().addHandler2Task(goods_id, handler);
			 }else if(status == null || Constants.STATUS_DOWNLOAD_FAILED.equals(status)){
				 status = getString(R.string.download_failed);
				 vh.btn_operation2.setText(R.string.btn_download);
				 vh.btn_operation2.setVisibility(View.VISIBLE);
				 vh.btn_operation.setText(R.string.btn_delete);
				 vh.pbar_download.setVisibility(View.GONE);
				 
			 }
			 // Applied last so a completion seen in this session overrides whatever status the
			 // cursor row holds.
			 if(mDownSuccess.containsKey(goods_id)){
				 status = getString(R.string.download_success);
				 vh.btn_operation2.setText(R.string.button_install);
				 vh.btn_operation2.setVisibility(View.VISIBLE);
				 vh.btn_operation.setText(R.string.btn_delete);
				 vh.pbar_download.setVisibility(View.GONE);
			 }
			 vh.tv_status.setText(status);
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			// Builds the row once and caches its child views in a ViewHolder so bindView avoids
			// repeated findViewById calls.
			View view = LayoutInflater.from(context).inflate(R.layout.download_list_item, null);
			ViewHolder vh = new ViewHolder();
			view.setTag(vh);
			vh.iv_icon = (ImageView)view.findViewById(R.id.iv_app_icon);
			vh.tv_name = (TextView)view.findViewById(R.id.tv_app_title);
			vh.tv_status = (TextView)view.findViewById(R.id.tv_status);
			vh.pbar_download = (ProgressBar)view.findViewById(R.id.download_pbar);
			
			vh.btn_operation = (Button)view.findViewById(R.id.btn_operation);
			vh.btn_operation.setOnClickListener(listener);
			
			vh.btn_operation2 = (Button)view.findViewById(R.id.btn_operation2);
			vh.btn_operation2.setOnClickListener(listener);
			
			
			vh.btn_operation.setOnTouchListener(touchListener);
			vh.btn_operation2.setOnTouchListener(touchListener);
			return view;
		}
		
		/**
		 * Returns false so the click listener still fires after the pressed background is set.
		 */
		final View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.btn_bg_on);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.btn_bg_off);
					break;
				}
				return false;
			}
		};
		
		/**
		 * The action is chosen by comparing the button's label with the string resources, so the
		 * labels set in bindView and the handler decide what a click does.
		 */
		final View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String goods_id = v.getTag().toString();
				String text = ((Button)v).getText().toString();
				if(getString(R.string.btn_delete).equals(text)){
					// Delete cancels any running task, removes the APK file and row, requeries,
					// and clears the notification whose id is the numeric goods_id.
					DownloadAsyncTask task = getApp().getDownloadTask(goods_id);
					if(task != null){
						task.cancelTask();
					}
					DBHelper db = new DBHelper(v.getContext());
					String file = db.getAPKFilePath(goods_id);
					
					if(file != null){
						File downFile = new File(file);
						if(downFile.exists()){
							downFile.delete();
						}
					}
					db.deleteDownload(goods_id);
					db.cleanup();
					getCursor().requery();
					NotificationManager notifyMgr = (NotificationManager) 
							getSystemService(Context.NOTIFICATION_SERVICE);
					notifyMgr.cancel(Integer.valueOf(goods_id));
				}else if(getString(R.string.btn_download).equals(text)){
					// Uses the application context so the task does not hold this activity; the
					// task is registered with the application before execution so rows can find
					// it.
					DownloadAsyncTask downloadTask = new DownloadAsyncTask(v.getContext().getApplicationContext());
					downloadTask.addHandler(handler);
					getApp().addDownloadTask(goods_id, downloadTask);
					DBHelper db = new DBHelper(v.getContext());
					db.updateDownloadStatus(goods_id, Constants.STATUS_DOWNLOADING, null);
					db.cleanup();
					// The button's content description carries the goods name, which becomes
					// params[1] in doInBackground.
					downloadTask.execute(goods_id, v.getContentDescription().toString());
					
					View parent = (View)v.getParent();
					ProgressBar pbar_download = (ProgressBar)parent.findViewById(R.id.download_pbar);
					pbar_download.setVisibility(View.VISIBLE);
					((TextView)parent.findViewById(R.id.tv_status)).setText(R.string.downloading);
					Button btn_operation2 = (Button)parent.findViewById(R.id.btn_operation2);
					btn_operation2.setText(R.string.btn_pause);
					btn_operation2.setVisibility(View.GONE);
					Button btn_operation = (Button)parent.findViewById(R.id.btn_operation);
					 btn_operation.setText(R.string.btn_delete);
				}else if(getString(R.string.button_install).equals(text)){
					// Install opens the stored APK path and then removes the download
					// notification.
					DBHelper db = new DBHelper(v.getContext());
					String apkPath = db.getAPKFilePath(goods_id);
					db.cleanup();
					File file = new File(apkPath);
					ActivityUtil.openAPK(file, v.getContext());
					if(apkPath != null){
						try {
							ActivityUtil.cancelNotify(DownloadList.this, Integer.valueOf(goods_id));
						} catch (Exception e) {}
					}
				}
				
			}
		};
		
		/**
		 * Holds a row's child views; stored as the row view's tag by newView.
		 */
		class ViewHolder{
			ImageView iv_icon;
			TextView tv_name;
			TextView tv_status;
			ProgressBar pbar_download;
			Button btn_operation;
			Button btn_operation2;
		}
		
	}
	
	/**
	 * Rows come from the download_list cursor set in onResume, so no paged loading is done.
	 */
	@Override
	protected void loadListData(int currpage, int pagesize) {}

}
