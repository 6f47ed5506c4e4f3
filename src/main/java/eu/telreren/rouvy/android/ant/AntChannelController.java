/*
 * Drives one acquired ANT channel as a bidirectional slave with a fixed channel ID and period.
 * openChannel attaches this class's channel listener and the adapter listener it was given,
 * configures the channel and opens it. From then on, every received message goes raw to the
 * IChannelControllerListener through dataChanged, and channel death goes to it through
 * channelClosed. writeData sends acknowledged data one message at a time, gated by txInProgress,
 * which the listener clears when the transfer finishes, fails or the channel closes. release frees
 * the channel, and after that openChannel returns false.
 */
package eu.telreren.rouvy.android.ant;

import android.os.RemoteException;
import android.util.Log;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.IAntAdapterEventHandler;
import com.dsi.ant.channel.IAntChannelEventHandler;
import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.ChannelEventMessage;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import eu.telreren.rouvy.android.common.Utils;

public class AntChannelController {
    public static final String TAG = AntChannelController.class.getCanonicalName();

    private final ChannelId mChannelId;
    /**
     * Not final because release sets it to null. A null value also marks a controller whose open
     * failed.
     */
    private AntChannel mChannel;
    /**
     * Passed unchanged to setPeriod when the channel is opened.
     */
    private final int mPeriod;
    private final IChannelControllerListener mCallback;
    /**
     * Handed to the channel on open, so adapter-wide events go to the owner's handler instead of
     * one of this class's own.
     */
    private final IAntAdapterEventHandler mAdapterListener;

    /**
     * Set just before an acknowledged send and cleared if the send is refused. It is cleared by TX
     * completed, TX failed, channel closed or channel death. While it is set, writeData refuses
     * new data.
     */
    private volatile boolean txInProgress = false;

    /**
     * Channel Listener attached to acquired channel
     */
    private final IAntChannelEventHandler mChannelListener =
            new IAntChannelEventHandler() {
                @Override
                public void onReceiveMessage(MessageFromAntType messageType, AntMessageParcel antParcel) {
                    if (AntManager.DEBUG) {
                        Utils.log(Log.DEBUG, TAG, "Channel Rx: " + antParcel, mCallback);
                    }

                    // Runs before the type switch, so the owner also receives channel events such
                    // as TX completed or failed, not just data.
                    mCallback.dataChanged(mChannelId, antParcel.getMessageId(), antParcel.getMessageContent());

                    switch (messageType) {
                        case CHANNEL_EVENT:
                            ChannelEventMessage message = new ChannelEventMessage(antParcel);
                            // Only close, TX completed and TX failed change state here. Each of
                            // them ends any pending acknowledged send, so writeData accepts data
                            // again.
                            switch (message.getEventCode()) {
                                case CHANNEL_CLOSED:
                                    txInProgress = false;
                                    break;
                                case TRANSFER_TX_COMPLETED:
                                    if (AntManager.DEBUG) {
                                        Utils.log(Log.DEBUG, TAG, "TRANSFER_TX_COMPLETED", mCallback);
                                    }
                                    txInProgress = false;
                                    break;
                                case TRANSFER_TX_FAILED:
                                    if (AntManager.DEBUG) {
                                        Utils.log(Log.DEBUG, TAG, "TRANSFER_TX_FAILED", mCallback);
                                    }
                                    txInProgress = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onChannelDeath() {
                    // The owner hears of the death first. For AntManager this removes the
                    // controller from its map, so the same ID can be opened again.
                    mCallback.channelClosed(mChannelId);
                    txInProgress = false;
                }
            };

    public AntChannelController(ChannelId channelId,
                                AntChannel antChannel,
                                int period,
                                IChannelControllerListener callback,
                                IAntAdapterEventHandler adapterListener) {
        mChannelId = channelId;
        mChannel = antChannel;
        mPeriod = period;
        mCallback = callback;
        mAdapterListener = adapterListener;
    }

    /**
     * Returns false without touching the channel if it is null, for example after release or an
     * earlier failed open. Handlers are attached before assign and open so that events caused by
     * opening reach them.
     */
    public boolean openChannel() {
        if (mChannel == null) {
            Utils.log(Log.WARN, TAG, "openChannel Trying to open null channel", mCallback);
            return false;
        }

        try {
            mChannel.setChannelEventHandler(mChannelListener);
            mChannel.setAdapterEventHandler(mAdapterListener);
            // Asks the adapter to add the channel ID and RSSI to received messages. Being
            // adapter-wide, this setting also affects other channels on the same adapter.
            LibConfig libConfig = new LibConfig();
            libConfig.setEnableChannelIdOutput(true);
            libConfig.setEnableRssiOutput(true);
            mChannel.setAdapterWideLibConfig(libConfig);
            mChannel.assign(ChannelType.BIDIRECTIONAL_SLAVE);
            mChannel.setChannelId(mChannelId);
            mChannel.setRfFrequency(AntManager.FrequencyAntPlusSensors);
            mChannel.setPeriod(mPeriod);
            // Uses a five-second low-priority search and the default high-priority search.
            mChannel.setSearchTimeout(LowPrioritySearchTimeout.FIVE_SECONDS, HighPrioritySearchTimeout.DEFAULT);
            mChannel.open();
        } catch (RemoteException e) {
            Utils.log(Log.WARN, TAG, "RemoteException startScan: " + e.getMessage(), mCallback);
            // On any failure the channel is released and mChannel becomes null, so this controller
            // cannot be reopened and the caller must create a new one.
            release();
            return false;
        } catch (AntCommandFailedException e) {
            Utils.log(Log.WARN, TAG, "AntCommandFailedException startScan: " + e.getMessage(), mCallback);
            release();
            return false;
        }
        return true;
    }

    /**
     * Can be called repeatedly, since the second call finds mChannel null.
     */
    public void release() {
        if (mChannel != null) {
            mChannel.release();
            mChannel = null;
        }
    }

    /**
     * Returns false while an earlier acknowledged send is still pending, so the caller must retry
     * later. True means only that the send was started, not that it was acknowledged.
     */
    public boolean writeData(byte[] data) {
        if (txInProgress) {
            if (AntManager.DEBUG) {
                Utils.log(Log.DEBUG, TAG, "writeData error: previous write not ack yet", mCallback);
            }
            return false;
        }

        try {
            // The flag is set before the send, so a TX event that arrives before the call returns
            // clears it. If the call throws, it is cleared and the next write may proceed.
            txInProgress = true;
            mChannel.startSendAcknowledgedData(data);
            return true;
        } catch (RemoteException e) {
            txInProgress = false;
            Utils.log(Log.WARN, TAG, "RemoteException writeData: " + e.getMessage(), mCallback);
            return false;
        } catch (AntCommandFailedException e) {
            txInProgress = false;
            Utils.log(Log.WARN, TAG, "AntCommandFailedException writeData: " + e.getMessage(), mCallback);
            return false;
        }
    }
}
