package com.briritia.notifications.android.dpp.webservice.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.briritia.notifications.android.dpp.UwnNotifierApplication;
import com.briritia.notifications.android.dpp.webservice.UwnPostResponse;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Posts the params to the URL off the UI thread, as UwnWebService asks. The caller's onPostExecute
 * gets the reply on the UI thread, or null when the post failed.
 */
public abstract class PostParamsTask extends AsyncTask<Void, Void, UwnPostResponse> {

    private Context context;

    private List<NameValuePair> params;

    private String urlString;

    public PostParamsTask(Context context, List<NameValuePair> params, String urlString) {
        this.context = context;
        this.params = params;
        this.urlString = urlString;
    }

    @Override
    protected UwnPostResponse doInBackground(Void... none) {
        try {
            return ((UwnNotifierApplication) context.getApplicationContext()).getWebService().postParamsToUrl(params, urlString);
        } catch (Exception ex) {
            Log.e("UwnNotifier", "Error posting to " + urlString, ex);
            return null;
        }
    }
}
