// Stand-in for Cronet's request error.
package org.chromium.net;

import java.io.IOException;

/**
 * Concrete here; Cronet's CronetException is abstract.
 */
public class CronetException extends IOException {
    CronetException(String message, Throwable cause) {
        super(message, cause);
    }
}
