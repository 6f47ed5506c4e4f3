package eu.telreren.rouvy.android.ant;

import com.dsi.ant.message.ChannelId;

import eu.telreren.rouvy.android.common.IOnLog;

/** Callback interface for callbacks from {@link AntChannelController} */

public interface IChannelControllerListener extends IOnLog {
    /**
     * payload is the raw message content; AntManager Base64-encodes it.
     */
    void dataChanged(ChannelId channelId, int messageId, byte[] payload);
    /**
     * Sent on channel death. The manager then drops the channel from its table.
     */
    void channelClosed(ChannelId channelId);
}
