/*
 * The map is static, so a password set through any binder instance stays readable by
 * OpenVPNService in the same process until it is overwritten.
 */
package com.v4v.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the passwords that LaunchVPN hands over until OpenVPNService takes them
 * (type 3: the auth password, type 2: the key password).
 */
public class OpenVPNStatusService extends Service {
    private static final Map<String, String> cachedPasswords = new ConcurrentHashMap<>();

    static String getCachedPassword(String uuid, int type) {
        return cachedPasswords.get(uuid + ":" + type);
    }

    private final IServiceStatus.Stub binder = new IServiceStatus.Stub() {
        @Override
        public void setCachedPassword(String uuid, int type, String password) {
            // Keys join UUID and type, e.g. "abc:3". ConcurrentHashMap rejects null values, so a
            // null password makes this put throw.
            cachedPasswords.put(uuid + ":" + type, password);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
