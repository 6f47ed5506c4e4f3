package eu.telreren.rouvy.android.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps NsdManager for Unity. Each browse stops the previous one and gets its own discovery
 * listener, as each resolve gets its own listener.
 */
public class NsdManagerBridge {

    private static final String TAG = "NsdManagerBridge";

    // Reference to the NsdManager system service
    private final NsdManager nsdManager;

    // The listener that receives the current browse's discovery events
    private DiscoveryListener discoveryListener;

    // Callback wrapper for sending results back to Unity
    private final INsdCallback unityCallback;

    public NsdManagerBridge(Context context, INsdCallback unityCallback) {
        // NsdManager refuses a listener that is still registered, and a stop completes
        // asynchronously, so startBrowsing gives each browse a new listener.
        discoveryListener = new DiscoveryListener();
        Log.d(TAG, "Initializing ");
        // This can be null if the service is unavailable; every public method checks for that
        // before use.
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.unityCallback = unityCallback;
    }

    /**
     * Starts scanning for network services.
     *
     * @param service service type for which the search should be performed
     * @return true if scanning is started asynchronously, false on error.
     */
    public boolean startBrowsing(String service) {
        // The listeners call unityCallback without null checks, so browsing is refused when there
        // is no callback.
        if (nsdManager == null || unityCallback == null) {
            Log.e(TAG, "Plugin not initialized. Call initialize() first.");
            return false;
        }

        // Stop any ongoing discovery before starting a new one
        stopBrowsing();


        Log.d(TAG, "Starting scan for service type: " + service);


        String regType = normalizeServiceType(service);
        if (regType == null) {
            Log.e(TAG, "Invalid service type provided: " + service);
            return false;
        }

        // Start the discovery process using DNS-SD protocol
        discoveryListener = new DiscoveryListener();
        nsdManager.discoverServices(regType, NsdManager.PROTOCOL_DNS_SD, this.discoveryListener);
        // True only means the request was issued; a rejected start arrives later through
        // onStartDiscoveryFailed.
        return true; // Indicates the start call was issued, actual success comes via callbacks
    }

    /**
     * Stops any ongoing service scanning operation.
     *
     * @return true if stop was requested successfully (result still comes via callback), false if no scan was active or plugin not initialized.
     */
    public boolean stopBrowsing() {
        // Check if plugin is initialized
        if (nsdManager == null) {
            return false; // Calling stopBrowsing before initialize is usually ignored or does nothing
        }

        Log.d(TAG, "Stopping service discovery.");

        // stopServiceDiscovery throws IllegalArgumentException when this listener is not
        // registered, as on the first startBrowsing; catching it lets browsing start anyway.
        try {
            // Attempt to stop discovery using the specific listener instance
            nsdManager.stopServiceDiscovery(this.discoveryListener);
            // The call itself is async; we can't know definitively if it succeeded here.
            // onDiscoveryStopped or onStopDiscoveryFailed callback will follow.
            return true; // Indicate the request was made
        } catch (Exception e) {
            // Catch potential exceptions, e.g. when no discovery is active for this listener
            Log.e(TAG, "Error stopping discovery: " + e.getMessage());
            return false;
        }
    }

    /**
     * Attempts to resolve the details (IP address, port) of a specific service instance.
     *
     * @param serviceType The service type (e.g., "_http._tcp").
     * @param serviceName The specific service instance name found earlier (e.g., "My Web Server").
     * @return true if resolution was initiated, false on immediate error (plugin not initialized, invalid service type).
     */
    public boolean resolveService(String serviceType, String serviceName) {
        if (nsdManager == null) {
            Log.e(TAG, "Plugin not initialized.");
            return false;
        }

        // Validate and normalize service type
        String regType = normalizeServiceType(serviceType);
        if (regType == null) {
            Log.e(TAG, "Invalid service type provided: " + serviceType);
            return false;
        }

        Log.d(TAG, "Attempting to resolve service: " + serviceName + " of type: " + serviceType);

        // Name and type are all a resolve needs. A fresh ResolveListener per call avoids reusing
        // one that is still in flight.
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(serviceName);
        serviceInfo.setServiceType(regType);

        // Initiate resolution
        nsdManager.resolveService(serviceInfo, new ResolveListener());
        return true; // Resolution initiated
    }

