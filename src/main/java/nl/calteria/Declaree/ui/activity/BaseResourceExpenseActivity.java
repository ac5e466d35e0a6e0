/*
 * Lets an expense screen attach receipt photos, either taken with the camera or picked from the
 * gallery, and shows them as a row of thumbnails in R.id.imageHolder. A new image goes from the
 * add dialog to onActivityResult, then checkFile and performCrop, which writes a copy that may be
 * rotated. onImageAvailable then builds a thumbnail off the UI thread and records the path in
 * newImagePathList. mFileUri is state shared across these steps and is saved with the instance
 * state. Stored images arrive in two ways: local paths from PathDAO through loadNewBillImage, and
 * server resources through loadBillImage with a thumbnail cache.
 */
package nl.calteria.Declaree.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.db.dao.PathDAO;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.data.Credentials;
import nl.calteria.Declaree.model.data.Path;
import nl.calteria.Declaree.model.data.bill.NewBillImage;
import nl.calteria.Declaree.model.data.bill.Resource;
import nl.calteria.Declaree.utils.BitmapHelper;
import nl.calteria.Declaree.utils.BitmapUtils;
import nl.calteria.Declaree.utils.Cache;
import nl.calteria.Declaree.utils.FileUtils;
import nl.calteria.Declaree.utils.IntentUtils;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.SpanToast;
import nl.calteria.Declaree.utils.log.L;

import org.acra.ACRA;
import org.jetbrains.annotations.Nullable;

public class BaseResourceExpenseActivity extends BaseExpenseActivity {

    /**
     * Request codes for startActivityForResult; they are all distinct, and onActivityResult in
     * this class handles only the gallery, camera and CODE_CROP codes.
     */
    public static final int REQUEST_IMAGE_FROM_GALLERY = 1000;
    public static final int REQUEST_IMAGE_FROM_CAMERA = 2000;
    public static final int CODE_CROP = 5000;
    public static final int REQUEST_CURRENCY = 4000;
    public static final int    REQUEST_SETTINGS_LIST = 3999;
    public static final int REQUEST_VAT = 3000;

    public static final String EXTRAS_REQUEST_IMAGE = "EXTRAS_REQUEST_IMAGE";

    /**
     * Thumbnail width and height in pixels, used both for the ImageView layout params and for the
     * decoded thumbnail size.
     */
    public static final int IMAGE_SIZE = 96;

    /**
     * Image currently being processed. It is set before the camera is launched, replaced by a
     * gallery result, and replaced again by performCrop with the file it writes, which
     * onImageAvailable then checks.
     */
    protected Uri mFileUri;

    /**
     * Stored image paths of the bill, filled on a background thread by loadNewBillImage; deleting
     * a thumbnail removes matching entries here and their PathDAO rows.
     */
    protected List<Path> billImagePathList;

    /**
     * Paths of images added in this session, appended on the UI thread by onImageAvailable and
     * removed by the delete dialog.
     */
    protected ArrayList<String> newImagePathList = new ArrayList<>();

