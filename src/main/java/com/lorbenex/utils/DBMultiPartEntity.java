/*
 * Wraps a multipart HTTP entity so that writing it reports upload progress and can be cancelled.
 * writeTo gives the superclass a counting stream whose write methods ask the listener about
 * cancellation, forward the bytes, and then report the running total against the content length.
 */
package com.lorbenex.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class DBMultiPartEntity extends MultipartEntity {

    public static final String TAG = DBMultiPartEntity.class.getSimpleName();

    /**
     * onTransferred receives the bytes sent so far and the total; onCheckCanceled returning true
     * stops the transfer.
     */
    public interface OnProgressListener {
        public void onTransferred(long num, long total);

        public boolean onCheckCanceled();
    }

    private OnProgressListener mListener;

    public DBMultiPartEntity(OnProgressListener listener) {
        super();
        mListener = listener;
    }

    public DBMultiPartEntity(final HttpMultipartMode mode, OnProgressListener listener) {
        super(mode);
        mListener = listener;
    }

    public DBMultiPartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, OnProgressListener listener) {
        super(mode, boundary, charset);
        mListener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A fresh wrapper on each call restarts the count at zero.
        super.writeTo(new CountingOutputStream(outstream));
    }

    private class CountingOutputStream extends FilterOutputStream {

        private long mTransferred;
        private long mTotalSize;

        public CountingOutputStream(final OutputStream out) {
            super(out);
            mTransferred = 0;
            // The total is read once, when the wrapper is created.
            mTotalSize = getContentLength();
        }

        public void write(byte[] b, int off, int len) throws IOException {

            // On cancellation, the wrapped stream is closed in place of writing this chunk.
            if (mListener != null && !mListener.onCheckCanceled()) {
                out.write(b, off, len);
                // For example, chunks of 4096 and then 1000 bytes report 4096 and then 5096.
                this.mTransferred += len;
                mListener
                        .onTransferred(this.mTransferred, this.mTotalSize);
            } else {
                close();
            }

        }

        public void write(int b) throws IOException {
            if (mListener != null && !mListener.onCheckCanceled()) {
                out.write(b);
                this.mTransferred++;
                mListener
                        .onTransferred(this.mTransferred, this.mTotalSize);
            } else {
                close();
            }

        }

        public void write(byte[] bts) throws IOException {
            out.write(bts);
        }

        public void flush() throws IOException {
            out.flush();
        }

        public void close() throws IOException {
            out.close();
        }
    }

}
