// Replacement for the ANT Android SDK's ChannelEventMessage (the SDK is on no registry): reads a
// channel event laid out as channel number, 1, event code.
package com.dsi.ant.message.fromant;

import com.dsi.ant.message.EventCode;
import com.dsi.ant.message.ipc.AntMessageParcel;

public class ChannelEventMessage {
    private final EventCode mEventCode;

    public ChannelEventMessage(AntMessageParcel parcel) {
        mEventCode = EventCode.create(parcel.getMessageContent()[2] & 0xFF);
    }

    public EventCode getEventCode() {
        return mEventCode;
    }
}
