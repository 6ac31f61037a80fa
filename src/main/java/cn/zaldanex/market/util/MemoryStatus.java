package cn.zaldanex.market.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free bytes on the phone's internal storage and on its SD card.
 */
public class MemoryStatus {

	public static long getAvailableInternalMemorySize() {
		return getAvailableSize(Environment.getDataDirectory());
	}

	public static long getAvailableExternalMemorySize() {
		return getAvailableSize(Environment.getExternalStorageDirectory());
	}

	private static long getAvailableSize(File path) {
		StatFs stat = new StatFs(path.getPath());
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}
}
