/*
 * Holds process-wide state: one CacheManager over the cache directory and a map from goods id to
 * its running DownloadAsyncTask, through which screens attach and detach Handlers. At start it
 * tunes the Dalvik heap and resets both image caches.
 */
package cn.zaldanex.market;

import android.app.Application;
import android.os.Handler;

import cn.zaldanex.market.cache.CacheManager;

import dalvik.system.VMRuntime;

import java.util.HashMap;

public class MarketApplication extends Application {

	private static final float TARGET_HEAP_UTILIZATION = 0.75f;
	private static final int CWJ_HEAP_SIZE = 6 * 1024 * 1024;
	private CacheManager cacheManager;
	private HashMap<String, DownloadAsyncTask> downloadTasks;

	@Override
	public void onCreate() {
		VMRuntime vm = VMRuntime.getRuntime();
		// Sets a 6 MB minimum heap and a 0.75 target utilization through the Dalvik VMRuntime.
		vm.setMinimumHeapSize(CWJ_HEAP_SIZE);
		vm.setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);
		cacheManager = new CacheManager(getCacheDir().getPath());
		downloadTasks = new HashMap<String, DownloadAsyncTask>();

		cacheManager.resetAppImageCache();
		cacheManager.resetCategoryImageCache();
	}

	@Override
	public void onTerminate() {
		downloadTasks.clear();
	}

	public void addDownloadTask(String goods_id, DownloadAsyncTask task) {
		synchronized (downloadTasks) {
			downloadTasks.put(goods_id, task);
		}
		// A second task for the same goods id replaces the first in the map; the task is also
		// given its own id.
		task.goods_id = goods_id;
	}

	/**
	 * Removes the goods id's entry only while it is this task: a new task for the same goods may
	 * have replaced it after a cancel.
	 */
	public void removeDownloadTask(String goods_id, DownloadAsyncTask task) {
		synchronized (downloadTasks) {
			if (downloadTasks.get(goods_id) == task) {
				downloadTasks.remove(goods_id);
			}
		}
	}

	public DownloadAsyncTask getDownloadTask(String goods_id) {
		return downloadTasks.get(goods_id);
	}

	/**
	 * Does nothing when no task is registered for this goods id.
	 */
	public void addHandler2Task(String goods_id, Handler handler) {
		DownloadAsyncTask task = downloadTasks.get(goods_id);
		if (task != null) {
			task.addHandler(handler);
		}
	}

	public void removeHandlerFromTask(Handler handler){
		// Detaches the handler from every registered task.
		for (DownloadAsyncTask task : downloadTasks.values()) {
			task.removeHandler(handler);
		}
	}
	
	public CacheManager getCacheManager() {
		return cacheManager;
	}

}
