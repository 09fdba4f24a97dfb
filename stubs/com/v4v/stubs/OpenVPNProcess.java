// Plain stand-in for the native OpenVPN process, which can't be had here; no tun device is built.
// It connects over TCP to the profile's remote (a VPN endpoint of AccountServer), hands over the
// user name and password and reports the states CONNECTED, AUTH_FAILED or NOTCONNECTED (when it
// stops or the remote can't be reached) and the bytes it exchanged.
package com.v4v.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class OpenVPNProcess implements Runnable {
    public interface Callback {
        void state(String state);

        void bytes(long in, long out);
    }

    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final Callback callback;
    private final Socket socket = new Socket();
    private final Thread thread = new Thread(this, "OpenVPNProcess");

    public OpenVPNProcess(String host, int port, String user, String password, Callback callback) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.callback = callback;
    }

    public void start() {
        thread.start();
    }

    /** Closes the connection and waits until the process has reported its last state. */
    public void stop() {
        try {
            socket.close();
            thread.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    @Override
    public void run() {
        String state = "NOTCONNECTED";
        try {
            socket.connect(new InetSocketAddress(host, port), 5000);
            // The user name and password go as two plain text lines on the raw socket; OpenVPN
            // sends them inside its TLS control channel.
            byte[] auth = (user + "\n" + password + "\n").getBytes(StandardCharsets.UTF_8);
            socket.getOutputStream().write(auth);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String reply = in.readLine();
            callback.bytes(reply == null ? 0 : reply.length() + 1, auth.length);
            if ("AUTH_OK".equals(reply)) {
                // Goes straight to CONNECTED, where OpenVPN's management interface reports states
                // such as WAIT, AUTH, GET_CONFIG and ASSIGN_IP first and keeps reporting byte
                // counts while the tunnel is up.
                callback.state("CONNECTED");
                while (in.read() != -1) {
                    // the tunnel is up until either side closes it
                }
            } else if ("AUTH_FAILED".equals(reply)) {
                state = "AUTH_FAILED";
            }
        } catch (IOException ignored) {
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        callback.state(state);
    }
}
