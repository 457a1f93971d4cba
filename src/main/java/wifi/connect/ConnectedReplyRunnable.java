/*
 * Pre-M counterpart that WifiNetworkCallback posts after a matching network appears. It sends
 * a(null) on the reply and logs any throwable so nothing escapes the handler.
 */
package wifi.connect;

import android.util.Log;

class ConnectedReplyRunnable implements Runnable {
    final WifiNetworkCallback callback;
    ConnectedReplyRunnable(WifiNetworkCallback callback) {
        this.callback = callback;
    }

    public void run() {
        try {
            callback.reply.a(null);
        } catch (Throwable tr) {
            Log.e("WifiHandler","error sending response",tr);
        }
    }
}
