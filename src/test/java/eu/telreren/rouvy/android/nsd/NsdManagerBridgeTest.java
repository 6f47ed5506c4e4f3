/*
 * Tests the NSD bridge against Robolectric's NsdManager, reaching the listeners the bridge
 * registered through the shadow and calling them by hand as the network would. The bridge strips
 * leading and trailing dots from service types, both in what it registers and in what it reports,
 * so lookups and expected lines use "_http._tcp". Resolved services are reported as one JSON
 * object, which the test parses back field by field.
 */
package eu.telreren.rouvy.android.nsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import eu.telreren.rouvy.android.Events;

import java.net.InetAddress;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NsdManagerBridgeTest {
    private final Events events = new Events();
    private NsdManager nsd;
    private NsdManagerBridge bridge;

    private final INsdCallback callback = events.callback(INsdCallback.class);

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        bridge = new NsdManagerBridge(context, callback);
    }

    private static NsdServiceInfo service(String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("Printer");
        info.setServiceType(type);
        return info;
    }

    @Test
    public void browseReportsDotlessTypes() {
        // A type that is empty or only dots is refused.
        assertFalse(bridge.startBrowsing(""));
        assertFalse(bridge.startBrowsing(".."));
        assertTrue(bridge.startBrowsing("._http._tcp."));
        NsdManager.DiscoveryListener listener = shadowOf(nsd).getDiscoveryListeners("_http._tcp").get(0);
        // Found and lost services report their type without dots, whatever form it arrives in.
        listener.onServiceFound(service("._http._tcp."));
        listener.onServiceLost(service("_http._tcp."));
        assertTrue(bridge.stopBrowsing());
        assertEquals(List.of("onDiscoveryStarted _http._tcp", "onServiceFound _http._tcp Printer", "onServiceLost _http._tcp Printer",
                "onDiscoveryStopped _http._tcp"), events);
        // Stopping unregisters the listener from the manager.
        assertNull(shadowOf(nsd).getDiscoveryListeners("_http._tcp"));
    }

    @Test
    public void resolveReportsServiceAsJsonOrFailure() throws Exception {
        // A resolve with a dotted type is accepted and registered under the dotless type.
        assertTrue(bridge.resolveService("._http._tcp.", "Printer"));
        NsdManager.ResolveListener listener = shadowOf(nsd).getResolveListeners(service("_http._tcp")).get(0);
        NsdServiceInfo resolved = service("._http._tcp.");
        resolved.setPort(631);
        resolved.setHost(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
        resolved.setAttribute("rp", "ipp");
        listener.onServiceResolved(resolved);
        // Resolved again without a host, the JSON then has no ipAddress key.
        resolved.setHost(null);
        listener.onServiceResolved(resolved);
        // Failure reports type, name and the error code; FAILURE_INTERNAL_ERROR is 0.
        listener.onResolveFailed(resolved, NsdManager.FAILURE_INTERNAL_ERROR);

        JSONObject json = new JSONObject(events.get(0).substring("onServiceResolved ".length()));
        assertEquals("Printer", json.getString("name"));
        assertEquals("_http._tcp", json.getString("type"));
        assertEquals(631, json.getInt("port"));
        assertEquals("127.0.0.1", json.getString("ipAddress"));
        // TXT attributes appear as an object under txtRecord.
        assertEquals("ipp", json.getJSONObject("txtRecord").getString("rp"));
        assertFalse(new JSONObject(events.get(1).substring("onServiceResolved ".length())).has("ipAddress"));
        assertEquals("onServiceResolvedFailed _http._tcp Printer 0", events.get(2));
    }
}
