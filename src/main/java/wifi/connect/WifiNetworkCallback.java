/*
 * Watches the pre-Q network request made by WifiConnector.connectWithRetry. On a matching
 * connection it ends the attempt, binds the process if asked to, and schedules the success reply.
 * When the network is unavailable it schedules the error reply instead. Both replies are posted
 * 500 ms later on the shared handler. The connector's replySent flag limits the caller to one
 * answer across this callback, its runnables and the timeout.
 */
package wifi.connect;

import ac.k_2;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {
    final WifiConnector connector;
    final WifiManager wifiManager;
    final Handler handler;
    final Runnable timeoutRunnable;
    final k_2.d_2 reply;
    final String targetSsid;
    final ConnectivityManager connectivity;

    WifiNetworkCallback(WifiConnector connector, WifiManager wifiManager, Handler handler,
                        Runnable timeoutRunnable, k_2.d_2 reply,
                        String targetSsid, ConnectivityManager connectivity) {

        this.connector=connector;
        this.wifiManager=wifiManager;
        this.handler=handler;
        this.timeoutRunnable=timeoutRunnable;
        this.reply=reply;
        this.targetSsid=targetSsid;
        this.connectivity=connectivity;
    }

    /**
     * Any Wi-Fi network can trigger this, so it acts only when the current connection is the
     * target. getSSID returns the name in quotes, hence the quoted comparison, and the network id
     * must equal connector.netId. Otherwise it returns and the timeout stays armed.
     */
    @Override
    public void onAvailable(Network network) {
        final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
        final String realName=connectionInfo.getSSID();
        Log.d("WifiHandler", "Network Available:" + realName + ", id:" + connectionInfo.getNetworkId() + ", state: "+connectionInfo.getSupplicantState());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (realName.equals("\"" + targetSsid + "\"") && connectionInfo.getNetworkId() == connector.netId) {
                if(connector.bindProcess)
                    connectivity.bindProcessToNetwork(network);
                // Unregistering and removing the timeout here end the retry chain, even when a
                // reply has already been sent.
                connectivity.unregisterNetworkCallback(this);
                handler.removeCallbacks(timeoutRunnable);
                Log.d("WifiHandler", "Connesso (M)! replySent:"+connector.replySent);
                if(!connector.replySent)
                {
                    connector.replySent = true;
                    // The flag is set before posting so that a timeout or unavailable event in the
                    // next 500 ms cannot also reply.
                    handler.postDelayed(new AvailableReplyRunnable(this),500);
                }
            }
        } else {
            if (realName.equals("\"" + targetSsid + "\"") && connectionInfo.getNetworkId() == connector.netId) {
                if(connector.bindProcess)
                    ConnectivityManager.setProcessDefaultNetwork(network);
                connectivity.unregisterNetworkCallback(this);
                Log.d("WifiHandler", "Connesso! "+connector.replySent);
                handler.removeCallbacks(timeoutRunnable);
                if(!connector.replySent){
                    connector.replySent=true;
                    handler.postDelayed(new ConnectedReplyRunnable(this),500);
                }
            }
        }
    }

    @Override
    public void onUnavailable() {
        final String realName=wifiManager.getConnectionInfo().getSSID();
        Log.d("WifiHandler", "Network unavailable: "+realName);
        handler.postDelayed(new UnavailableReplyRunnable(this),500);
    }
}
