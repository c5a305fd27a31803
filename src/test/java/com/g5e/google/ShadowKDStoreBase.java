/*
 * Robolectric shadow for com.g5e.google.KDStoreBase whose static ValidateBilling answers true for
 * every action, whatever the argument.
 */
package com.g5e.google;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The tests' own answer to the engine's billing gate, so that they begin behind it.
 */
@Implements(className = "com.g5e.google.KDStoreBase")
public class ShadowKDStoreBase {
    @Implementation
    protected static boolean ValidateBilling(String action) {
        return true;
    }
}
