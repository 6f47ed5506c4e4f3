// Replacement for the ANT Android SDK's EventCode (the SDK is on no registry): the ANT protocol's
// channel event codes that this project reads. Any other code is UNRECOGNIZED.
package com.dsi.ant.message;

public enum EventCode {
    TRANSFER_TX_COMPLETED(0x05),
    TRANSFER_TX_FAILED(0x06),
    CHANNEL_CLOSED(0x07),
    UNRECOGNIZED(-1);

    private final int mRawValue;

    EventCode(int rawValue) {
        mRawValue = rawValue;
    }

    public int getRawValue() {
        return mRawValue;
    }

    public static EventCode create(int rawValue) {
        for (EventCode code : values()) {
            if (code.mRawValue == rawValue) {
                return code;
            }
        }
        return UNRECOGNIZED;
    }
}
