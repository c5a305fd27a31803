// Stand-in for Cronet's request, done through java.net.HttpURLConnection: a redirect goes to
// onRedirectReceived and is followed only on followRedirect(); then onResponseStarted, one
// onReadCompleted per read(), onSucceeded at the end of the body, onFailed on an I/O error and
// onCanceled after cancel(). Every callback runs on the executor given.
package org.chromium.net;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;

public class UrlRequest {

    public abstract static class Callback {
        public abstract void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) throws Exception;

        public abstract void onResponseStarted(UrlRequest request, UrlResponseInfo info) throws Exception;

        public abstract void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) throws Exception;

        public abstract void onSucceeded(UrlRequest request, UrlResponseInfo info);

        public abstract void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error);

        public void onCanceled(UrlRequest request, UrlResponseInfo info) {
        }
    }

    public static class Builder {
        private final String mUrl;
        private final Callback mCallback;
        private final Executor mExecutor;
        private String mMethod = "GET";
        private final List<String[]> mHeaders = new ArrayList<>();

        Builder(String url, Callback callback, Executor executor) {
            mUrl = url;
            mCallback = callback;
            mExecutor = executor;
        }

        public Builder setHttpMethod(String method) {
            mMethod = method;
            return this;
        }

        public Builder addHeader(String name, String value) {
            mHeaders.add(new String[] {name, value});
            return this;
        }

        public UrlRequest build() {
            return new UrlRequest(this);
        }
    }

    private final Builder mBuilder;
    private String mUrl;
    private volatile HttpURLConnection mConnection;
    private InputStream mBody;
    private UrlResponseInfo mInfo;
    private volatile boolean mCanceled;

    private UrlRequest(Builder builder) {
        mBuilder = builder;
        mUrl = builder.mUrl;
    }

    /**
     * Calling start twice connects twice here; Cronet throws IllegalStateException for a request
     * that has already started.
     */
    public void start() {
        mBuilder.mExecutor.execute(this::connect);
    }

    /**
     * Reconnects whether or not a redirect is pending; Cronet throws IllegalStateException when
     * none is.
     */
    public void followRedirect() {
        mBuilder.mExecutor.execute(this::connect);
    }

    /**
     * There is no check that a read is allowed now; Cronet throws IllegalStateException for a read
     * before onResponseStarted or while another read is pending.
     */
    public void read(ByteBuffer buffer) {
        mBuilder.mExecutor.execute(() -> {
            if (mCanceled) {
                return;
            }
            try {
                // A full buffer reads zero bytes here and still reports onReadCompleted; Cronet
                // rejects it with IllegalArgumentException.
                final byte[] bytes = new byte[buffer.remaining()];
                final int count = mBody.read(bytes);
                if (mCanceled) {
                    return;
                }
                if (count < 0) {
                    mBody.close();
                    mBuilder.mCallback.onSucceeded(this, mInfo);
                    return;
                }
                buffer.put(bytes, 0, count);
                mBuilder.mCallback.onReadCompleted(this, mInfo, buffer);
            } catch (Exception exception) {
                fail(exception);
            }
        });
    }

    /**
     * A request that has already succeeded still gets onCanceled here; Cronet ignores cancel once
     * a request has finished.
     */
    public void cancel() {
        if (mCanceled) {
            return;
        }
        mCanceled = true;
        // Disconnecting here ends a transfer that blocks the executor.
        if (mConnection != null) {
            mConnection.disconnect();
        }
        mBuilder.mExecutor.execute(() -> mBuilder.mCallback.onCanceled(this, mInfo));
    }

    private void connect() {
        if (mCanceled) {
            return;
        }
        try {
            mConnection = (HttpURLConnection) new URL(mUrl).openConnection();
            mConnection.setInstanceFollowRedirects(false);
            mConnection.setRequestMethod(mBuilder.mMethod);
            for (String[] header : mBuilder.mHeaders) {
                mConnection.addRequestProperty(header[0], header[1]);
            }
            final int status = mConnection.getResponseCode();
            if (mCanceled) {
                return;
            }
            final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> entry : mConnection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null) {
                    headers.put(entry.getKey(), entry.getValue());
                }
            }
            mInfo = new UrlResponseInfo(status, headers);
            final String location = mConnection.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null) {
                mUrl = new URL(new URL(mUrl), location).toString();
                mConnection.disconnect();
                mBuilder.mCallback.onRedirectReceived(this, mInfo, mUrl);
                return;
            }
            mBody = status >= 400 ? mConnection.getErrorStream() : mConnection.getInputStream();
            if (mBody == null) {
                mBody = InputStream.nullInputStream();
            }
            mBuilder.mCallback.onResponseStarted(this, mInfo);
        } catch (Exception exception) {
            fail(exception);
        }
    }

    private void fail(Exception exception) {
        if (mCanceled) {
            return;
        }
        mCanceled = true;
        if (mConnection != null) {
            mConnection.disconnect();
        }
        mBuilder.mCallback.onFailed(this, mInfo, new CronetException(exception.getMessage(), exception));
    }
}
