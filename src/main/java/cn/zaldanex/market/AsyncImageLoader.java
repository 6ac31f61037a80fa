/*
 * Loads images from URLs in the background and keeps them in a map of soft references keyed by
 * URL, so the garbage collector can drop them under memory pressure. loadDrawable returns a cached
 * image at once. On a miss it downloads on the supplied pool and returns null, and the callback
 * runs later through a Handler on the caller's thread. Only successful downloads are cached and
 * reported, so a failed load never calls back. getImageByUrl reads the cache without loading.
 */
package cn.zaldanex.market;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class AsyncImageLoader {
	private Map<String, SoftReference<Drawable>> imageCache;
	private ThreadPoolExecutor threadPool;

	public AsyncImageLoader(ThreadPoolExecutor pool) {
		// Pool threads write it while the caller's thread reads it.
		this.imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
		this.threadPool = pool;
	}

	public Drawable getImageByUrl(String imageUrl) {
		SoftReference<Drawable> softReference = this.imageCache.get(imageUrl);
		// Null both for a URL never loaded and for one whose image has been reclaimed.
		return softReference == null ? null : softReference.get();
	}

	public Drawable loadDrawable(String imageUrl,
			ImageCallback imageCallback) {
		// A key whose soft reference was cleared falls through and is downloaded again.
		if (this.imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = this.imageCache
					.get(imageUrl);
			Drawable image = softReference.get();
			if (image != null) {
				return image;
			}
		}
		// The Handler binds to the calling thread's Looper, so this must be called on a thread
		// that has one, normally the UI thread, where the callback then runs.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {	
				imageCallback
						.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		threadPool.execute(new Runnable() {
			public void run() {
				
				Log.i("async image loader", "load image url="+imageUrl);
				Drawable image = loadImageFromUrl(imageUrl);
				if (image != null) {
					// The image is cached before the message is sent, so the callback can already
					// find it through getImageByUrl.
					imageCache.put(imageUrl, new SoftReference<Drawable>(image));
					Message message = handler.obtainMessage(0, image);
					handler.sendMessage(message);
				}
			}
		});
		return null;
	}

	/**
	 * Returns null when the URL is malformed or reading fails, after printing the stack trace; the
	 * stream is closed in every case.
	 */
	public static Drawable loadImageFromUrl(String url) {
		InputStream stream = null;
		try {
			URL urlObj = new URL(url);
			stream = (InputStream)urlObj.getContent();
			return Drawable.createFromStream(stream, "src");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(stream != null)
					stream.close();
			} catch (IOException e) { }
		}
		return null;
	}
	
	public interface ImageCallback {
		public abstract void imageLoaded(Drawable imageDrawable, String imageUrl);

	}

	public void recycle() {
		this.imageCache.clear();
	}
}
