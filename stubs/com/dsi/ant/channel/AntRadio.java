// Plain stand-in for the ANT radio behind the ANT Radio Service (a device, not rebuilt): the
// binder that the service hands over on binding. It owns a fixed number of channels and announces
// each change of the free count with the channel provider's state broadcast. A run feeds it data
// from a device (receive) and the service's death (die).
package com.dsi.ant.channel;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.fromant.MessageFromAntType;
import com.dsi.ant.message.ipc.AntMessageParcel;

import java.util.ArrayList;
import java.util.List;

public class AntRadio extends Binder {
    private final Context mContext;
    private final int mChannelCount;
    private final List<AntChannel> mAcquired = new ArrayList<>();

    public AntRadio(Context context, int channelCount) {
        mContext = context;
        mChannelCount = channelCount;
    }

    synchronized int getNumChannelsAvailable() {
        return mChannelCount - mAcquired.size();
    }

    AntChannel acquireChannel() throws ChannelNotAvailableException {
        AntChannel channel = new AntChannel(this);
        synchronized (this) {
            if (getNumChannelsAvailable() == 0) {
                throw new ChannelNotAvailableException("No free ANT channel");
            }
            mAcquired.add(channel);
        }
        announce();
        return channel;
    }

    void release(AntChannel channel) {
        boolean removed;
        synchronized (this) {
            removed = mAcquired.remove(channel);
        }
        if (removed) {
            announce();
        }
    }

    private void announce() {
        mContext.sendBroadcast(new Intent("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED")
                .putExtra("com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", getNumChannelsAvailable()));
    }

    synchronized BackgroundScanState getBackgroundScanState() {
        boolean configured = false;
        boolean inProgress = false;
        for (AntChannel channel : mAcquired) {
            configured |= channel.mBackgroundScanning;
            inProgress |= channel.mBackgroundScanning && channel.mOpen;
        }
        return new BackgroundScanState(configured, inProgress);
    }

    /**
     * A device with the given channel id sends a message: it reaches every open channel whose id
     * matches (a zero field matches anything).
     */
    public void receive(ChannelId device, MessageFromAntType type, byte[] content) {
        for (AntChannel channel : channels()) {
            ChannelId id = channel.mChannelId;
            if (channel.mOpen && channel.mEventHandler != null && id != null
                    && matches(id.getDeviceNumber(), device.getDeviceNumber())
                    && matches(id.getDeviceType(), device.getDeviceType())
                    && matches(id.getTransmissionType(), device.getTransmissionType())) {
                channel.mEventHandler.onReceiveMessage(type, new AntMessageParcel(type.getMessageId(), content));
            }
        }
    }

    private static boolean matches(int channelField, int deviceField) {
        return channelField == 0 || channelField == deviceField;
    }

    /** The service dies: its channels close, and every channel's handler hears of it. */
    public void die() {
        for (AntChannel channel : channels()) {
            channel.mOpen = false;
            if (channel.mEventHandler != null) {
                channel.mEventHandler.onChannelDeath();
            }
        }
    }

    /** What was sent acknowledged on the acquired channels with this id. */
    public synchronized List<byte[]> acknowledgedData(ChannelId channelId) {
        List<byte[]> data = new ArrayList<>();
        for (AntChannel channel : mAcquired) {
            if (channelId.equals(channel.mChannelId)) {
                data.addAll(channel.mAcknowledgedData);
            }
        }
        return data;
    }

    private synchronized List<AntChannel> channels() {
        return new ArrayList<>(mAcquired);
    }
}
