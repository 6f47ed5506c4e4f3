// Replacement for the ANT Android SDK's HighPrioritySearchTimeout (the SDK is on no registry).
package com.dsi.ant.message;

public enum HighPrioritySearchTimeout {
    DEFAULT
}
