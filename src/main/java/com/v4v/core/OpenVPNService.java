/*
 * onStartCommand stops any running process, loads the profile by the intent's UUID, reports
 * LEVEL_START and starts OpenVPNProcess with this service as its callback. The process's callbacks
 * are re-posted to the main looper, where a CONNECTED state also records the connected profile.
 * stopProcess is the one shutdown path, shared by the binder, onDestroy and a restart.
 */
package com.v4v.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.v4v.VpnProfile;
import com.v4v.stubs.OpenVPNProcess;

/**
 * Runs the tunnel for one profile through the OpenVPN process, with the profile's user name and
 * the password cached by OpenVPNStatusService, and reports its states and byte counts through
 * VpnStatus on the main thread. Bound with START_SERVICE, it hands out stopVPN.
 */
public class OpenVPNService extends VpnService implements OpenVPNProcess.Callback {
    public static final String START_SERVICE = "com.v4v.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "com.v4v.profileUUID";
    /**
     * Posting through this keeps VpnStatus and its listeners on the main thread, whichever thread
     * the process calls back from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OpenVPNProcess process;
    private VpnProfile profile;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return stopProcess();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stopping first means a second start replaces the running tunnel instead of leaving two
        // processes.
        stopProcess();
        profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        VpnStatus.updateStateString("START", profile.mServerName, 0, ConnectionStatus.LEVEL_START);
        process = new OpenVPNProcess(profile.mServerName, Integer.parseInt(profile.mServerPort),
                profile.mUsername, OpenVPNStatusService.getCachedPassword(profile.getUUIDString(), 3), this);
        process.start();
        // The system will not restart the service later with a null intent, which the extra read
        // above relies on.
        return START_NOT_STICKY;
    }

    private boolean stopProcess() {
        if (process == null) {
            return false;
        }
        process.stop();
        process = null;
        return true;
    }

    @Override
    public void onDestroy() {
        stopProcess();
        super.onDestroy();
    }

    @Override
    public void state(final String state) {
        // Captured now, so the posted runnable reports the profile this callback belongs to, even
        // if a restart replaces the field before it runs.
        final VpnProfile connected = profile;
        mainHandler.post(new Runnable() {
            public void run() {
                // The process's state names must match a constant without its prefix, e.g.
                // "CONNECTED" becomes LEVEL_CONNECTED; valueOf throws for any other name.
                ConnectionStatus level = ConnectionStatus.valueOf("LEVEL_" + state);
                if (level == ConnectionStatus.LEVEL_CONNECTED) {
                    ProfileManager.setConnectedVpnProfile(OpenVPNService.this, connected);
                }
                VpnStatus.updateStateString(state, connected.mServerName, 0, level);
            }
        });
    }

    @Override
    public void bytes(final long in, final long out) {
        mainHandler.post(new Runnable() {
            public void run() {
                VpnStatus.updateByteCount(in, out);
            }
        });
    }
}
