// Replacement for the ANT Android SDK's ExtendedAssignment (the SDK is on no registry).
package com.dsi.ant.message;

public class ExtendedAssignment {
    private boolean mBackgroundScanning;

    public void enableBackgroundScanning() {
        mBackgroundScanning = true;
    }

    public boolean isBackgroundScanningEnabled() {
        return mBackgroundScanning;
    }
}
