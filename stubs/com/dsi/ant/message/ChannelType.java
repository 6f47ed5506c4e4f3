// Replacement for the ANT Android SDK's ChannelType (the SDK is on no registry).
package com.dsi.ant.message;

public enum ChannelType {
    BIDIRECTIONAL_SLAVE
}
