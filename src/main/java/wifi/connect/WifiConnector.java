/*
 * Connects the device to a Wi-Fi network given by SSID and password and reports the outcome once
 * through a k_2.d_2 reply: a(...) for success and b(code, message, null) for failure.
 * connectWithBinding checks the input and the Wi-Fi state, then takes one of two paths. On Android
 * Q and later it makes a WifiNetworkSpecifier request with a 60 s system timeout; on earlier
 * versions it saves a WifiConfiguration and makes up to three 10 s attempts watched by
 * WifiNetworkCallback. The fields replySent, bindProcess and netId are shared with that callback
 * and its reply runnables.
 */
package wifi.connect;

import ac.k_2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class WifiConnector {

    /**
     * Set once a reply has gone out on the pre-Q path. WifiNetworkCallback,
     * UnavailableReplyRunnable and the timeout runnable all check and set it so the caller gets a
     * single answer.
     */
    boolean replySent=false;
    /**
     * Copied from connectWithBinding. It decides whether WifiNetworkCallback binds the process to
     * the new network and whether disconnectWifi unbinds it on pre-Q devices.
     */
    boolean bindProcess=true;
    /**
     * Id returned by addNetwork on the first pre-Q attempt. Later retries reuse it,
     * WifiNetworkCallback matches the active connection against it, and disconnectWifi removes it.
     */
    int netId;
    Context context;
    /**
     * The callback most recently registered with ConnectivityManager, either a WifiNetworkCallback
     * or the Q-path anonymous callback; each new request replaces it.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    public WifiConnector(Context context){
        this.context=context;
    }

    /**
     * Lifts wifiConfig.priority above every saved network's priority. The value only grows, and
     * each step leaves it above the entry just checked, so one pass is enough: saved priorities 5,
     * 2, 8 take it from 0 to 6, leave it there, then take it to 9. A null list leaves the priority
     * unchanged.
     */
    private void raisePriority(WifiManager wifiManager, WifiConfiguration wifiConfig) {
        //cambio priorità delle configuration in modo che la configurazione attuale abbia prioritò maggiore sulle altre.
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if(list!=null)
            for( WifiConfiguration i : list ) {
                if(wifiConfig.priority <= i.priority){
                    wifiConfig.priority = 1+i.priority;
                }
            }
    }

    /**
     * One pre-Q attempt; retry counts down from 3 and serves as both the attempt marker and the
     * stop condition. Each attempt arms a 10 s timeout on the main looper. If WifiNetworkCallback
     * does not cancel it, the timeout unregisters the callback and calls this method again with
     * retry-1. On the attempt with retry 1 it sends code 1003 instead. Starting from 3, that means
     * three attempts, about 30 s, before the error.
     */
    private void connectWithRetry(final String ssid,final String password,final int retry,final k_2.d_2 reply){
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final ConnectivityManager connectivity=(ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        final Handler handler = new Handler(Looper.getMainLooper());

        // Cleared on every attempt, including retries, since all attempts share the same reply.
        replySent=false;
        final Runnable reportErrorRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("WifiHandler","reportErrorRunnable, replySent="+replySent+", retry="+retry);
                // The old request is released before the next attempt registers a new callback; a
                // failure to unregister is only printed.
                if(networkCallback!=null) {
                    try {
                        connectivity.unregisterNetworkCallback(networkCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(retry > 1){
                    connectWithRetry(ssid,password,retry-1,reply);
                }else {
                    if(!replySent) {
                        replySent = true;
                        Log.d("WifiHandler","reportErrorRunnable, invio reply="+replySent);
                        reply.b("1003", "Connect timeout", null);
                    }
                }
            }
        };

        networkCallback= new WifiNetworkCallback(this,wifiManager,handler,reportErrorRunnable,reply,ssid,connectivity);

        NetworkRequest networkRequest;
        if(retry == 3) {
            //al primo tentativo registra la configurazione della rete
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration takes the SSID and passphrase wrapped in double quotes, and
            // WifiNetworkCallback compares the live SSID against the same quoted form.
            config.SSID = String.format("\"%s\"", ssid);
            config.preSharedKey = String.format("\"%s\"", password);

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            handler.postDelayed(reportErrorRunnable, 10000);

            // Priority is raised before addNetwork so the saved copy already outranks the other
            // configured networks.
            raisePriority(wifiManager, config);
            netId = wifiManager.addNetwork(config);
            Log.d("WifiHandler", "netId creato: " + netId);
            networkRequest = builder.build();
        }else{
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            handler.postDelayed(reportErrorRunnable, 10000);
            networkRequest = builder.build();
        }

        // The callback is registered before the disconnect and enableNetwork(netId, true), so it
        // is already listening when the device moves to the configured network.
        connectivity.requestNetwork(networkRequest, networkCallback);
        wifiManager.disconnect();
        wifiManager.enableNetwork(netId, true);
    }

    /**
     * Undoes a connection. On Q and later it releases the network request and clears any process
     * binding. On earlier versions it unbinds only when bindProcess was set, using the call that
     * matches the API level, then removes the saved netId and disconnects.
     */
    private void disconnectWifi() {

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            Log.d("WifiHandler","disconnectWifi android10, sono connesso a "+(connectionInfo!=null ? connectionInfo.getSSID() : null));
            if(networkCallback!=null){
                try {
                    connectivity.unregisterNetworkCallback(networkCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared so a later connectAndroidQ does not unregister this callback a second
                // time.
                networkCallback=null;
            }

            try {
                connectivity.bindProcessToNetwork(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else {

            if (bindProcess) {
                boolean ret;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.d("WifiHandler", "removing network binding ");
                    ret = connectivity.bindProcessToNetwork(null);
                    Log.d("WifiHandler", "unbinding result: " + ret);
                } else {
                    Log.d("WifiHandler", "removing process binding ");
                    ret = ConnectivityManager.setProcessDefaultNetwork(null);
                    Log.d("WifiHandler", "unbinding result: " + ret);
                }
            }

            Log.d("WifiHandler", "removing wifi network " + netId);
            boolean res = wifiManager.removeNetwork(netId);
            Log.d("WifiHandler", "wifi network " + netId + " removed=" + res);
            wifiManager.disconnect();
        }
    }

    /**
     * Same as connectWithBinding with process binding turned on.
     */
    public void connect(final String ssid, final String password, final k_2.d_2 reply){
        connectWithBinding(ssid,password,true,reply);
    }

    /**
     * Entry point. It answers b("1000") when the SSID or password is null or empty, and b("1001")
     * when Wi-Fi is off and cannot be switched on. Otherwise it hands off to the path for the
     * running Android version. Each early reply is wrapped so that an exception thrown by the
     * reply is printed rather than passed on.
     */
    public void connectWithBinding(final String ssid, final String password, final boolean bindProcess, final k_2.d_2 reply){
        this.bindProcess=bindProcess;
        Log.d("WifiHandler","connettiWifi to "+ssid+", bindProcess="+this.bindProcess);
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if(ssid==null||ssid.length()==0||password==null||password.length()==0){
            Log.d("WifiHandler","parametri errati");
            try
            {
                reply.b("1000","wrong parameters",null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if(!wifiManager.isWifiEnabled()) {
            // From Q on, an app cannot turn Wi-Fi on itself, so the request fails at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Log.d("WifiHandler", "wifi disabilitato con build >=AndroidQ: Warning: è necessario accendere il WifI!");

                try
                {
                    reply.b("1001","WiFi not enabled",null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }else {
                Log.d("WifiHandler", "wifi disabilitato con Andorid ver. < 29");

                wifiManager.setWifiEnabled(true);//prova a forzare l'abilitazione.

                // Gives the enable request 100 ms to take effect before the recheck. This blocks
                // the calling thread, and an interruption just ends the wait early.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
                if(!wifiManager.isWifiEnabled()){
                    Log.d("WifiHandler", "errore nell'abilitazione wifi con Android ver. <29: Warning: è necessario accendere il WifI!");

                    try
                    {
                        reply.b("1001","WiFi not enabled",null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        }
        Log.d("WifiHandler","il wifi risulta essere correttamente abilitato");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            Log.d("WifiHandler", "Switching to new Android Q Mode");
            connectAndroidQ(ssid, password, reply);
        }else{
            connectWithRetry(ssid,password,3,reply);
        }

    }

    /**
     * Q path: asks the system for the WPA2 network through a specifier request. With the 60000 ms
     * timeout, the system calls onUnavailable if no match is found in time, which sends b("1002").
     * A match binds the whole process to the network and replies a(true).
     */
    public void connectAndroidQ(
        String ssid,
        String password,
        final k_2.d_2 reply
    ) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity=(ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Log.w("WifiHandler","Connessione al WiFi per AndroidQ - Build: " + Build.VERSION.SDK_INT);


        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid)
                .setWpa2Passphrase(password)
                .build();

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier)
                .build();

        // The connection's SSID comes back quoted, so the quotes are stripped before comparing.
        // The result is only logged, and the request is made either way.
        String wifiname = wifiManager.getConnectionInfo().getSSID().replace("\"","");
        Log.w("WifiHandler","Sono già connesso al wifi" + wifiname);
        if (!ssid.equals(wifiname)) {
            Log.w("WifiHandler","Avvio la procedura di connessione");
        }
        // Only one callback is kept, so the previous request is released before a new one is made.
        // The system has already released it after onUnavailable, and unregistering it again
        // throws, so the error is only logged.
        if(networkCallback!=null){
            try {
                connectivity.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        networkCallback = new ConnectivityManager.NetworkCallback() {
            // Keeps this request to one reply. onAvailable may fire again, but only the first
            // event answers. The process binding still runs on every onAvailable.
            boolean replied=false;
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                connectivity.bindProcessToNetwork(network);
                if(!replied) {
                    reply.a(true);
                    replied=true;
                }
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Log.w("WifiHandler","Cnetwork unavailable");
                if(!replied) {
                    reply.b("1002","Unable to connect to wifi",null);
                    replied = true;
                }
            }
        };
        Log.w("WifiHandler","Chiamo requestNetwork");
        connectivity.requestNetwork(request, networkCallback,mainHandler,60000);
    }

    /**
     * Replies a(true) once disconnectWifi returns; whether the unbinding or removal succeeded is
     * only logged.
     */
    public void disconnect(final k_2.d_2 reply){
        disconnectWifi();
        reply.a(true);
    }
}
