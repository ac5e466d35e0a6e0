/*
 * A Volley POST that uploads a single file as multipart/form-data and hands the response body,
 * read as text, to the listener. The constructor fixes the headers and the listener.
 * setImageFilePart has to be called before the queue asks for the body, because getBody reads the
 * file at that moment.
 */
package nl.calteria.Declaree.model.client;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import nl.calteria.Declaree.utils.log.L;

/**
 * POSTs one image file as multipart/form-data with the token header; the answer arrives as text.
 */
public class MultipartRequest extends Request<String> {
    /**
     * Computed once when the class loads, so every request in the process uses the same boundary
     * string.
     */
    private static final String BOUNDARY = "declaree-" + System.currentTimeMillis();

    private final Map<String, String> mHeaders;
    private final Response.Listener<String> mListener;
    /**
     * Null until setImageFilePart is called; getBody uses it without a null check.
     */
    private File mImageFile;

    public MultipartRequest(String token, String url, Response.ErrorListener errorListener,
                            Response.Listener<String> listener) {
        super(Method.POST, url, errorListener);
        mHeaders = HttpUtils.createBasicAuthHeader(token);
        mListener = listener;
    }

    public void setImageFilePart(String path) {
        mImageFile = new File(path);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // The part is always named "file" and labelled image/jpeg, whatever the file's actual
            // type.
            body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + mImageFile.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(Files.readAllBytes(mImageFile.toPath()));
            // The closing delimiter needs the leading CRLF and the trailing "--" to end the
            // multipart body.
            body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // On a read error the returned body holds whatever was written before it, for example
            // only the part header.
            L.e(e.toString());
        }
        return body.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // The response bytes are decoded as UTF-8 whatever charset the server declares.
        return Response.success(new String(response.data, StandardCharsets.UTF_8),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}
