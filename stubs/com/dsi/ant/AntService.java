// Replacement for the ANT Android SDK's AntService (the SDK is on no registry): own code written
// from this project's calls, with only the members that it calls.
package com.dsi.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.AntRadio;

public class AntService {
    static final String SERVICE_PACKAGE = "com.dsi.ant.service.socket";
    private static final ComponentName SERVICE =
            new ComponentName(SERVICE_PACKAGE, "com.dsi.ant.service.AntRadioService");

    /** Version code of the ANT Radio Service, as last read by getVersionCode. */
    private static int sVersionCode;

    private final AntRadio mRadio;

    /** The binder is the one the ANT Radio Service handed over on binding. */
    public AntService(IBinder binder) {
        mRadio = (AntRadio) binder;
    }

    public AntChannelProvider getChannelProvider() throws RemoteException {
        return new AntChannelProvider(mRadio);
    }

    /** True when binding started; the connection then gets the service's binder. */
    public static boolean bindService(Context context, ServiceConnection connection) {
        return context.bindService(new Intent().setComponent(SERVICE), connection, Context.BIND_AUTO_CREATE);
    }

    /** 0 when the ANT Radio Service is not installed. */
    public static int getVersionCode(Context context) {
        sVersionCode = AntSupportChecker.getVersionCode(context, SERVICE_PACKAGE);
        return sVersionCode;
    }

    /** Adapter-wide configuration comes with an installed ANT Radio Service. */
    public static boolean hasAdapterWideConfigurationSupport() {
        return sVersionCode != 0;
    }
}
