// Replacement for the ANT Android SDK's LibConfig (the SDK is on no registry).
package com.dsi.ant.message;

public class LibConfig {
    private boolean mChannelIdOutput;
    private boolean mRssiOutput;

    public void setEnableChannelIdOutput(boolean enable) {
        mChannelIdOutput = enable;
    }

    public void setEnableRssiOutput(boolean enable) {
        mRssiOutput = enable;
    }

    @Override
    public String toString() {
        return "channel id output: " + mChannelIdOutput + ", rssi output: " + mRssiOutput;
    }
}
