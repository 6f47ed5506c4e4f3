// Replacement for the ANT Android SDK's ChannelNotAvailableException (the SDK is on no registry).
package com.dsi.ant.channel;

public class ChannelNotAvailableException extends Exception {
    public ChannelNotAvailableException(String message) {
        super(message);
    }
}
