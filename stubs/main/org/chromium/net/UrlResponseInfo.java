// Stand-in for Cronet's response info: the status and the headers, looked up case-insensitively.
package org.chromium.net;

import java.util.List;
import java.util.Map;

/**
 * Cronet's response info also gives the URL and status text; this stub gives only status and
 * headers.
 */
public class UrlResponseInfo {
    private final int mStatus;
    private final Map<String, List<String>> mHeaders;

    UrlResponseInfo(int status, Map<String, List<String>> headers) {
        mStatus = status;
        mHeaders = headers;
    }

    public int getHttpStatusCode() {
        return mStatus;
    }

    public Map<String, List<String>> getAllHeaders() {
        return mHeaders;
    }
}
