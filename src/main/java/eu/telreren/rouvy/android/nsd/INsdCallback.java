/*
 * Callback set through which network service discovery and resolution outcomes are reported, using
 * plain strings and integer error codes.
 */
package eu.telreren.rouvy.android.nsd;

public interface INsdCallback {
    void onServiceFound(String serviceType, String name);
    void onServiceLost(String serviceType, String name);
    /**
     * Receives JSON text with name, type, port, ipAddress and txtRecord keys; name, type and
     * ipAddress are omitted when null.
     */
    void onServiceResolved(String jsonServiceInfo);
    void onServiceResolvedFailed(String serviceType, String name, int errorCode);
    void onDiscoveryStarted(String serviceType);
    void onDiscoveryStopped(String serviceType);
    void onStartDiscoveryFailed(String serviceType, int errorCode);
    void onStopDiscoveryFailed(String serviceType, int errorCode);
}
