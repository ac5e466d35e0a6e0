/*
 * Shows a full-size preview of an image file whose path comes in the EXTRAS_FILE extra. The bitmap
 * is decoded on a background thread, bounded by the display's longer side, and then set on the
 * ImageView on the UI thread.
 */
package nl.calteria.Declaree.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.widget.ImageView;

import nl.calteria.Declaree.R;
import nl.calteria.Declaree.utils.BitmapUtils;

public class ImagePreviewActivity extends SyncHandleActivity {

    public final static String EXTRAS_FILE = "EXTRAS_FILE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bill_image_preview);
        initView();
    }

    private void initView() {
        int displaySize = getDisplaySize();
        String imgFilePath = getIntent().getStringExtra(EXTRAS_FILE);
        // A missing or empty path leaves the ImageView empty.
        if (imgFilePath != null && !imgFilePath.isEmpty()) {
            loadImageFromPath(imgFilePath, displaySize, displaySize);
        }
    }

    private int getDisplaySize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Uses the longer side for both bounds, so a 1080×1920 screen gives 1920 and the image
        // fits either orientation.
        return width > height ? width : height;
    }

    private void loadImageFromPath(final String imagePath, final int width, final int height) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapUtils.createFromPath(imagePath, width, height);
                showImage(bitmap);
            }
        }).start();
    }

    private void showImage(final Bitmap bitmap) {
        // Views may only be changed on the UI thread, so the bitmap decoded in the background is
        // passed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ImageView imgView = (ImageView) findViewById(R.id.imgView);
                imgView.setImageBitmap(bitmap);
            }
        });
    }

}
