/*
 * Template for Apache HttpClient response handlers: handleResponse checks the status code before
 * any subclass reads the body.
 */
package com.lorbenex.utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;

/**
 * Fails on an HTTP error status, otherwise hands the response to the subclass.
 */
public abstract class BaseHttpResponseHandler<T> implements ResponseHandler<T> {

    @Override
    public T handleResponse(HttpResponse response) throws IOException {
        int code = response.getStatusLine().getStatusCode();
        // Redirects count as errors too: e.g. 302 or 404 throw, while 200 or 204 reach
        // handleResponseInternal.
        if (code >= 300) {
            throw new HttpResponseException(code, response.getStatusLine().getReasonPhrase());
        }
        return handleResponseInternal(response);
    }

    protected abstract T handleResponseInternal(HttpResponse response) throws IOException;
}
