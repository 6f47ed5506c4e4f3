package eu.telreren.rouvy.android;

import android.util.Base64;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * What a bridge reports, one "method arg arg..." line an event, through a proxy of its callback
 * interface as Unity's scripts hand it in. Log lines are left out.
 */
public class Events extends ArrayList<String> {
    public <T> T callback(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (!method.getName().equals("onLog")) {
                add(method.getName() + " " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(" ")));
            }
            return null;
        }));
    }

    /** Bytes as the bridges carry them in events and take them in calls. */
    public static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
