/*
 * Turns each connectivity broadcast into a call on every registered listener. A listener gets
 * networkAvailable when an active network exists and is connected, and networkUnavailable
 * otherwise. The state is read again from ConnectivityManager on each broadcast rather than from
 * the intent's extras. Listeners are added and removed by whoever owns the receiver.
 */
package de.ralvavo.pilotwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the network comes and goes, from the CONNECTIVITY_ACTION broadcasts
 * it is registered for.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Duplicates are allowed: a listener added twice is called twice per broadcast, and
     * removeListener takes out one entry.
     */
    private final List<NetworkStateReceiverListener> listeners = new ArrayList<>();

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network (null) counts as unavailable, as does a network that exists but is not
        // yet connected.
        boolean connected = netInfo != null && netInfo.isConnected();
        // Loops over a copy, so a listener that adds or removes listeners inside its callback does
        // not cause a ConcurrentModificationException.
        for (NetworkStateReceiverListener listener : new ArrayList<>(listeners)) {
            if (connected) {
                listener.networkAvailable();
            } else {
                listener.networkUnavailable();
            }
        }
    }

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }
}
