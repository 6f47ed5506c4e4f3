// Replacement for the ANT Android SDK's AntSupportChecker (the SDK is on no registry): own code
// written from this project's calls, with only the members that it calls.
package com.dsi.ant;

import android.content.Context;
import android.content.pm.PackageManager;

public class AntSupportChecker {
    static final String ANT_FEATURE = "com.dsi.ant.antradio_library";
    static final String USB_SERVICE_PACKAGE = "com.dsi.ant.usbservice";

    /** Built-in ANT hardware is a system feature. */
    public static boolean hasAntFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(ANT_FEATURE);
    }

    /** The ANT USB service is installed. */
    public static boolean hasAntAddOn(Context context) {
        return getVersionCode(context, USB_SERVICE_PACKAGE) != 0;
    }

    static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
