// Replacement for the ANT Android SDK's IAntChannelEventHandler (the SDK is on no registry).
package com.dsi.ant.channel;

import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

public interface IAntChannelEventHandler {
    void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel);

    void onChannelDeath();
}