    /**
     * Normalizes the service type string by removing one leading and one trailing dot.
     *
     * @param serviceType Input service type (e.g., "._http._tcp.")
     * @return Normalized service type (e.g., "_http._tcp") or null if input is invalid.
     */
    private static String normalizeServiceType(String serviceType) {
        // Only one dot is stripped from each end, so "." and ".." would become empty and are
        // rejected up front; "..a.." becomes ".a.".
        if (TextUtils.isEmpty(serviceType) || serviceType.equals(".") || serviceType.equals(".."))
            return null;

        // Remove leading and trailing dots.
        // .replaceFirst('^\\.') matches a literal dot at the beginning of the string.
        // .replaceFirst() uses a regular expression, and a single dot means "any character", so it must be escaped.
        // "\." in a regular expression means "one literal dot."
        return serviceType.replaceFirst("^\\.", "")
                .replaceFirst("\\.$", "");
    }

    private class DiscoveryListener implements NsdManager.DiscoveryListener {


        @Override
        public void onDiscoveryStarted(String regType) {
            Log.d(TAG, "Discovery started.");
            // Types are normalized so Unity receives the same dotless form it passes in, e.g.
            // "._http._tcp." becomes "_http._tcp".
            unityCallback.onDiscoveryStarted(normalizeServiceType(regType));
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            Log.d(TAG, "Service found: Type " + service.getServiceType() + "; Name " + service.getServiceName());
            // Notify Unity about the found service
            unityCallback.onServiceFound(normalizeServiceType(service.getServiceType()), service.getServiceName());
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            Log.d(TAG, "Service lost: Type " + service.getServiceType() + "; Name " + service.getServiceName());
            // Notify Unity about the lost service
            unityCallback.onServiceLost(normalizeServiceType(service.getServiceType()), service.getServiceName());
        }

