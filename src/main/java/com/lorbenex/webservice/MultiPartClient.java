/*
 * Collects multipart parts into one browser-compatible entity and posts it to the url fixed at
 * construction, keeping the reply for getResponse. Callers add parts with addPart and then call
 * excute. excute hands the shared entity to excuteWithMultipartEntity, which builds a new
 * DefaultHttpClient for each call, sends a POST and shuts that client's connection manager down in
 * a finally block. The call blocks until the reply arrives or fails.
 */
package com.lorbenex.webservice;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.client.DefaultHttpClient;

import com.lorbenex.utils.DBLog;
import com.lorbenex.utils.StringResponseHandler;

/**
 * Posts multipart parts to one url; getResponse() gives the reply text, or null when the request
 * failed.
 */
public class MultiPartClient {
    public static final String TAG = MultiPartClient.class.getSimpleName();

    public enum RequestMethod {
        POST
    }

    private String mUrl;
    /**
     * The entity is created once per client object, so every addPart call adds to the body that
     * the next excute sends.
     */
    private MultipartEntity mEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
    private String mResponse;

    public MultiPartClient(String url) {
        mUrl = url;
    }

    public void addPart(String name, ContentBody body) {
        mEntity.addPart(name, body);
    }

    public void excute(RequestMethod method) {
        excuteWithMultipartEntity(mEntity, method);
    }

    /**
     * Any HttpEntity can be passed here in place of the gathered parts; the request built is
     * always an HttpPost to mUrl.
     */
    public void excuteWithMultipartEntity(HttpEntity entity, RequestMethod method) {
        DefaultHttpClient mClient = new DefaultHttpClient();
        try {
            HttpPost mPost = new HttpPost(mUrl);
            mPost.setEntity(entity);
            // The string the handler returns becomes mResponse. Only IOException is caught below,
            // so other exceptions from execute reach the caller.
            mResponse = mClient.execute(mPost, new StringResponseHandler());
        } catch (IOException e) {
            DBLog.d(TAG, "----------->excute error=" + e.getMessage());
            mResponse = null;
        } finally {
            // Runs on success and on failure alike, releasing the connections of this call's
            // client, which is never reused.
            mClient.getConnectionManager().shutdown();
        }
    }

    public String getResponse() {
        return mResponse;
    }
}
