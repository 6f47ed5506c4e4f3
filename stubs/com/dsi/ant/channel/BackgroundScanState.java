// Replacement for the ANT Android SDK's BackgroundScanState (the SDK is on no registry): own code
// written from this project's calls.
package com.dsi.ant.channel;

public class BackgroundScanState {
    private final boolean mConfigured;
    private final boolean mInProgress;

    public BackgroundScanState(boolean configured, boolean inProgress) {
        mConfigured = configured;
        mInProgress = inProgress;
    }

    /** A channel of the adapter is assigned for background scanning. */
    public boolean isConfigured() {
        return mConfigured;
    }

    /** An open channel of the adapter scans in the background. */
    public boolean isInProgress() {
        return mInProgress;
    }

    @Override
    public String toString() {
        return "configured: " + mConfigured + ", in progress: " + mInProgress;
    }
}
