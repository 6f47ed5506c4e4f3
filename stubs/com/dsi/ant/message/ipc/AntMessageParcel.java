// Replacement for the ANT Android SDK's AntMessageParcel (the SDK is on no registry): a message
// from ANT, its id and its content.
package com.dsi.ant.message.ipc;

public class AntMessageParcel {
    private final int mMessageId;
    private final byte[] mMessageContent;

    public AntMessageParcel(int messageId, byte[] messageContent) {
        mMessageId = messageId;
        mMessageContent = messageContent;
    }

    public int getMessageId() {
        return mMessageId;
    }

    public byte[] getMessageContent() {
        return mMessageContent;
    }
}
