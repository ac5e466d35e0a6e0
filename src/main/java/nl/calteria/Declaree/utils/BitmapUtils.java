/*
 * Loads, rotates and saves photos. It decodes by path, optionally bounded through BitmapHelper,
 * turns a bitmap upright from its file's EXIF orientation, and writes it back as JPEG.
 */
package nl.calteria.Declaree.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import nl.calteria.Declaree.utils.log.L;

public final class BitmapUtils {

    private BitmapUtils() {
    }

    public static Bitmap createFromPath(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Always exact, so the result fits within width by height.
     */
    public static Bitmap createFromPath(String path, int width, int height) {
        return BitmapHelper.decodeFile(new File(path), width, height, true);
    }

    /**
     * Turns the bitmap upright by the EXIF orientation of the photo at uri. The result is always a
     * new bitmap, since the caller releases the one it passes.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, Uri uri) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            // uri.getPath() treats the uri as a file uri; a read failure is logged and the photo
            // is taken as upright.
            orientation = new ExifInterface(uri.getPath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            L.e(e.toString());
        }
        // Only the three pure rotations turn the bitmap; any other EXIF value, mirrored ones
        // included, gives 0.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (bitmap == null) {
            return null;
        }
        if (degrees == 0) {
            return bitmap.copy(bitmap.getConfig(), true);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 and 270 the rotation swaps width and height; the filter flag smooths the result.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void saveBitmap(Uri uri, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            // Overwrites the file at the uri's path at JPEG quality 90. A write failure is only
            // logged, and the stream is closed either way.
            out = new FileOutputStream(uri.getPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            L.e(e.toString());
        } finally {
            IOUtils.close(out);
        }
    }
}
