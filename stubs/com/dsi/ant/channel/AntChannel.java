// Replacement for the ANT Android SDK's AntChannel (the SDK is on no registry): own code written
// from this project's calls. A channel of the stand-in radio (AntRadio): it keeps what it was
// assigned and set, and what was sent on it.
package com.dsi.ant.channel;

import android.os.RemoteException;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.HighPrioritySearchTimeout;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;

import java.util.ArrayList;
import java.util.List;

public class AntChannel {
    private final AntRadio mRadio;
    IAntChannelEventHandler mEventHandler;
    ChannelId mChannelId;
    boolean mBackgroundScanning;
    boolean mOpen;
    final List<byte[]> mAcknowledgedData = new ArrayList<>();

    AntChannel(AntRadio radio) {
        mRadio = radio;
    }

    public void setChannelEventHandler(IAntChannelEventHandler handler) throws RemoteException {
        mEventHandler = handler;
    }

    /** The radio raises no adapter events. */
    public void setAdapterEventHandler(IAntAdapterEventHandler handler) throws RemoteException {
    }

    public void setAdapterWideLibConfig(LibConfig libConfig) throws RemoteException, AntCommandFailedException {
    }

    public void assign(ChannelType channelType) throws RemoteException, AntCommandFailedException {
        mBackgroundScanning = false;
    }

    public void assign(ChannelType channelType, ExtendedAssignment extendedAssignment)
            throws RemoteException, AntCommandFailedException, UnsupportedFeatureException {
        mBackgroundScanning = extendedAssignment.isBackgroundScanningEnabled();
    }

    public void setChannelId(ChannelId channelId) throws RemoteException, AntCommandFailedException {
        mChannelId = channelId;
    }

    public void setRfFrequency(int frequency) throws RemoteException, AntCommandFailedException {
    }

    public void setPeriod(int period) throws RemoteException, AntCommandFailedException {
    }

    public void setSearchTimeout(LowPrioritySearchTimeout lowPriority, HighPrioritySearchTimeout highPriority)
            throws RemoteException, AntCommandFailedException {
    }

    public void open() throws RemoteException, AntCommandFailedException {
        mOpen = true;
    }

    public void startSendAcknowledgedData(byte[] data) throws RemoteException, AntCommandFailedException {
        mAcknowledgedData.add(data);
    }

    public BackgroundScanState getBackgroundScanState() throws RemoteException {
        return mRadio.getBackgroundScanState();
    }

    /** Gives the channel back to the radio. */
    public void release() {
        mOpen = false;
        mRadio.release(this);
    }
}
