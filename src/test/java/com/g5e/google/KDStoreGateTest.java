/*
 * Checks that KDStore cannot be built while the engine's native side is missing. Either the native
 * check fails to link and throws UnsatisfiedLinkError, or it throws KDNativeError with code 27,
 * the code KDStoreTest maps from BILLING_UNAVAILABLE. Reaching fail() means the store was built.
 */
package com.g5e.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.g5e.KDActivity;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KDStoreGateTest {

    @Test
    public void withoutTheEngineTheProviderRefuses() throws Exception {
        final KDActivity activity = Robolectric.buildActivity(KDActivity.class).setup().get();
        try {
            new KDStore(new KDNativeStore.Context(activity.getNativeContext(), null, null));
            fail();
        } catch (UnsatisfiedLinkError expected) {
            // the engine's native check is not there
        } catch (KDNativeError error) {
            assertEquals(27, error.getCode());
        }
    }
}
