// Replacement for the account server, which can't be had here, on the JDK's HttpServer alone. It
// keeps accounts (one seeded: demo / demo1234, demo@example.com), answers the app's calls under /i
// with JSON {"status", "message", "config"}, serves each server's .ovpn and runs one VPN endpoint
// per server on loopback that checks the user name and password against the accounts.
// On its own: java com.v4v.stubs.AccountServer [port]
package com.v4v.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer {
    /** id, name, country; the id "0" row asks the user to pick one. */
    static final String[][] SERVERS = {{"0", "Select a server", null}, {"1", "Frankfurt", "DE"}, {"2", "Tokyo", "JP"}};
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>(); // name -> e-mail, password
    private final Map<String, ServerSocket> endpoints = new HashMap<>();
    private final HttpServer http;

    public AccountServer(int port) throws IOException {
        accounts.put("demo", new String[]{"demo@example.com", "demo1234"});
        InetAddress loopback = InetAddress.getLoopbackAddress();
        for (int i = 1; i < SERVERS.length; i++) {
            final ServerSocket endpoint = new ServerSocket(0, 50, loopback);
            endpoints.put(SERVERS[i][0], endpoint);
            new Thread(() -> accept(endpoint), "endpoint " + SERVERS[i][1]).start();
        }
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/i/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/i";
    }

    public void stop() throws IOException {
        http.stop(0);
        for (ServerSocket endpoint : endpoints.values()) endpoint.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(2);
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        String body;
        if (path.equals("/serverlist")) {
            List<Map<String, String>> list = new ArrayList<>();
            for (String[] s : SERVERS) {
                Map<String, String> row = new LinkedHashMap<>();
                row.put("id", s[0]);
                row.put("name", s[1]);
                row.put("country", s[2]);
                list.add(row);
            }
            body = new Gson().toJson(list);
        } else if (path.equals("/login")) {
            String[] account = accounts.get(String.valueOf(form.get("user_name")));
            String server = form.get("server_id");
            if (account == null || !account[1].equals(form.get("user_password"))) {
                body = answer("error", "<b>Wrong</b> user name or password.", null);
            } else if (!endpoints.containsKey(server)) {
                body = answer("error", "Unknown server.", null);
            } else {
                String host = exchange.getRequestHeaders().getFirst("Host");
                body = answer("success", "Signed in.", "http://" + host + "/i/config/" + server + ".ovpn");
            }
        } else if (path.equals("/signup")) {
            String name = form.get("user_name");
            String email = form.get("email");
            if (accounts.containsKey(name)) {
                body = answer("error", "The user name <b>" + name + "</b> is taken.", null);
            } else if (findEmail(email)) {
                body = answer("error", "The e-mail address <b>" + email + "</b> is taken.", null);
            } else {
                accounts.put(name, new String[]{email, form.get("user_password")});
                body = answer("success", "A verification e-mail was sent to " + email + ".", null);
            }
        } else if (path.equals("/forgot_password")) {
            String email = String.valueOf(form.get("email"));
            body = findEmail(email) ? answer("success", "A new password was sent to " + email + ".", null)
                    : answer("error", "<b>" + email + "</b> is not registered.", null);
        } else if (path.startsWith("/config/") && endpoints.containsKey(path.substring(8).replace(".ovpn", ""))) {
            int endpointPort = endpoints.get(path.substring(8).replace(".ovpn", "")).getLocalPort();
            body = "client\ndev tun\nproto tcp\nremote 127.0.0.1 " + endpointPort + "\nauth-user-pass\n";
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean findEmail(String email) {
        for (String[] account : accounts.values()) {
            if (account[0].equalsIgnoreCase(email)) return true;
        }
        return false;
    }

    private static String answer(String status, String message, String config) {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("message", message);
        answer.put("config", config);
        return new Gson().toJson(answer);
    }

    /** The VPN endpoint: reads a user name and a password line, answers AUTH_OK or AUTH_FAILED. */
    private void accept(ServerSocket endpoint) {
        while (!endpoint.isClosed()) {
            try {
                final Socket client = endpoint.accept();
                new Thread(() -> tunnel(client)).start();
            } catch (IOException ignored) {
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String[] account = accounts.get(String.valueOf(in.readLine()));
            boolean ok = account != null && account[1].equals(in.readLine());
            socket.getOutputStream().write((ok ? "AUTH_OK\n" : "AUTH_FAILED\n").getBytes(StandardCharsets.UTF_8));
            while (ok && in.read() != -1) {
                // the tunnel is up until the client closes it
            }
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Account server at " + server.baseUrl());
    }
}
