// Replacement for the ANT Android SDK's MessageFromAntType (the SDK is on no registry): the ANT
// protocol's message ids of the messages that this project reads.
package com.dsi.ant.message.fromant;

public enum MessageFromAntType {
    CHANNEL_EVENT(0x40),
    BROADCAST_DATA(0x4E),
    ACKNOWLEDGED_DATA(0x4F),
    BURST_TRANSFER_DATA(0x50);

    private final int mMessageId;

    MessageFromAntType(int messageId) {
        mMessageId = messageId;
    }

    public int getMessageId() {
        return mMessageId;
    }
}
