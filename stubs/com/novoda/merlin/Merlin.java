// Replacement for the Merlin library (not served here): while bound, listens for connectivity
// changes and calls the registered Connectable or Disconnectable callbacks.
package com.novoda.merlin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.novoda.merlin.registerable.connection.Connectable;
import com.novoda.merlin.registerable.disconnection.Disconnectable;

import java.util.ArrayList;
import java.util.List;

public class Merlin {
    private final Context context;
    private final List<Connectable> connectables = new ArrayList<>();
    private final List<Disconnectable> disconnectables = new ArrayList<>();
    private boolean bound;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (MerlinsBeard.from(context).isConnected()) {
                for (Connectable connectable : connectables) connectable.onConnect();
            } else {
                for (Disconnectable disconnectable : disconnectables) disconnectable.onDisconnect();
            }
        }
    };

    private Merlin(Context context) {
        this.context = context;
    }

    public void registerConnectable(Connectable connectable) {
        connectables.add(connectable);
    }

    public void registerDisconnectable(Disconnectable disconnectable) {
        disconnectables.add(disconnectable);
    }

    public void bind() {
        if (!bound) {
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            bound = true;
        }
    }

    public void unbind() {
        if (bound) {
            context.unregisterReceiver(receiver);
            bound = false;
        }
    }

    public static class Builder {
        /**
         * These only return the builder, so every registered callback is kept; Merlin's own
         * builder must be given the matching with...Callbacks call before a Connectable or
         * Disconnectable is registered, and refuses the registration otherwise.
         */
        public Builder withBindableCallbacks() {
            return this;
        }

        public Builder withConnectableCallbacks() {
            return this;
        }

        public Builder withDisconnectableCallbacks() {
            return this;
        }

        public Merlin build(Context context) {
            return new Merlin(context);
        }
    }
}
