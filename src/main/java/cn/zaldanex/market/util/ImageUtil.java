/*
 * Decodes an image file to a Bitmap, returning null when the file does not exist.
 */
package cn.zaldanex.market.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageUtil {

	public static Bitmap getImageFromFile(File file) {
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}
}
