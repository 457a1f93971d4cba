/*
 * Posted by WifiNetworkCallback.onUnavailable. It first cancels the pending timeout so no retry or
 * timeout reply follows. It then sends one error reply unless one has already gone out, setting
 * replySent beforehand so later paths stay silent.
 */
package wifi.connect;

import android.util.Log;

class UnavailableReplyRunnable implements Runnable {
    final WifiNetworkCallback callback;

    UnavailableReplyRunnable(WifiNetworkCallback callback) {
        this.callback = callback;
    }

    public void run() {
        try {
            callback.handler.removeCallbacks(callback.timeoutRunnable);
            Log.d("WifiHandler", "onUnavailable, replySent=" + callback.connector.replySent);
            if(!callback.connector.replySent) {
                Log.d("WifiHandler", "onUnavailable, invioReply");
                callback.connector.replySent = true;
                callback.reply.b("B.Connect plugin", "Connect error", null);
            }
        } catch (Throwable tr) {
            Log.e("WifiHandler","error sending response",tr);
        }
    }
}
