/*
 * Drives WifiConnector once by hand under Robolectric. It connects with the SSID and password from
 * system properties, fakes Android announcing the network to each registered callback, runs the
 * main looper, then disconnects, printing every reply.
 */
package wifi.connect;

import static org.robolectric.Shadows.shadowOf;

import ac.k_2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/**
 * The caller's part, with Robolectric as the Android host. Start it with
 * mvn -q test -Dtest=WifiConnectorExample -Dssid=HomeNet -Dpassword=secret123
 */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectorExample {

    @Test
    public void connectThenDisconnect() {
        k_2.d_2 reply = new k_2.d_2() {
            @Override
            public void a(Object result) {
                System.out.println("success " + result);
            }

            @Override
            public void b(String code, String message, Object details) {
                System.out.println("error " + code + " " + message);
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        WifiConnector connector = new WifiConnector(context);
        // System.getProperty gives null when the matching -D option is missing, so both values
        // depend on how the test is launched.
        connector.connect(System.getProperty("ssid"), System.getProperty("password"), reply);

        // What Android does when the requested network comes up.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A copy is iterated so that a callback which registers or unregisters during onAvailable
        // cannot disturb the loop over the shadow's collection.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // Runs the main-looper tasks that are due now, so replies posted to the main thread arrive
        // before disconnect.
        shadowOf(Looper.getMainLooper()).idle();

        connector.disconnect(reply);
    }
}