        @Override
        public void onDiscoveryStopped(String regType) {
            // Unlike found, lost and started, the type here is passed through as the platform
            // reports it.
            Log.d(TAG, "Discovery stopped.");
            // Notify Unity that discovery has stopped
            unityCallback.onDiscoveryStopped(regType);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "Start Discovery failed: " + errorCode);
            unityCallback.onStartDiscoveryFailed(serviceType, errorCode);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.e(TAG, "Stop Discovery failed: " + errorCode);
            // Notify Unity about the stop failure
            unityCallback.onStopDiscoveryFailed(serviceType, errorCode);
        }
    }

    private class ResolveListener implements NsdManager.ResolveListener {

        // Constants for JSON Keys
        public static final String JSON_KEY_NAME = "name";
        /**
         * These keys are the field names of the JSON sent to onServiceResolved; renaming one
         * changes that payload.
         */
        public static final String JSON_KEY_TYPE = "type";
        public static final String JSON_KEY_PORT = "port";
        public static final String JSON_KEY_IP_ADDRESS = "ipAddress";
        public static final String JSON_KEY_TXT_RECORD = "txtRecord";

        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // errorCode is one of NsdManager's FAILURE_ codes, passed through unchanged.
            Log.e(TAG, "Resolve failed for " + serviceInfo.getServiceName() + ". Error: " + errorCode);
            // Notify Unity about the resolution failure
            unityCallback.onServiceResolvedFailed(normalizeServiceType(serviceInfo.getServiceType()), serviceInfo.getServiceName(), errorCode);
        }

        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            Log.d(TAG, "Service resolved: " + serviceInfo);

            // Any exception is only logged, so Unity then gets neither onServiceResolved nor
            // onServiceResolvedFailed for this request.
            try {
                // Create the main JSONObject to hold the service details
                JSONObject serviceJson = new JSONObject();

                // Service Name
                String name = serviceInfo.getServiceName();

                // Service Type (normalize by removing leading and trailing dot if present)
                String type = normalizeServiceType(serviceInfo.getServiceType());

                // Port
                int port = serviceInfo.getPort();

                // Host and IP Address
                InetAddress host = serviceInfo.getHost(); // This can be null
                String ipAddress = null;

                // With no host, the ipAddress key is left out entirely rather than sent as null.
                if (host != null) {
                    // .getHostAddress() gives the IP string (e.g., "192.168.1.100")
                    ipAddress = host.getHostAddress();
                } else {
                    Log.w(TAG, "Host information is null for service: " + name);
                }

                // We'll put strings only if they are not null.

                if (name != null) {
                    // A null name or type leaves its key out, so both fields are optional in the
                    // JSON.
                    serviceJson.put(JSON_KEY_NAME, name);
                }
                if (type != null) {
                    serviceJson.put(JSON_KEY_TYPE, type);
                }
                // Port is always present, even when no host was resolved.
                serviceJson.put(JSON_KEY_PORT, port); // Put port regardless
                if (ipAddress != null) {
                    // Only add IP address if it was successfully retrieved
                    serviceJson.put(JSON_KEY_IP_ADDRESS, ipAddress);
                }
                // Put the nested TXT record JSONObject
                serviceJson.put(JSON_KEY_TXT_RECORD, getTxtRecordsAsJson(serviceInfo.getAttributes()));

                // Convert the final JSONObject to a string and send it
                unityCallback.onServiceResolved(serviceJson.toString());


            } catch (JSONException e) {
                // This catches errors specifically from json.put() or json.toString()
                Log.e(TAG, "JSONException while constructing JSON for onServiceResolved: " + e.getMessage(), e);
            } catch (Exception e) {
                // Catch other potential runtime exceptions
                Log.e(TAG, "Unexpected exception in onServiceResolved: " + e.getMessage(), e);
            }
        }

        /**
         * Converts the service attributes Map<String, byte[]> into a JSONObject.
         * Assumes attribute values are meant to be represented as UTF-8 strings.
         *
         * @param attributes The map returned by serviceInfo.getAttributes().
         * @return A JSONObject containing the TXT records, or an empty JSONObject if no attributes exist.
         */
        private static JSONObject getTxtRecordsAsJson(Map<String, byte[]> attributes) {

            // Create the JSONObject that this function will populate and return
            JSONObject txtObject = new JSONObject();

            // The txtRecord key is still sent in this case, as an empty object.
            if (attributes == null || attributes.isEmpty()) {
                Log.w(TAG, "Passed service attributes were null or empty. Returning empty JSON object.");
                return txtObject;
            }

            // Iterate through each key-value pair in the provided attributes map
            for (Map.Entry<String, byte[]> entry : attributes.entrySet()) {
                String key = entry.getKey();
                byte[] valueBytes = entry.getValue();

                // JSONObject.put with a null value removes the key, so attributes with null bytes
                // are left out of the result.
                String valueString = null; // Variable to hold the converted string

                if (valueBytes != null) {
                    // A String built with a Charset replaces malformed UTF-8 with replacement
                    // characters rather than throwing.
                    try {
                        // Convert the byte array to a String using UTF-8 encoding
                        valueString = new String(valueBytes, StandardCharsets.UTF_8);
                    } catch (Exception e) {
                        Log.e(TAG, "Error converting TXT record value to string for key: " + key, e);
                        // valueString remains null in case of error
                    }
                } else {
                    // Log a warning if a specific attribute value is null
                    Log.w(TAG, "Attribute '" + key + "' has null value bytes.");
                    // valueString remains null
                }

                try {
                    // Add the key (original string) and its value (UTF-8 string or null)
                    // to the JSONObject.
                    txtObject.put(key, valueString);
                } catch (JSONException e) {
                    // put throws for a null key; that entry is logged and skipped while the others
                    // are kept.
                    Log.e(TAG, "JSONException while putting TXT attribute into JSONObject: " + key, e);
                }
            }

            // Return the fully populated JSONObject
            return txtObject;
        }
    }

}
