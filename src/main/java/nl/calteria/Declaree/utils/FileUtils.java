/*
 * Resolves a uri to a file path. For a content uri it asks the content resolver for the media DATA
 * column.
 */
package nl.calteria.Declaree.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The file path behind a file or a media content uri.
     */
    public static String getPath(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            // A null cursor or an empty result falls through to uri.getPath(); the finally block
            // closes the cursor even after the return inside it.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return uri.getPath();
    }
}
