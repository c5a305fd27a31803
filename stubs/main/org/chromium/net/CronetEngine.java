// Stand-in for Cronet's engine (its native library can't load on a JVM): requests go through
// java.net.HttpURLConnection (see UrlRequest).
package org.chromium.net;

import android.content.Context;

import java.util.concurrent.Executor;

public class CronetEngine {

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * Ignored here; Cronet's builder applies this and enableBrotli to the engine.
         */
        public Builder enableHttp2(boolean value) {
            return this;
        }

        public Builder enableBrotli(boolean value) {
            return this;
        }

        public CronetEngine build() {
            return new CronetEngine();
        }
    }

    public UrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
        return new UrlRequest.Builder(url, callback, executor);
    }
}
