// Replacement for the ANT Android SDK's LowPrioritySearchTimeout (the SDK is on no registry).
package com.dsi.ant.message;

public enum LowPrioritySearchTimeout {
    FIVE_SECONDS
}
