/*
 * Shows the full-size image of a bill resource passed as a JSON string in EXTRAS_RESOURCE.
 * onCreate parses the resource and, for an id other than -1, loadBillImage uses the cached file if
 * one exists, shows a no-internet toast when offline, and otherwise requests the image from the
 * server. A downloaded bitmap is written to the cache under the same file name before it is shown,
 * so a later opening reads it from disk.
 */
package nl.calteria.Declaree.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.calteria.Declaree.Preferences;
import nl.calteria.Declaree.R;
import nl.calteria.Declaree.model.client.HttpRequest;
import nl.calteria.Declaree.model.data.Credentials;
import nl.calteria.Declaree.model.data.bill.Resource;
import nl.calteria.Declaree.model.data.json.JsonConverter;
import nl.calteria.Declaree.utils.BitmapUtils;
import nl.calteria.Declaree.utils.Cache;
import nl.calteria.Declaree.utils.IntentUtils;
import nl.calteria.Declaree.utils.NetworkUtils;
import nl.calteria.Declaree.utils.PropertiesUtils;
import nl.calteria.Declaree.utils.SpanToast;

public class ResourcePreviewActivity extends SyncHandleActivity
{
    public static final String EXTRAS_RESOURCE = "EXTRAS_RESOURCE";


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bill_image_preview);

        initView();
    }


    private void initView()
    {
        final String resourceString = getIntent().getStringExtra(EXTRAS_RESOURCE);
        final Resource resource = JsonConverter.newResource(resourceString);
        // An id of -1 leaves the image view empty and makes no request.
        if (resource.getId() != -1)
        {
            loadBillImage(resource);
        }
    }


    private void loadBillImage(final Resource resource)
    {
        // onImageLoaded derives the same file name, so a saved download is found here on the next
        // visit.
        final String fileName = Cache.getOriginImage(resource);
        if (Cache.isImageCached(this, fileName))
        {
            Bitmap bitmap = BitmapUtils.createFromPath(Cache.getImageFile(this, fileName).getPath());
            showImage(bitmap);
        }
        else if (!NetworkUtils.isOn(this))
        {
            SpanToast.showText(this, R.string.no_internet);
        }
        else
        {
            // Requests a square image with the display width on each side, for example 1080 by
            // 1080 on a screen 1080 pixels wide.
            final int imageDimen = PropertiesUtils.getDisplayWidth(this);
            final Credentials credentials = Preferences.getCredentials(this);
            HttpRequest
                .make(this)
                .billImage(credentials.getToken(), Preferences.getUser(this), resource.getId(),
                        imageDimen, imageDimen,
                        createSuccessListener(resource), createErrorListener());
        }
    }


    private Response.ErrorListener createErrorListener()
    {
        return new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // No network response goes to checkSSLConnectionError; a 401 restarts the app
                // after telling the user the credentials failed; any other status gives a
                // connection message.
                if (error.networkResponse == null)
                {
                    checkSSLConnectionError(error);
                }
                else if (error.networkResponse.statusCode == 401)
                {
                    showToast(R.string.username_or_password_incorrect);
                    IntentUtils.restartApplication(getApplicationContext());
                }
                else
                {
                    showToast(R.string.cant_connect_to_serve);
                }
            }
        };
    }


    private Response.Listener<Bitmap> createSuccessListener(final Resource resource)
    {
        return new Response.Listener<Bitmap>()
        {
            @Override
            public void onResponse(Bitmap bitmap)
            {
                onImageLoaded(bitmap, resource);
            }
        };
    }


    private void onImageLoaded(final Bitmap bitmap, final Resource resource)
    {
        final String fileName = Cache.getOriginImage(resource);
        Cache.saveImageToCache(this, fileName, bitmap);
        showImage(bitmap);
    }


    /**
     * Runs the toast on the UI thread so it can be called from any thread.
     */
    private void showToast(final int resId)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                SpanToast.showText(ResourcePreviewActivity.this, resId);
            }
        });
    }


    private void showImage(final Bitmap bitmap)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The image is skipped once the activity is finishing, since the response can
                // arrive after the user has left the screen.
                if (!isFinishing())
                {
                    ImageView imgView = (ImageView) findViewById(R.id.imgView);
                    imgView.setImageBitmap(bitmap);
                }
            }
        });
    }
}
