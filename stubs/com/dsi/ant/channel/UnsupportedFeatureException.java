// Replacement for the ANT Android SDK's UnsupportedFeatureException (the SDK is on no registry).
package com.dsi.ant.channel;

public class UnsupportedFeatureException extends Exception {
    public UnsupportedFeatureException(String message) {
        super(message);
    }
}
