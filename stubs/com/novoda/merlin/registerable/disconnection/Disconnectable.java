// Replacement for the Merlin library (not served here): the callback for a lost connection.
package com.novoda.merlin.registerable.disconnection;

public interface Disconnectable {
    void onDisconnect();
}
