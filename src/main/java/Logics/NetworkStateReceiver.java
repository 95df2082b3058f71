/*
 * Each broadcast is answered by checking connectivity afresh through NetworkLogic, without reading
 * the intent. Every listener is then told networkAvailable or networkUnavailable, in the order it
 * was added.
 */
package Logics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered for connectivity changes; tells its listeners whether a network is up now.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Listeners are never removed, and one added twice is called twice.
     */
    private final List<NetworkStateReceiverListener> listeners = new ArrayList<>();

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean available = NetworkLogic.isNetworkAvailable(context);
        for (NetworkStateReceiverListener listener : listeners) {
            if (available) {
                listener.networkAvailable();
            } else {
                listener.networkUnavailable();
            }
        }
    }

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }
}
