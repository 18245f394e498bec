/*
 * Reads an HTTP response body as UTF-8 text and returns it as one string.
 */
package com.lorbenex.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

public class StringResponseHandler extends BaseHttpResponseHandler<String> {

    @Override
    protected String handleResponseInternal(HttpResponse response) throws IOException {
        InputStream mInput = null;
        BufferedReader mBufReader = null;
        try {
            mInput = response.getEntity().getContent();
            // The second argument sets a buffer of only 8 characters.
            mBufReader = new BufferedReader(
                    new InputStreamReader(mInput, "UTF-8"), 8);

            StringBuilder mStrBuilder = new StringBuilder();
            String line = "";
            while ((line = mBufReader.readLine()) != null) {
                // Each line is followed by a newline, so carriage-return endings are normalised
                // and any non-empty body ends with a newline; an empty body returns an empty
                // string.
                mStrBuilder.append(line + "\n");
            }

            return mStrBuilder.toString();

        } finally {
            // Closing runs even when reading throws.
            if (null != mBufReader) {
                mBufReader.close();
            }
            if (null != mInput) {
                mInput.close();
            }
        }
    }

}
