/*
 * Manages two folders of cached JPEG images: one for bills being created and one for downloaded
 * images keyed by resource. Each folder sits under the external cache directory when external
 * storage is mounted, and under the internal cache otherwise. Each lookup creates the folder, so
 * clearing deletes the folder and the next lookup recreates it. The image cache folder can be
 * measured to decide when to clear it.
 */
package nl.calteria.Declaree.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Stack;

import nl.calteria.Declaree.model.data.bill.Resource;
import nl.calteria.Declaree.utils.log.L;

public class Cache {

	private static final int MAX_CACHE_SIZE = 20; // in megabytes

	public static String saveNewBillToCache(Context context, Bitmap bitmap) {
		// The name is the current time in milliseconds, so two saves within the same millisecond
		// use the same file.
		String filename = System.currentTimeMillis() + ".jpg";
		File dir = getNewBillCacheFolder(context);
		File file = new File(dir, filename);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (FileNotFoundException e) {
			L.d(e.toString());
			// Nothing was written, so there is no path to give.
			return null;
		} finally {
			IOUtils.close(out);
		}
		return file.getAbsolutePath();
	}

	public static File getNewBillCacheFolder(Context context) {
		File externalDir;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			externalDir = context.getExternalCacheDir();
		} else {
			externalDir = context.getCacheDir();
		}
		File dir = new File(externalDir, "declaree/new_bill_cache");
		dir.mkdirs();
		return dir;
	}

	public static void clearNewBillCache(Context context) {
		File dir = getNewBillCacheFolder(context);
		delete(dir);
	}

	public static String getThumbnailImage(Resource resource) {
		// Thumbnail and original names differ only by prefix, so both versions of one resource sit
		// side by side in the image cache folder.
		return "thumbnail_" + resource.getId();
	}

	public static String getOriginImage(Resource resource) {
		return "origin_" + resource.getId();
	}

	public static File getImageFile(Context context, String path) {
		return new File(getImageCacheFolder(context), path);
	}

	public static boolean isImageCached(Context context, String path) {
		File file = new File(getImageCacheFolder(context), path);
		return file.exists();
	}

	public static void saveImageToCache(Context context, String path, Bitmap bitmap) {
		File file = new File(getImageCacheFolder(context), path);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			L.d(e.toString());
		} finally {
			IOUtils.close(out);
		}
	}

	public static boolean shouldClearImageCache(Context context) {
		long byteSize = dirSize(getImageCacheFolder(context));
		long kbyteSize = byteSize / 1024;
		// kbyteSize / 1024 is long division, so only whole megabytes count: 20 MB plus a few bytes
		// gives 20 and false. The method returns true from 21 MB (22,020,096 bytes) upward.
		double mbyteSize = kbyteSize / 1024;

		if (mbyteSize > MAX_CACHE_SIZE) {
			return true;
		}
		return false;
	}

	public static void clearImageCache(Context context) {
		File dir = getImageCacheFolder(context);
		delete(dir);
	}

	private static void delete(File f) {
		if (f.isDirectory()) {
			for (File c : f.listFiles()) {
				// Children are deleted first because a directory can only be deleted once it is
				// empty.
				delete(c);
			}
		}
		f.delete();
	}

	private static long dirSize(File dir) {
		long result = 0;
		// An explicit stack walks every subdirectory without recursion; folders that cannot be
		// listed return null and are skipped.
		Stack<File> dirlist = new Stack<File>();
		dirlist.clear();
		dirlist.push(dir);
		while (!dirlist.isEmpty()) {
			File dirCurrent = dirlist.pop();

			File[] fileList = dirCurrent.listFiles();
			if (fileList != null) {
				for (int i = 0; i < fileList.length; i++) {
					if (fileList[i].isDirectory())
						dirlist.push(fileList[i]);
					else
						result += fileList[i].length();
				}
			}
		}
		return result;
	}

	private static File getImageCacheFolder(Context context) {
		File externalDir;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			externalDir = context.getExternalCacheDir();
		} else {
			externalDir = context.getCacheDir();
		}
		File dir = new File(externalDir, "declaree/image_cache");
		dir.mkdirs();
		return dir;
	}
}
