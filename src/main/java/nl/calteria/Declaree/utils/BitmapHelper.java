/*
 * Decodes image files at reduced size. A bounds-only pass reads the dimensions, then the real
 * decode uses a power-of-two sample size.
 */
package nl.calteria.Declaree.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public final class BitmapHelper {

    private BitmapHelper() {
    }

    /**
     * Decodes the file sampled down to about the given size; with exact, the result is scaled to
     * fit within it.
     */
    public static Bitmap decodeFile(File file, int width, int height, boolean exact) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // Doubles the sample size while halving once more still leaves both sides at least the
        // target. For example, 4000x3000 with a 1000x750 target stops at 4, giving 1000x750. For a
        // positive target, an unreadable file leaves the sample at 1.
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (exact && bitmap != null && (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
            // Keeps the aspect ratio. A 1000x750 result with an 800x800 target uses min(0.8, 1.07)
            // = 0.8, giving 800x600.
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        return bitmap;
    }
}
