/*
 * Uploads one image as a multipart POST off the UI thread and hands the parsed reply to a
 * delegate. The caller bundles the stream, content type, filename and target URL in a Payload.
 * onPreExecute shows a non-cancelable progress dialog. doInBackground sends the stream as the
 * "file" part, reads the body with WSUtils.getResponseBody and wraps the JSON in a
 * UwnPostResponse. onPostExecute passes that result to the delegate and then dismisses the dialog.
 */
package com.briritia.notifications.android.dpp.webservice.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.briritia.notifications.android.dpp.R;
import com.briritia.notifications.android.dpp.webservice.UwnPostResponse;
import com.briritia.notifications.android.dpp.webservice.WSUtils;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UploadImageTask extends AsyncTask<UploadImageTask.Payload, Void, UwnPostResponse> {

    /**
     * Holds the upload inputs; the enclosing task reads the private fields directly, and nothing
     * changes them after construction.
     */
    public static class Payload {

        private InputStream imageStream;

        private String dataType;

        private String filename;

        private String urlString;

        public Payload(InputStream imageStream, String dataType, String filename, String urlString) {
            this.imageStream = imageStream;
            this.dataType = dataType;
            this.filename = filename;
            this.urlString = urlString;
        }
    }

    public interface Delegate {
        void uploadImageCompleted(UwnPostResponse response);
    }

    private ProgressDialog progressDialog;

    private Activity activity;

    private Delegate delegate;

    public UploadImageTask(Delegate delegate, Activity activity) {
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.media_send_progress_title));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    protected UwnPostResponse doInBackground(Payload... params) {
        // Only the first payload is used; any further arguments to execute are ignored.
        Payload payload = params[0];
        HttpClient httpclient = new DefaultHttpClient();
        MultipartEntity mpEntity = new MultipartEntity();
        // The stream is consumed when the request is sent, and this code does not close it, so the
        // caller still owns it.
        InputStreamBody dataStreamBody = new InputStreamBody(payload.imageStream, payload.dataType, payload.filename);
        mpEntity.addPart("file", dataStreamBody);
        HttpPost mediaPost = new HttpPost(payload.urlString);
        mediaPost.setEntity(mpEntity);
        UwnPostResponse response = null;
        try {
            HttpResponse gotResponse = httpclient.execute(mediaPost);
            String responseBody = WSUtils.getResponseBody(gotResponse);
            JSONObject json = new JSONObject(responseBody);
            response = new UwnPostResponse(json);
        } catch (Exception e) {
            Log.e("UwnNotifier", "Error sending photo", e);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        return response;
    }

    @Override
    protected void onPostExecute(UwnPostResponse response) {
        // The delegate runs while the dialog is still showing and must treat a null response as a
        // failed upload.
        delegate.uploadImageCompleted(response);
        progressDialog.dismiss();
    }
}
