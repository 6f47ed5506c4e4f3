// Replacement for the ANT Android SDK's AntCommandFailedException (the SDK is on no registry).
package com.dsi.ant.channel;

public class AntCommandFailedException extends Exception {
    public AntCommandFailedException(String message) {
        super(message);
    }
}
