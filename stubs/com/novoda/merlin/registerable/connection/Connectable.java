// Replacement for the Merlin library (not served here): the callback for a regained connection.
package com.novoda.merlin.registerable.connection;

public interface Connectable {
    void onConnect();
}
