/*
 * Keeps images in two levels for three kinds of image. The first level is an in-memory map per
 * type holding soft references, keyed by the MD5 of the URL. The second is a file with that same
 * hash as its name, under a per-type subdirectory of cacheDir. getCacheImage only reads memory and
 * then disk. addImageToCache also downloads through HttpUtil.getImageByURL when both miss. The
 * TYPE_ constants choose the directory and map; any other type makes getCacheImage return null and
 * makes addImageToCache do nothing.
 */
package cn.zaldanex.market.cache;

import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.zaldanex.market.util.CommonUtil;
import cn.zaldanex.market.util.HttpUtil;
import cn.zaldanex.market.util.ImageUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 缓存管理
 */
public class CacheManager {

	/**
	 * Soft references let the garbage collector drop bitmaps under memory pressure; the file copy
	 * on disk remains for reloading.
	 */
	private Map<String, SoftReference<Bitmap>> screenshotsCache;
	private Map<String, SoftReference<Bitmap>> appImageCache;
	private Map<String, SoftReference<Bitmap>> categoryImageCache;

	private static final String APP_ICONS_CACHE_DIR = "/app_icons/";
	private static final String CATEGORY_ICONS_CACHE_DIR = "/category_icons/";
	private static final String APP_SCREENSHOTS_DIR = "/screenshots/";

	public static final int TYPE_APP = 1;
	public static final int TYPE_CATEGORY = 2;
	public static final int TYPE_SCREENSHOTS = 3;

	/**
	 * Root directory; each subdirectory constant starts and ends with "/", so root + "/app_icons/"
	 * yields the icon folder.
	 */
	private String cacheDir;

	public CacheManager(String cacheDir) {
		screenshotsCache = new HashMap<String, SoftReference<Bitmap>>();
		appImageCache = new HashMap<String, SoftReference<Bitmap>>();
		categoryImageCache = new HashMap<String, SoftReference<Bitmap>>();
		this.cacheDir = cacheDir;
	}

	/**
	 * Returns null for an unknown type, an empty URL, or an image found in neither memory nor
	 * disk.
	 */
	public Bitmap getCacheImage(int imageType, String imageUrl) {
		String dir = null;
		Map<String, SoftReference<Bitmap>> imageCache = null;
		Bitmap bitmap = null;
		switch (imageType) {
		case TYPE_APP:
			dir = this.cacheDir + APP_ICONS_CACHE_DIR;
			imageCache = this.appImageCache;
			break;
		case TYPE_CATEGORY:
			dir = this.cacheDir + CATEGORY_ICONS_CACHE_DIR;
			imageCache = this.categoryImageCache;
			break;
		case TYPE_SCREENSHOTS:
			dir = this.cacheDir + APP_SCREENSHOTS_DIR;
			imageCache = this.screenshotsCache;
			break;
		default:

			break;
		}
		if (dir != null) {
			bitmap = this.getImage(imageUrl, dir, imageCache);
		}
		return bitmap;
	}

	public void addImageToCache(int imageType, String imageUrl) {
		String dir = null;
		Map<String, SoftReference<Bitmap>> imageCache = null;
		switch (imageType) {
		case TYPE_APP:
			dir = this.cacheDir + APP_ICONS_CACHE_DIR;
			imageCache = this.appImageCache;
			break;
		case TYPE_CATEGORY:
			dir = this.cacheDir + CATEGORY_ICONS_CACHE_DIR;
			imageCache = this.categoryImageCache;
			break;
		case TYPE_SCREENSHOTS:
			dir = this.cacheDir + APP_SCREENSHOTS_DIR;
			imageCache = this.screenshotsCache;
			break;
		default:

			break;
		}
		if (dir != null) {
			this.addImageToCache(imageUrl, dir, imageCache);
		}
	}

	private Bitmap getImage(String imageUrl, String cacheDir, Map<String, SoftReference<Bitmap>> imageCache) {
		Bitmap bm = null;
		if (!TextUtils.isEmpty(imageUrl)) {
			// The same hash serves as the map key and the file name, which ties the two levels
			// together.
			String id = CommonUtil.md5(imageUrl);
			SoftReference<Bitmap> bitmapRef = imageCache.get(id);
			if (bitmapRef != null) {
				// A cleared soft reference yields null here, which sends the lookup on to the disk
				// file.
				bm = bitmapRef.get();
			}
			if (bm == null) {
				File file = new File(cacheDir, id);
				bm = ImageUtil.getImageFromFile(file);
				if (bm != null) {
					// A disk hit is put back into memory so the next lookup skips file decoding.
					imageCache.put(id, new SoftReference<Bitmap>(bm));
				}
			}
		}
		return bm;

	}

	private void addImageToCache(String imageUrl, String cacheDir, Map<String, SoftReference<Bitmap>> imageCache) {
		if (!TextUtils.isEmpty(imageUrl)) {
			String id = CommonUtil.md5(imageUrl);
			Bitmap bm = getImage(imageUrl, cacheDir, imageCache);
			if (bm == null) {
				File file = new File(cacheDir, id);
				bm = ImageUtil.getImageFromFile(file);
				if (bm != null) {
					imageCache.put(id, new SoftReference<Bitmap>(bm));
				} else {
					// On a full miss the target cache file is passed along with the URL to
					// HttpUtil.getImageByURL; only a non-null bitmap is stored in memory.
					bm = HttpUtil.getImageByURL(file, imageUrl, null);
					if(bm != null) {
						imageCache.put(id, new SoftReference<Bitmap>(bm));
					}
				}
			}
		}

	}

	/**
	 * Clears both levels for app icons; screenshots have no reset method here.
	 */
	public void resetAppImageCache() {
		this.appImageCache.clear();
		deleteCacheFile(cacheDir + APP_ICONS_CACHE_DIR);
	}

	public void resetCategoryImageCache() {
		this.categoryImageCache.clear();
		deleteCacheFile(cacheDir + CATEGORY_ICONS_CACHE_DIR);
	}

	private void deleteCacheFile(String cacheDir) {
		File dir = new File(cacheDir);
		// listFiles returns null when the directory does not exist, hence the check; only direct
		// children are deleted.
		File[] children = dir.listFiles();
		if(children != null) {
			for(File file : children) {
				file.delete();
			}
		}
	}

}
