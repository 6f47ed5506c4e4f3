package eu.telreren.rouvy.android.ant;

import eu.telreren.rouvy.android.common.IOnLog;

/** Callback interface for AntManager */

public interface IAntManagerCallback extends IOnLog {
    /** MessageFromAntType as defined at {@link com.dsi.ant.message.fromant.MessageFromAntType#getMessageId()} */
    void onChannelData(String channelId, int messageId, String data);

    /**
     * Scan data carries no channel ID. data is the Base64-encoded message content.
     */
    void onChannelDiscovered(int messageId, String data);

    /**
     * Channel count from the provider broadcast, 0 when the extra is missing.
     */
    void onChannelAvailable(int availableChannels);
}
