// Replacement for the ANT Android SDK's PredefinedNetwork (the SDK is on no registry).
package com.dsi.ant.channel;

public enum PredefinedNetwork {
    ANT_PLUS
}
