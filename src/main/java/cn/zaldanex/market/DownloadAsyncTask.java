/*
 * Downloads one app's APK in the background, reporting progress to registered UI handlers and to a
 * status-bar notification keyed by the numeric goods id. doInBackground posts an ongoing
 * notification, fetches the first APK upload record and streams it through HttpUtil.getFileByUrl,
 * whose progress callback updates the shared progress fields and fans messages out to every
 * handler. It then records success or failure in the database, sends a completion message and
 * swaps the notification for an install or retry one. cancelTask runs onCancelled at once to
 * delete the row and silence callbacks; AsyncTask's later onCancelled call only unregisters the
 * task from MarketApplication.
 */
package cn.zaldanex.market;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.zaldanex.market.dao.DaoHelper;
import cn.zaldanex.market.data.DBHelper;
import cn.zaldanex.market.models.UploadFile;
import cn.zaldanex.market.util.ActivityUtil;
import cn.zaldanex.market.util.Constants;
import cn.zaldanex.market.util.HttpUtil;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadAsyncTask extends AsyncTask<String, Integer, Void>{

	// Set by MarketApplication.addDownloadTask, so a task cancelled before it runs knows it too.
	String goods_id;
	
	/**
	 * Bytes received so far and total size, as last reported by the progress callback;
	 * DownloadList.bindView reads them to restore a row's progress bar after rebinding.
	 */
	private int progress;
	private int mTotal;
	/**
	 * Created by the first updateNotify call and nulled when doInBackground finishes, so the
	 * progress callback checks notify for null before touching it.
	 */
	private Notification notify;
	private NotificationManager notifyMgr;
	/**
	 * A copy-on-write list lets doInBackground iterate the handlers while the UI thread adds or
	 * removes them, without ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<Handler> mHandlers = new CopyOnWriteArrayList<Handler>();
	private Context context;
	
	public DownloadAsyncTask(Context context){
		this.context = context;
	}
	
	/**
	 * Truncates to a whole percentage, e.g. 300 of 1000 bytes gives 0.3f * 100 = 30.
	 */
	public int getPercent() {
		return  (int) (progress * 1.0f / mTotal * 100);
	}

	public int getProgress() {
		return progress;
	}

	public int getmTotal() {
		return mTotal;
	}

	/**
	 * Receives byte counts from getFileByUrl; messages are delivered on each handler's own looper
	 * thread.
	 */
	private HttpUtil.ProgressUpdate mProgressUpdate = new HttpUtil.ProgressUpdate() {
		
		@Override
		public void doUpdateProgress(int downloaded, int total) {
			// Once onCancelled has set isCanneled, late updates are dropped so no progress reaches
			// a deleted row.
			if(isCanneled){
				return;
			}
			progress = downloaded;
			mTotal = total;
			int percent = (int) (downloaded * 1.0f / total * 100);
			// Throttles UI messages to multiples of 5%; e.g. 512 of 1024 bytes gives 50 and a
			// message, 520 of 1024 gives 50 again and sends another.
			if(percent % 5 == 0){
				Message m;
				Bundle b;
				for (Handler h : mHandlers) {
					m = h.obtainMessage();
					m.what = Constants.MSG_DOWNLOADING;
					m.arg1 = progress;
					m.arg2 = total;
					m.obj = percent;
					b = m.getData();
					if (b == null) {
						b = new Bundle(1);
					}
					b.putString("goods_id", goods_id);
					m.setData(b);
					m.sendToTarget();
				}
			}
			// Every 8% the whole RemoteViews is rebuilt, reusing the ticker text and icon that
			// updateNotify stored, and the percentage is shown; at 40% both this and the handler
			// messages fire.
			if(notify != null && percent % 8 == 0){
				CharSequence tips = notify.tickerText;
				int icon = notify.icon;
				notify.contentView = new RemoteViews(context.getPackageName(), R.layout.download_notify_bar);
				notify.contentView.setTextViewText(R.id.tv_download_title, tips);
				notify.contentView.setImageViewResource(R.id.iv_download, icon);
				notify.contentView.setTextViewText(R.id.tv_download_result, tips);
				notify.contentView.setViewVisibility(R.id.tv_download_stat, View.VISIBLE);
				notify.contentView.setTextViewText(R.id.tv_download_stat, percent + "%");
				// The notification id is goods_id parsed as an int, so goods_id must be a numeric
				// string or this throws NumberFormatException.
				notifyMgr.notify(Integer.valueOf(goods_id), notify);
			}
		}
	};
	
	/**
	 * Null and duplicate handlers are ignored, so each handler gets one message per update.
	 */
	public void addHandler(Handler handler) {
		if (handler == null || mHandlers.contains(handler)) {
			return;
		}
		mHandlers.add(handler);
	}

	public void removeHandler(Handler handler) {
		mHandlers.remove(handler);
	}
	
	public void removeAll(){
		mHandlers.clear();
	}

	/**
	 * Flags the AsyncTask cancelled and immediately deletes the download row, cancels the
	 * notification and tells handlers, instead of waiting for doInBackground to return.
	 */
	public void cancelTask(){
		// No interrupt: it stops no socket read, but fails the thread's next host lookup, which the JVM caches.
		this.cancel(false);
		// AsyncTask calls onCancelled only after doInBackground returns, so run it now to stop the download.
		onCancelled();
	}
	
	/**
	 * Created on the thread that constructs the task, so sendToast posts its toast to that
	 * thread's looper rather than the worker thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Records the download count on a separate thread so the network call does not delay the
	 * caller.
	 */
	private void updateDownCount(final String goods_name, final String rank_type){
		new Thread(){
			public void run() {
				String imei = ActivityUtil.getIMEI(context);
				DaoHelper.addUserDownloadFile(imei, goods_id, goods_name, rank_type);
			}
		}.start();
	}
	
	/**
	 * Expects params[0] as the goods id and params[1] as the display name; with null params
	 * nothing runs and the task is never removed from the application here.
	 */
	@Override
	protected Void doInBackground(String... params) {
		if(params != null){
			goods_id = params[0];
			String goods_name = params[1];
			
			int icon = android.R.drawable.stat_sys_download;
			Intent it = new Intent(context, Detail.class);
			it.putExtra(Constants.EXTRA_GOODS_ID, goods_id);
			// FLAG_UPDATE_CURRENT with request code 0 replaces the extras of any matching pending
			// intent, so tapping always opens the latest goods id.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, it,PendingIntent.FLAG_UPDATE_CURRENT);
			updateNotify(goods_name, icon, true, contentIntent);
			
			updateDownCount(goods_name, Constants.START_DOWNLOAD_COUNT);
			File file = null;
			int down_status = 0;
			// Only the first upload record is used; a null or empty list skips the download and
			// leaves file null, which is reported as a failure.
			List<UploadFile> list = DaoHelper.getUploadFile(goods_id, Constants.TYPE_APK_UPLOAD_FILE);
			if(list != null && list.size() != 0){
				UploadFile apkFile = list.get(0);
				String apkUrl = Constants.WebServerUrl + apkFile.file_path;
				Object obj = HttpUtil.getFileByUrl(context, apkUrl, mProgressUpdate);
				// getFileByUrl returns a File on success, null on plain failure, or another object
				// whose text is an error code such as ERROR_NO_SPACE.
				if(obj == null || obj instanceof File){
					file = (File)obj;
				}else{
					down_status = Integer.valueOf(obj.toString());
				}
			}	
			// Skipped after cancellation because onCancelled has already deleted the row and
			// cancelled the notification.
			if (!mProgressUpdate.isCanneled) {
				DBHelper db = new DBHelper(context.getApplicationContext());
				db.updateDownloadStatus(goods_id, (file == null ? Constants.STATUS_DOWNLOAD_FAILED : Constants.STATUS_DOWNLOAD_SUCCESS), (file == null ? null : file.getPath()));
				db.cleanup();
				Message msg;
				Bundle bundle;
				for (Handler h : mHandlers) {
					// The File, or null on failure, travels as msg.obj; DownloadList uses it to
					// pick the success or failed status.
					msg = h.obtainMessage(Constants.MSG_DOWNLOAD_COMPLETED, file);
					bundle = msg.getData();
					if (bundle == null) {
						bundle = new Bundle(1);
					}
					bundle.putString("goods_id", goods_id);
					msg.setData(bundle);
					msg.sendToTarget();
				}
				if(Constants.ERROR_NO_SPACE == down_status){
					sendToast("存储空间不足");
				}else if(Constants.ERROR_FILE_NOT_FOUND == down_status){
					sendToast("要下载的文件不存在");
				}
				if(file == null){
					String tips = "下载失败,请重试";
					icon = android.R.drawable.stat_sys_warning;
					// A null intent keeps the earlier Detail intent, so tapping the failure
					// notification reopens the app's detail page.
					updateNotify(tips, icon, false, null);
				}else{
					String tips = "下载完成,点击安装";
		            icon = android.R.drawable.stat_sys_download_done;
		            it = ActivityUtil.getInstallApp(file, context);
		            contentIntent = PendingIntent.getActivity(context, 0, it,PendingIntent.FLAG_UPDATE_CURRENT);
		            updateNotify(tips, icon, false, contentIntent);
					
					updateDownCount(goods_name, Constants.DOWNLOADED_COUNT);
					MobclickAgent.onEvent(context, "event_app_download", goods_name);
				}
			}
			// Runs whether or not the task was cancelled, dropping notification references and
			// handlers before the task unregisters itself.
			notifyMgr = null;
			notify = null;
			mHandlers.clear();
			MarketApplication app = (MarketApplication)context.getApplicationContext();
			app.removeDownloadTask(goods_id, this);
		}
		return null;
	}

	private final void sendToast(final CharSequence text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Called first from cancelTask with isCanneled false, which does the cleanup; the second call,
	 * from AsyncTask after doInBackground, only unregisters.
	 */
	@Override
	protected void onCancelled() {
		if(mProgressUpdate.isCanneled){
			// AsyncTask's own call once the task ends; a task cancelled before it ran ends only here.
			((MarketApplication) context.getApplicationContext()).removeDownloadTask(goods_id, this);
			return;
		}
		// Set before the cleanup so the progress callback and doInBackground's completion branch
		// stop at once.
		mProgressUpdate.isCanneled = true;
		if(notify != null && notifyMgr != null){
			notifyMgr.cancel(Integer.valueOf(goods_id));
		}
		DBHelper db = new DBHelper(context);
		db.deleteDownload(goods_id);
		db.cleanup();
		for (Handler h : mHandlers) {
			h.sendEmptyMessage(Constants.MSG_DOWNLOAD_CANCELED);
		}
	}

	/**
	 * The first call builds the layout with the title; later calls only change the icon, result
	 * text and hide the percentage, keeping the original title.
	 */
	private void updateNotify(String tips, int icon, boolean downloading, PendingIntent contentIntent){
		if(notify == null){
			notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notify = new Notification();
			notify.when = System.currentTimeMillis();
			notify.contentView = new RemoteViews(context.getPackageName(), R.layout.download_notify_bar);
			notify.contentView.setTextViewText(R.id.tv_download_title, tips);
		}else{
			notify.contentView.setImageViewResource(R.id.iv_download, icon);
			notify.contentView.setTextViewText(R.id.tv_download_result, tips);
			notify.contentView.setViewVisibility(R.id.tv_download_stat, View.GONE);
		}
		notify.tickerText = tips;
		notify.icon = icon;
		// Ongoing while downloading so the user cannot swipe it away; auto-cancel afterward so
		// tapping dismisses it.
		notify.flags = downloading ? Notification.FLAG_ONGOING_EVENT : Notification.FLAG_AUTO_CANCEL;
		if(contentIntent != null){
			notify.contentIntent = contentIntent;
		}
		notifyMgr.notify(Integer.valueOf(goods_id), notify);
	}
	
}
