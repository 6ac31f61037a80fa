/*
 * Loads one image into a CacheManager off the UI thread, then refreshes whatever it was given: it
 * calls notifyDataSetChanged on a BaseAdapter or sets the bitmap on an ImageView. Params are the
 * CacheManager, the image URL, and optionally a BaseInfo whose loading flags are updated.
 */
package cn.zaldanex.market.adapter;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.zaldanex.market.cache.CacheManager;
import cn.zaldanex.market.models.BaseInfo;

public class ImageAsyncTask extends AsyncTask<Object, Void, Object> {

	/** 需要被更新的对象（ImageView或BaseAdapter） **/
	private Object obj;

	/** 下载的图片类型 **/
	private int imageType;

	public ImageAsyncTask(Object obj, int imageType) {
		this.obj = obj;
		this.imageType = imageType;
	}

	@Override
	protected Object doInBackground(Object... params) {
		CacheManager cm = (CacheManager) params[0];
		String imageUrl = (String) params[1];
		// Fills the cache first, then reads it back to get the bitmap to return.
		cm.addImageToCache(this.imageType, imageUrl);
		Bitmap bm = cm.getCacheImage(this.imageType, imageUrl);
		if (params[2] instanceof BaseInfo) {
			BaseInfo info = (BaseInfo) params[2];
			if (bm == null) {
				info.load_fail_count++;
			}
			// Cleared even on failure so the adapter may try again while load_fail_count allows.
			info.loading = false;
		}

		return bm;
	}

	@Override
	protected void onPostExecute(Object result) {
		// A null result leaves the target untouched.
		if(result != null) {
			if (obj instanceof BaseAdapter) {
				BaseAdapter adapter = (BaseAdapter) obj;
				adapter.notifyDataSetChanged();
			} else if (obj instanceof ImageView) {
				ImageView iv = (ImageView) obj;
				iv.setImageBitmap((Bitmap) result);
			}
			obj = null;
		}
	}

}
