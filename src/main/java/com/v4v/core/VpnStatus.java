/*
 * All state is static and shared by the whole process. OpenVPNService pushes states and byte
 * counts in, the fields remember the latest values, and the listener lists pass each update on.
 * The lists are copy-on-write, so a listener may add or remove itself during a callback without
 * disturbing the loop.
 */
package com.v4v.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN's current level and state, its log and the last connected profile, handed on to the
 * registered listeners. A new state listener is told the current state at once.
 */
public class VpnStatus {

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    private static final List<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    static final List<String> log = new CopyOnWriteArrayList<>();

    private static String mLaststate = "NOPROCESS";
    private static String mLaststatemsg = "";
    private static int mLastStateresid = 0;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String mLastConnectedVPNUUID;
    private static long mLastIn;
    private static long mLastOut;

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
        // Replaying the last state means a screen that registers late still shows the current
        // level, e.g. LEVEL_NOTCONNECTED with "NOPROCESS" before any start.
        listener.updateState(mLaststate, mLaststatemsg, mLastStateresid, mLastLevel);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * True from the start of a connection until it ends or fails.
     */
    public static boolean isVPNActive() {
        // LEVEL_AUTH_FAILED and LEVEL_WAITING_FOR_USER_INPUT count as inactive.
        return mLastLevel == ConnectionStatus.LEVEL_START || mLastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    public static String getLastConnectedVPNProfile() {
        return mLastConnectedVPNUUID;
    }

    public static void setConnectedVPNProfile(String uuid) {
        mLastConnectedVPNUUID = uuid;
        for (StateListener listener : stateListeners) {
            listener.setConnectedVPN(uuid);
        }
    }

    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        // The fields are set before the listeners run, so a listener that calls isVPNActive sees
        // the new level.
        mLaststate = state;
        mLaststatemsg = msg;
        mLastStateresid = resId;
        mLastLevel = level;
        // Every state change is also appended to the log, as the state and message joined by a
        // space.
        log.add(state + " " + msg);
        for (StateListener listener : stateListeners) {
            listener.updateState(state, msg, resId, level);
        }
    }

    public static void updateByteCount(long in, long out) {
        // Differences are taken against the previous call, starting from 0. For example, in values
        // of 1000 then 1500 give diffIn 1000, then 500.
        long diffIn = in - mLastIn;
        long diffOut = out - mLastOut;
        mLastIn = in;
        mLastOut = out;
        for (ByteCountListener listener : byteCountListeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    public static void logError(int resId) {
        // Stores the resource id as a number, not its resolved text.
        log.add("error: string resource " + resId);
    }

    public static void logException(Exception e) {
        logException("", e);
    }

    public static void logException(String context, Exception e) {
        // An empty context leaves a leading space before the exception's toString.
        log.add(context + " " + e);
    }
}
