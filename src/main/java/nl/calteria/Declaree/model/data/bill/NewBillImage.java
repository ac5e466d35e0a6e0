package nl.calteria.Declaree.model.data.bill;

import android.graphics.Bitmap;

/**
 * A local receipt image and its decoded bitmap, which is null when decoding failed.
 */
public class NewBillImage {

    private String mPath;
    private Bitmap mBitmap;

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
