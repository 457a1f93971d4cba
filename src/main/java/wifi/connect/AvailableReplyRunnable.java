/*
 * Posted by WifiNetworkCallback after a matching network appears on API M and later. It logs the
 * connector's replySent flag, then sends success through a(null), logging any throwable instead of
 * letting it escape the handler.
 */
package wifi.connect;

import android.util.Log;

class AvailableReplyRunnable implements Runnable {
    final WifiNetworkCallback callback;
    AvailableReplyRunnable(WifiNetworkCallback callback){
        this.callback=callback;
    }

    public void run() {
        try {
            Log.d("WifiHandler", "onAvailable, replySent=" + callback.connector.replySent);
            callback.reply.a(null);
        } catch (Throwable tr) {
            Log.e("WifiHandler","error sending response",tr);
        }
    }
}