    public static final String EXTRAS_CURRENCY = "EXTRAS_CURRENCY";
    /**
     * Always two decimals with the default locale's separator, e.g. 3.5 becomes 3.50, or 3,50
     * under a comma locale; the locale is read once, when the class is initialised.
     */
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.getDefault()));
    /**
     * At least one and at most two decimals: 3 becomes 3.0 and 3.25 stays 3.25.
     */
    public static final DecimalFormat DECIMAL_FORMAT_ABSENT = new DecimalFormat("0.0#", DecimalFormatSymbols.getInstance(Locale.getDefault()));
    /**
     * Up to two decimals with none forced: 3 becomes 3 and 3.5 becomes 3.5.
     */
    public static final DecimalFormat DECIMAL_FORMAT_EMPTY = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.getDefault()));

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept across recreation because a camera result is read from the URI chosen before
        // launch, not from the result intent; without it checkFile would find null after a
        // recreation.
        outState.putParcelable("mFileUri", mFileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mFileUri = savedInstanceState.getParcelable("mFileUri");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored and mFileUri keeps its value.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_IMAGE_FROM_GALLERY) {
                // A gallery pick delivers its URI in the result intent, and that URI replaces the
                // camera target.
                mFileUri = data.getData();
                L.d("going to crop file from Gallery with URL "+mFileUri);
                checkFile(true);
            } else if (requestCode == REQUEST_IMAGE_FROM_CAMERA) {
                L.d("going to crop file from Camera with URL "+mFileUri);
                // The camera path relies on mFileUri as set in onTakeImageClicked, so data is not
                // read here.
                checkFile(false);
            } else if (requestCode == CODE_CROP) {
                // For a crop result the image is taken from mFileUri as it stands.
                onImageAvailable(getRealPathFromURI(mFileUri));
            }
        }
    }

    /**
     * Checks that the image behind mFileUri has content before processing it. A zero-length file,
     * which File.length also reports for a missing file, shows an error toast and an ACRA report
     * instead of being cropped; a null URI shows a corrupt-file toast.
     */
    private void checkFile(boolean fromGallery) {
        if(mFileUri!=null) {
            File f = new File(getRealPathFromURI(mFileUri));
            L.d("checkFile, is writable "+f.canWrite());

            long length = f.length();
            L.d("File size is"+length);
            if (length == 0) {
                SpanToast.showText(this, R.string.could_not_save_image);
                ACRA.getErrorReporter().handleException(null);
                // The raw URI path is measured only for the log, to compare with the resolved
                // path.
                File uriPathFile = new File(mFileUri.getPath());
                L.v("second file size " + uriPathFile.length());
            }

            else performCrop(mFileUri, fromGallery);
        }else{
            SpanToast.showText(this, R.string.File_corrupt);
        }
    }

    /**
     * Shows dialog to capture image with camera or choose from Gallery.
     */
    protected void showAddImageDialog() {
        // Items are indexed 0 take photo, 1 gallery, 2 cancel; index 2 matches no case and only
        // dismisses the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(new String[]{getString(R.string.Take_photo), getString(R.string.Choose_Photo), getString(R.string.Cancel)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0: //Take photo
                                onTakeImageClicked();
                                break;
                            case 1: //Choose from Galery
                                onSelectPictureClicked();
                                break;
                        }
                    }
                });
        builder.show();
    }

    /**
     * Opens Camera activity
     */
    protected void onTakeImageClicked() {
        // The target file is chosen before launching, because the camera writes straight to
        // EXTRA_OUTPUT; it is null when the Pictures/Declaree directory cannot be made.
        mFileUri = createOutputMediaFileUri();
        if (!isExternalStorageWritable()) SpanToast.showText(this, "External storage is not writable");
        else if (mFileUri==null) SpanToast.showText(this, "Failed to create photo directory");
        else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mFileUri);
            startActivityForResult(intent, REQUEST_IMAGE_FROM_CAMERA);
        }
    }

    /**
     * Opens Gallery activity
     */
    protected void onSelectPictureClicked() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Asks the picker for items stored on the device.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY , true);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_IMAGE_FROM_GALLERY);
    }

    /**
     * Writes a decoded copy of picUri, rotated unless rotate is 0, and hands the written path to
     * onImageAvailable. A gallery image is copied to a new file, so its source is only read; a
     * camera capture is overwritten in place.
     */
    protected void performCrop(Uri picUri, boolean fromGallery) {
        Uri saveUri;
        if(fromGallery){
            saveUri=createOutputMediaFileUri();
        }
        else{
            saveUri=picUri;
        }
        // This must be set before onImageAvailable, whose worker thread checks the length of
        // mFileUri rather than the passed path.
        mFileUri = saveUri;

        // If EXIF cannot be read, rotate stays 0 and the bitmap is saved unrotated. If the tag is
        // absent, the default 999 is returned, which is non-zero and takes the rotate branch.
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(getRealPathFromURI(picUri));
            rotate = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 999);
        } catch (IOException e) {
            L.d(e.toString());
        }

        // Decoded from picUri in both cases before saveUri is written, which matters for camera
        // images, where both name the same file.
        Bitmap bitmap = BitmapHelper.decodeFile(new File(getRealPathFromURI(picUri)), 1200, 1200, false);
        if (rotate == 0) {
            L.d("going to saveBitMap with picUri" + saveUri.getPath());
            BitmapUtils.saveBitmap(saveUri, bitmap);
            onImageAvailable(getRealPathFromURI(saveUri));
        } else {
            L.d("going to rotateBitMap");
            // The rotation receives the source file's URI, and the unrotated bitmap is recycled
            // afterwards because only the rotated one is saved.
            Bitmap rotatedimage = BitmapUtils.rotateBitmap(bitmap, Uri.fromFile(new File(getRealPathFromURI(picUri))));
            releaseBitmap(bitmap);
            L.d("going to saveBitMap with picUri" + saveUri.getPath());
            BitmapUtils.saveBitmap(saveUri, rotatedimage);
            onImageAvailable(getRealPathFromURI(saveUri));
        }
    }

    /**
     * Frees a bitmap's pixel memory and accepts null; a recycled bitmap must not be drawn
     * afterwards.
     */
    protected void releaseBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }


    /**
     * Adds ImageView with new Bill Image, adds its path to the new image path list and adds scaled bitmap
     * to Image view.
     *
     * @param picturePath String path to new Bill Image.
     */
    protected void onImageAvailable(final String picturePath) {
        // Decoding runs on a worker thread, and the list and view changes are posted back to the
        // UI thread, where views may be touched and where the delete dialog also edits
        // newImagePathList.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The check uses mFileUri, which performCrop has pointed at the written file;
                // after a CODE_CROP result it is the URI picturePath came from. An empty file gets
                // no thumbnail and no list entry.
                File f = new File(getRealPathFromURI(mFileUri));
                long length = f.length();
                if (length == 0) L.d("skip adding file path, file is corrupted");
                else {
                    final Bitmap thumbBitmap = BitmapUtils.createFromPath(picturePath, IMAGE_SIZE, IMAGE_SIZE);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The path is recorded in the same UI step that adds the thumbnail, so
                            // each listed path has a view the user can delete.
                            newImagePathList.add(picturePath);
                            ImageView imageView = addImage(picturePath, null);

                            imageView.setImageBitmap(thumbBitmap);
                        }
                    });


                }
        }}).start();
    }


    /**
     * Resolves a URI to a file path through FileUtils and logs the file size along the way; the
     * lookup runs twice and the second result is returned.
     */
    protected String getRealPathFromURI(Uri contentURI) {
        L.v("getPath " + contentURI.getPath());
        String path = FileUtils.getPath(getApplicationContext(), contentURI);
        File f = new File(path);
        String length = String.valueOf(f.length());
        L.v("filesize getRealPathFromURI " + length);
        return FileUtils.getPath(getApplicationContext(), contentURI);
    }

    /**
     * True only when external storage is mounted read-write; a read-only mount counts as not
     * writable.
     */
    protected boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Wraps createOutputMediaFile as a file URI, or returns null when no directory was available.
     */
    @Nullable
    protected Uri createOutputMediaFileUri() {
        File mediaFile = createOutputMediaFile();
        if (mediaFile != null) {
            return Uri.fromFile(mediaFile);
        }
        return null;
    }

    /**
     * Builds, without creating the file, a path Pictures/Declaree/IMG_ plus date and time to the
     * second plus .jpg in public external storage, so two calls in the same second give the same
     * name. The private files-dir path is built only for the log.
     */
    @Nullable
    protected File createOutputMediaFile() {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        L.d("date "+new Date());

        File filesDir = cw.getFilesDir();
        File f = new File(filesDir, "IMG_" + timeStamp + ".jpg");

        Uri otherSavePath = Uri.fromFile(f);

        File mediaFile;
        String path = Environment.DIRECTORY_PICTURES;
        File root = Environment.getExternalStoragePublicDirectory(path);
        File mediaStorageDir = new File(root, "Declaree");
        // This succeeds when the directory already exists or mkdirs creates it; otherwise callers
        // get null.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            L.w("Failed to create photo directory");
            return null;
        } else {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
            L.d("other save path " + otherSavePath.getPath());
            L.d("media file " + mediaFile.getPath());
            L.d("file is writable " + mediaFile.canWrite());
            return mediaFile;
        }
    }

    /**
     * Adds a 96 by 96 pixel thumbnail with a loading placeholder and a 16 pixel right margin to
     * R.id.imageHolder, and returns it so the caller can set the real bitmap. Either picturePath
     * (new images) or resource (server images) is null.
     */
    protected ImageView addImage(final String picturePath, final Resource resource) {
        final ViewGroup imageHolder = (ViewGroup) findViewById(R.id.imageHolder);
        final ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE);
        params.setMargins(0,0,16,0);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.drawable.loading_thumb);
        imageHolder.addView(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleResourceOnClick(picturePath, resource, imageView, imageHolder);
            }
        });
        return imageView;
    }

    /**
     * Add and edit mode open the view/delete dialog; view mode previews the server resource, which
     * therefore must be non-null. Any other mode does nothing.
     */
    protected void handleResourceOnClick(final String picturePath, final Resource resource,
                                         final ImageView imageView, final ViewGroup imageHolder) {
        if (mMode == MODE_ADD || mMode == MODE_EDIT) {
            showViewDeleteImageDialog(picturePath, imageView, imageHolder, resource);
        } else if (mMode == MODE_VIEW) {
            startResourcePreviewActivity(resource);
        }
    }

    /**
     * Option 1 removes the thumbnail and the image's records: its newImagePathList entry, each
     * stored Path with an equal path string along with its database row, and each bill resource
     * with the same id.
     */
    protected void showViewDeleteImageDialog(final String picturePath, final ImageView imageView,
                                             final ViewGroup imageHolder, final Resource resource) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(new String[]{getString(R.string.View_photo), getString(R.string.Delete_photo),
                        getString(R.string.Cancel)},
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0: //View photo
                                startImagePreviewActivity(picturePath);
                                break;
                            case 1: //Delete photo
                                imageHolder.removeView(imageView);

                                newImagePathList.remove(picturePath);

                                if (billImagePathList != null && !billImagePathList.isEmpty()) {
                                    // Copies are iterated so that removing from the original lists
                                    // inside the loop does not throw
                                    // ConcurrentModificationException.
                                    List<Path> billPaths = new ArrayList<>(billImagePathList);
                                    for (Path path : billPaths) {
                                        if (path.getPath().equals(picturePath)) {
                                            billImagePathList.remove(path);
                                            PathDAO.delete(path.getId());
                                        }
                                    }
                                }

                                // mBill must be set here, since it is dereferenced even when
                                // resource is null.
                                List<Resource> resourceList = mBill.getResourceList();
                                if (resource != null && resourceList != null && !resourceList.isEmpty()) {
                                    List<Resource> tempResources = new ArrayList<>(resourceList);
                                    for (Resource res : tempResources) {
                                        if (resource.getId() == res.getId()) resourceList.remove(res);
                                    }
                                }
                                break;
                        }
                    }
                });
        builder.show();
    }

    /**
     * Builds the same thumbnail as addImage but for a locally stored path, so a tap in view mode
     * previews the file rather than a server resource.
     */
    protected ImageView addNewBillImage(final String path) {
        final ViewGroup imageHolder = (ViewGroup) findViewById(R.id.imageHolder);
        final ImageView imageView = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE);
        params.setMargins(0,0,16,0);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageResource(R.drawable.loading_thumb);
        imageHolder.addView(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleImageOnClick(path, imageView, imageHolder);
            }
        });
        return imageView;
    }

    protected void handleImageOnClick(final String path, final ImageView imageView, final ViewGroup imageHolder) {
        if (mMode == MODE_ADD || mMode == MODE_EDIT) {
            showViewDeleteImageDialog(path, imageView, imageHolder, null);
        } else if (mMode == MODE_VIEW) {
            startImagePreviewActivity(path);
        }
    }

    /**
     * Reads the bill's stored paths from the database and decodes each file in doInBackground.
     * Each image is handed to onProgressUpdate, which runs on the UI thread and adds its
     * thumbnail; null or empty paths are skipped.
     */
    protected void loadNewBillImage(final long billId) {
        new AsyncTask<Void, NewBillImage, Void>() {

            @Override
            protected void onProgressUpdate(NewBillImage... values) {
                if (values != null && values.length > 0) {
                    NewBillImage image = values[0];
                    ImageView imageView = addNewBillImage(image.getPath());
                    Bitmap bitmap = image.getBitmap();

                    // A file that cannot be decoded shows a centred warning icon instead.
                    if(bitmap!=null) imageView.setImageBitmap(bitmap);
                    else{
                        imageView.setImageResource(R.drawable.ic_warning_black);
                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                    }
                    // The resource holder becomes visible as soon as any image is shown.
                    findViewById(R.id.holderResources).setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // billImagePathList is replaced here on the worker thread, and the delete dialog
                // reads it later.
                billImagePathList = PathDAO.getByBillId(billId);
                if (billImagePathList != null && !billImagePathList.isEmpty()) {
                    // A copy is iterated, because the delete dialog removes from the list meanwhile.
                    for (Path path : new ArrayList<>(billImagePathList)) {
                        if (path != null && !path.getPath().isEmpty()) {
                            Bitmap bitmap = BitmapUtils.createFromPath(path.getPath());
                            NewBillImage image = new NewBillImage();
                            image.setPath(path.getPath());
                            image.setBitmap(bitmap);
                            publishProgress(image);
                        }
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Adds one thumbnail per server resource. A cached file is decoded at once; otherwise a
     * thumbnail request is made when the network is on, and offline the loading placeholder stays.
     * A null or empty list hides the resource holder instead.
     */
    protected void loadBillImage(List<Resource> resourceList) {
        if (resourceList != null && !resourceList.isEmpty()) {
            for (final Resource resource : resourceList) {
                //for each id we need to search a bitmap first
                String fileName = Cache.getThumbnailImage(resource);
                final ImageView imageView = addImage(null, resource);
                if (Cache.isImageCached(this, fileName)) {
                    Bitmap bitmap = BitmapUtils.createFromPath(Cache.getImageFile(this, fileName).getPath());
                    imageView.setImageBitmap(bitmap);
                } else {
                    if (NetworkUtils.isOn(this)) {
                        Credentials credentials = Preferences.getCredentials(this);
                        // The listeners capture the ImageView added above, so the response fills
                        // that thumbnail.
                        HttpRequest.make(this).billImageThumbnail(credentials.getToken(), mUser, resource.getId(),
                                createSuccessListener(resource, imageView),createErrorListener(imageView));
                    } else continue;
                }
            }
        } else {
            findViewById(R.id.holderResources).setVisibility(View.GONE);
        }
    }

    /**
     * On failure the thumbnail shows a centred warning icon. No HTTP response means a
     * connection-level error, handed to checkSSLConnectionError, and a status other than 401 shows
     * a can't-connect toast.
     */
    private Response.ErrorListener createErrorListener(final ImageView imageView) {
        return new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            imageView.setImageResource(R.drawable.ic_warning_black);
                            imageView.setScaleType(ImageView.ScaleType.CENTER);
                            if (volleyError.networkResponse == null) {
                                checkSSLConnectionError(volleyError);
                            } else {
                                if (volleyError.networkResponse.statusCode == 401) {
                                    //unauthorised credentials, force to relogin
                                    showToast(R.string.username_or_password_incorrect);
                                    IntentUtils.restartApplication(getApplicationContext());
                                } else
                                    showToast(R.string.cant_connect_to_serve);
                            }
                        }
                    };
    }

    /**
     * Stores the bitmap under the same cache name that loadBillImage looks up, so later loads find
     * it without a request, and then shows it.
     */
    private Response.Listener<Bitmap> createSuccessListener(final Resource resource, final ImageView imageView) {
        return new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            String fileName = Cache.getThumbnailImage(resource);
                            Cache.saveImageToCache(BaseResourceExpenseActivity.this, fileName, bitmap);
                            imageView.setImageBitmap(bitmap);
                        }
                    };
    }

    /**
     * Passes the resource as its toString() text under EXTRAS_RESOURCE; resource must be non-null.
     */
    protected void startResourcePreviewActivity(Resource resource) {
        Intent intent = new Intent(this, ResourcePreviewActivity.class);
        intent.putExtra("EXTRAS_RESOURCE", resource.toString());
        startActivity(intent);
    }

    /**
     * Passes the local file path under EXTRAS_FILE.
     */
    protected void startImagePreviewActivity(String picturePath) {
        Intent intent = new Intent(this, ImagePreviewActivity.class);
        intent.putExtra("EXTRAS_FILE", picturePath);
        startActivity(intent);
    }

    protected void startCommentActivity(String comment) {
        Intent intent = new Intent(this, CommentActivity.class);
        intent.putExtra("EXTRAS_COMMENT", comment);
        startActivity(intent);
    }

    /**
     * The result comes back with REQUEST_CURRENCY, which this class's onActivityResult does not
     * handle.
     */
    protected void startCurrencyListActivity(){
        Intent intent = new Intent(this, CurrencyListActivity.class);
        startActivityForResult(intent, REQUEST_CURRENCY);
    }
}
