// Replacement for the ANT Android SDK's AntChannelProvider (the SDK is on no registry): own code
// written from this project's calls; it hands out the channels of the radio behind the service.
package com.dsi.ant.channel;

import android.content.Context;
import android.os.RemoteException;

public class AntChannelProvider {
    private final AntRadio mRadio;

    public AntChannelProvider(AntRadio radio) {
        mRadio = radio;
    }

    public int getNumChannelsAvailable() throws RemoteException {
        return mRadio.getNumChannelsAvailable();
    }

    public boolean isLegacyInterfaceInUse() throws RemoteException {
        return false;
    }

    public AntChannel acquireChannel(Context context, PredefinedNetwork network)
            throws RemoteException, ChannelNotAvailableException {
        return mRadio.acquireChannel();
    }
}
