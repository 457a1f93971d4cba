/*
 * Robolectric tests of WifiConnector's connect and disconnect on two paths: the default SDK, which
 * the test names treat as Q or later, and SDK 28 set by beforeQ. Each test drives the shadow
 * ConnectivityManager and WifiManager by hand, firing the registered NetworkCallback and advancing
 * the main looper clock. It then checks the replies recorded as strings, the network bound for the
 * process, the saved Wi-Fi configurations and the remaining callbacks.
 */
package wifi.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ac.k_2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectorTest {
    /**
     * Every reply in arrival order, as "success <result>" or "error <code> <message>", so one list
     * comparison checks both content and count.
     */
    private final List<String> replies = new ArrayList<>();
    private final k_2.d_2 reply = new k_2.d_2() {
        @Override
        public void a(Object result) {
            replies.add("success " + result);
        }

        @Override
        public void b(String code, String message, Object details) {
            replies.add("error " + code + " " + message);
        }
    };
    private ConnectivityManager connectivity;
    private WifiManager wifiManager;
    private WifiConnector connector;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connector = new WifiConnector(context);
    }

    /**
     * Fails unless exactly one NetworkCallback is registered, which is how the tests show that a
     * request was made and was neither released nor duplicated.
     */
    private ConnectivityManager.NetworkCallback onlyCallback() {
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    }

    /**
     * Forces SDK_INT to 28, one below Q's 29, so code that checks Build.VERSION.SDK_INT sees a
     * pre-Q device.
     */
    private void beforeQ() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    }

    /** The device is now on the network with this SSID and id. */
    private void onNetwork(String ssid, int netId) {
        // Fakes the current connection; the pre-Q tests only get a reply when both the SSID and
        // the network id match the saved configuration.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(netId);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    private void idle(long millis) {
        // Advances the paused main looper's clock, running every task that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void connectFromQRepliesOnceAndKeepsTheNetwork() {
        connector.connect("HomeNet", "secret123", reply);
        Network network = ShadowNetwork.newInstance(7);
        onlyCallback().onAvailable(network);
        // A second onAvailable for the same network must not add another reply.
        onlyCallback().onAvailable(network);

        assertEquals(Arrays.asList("success true"), replies);
        // From Q the success result is true, and the network stays bound to the process.
        assertEquals(network, connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void connectFromQUnavailableRepliesOnce() {
        connector.connect("HomeNet", "secret123", reply);
        onlyCallback().onUnavailable();

        assertEquals(Arrays.asList("error 1002 Unable to connect to wifi"), replies);
    }

    @Test
    public void connectRejectsEmptySsidOrPassphrase() {
        connector.connect("", "secret123", reply);
        connector.connect("HomeNet", "", reply);

        assertEquals(Arrays.asList("error 1000 wrong parameters", "error 1000 wrong parameters"), replies);
        // Rejected arguments must not register any network request.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void connectFromQWithWifiOffReplies1001() {
        // Turning Wi-Fi off through the shadow is enough for the connector to refuse with code
        // 1001.
        wifiManager.setWifiEnabled(false);
        connector.connect("HomeNet", "secret123", reply);

        assertEquals(Arrays.asList("error 1001 WiFi not enabled"), replies);
    }

    @Test
    public void connectBeforeQBindsAndRepliesAfterHalfASecond() {
        beforeQ();
        connector.connect("HomeNet", "secret123", reply);
        // Before Q the connector saves a WifiConfiguration, with the SSID and passphrase wrapped
        // in double quotes.
        WifiConfiguration saved = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"HomeNet\"", saved.SSID);
        assertEquals("\"secret123\"", saved.preSharedKey);

        onNetwork("HomeNet", saved.networkId);
        Network network = ShadowNetwork.newInstance(7);
        onlyCallback().onAvailable(network);
        assertEquals(network, connectivity.getBoundNetworkForProcess());
        // The reply comes 500 ms after binding: at 499 ms nothing has arrived, and one more
        // millisecond delivers success with a null result.
        idle(499);
        assertTrue(replies.isEmpty());
        idle(1);
        assertEquals(Arrays.asList("success null"), replies);
    }

    @Test
    public void connectBeforeQIgnoresAnotherNetwork() {
        beforeQ();
        connector.connect("HomeNet", "secret123", reply);
        int netId = wifiManager.getConfiguredNetworks().get(0).networkId;
        // The first onAvailable has the wrong SSID and the second has the wrong network id;
        // neither may bind, reply or unregister the callback.
        onNetwork("OtherNet", netId);
        onlyCallback().onAvailable(ShadowNetwork.newInstance(7));
        onNetwork("HomeNet", netId + 1);
        onlyCallback().onAvailable(ShadowNetwork.newInstance(7));
        idle(500);

        assertTrue(replies.isEmpty());
        assertNull(connectivity.getBoundNetworkForProcess());
        onlyCallback();
    }

    @Test
    public void connectBeforeQTimesOutAfterThreeAttempts() {
        beforeQ();
        connector.connect("HomeNet", "secret123", reply);
        // At 20 s there is no reply and still one callback; after 60 s in total the single reply
        // is error 1003.
        idle(20000);
        assertTrue(replies.isEmpty());
        onlyCallback();
        idle(10000);
        idle(30000);

        assertEquals(Arrays.asList("error 1003 Connect timeout"), replies);
    }

    @Test
    public void connectBeforeQUnavailableRepliesOnceAndStopsRetrying() {
        beforeQ();
        connector.connect("HomeNet", "secret123", reply);
        ConnectivityManager.NetworkCallback callback = onlyCallback();
        // A repeated onUnavailable must not reply twice, and the following 30 s must add no
        // timeout reply, so retrying has stopped.
        callback.onUnavailable();
        callback.onUnavailable();
        idle(30000);

        assertEquals(Arrays.asList("error B.Connect plugin Connect error"), replies);
    }

    @Test
    public void connectWithoutBindingLeavesTheProcessUnbound() {
        beforeQ();
        // With binding turned off the connect still succeeds, but no network may be bound to the
        // process.
        connector.connectWithBinding("HomeNet", "secret123", false, reply);
        onNetwork("HomeNet", wifiManager.getConfiguredNetworks().get(0).networkId);
        onlyCallback().onAvailable(ShadowNetwork.newInstance(7));
        idle(500);

        assertEquals(Arrays.asList("success null"), replies);
        assertNull(connectivity.getBoundNetworkForProcess());
    }

    @Test
    public void disconnectBeforeQRemovesTheSavedNetworkAndUnbinds() {
        beforeQ();
        connector.connect("HomeNet", "secret123", reply);
        // Binds by hand so the test can see disconnect clear the process binding.
        connectivity.bindProcessToNetwork(ShadowNetwork.newInstance(7));
        connector.disconnect(reply);

        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
        assertNull(connectivity.getBoundNetworkForProcess());
        assertEquals(Arrays.asList("success true"), replies);
    }

    @Test
    public void disconnectFromQReleasesTheRequestAndUnbinds() {
        connector.connect("HomeNet", "secret123", reply);
        connectivity.bindProcessToNetwork(ShadowNetwork.newInstance(7));
        // From Q, disconnect must unregister the request's callback as well as unbind.
        connector.disconnect(reply);

        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertNull(connectivity.getBoundNetworkForProcess());
        assertEquals(Arrays.asList("success true"), replies);
    }
}
