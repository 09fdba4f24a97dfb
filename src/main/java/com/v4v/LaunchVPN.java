/*
 * Shows a spinner of VPN servers passed in as JSON and starts, switches or stops an OpenVPN
 * profile, while listening to global VPN state to update a status label. A switch goes from
 * spinner pick to DisconnectVPN, then through SwitchServer, a login call, a config download, a
 * ConfigConverter import and finally _StartVPNImmediately. Starting runs through startVpnWithUUID
 * and launchVPN into onActivityResult with START_VPN_PROFILE, which either binds the status
 * service to cache passwords or starts OpenVPN. The IfStarted flag, shared by the state callback
 * and the result handler, decides whether a dropped connection closes the screen.
 */
package com.v4v;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pixplicity.easyprefs.library.Prefs;
import com.v4v.activities.ConfigConverter;
import com.v4v.activities.DisconnectVPN;
import com.v4v.base.constants.GeneralConstants;
import com.v4v.base.loopj_api.RESTFullResponse;
import com.v4v.base.modal.Server;
import com.v4v.core.ConnectionStatus;
import com.v4v.core.IServiceStatus;
import com.v4v.core.OpenVPNStatusService;
import com.v4v.core.Preferences;
import com.v4v.core.ProfileManager;
import com.v4v.core.VPNLaunchHelper;
import com.v4v.core.VpnStatus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Registered as byte-count and state listener from onCreate until onDestroy. It reports back to
 * its caller with RESULT_OK after a disconnect, a drop or a switch error, and with
 * CONNECTIVITY_PROBLEM when a host can't be resolved or the import is cancelled.
 */
public class LaunchVPN extends AppCompatActivity implements VpnStatus.ByteCountListener, VpnStatus.StateListener {
    public static final String CLEARLOG = "clearlogconnect";
    public static final String EXTRA_KEY = "com.v4v.shortcutProfileUUID";
    public static final String EXTRA_NAME = "com.v4v.shortcutProfileName";
    public static final String EXTRA_HIDELOG = "com.v4v.showNoLogWindow";
    /**
     * Request code both for the system VPN-permission activity and for the direct calls to
     * onActivityResult made in launchVPN and onServiceConnected.
     */
    private static final int START_VPN_PROFILE = 70;
    static final int IMPORT_PROFILE = 2;
    /**
     * A result code this activity sets for its caller, unlike the request codes beside it.
     */
    static final int CONNECTIVITY_PROBLEM = 911;
    static final int REQUEST_DISCONNECTION = 912;
    /**
     * Set by a LEVEL_START state, by an already active VPN in init, or by a cancelled disconnect.
     * It is cleared before a switch so that the old tunnel's NOTCONNECTED state does not finish
     * the activity.
     */
    boolean IfStarted = false;
    Spinner server_list;
    TextView connection_info;
    Button disconnect_button;
    View info_elements;
    View init_elements;
    ProgressDialog progressDialog;
    Boolean StartVPNImmediately;
    Button abortButton;
    Button connectButton;
    AdView adView;
    List<Server> list;
    Server selectedSwitchedServer = new Server();
    /**
     * Position of the server in use; the spinner listener compares picks against it, so restoring
     * this position does not start another switch.
     */
    Integer ServerListPosition;
    AppCompatActivity me;
    private boolean mhideLog = false;
    /**
     * Set once a root command exits with 0, which keeps the /dev/tun chown from running again on
     * the next launch.
     */
    private boolean mCmfixed = false;
    private VpnProfile mSelectedProfile;
    /**
     * Both passwords are handed to the status service in onServiceConnected and passed to
     * needUserPWInput on every permission-granted pass.
     */
    private String mTransientAuthPW;
    private String mTransientCertOrPCKS12PW;
    /**
     * Service connection for communicate with the Service .....
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Caches any transient passwords for the selected profile, then re-enters the
        // permission-granted branch of onActivityResult so needUserPWInput sees them. It unbinds
        // right away because the binding is only needed for this one hand-off.
        public void onServiceConnected(ComponentName className, IBinder service) {
            IServiceStatus mService = IServiceStatus.Stub.asInterface(service);
            try {
                if (mTransientAuthPW != null) {
                    mService.setCachedPassword(mSelectedProfile.getUUIDString(), 3,
                            mTransientAuthPW);
                }
                if (mTransientCertOrPCKS12PW != null) {
                    mService.setCachedPassword(mSelectedProfile.getUUIDString(), 2,
                            mTransientCertOrPCKS12PW);
                }
                onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            unbindService(mConnection);
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before init runs, so a state delivered at once reaches updateState while the
        // views are still unset; both listeners are removed in onDestroy.
        VpnStatus.addByteCountListener(this);
        VpnStatus.addStateListener(this);
        /* ADMOB App ID */
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        me = this;
        setContentView(R.layout.base_app_activity_launch_vpn_layout);

        Intent intent = getIntent();
        StartVPNImmediately = intent.getBooleanExtra("StartVPNImmediately", false);
        Gson gson = new Gson();
        // The TypeToken keeps the List<Server> element type, which erasure would otherwise lose,
        // so Gson builds Server objects rather than maps.
        Type type = new TypeToken<List<Server>>() {
        }.getType();
        list = gson.fromJson(intent.getStringExtra("ServerList"), type);
        ServerListPosition = intent.getIntExtra("ServerListPosition", 0);
        init();
        UpdateAdMob();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // AdMob
        UpdateAdMob();
    }

    /**
     * Finds whichever view currently has the adView id, either the layout's own or a banner made
     * by an earlier call, since each new one reuses that id. It swaps it for a fresh SMART_BANNER
     * at the same index with the same layout params, destroying the previous instance. It runs on
     * create and on every configuration change.
     */
    void UpdateAdMob() {
        // AdMob
        AdView adView = me.findViewById(R.id.adView);
        LinearLayout.LayoutParams adViewParams = (LinearLayout.LayoutParams) adView.getLayoutParams();
        // Handle AdView with AdMob
        LinearLayout parent = (LinearLayout) adView.getParent();
        int index = parent.indexOfChild(adView);
        parent.removeView(adView);

        if (this.adView != null) {
            this.adView.destroy();
        }
        // Re-create the AdView in place of the one from the layout
        this.adView = new AdView(getWindow().getContext());

        this.adView.setAdSize(AdSize.SMART_BANNER);
        this.adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        this.adView.setId(R.id.adView);
        // The new banner takes the old one's place and layout params.
        parent.addView(this.adView, index, adViewParams);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading the ad in the background.
        this.adView.loadAd(adRequest);
    }

    void init() {
        IfStarted = false;
        server_list = findViewById(R.id.server_list);
        server_list.setAdapter(new ServerListAdapter(getWindow().getContext(), R.layout.base_app_server_spinner_row, list));
        // The selection is set before the listener is attached, and it equals ServerListPosition,
        // so the first onItemSelected callback does not start a switch.
        server_list.setSelection(ServerListPosition);
        server_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Only a position other than the current server starts a switch; the restore done
                // after a cancelled disconnect reselects ServerListPosition and so does nothing
                // here.
                if (ServerListPosition != pos) {
                    ConfirmingSwitchServerAction(list.get(pos), pos);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        disconnect_button = findViewById(R.id.disconnect_button);
        disconnect_button.setVisibility(View.VISIBLE);
        connection_info = findViewById(R.id.connection_info);
        // Autostart requested by the caller; the spinner is disabled until a CONNECTED state
        // re-enables it in updateState.
        if (StartVPNImmediately) {
            _StartVPNImmediately();
        }

        disconnect_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The disconnect button does nothing unless a tunnel is up, whereas do_close
                // always opens DisconnectVPN.
                if (VpnStatus.isVPNActive()) {
                    Intent disconnectVPN = new Intent(LaunchVPN.this, DisconnectVPN.class);
                    startActivityForResult(disconnectVPN, REQUEST_DISCONNECTION);
                }
            }
        });
        findViewById(R.id.do_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent disconnectVPN = new Intent(LaunchVPN.this, DisconnectVPN.class);
                startActivityForResult(disconnectVPN, REQUEST_DISCONNECTION);

            }
        });
        if (VpnStatus.isVPNActive()) {
            ConnectionLog("Connected".toUpperCase());
            IfStarted = true;
        } else {
            ConnectionLog("Is Not Active".toUpperCase());
        }

    }

    /**
     * Starts whichever stored profile comes last in the loop, or passes an empty UUID when none
     * exist. After a download, all old profiles are removed before the import, so the loop ends on
     * the imported profile when it is the only one stored.
     */
    void _StartVPNImmediately() {
        server_list.setEnabled(false);
        ConnectionLog("Connecting......");
        String SelectedUUID = "";
        for (VpnProfile p : getPM().getProfiles()) {
            SelectedUUID = p.getUUIDString();
            System.out.println("Printed Keys " + SelectedUUID);
        }
        startVpnWithUUID(SelectedUUID);
    }

    private ProfileManager getPM() {
        return ProfileManager.getInstance(this);
    }

    /**
     * Opens DisconnectVPN with the immediate flag. The picked server is not kept here:
     * SwitchServer reads it back from the spinner once DisconnectVPN returns RESULT_FIRST_USER.
     */
    void ConfirmingSwitchServerAction(Server tempServer, final int i) {
        IfStarted = false;
        Intent disconnectVPN = new Intent(LaunchVPN.this, DisconnectVPN.class);
        disconnectVPN.putExtra(DisconnectVPN.DO_DISCONNECTION_IMMEDIATE, "1");
        startActivityForResult(disconnectVPN, REQUEST_DISCONNECTION);
    }

    /**
     * Commits the spinner position as the current server, then logs in with the saved credentials
     * and the server id. On success the callback gets a config URL to download, a failure shows
     * the switch-error dialog, and an unresolvable host exits with CONNECTIVITY_PROBLEM.
     */
    void SwitchServer() {
        ServerListPosition = server_list.getSelectedItemPosition();
        selectedSwitchedServer = list.get(ServerListPosition);
        RESTFullResponse.DoLogin(Prefs.getString(GeneralConstants.SAVED_USER_ID, ""), Prefs.getString(GeneralConstants.SAVED_PASSWORD, ""), selectedSwitchedServer.getId(), new RESTFullResponse.TheResponse() {
            @Override
            public void success(String conf_url) {
                ConnectWithVPN(server_list.getSelectedItemPosition(), conf_url);
            }

            @Override
            public void failed(String response) {
                NotifyAboutSwitchError(response);
            }

            @Override
            public void failedUnableToResolveHost() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                DoExit();
            }
        });


    }

    /**
     * Saves the chosen position to preferences and downloads the config to a fixed name in the app
     * files dir, so each download overwrites the last. On success, old profiles are removed and
     * the file is handed to ConfigConverter; its result arrives as IMPORT_PROFILE.
     */
    void ConnectWithVPN(final Integer SelectedServerPositionInList, String ovpn_file_path) {

        File configDir = getApplication().getFilesDir();
        final File configFileToSaveWith = new File(configDir, GeneralConstants.SAVED_OVPN_FILE_NAME);
        Prefs.putInt(GeneralConstants.SELECTED_SERVER_POSITION_IN_LIST, SelectedServerPositionInList);
        RESTFullResponse.Download(ovpn_file_path, configFileToSaveWith.getAbsolutePath(), getWindow().getContext(), new RESTFullResponse.TheResponse() {
            @Override
            public void success(String config_file_path) {
                RemoveOldProfilesForNewLoginOrServerSelect();
                // ConfigConverter receives the downloaded path as a file-scheme URI through the
                // intent data.
                Uri uConf = new Uri.Builder().path(config_file_path).scheme("file").build();
                Intent startImport = new Intent(getWindow().getContext(), ConfigConverter.class);
                startImport.setAction(ConfigConverter.IMPORT_PROFILE);

                startImport.setData(uConf);
                startActivityForResult(startImport, IMPORT_PROFILE);
            }

            @Override
            public void failed(String response) {
                NotifyAboutSwitchError(response);
            }

            @Override
            public void failedUnableToResolveHost() {
                DoExit();
            }
        });
    }

    void NotifyAboutSwitchError(String message) {
        // The old tunnel is already down: say why and go back to the login page.
        new AlertDialog.Builder(this)
                .setTitle("Switching Server Failed")
                .setCancelable(false)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // RESULT_OK here gives the caller the same result as a normal disconnect.
                        setResult(RESULT_OK, null);
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    void RemoveOldProfilesForNewLoginOrServerSelect() {
        // Clearing the profiles before the import leaves _StartVPNImmediately, whose loop takes
        // the last profile, with the newly imported one when no other profile is stored.
        getPM().removeAllProfile(getWindow().getContext());
    }

    void DoExit() {
        // CONNECTIVITY_PROBLEM lets the caller tell a network failure apart from a normal close.
        setResult(CONNECTIVITY_PROBLEM, null);
        finish();
    }

    /**
     * On Back pressed.
     */
    @Override
    public void onBackPressed() {
        // With a tunnel up, back goes through DisconnectVPN and its REQUEST_DISCONNECTION result
        // instead of closing directly.
        if (VpnStatus.isVPNActive()) {
            Intent disconnectVPN = new Intent(LaunchVPN.this, DisconnectVPN.class);
            startActivityForResult(disconnectVPN, REQUEST_DISCONNECTION);
        } else {
            finish();
        }
    }

    /**
     * State callbacks can arrive off the main thread, so the label is set through runOnUiThread.
     * The null check covers calls made before init has found the view.
     */
    private void ConnectionLog(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (connection_info != null) {
                    connection_info.setText(message);
                }
            }
        });
    }

    /**
     * On start in activity life.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * On Resumed activity life timestamp.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * On Destroy activity life timestamp.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        VpnStatus.removeByteCountListener(this);
        VpnStatus.removeStateListener(this);
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * This will call any time when a new connection state is received.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, final ConnectionStatus level) {
        // Levels are matched by substring of the enum name. LEVEL_NOTCONNECTED does not contain
        // LEVEL_CONNECTED, so only a real connection re-enables the spinner.
        if (!IfStarted) {
            if (level.name().contains("LEVEL_START")) {
                IfStarted = true;
            }
        }
        if (IfStarted) {
            // Once started, losing the network, being disconnected or failing authentication
            // closes the screen with RESULT_OK.
            if (level.name().contains("LEVEL_NONETWORK") || level.name().contains("LEVEL_NOTCONNECTED") || level.name().contains("LEVEL_AUTH_FAILED")) {
                setResult(RESULT_OK, null);
                finish();
            }
            // Posted, not run at once: the first call comes from onCreate, before init finds
            // server_list.
            new Handler(getMainLooper()).post(new Runnable() {
                public void run() {
                    if (level.name().contains("LEVEL_CONNECTED")) {
                        server_list.setEnabled(true);
                    } else {
                        server_list.setEnabled(false);
                    }
                }
            });
        }

        System.out.println("Called updateState " + level.name());
        // Shows the level without its prefix, for example LEVEL_CONNECTED is shown as CONNECTED.
        ConnectionLog(level.name().replace("LEVEL_", ""));
    }

    @Override
    public void setConnectedVPN(String uuid) {
        System.out.println("Called setConnectedVPN");
    }

    /**
     * This will call any time when a new byte get update received.
     */
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        System.out.println("Called updateByteCount");
    }

    /**
     * An unknown UUID, including the empty one from _StartVPNImmediately, logs an error and closes
     * the activity.
     */
    void startVpnWithUUID(String uuidString) {
        VpnProfile profileToConnect = ProfileManager.get(this, uuidString);

        if (profileToConnect == null) {
            VpnStatus.logError(R.string.shortcut_profile_notfound);
            // show Log window to display error
            showLogWindow();
            finish();
        } else {
            mSelectedProfile = profileToConnect;
            launchVPN();
        }
    }

    /**
     * Every way out of the dialog finishes the activity: OK, cancel and, on LOLLIPOP_MR1 and
     * later, dismiss.
     */
    void showConfigErrorDialog(int vpnok) {
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(R.string.config_error_found);
        d.setMessage(vpnok);
        d.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface writeError, int i) {
                finish();
            }
        });
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            setOnDismissListener(d);
        d.show();

    }

    /**
     * AlertDialog.Builder.setOnDismissListener exists only from API 17, so the call sits in a
     * method annotated with that level.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void setOnDismissListener(AlertDialog.Builder d) {
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    /**
     * Checks the profile first, then asks for VPN permission. VpnService.prepare returns null when
     * permission is already granted, and in that case the granted branch of onActivityResult is
     * called directly.
     */
    void launchVPN() {
        int vpnok = mSelectedProfile.checkProfile(this);
        if (vpnok != R.string.no_error_found) {
            showConfigErrorDialog(vpnok);
            return;
        }

        Intent intent = VpnService.prepare(this);
        // Check if we want to fix /dev/tun
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(this);
        // Two root fixes chosen in preferences run before the permission request: loading the tun
        // module, and chowning /dev/tun until one root command has succeeded.
        boolean usecm9fix = prefs.getBoolean("useCM9Fix", false);
        boolean loadTunModule = prefs.getBoolean("loadTunModule", false);
        if (loadTunModule)
            execeuteSUcmd("insmod /system/lib/modules/tun.ko");

        if (usecm9fix && !mCmfixed) {
            execeuteSUcmd("chown system /dev/tun");
        }


        if (intent != null) {
            // Publishes a waiting-for-user-input state so listeners, including this activity's
            // label, show that the permission prompt is pending.
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            // Start the query
            try {
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                // The system image has no activity to grant VPN permission
                VpnStatus.logError(R.string.no_vpn_support_image);
                showLogWindow();
            }
        } else {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }

    }


    /**
     * Runs the command through su -c and waits for it on the calling thread. A zero exit code sets
     * mCmfixed, while interruption or start failure is only logged.
     */
    private void execeuteSUcmd(String command) {
        ProcessBuilder pb = new ProcessBuilder("su", "-c", command);
        try {
            Process p = pb.start();
            int ret = p.waitFor();
            if (ret == 0)
                mCmfixed = true;

        } catch (InterruptedException | IOException e) {
            VpnStatus.logException("SU command", e);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles three request codes: VPN permission (START_VPN_PROFILE), the DisconnectVPN
        // outcome (REQUEST_DISCONNECTION) and the profile import (IMPORT_PROFILE).
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                // A non-zero needpw binds the status service through askForPW, which re-enters
                // here after the passwords are cached. A zero result starts OpenVPN with the
                // selected profile and records it as recently used.
                int needpw = mSelectedProfile.needUserPWInput(mTransientCertOrPCKS12PW, mTransientAuthPW);
                if (needpw != 0) {
                    VpnStatus.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_vpn_password,
                            ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                    askForPW(needpw);
                } else {
                    // Show log window to display some message.
                    SharedPreferences prefs = Preferences.getDefaultSharedPreferences(this);
                    boolean showLogWindow = prefs.getBoolean("showlogwindow", true);

                    if (!mhideLog && showLogWindow)
                        showLogWindow();

                    ProfileManager.updateLRU(this, mSelectedProfile);
                    VPNLaunchHelper.startOpenVpn(mSelectedProfile, getBaseContext());
                }


            } else if (resultCode == Activity.RESULT_CANCELED) {
                // User does not want us to start, so we just vanish
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled,
                        ConnectionStatus.LEVEL_NOTCONNECTED);

                // From Android N on, a cancelled permission also logs a warning about always-on
                // VPN.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    VpnStatus.logError(R.string.nought_alwayson_warning);

                finish();
            }
        }
        // From DisconnectVPN, OK closes with RESULT_OK. Cancel marks the tunnel as started again
        // and restores the spinner to the current server. RESULT_FIRST_USER continues the switch.
        if (requestCode == REQUEST_DISCONNECTION) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(RESULT_OK, null);
                finish();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                // The tunnel is still up, so later drop states should close the screen again.
                IfStarted = true;
                server_list.setSelection(ServerListPosition);
            }
            if (resultCode == Activity.RESULT_FIRST_USER) {
                SwitchServer();
            }
        }
        // A successful import starts the newly imported profile; a cancelled import exits with
        // CONNECTIVITY_PROBLEM.
        if (requestCode == IMPORT_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                _StartVPNImmediately();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                DoExit();
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    void askForPW(int type) {
        // The type argument is not read: the username comes from the saved user id, the profile
        // password is cleared, and the saved password becomes the transient auth password that
        // onServiceConnected hands to the service.
        mSelectedProfile.mUsername = Prefs.getString(GeneralConstants.SAVED_USER_ID, "");
        mSelectedProfile.mPassword = null;
        mTransientAuthPW = Prefs.getString(GeneralConstants.SAVED_PASSWORD, "");
        System.out.println("Me Hitted........ " + Prefs.getString(GeneralConstants.SAVED_USER_ID, ""));
        Intent intent = new Intent(this, OpenVPNStatusService.class);
        // Could take a while to bind, but we don't care about the result here
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

    }

    void showLogWindow() {
        // Not implemented
    }

    /**
     * Builds every row from the same custom layout for both the closed spinner and its drop-down.
     */
    public class ServerListAdapter extends ArrayAdapter<Server> {
        private List<Server> SL;

        public ServerListAdapter(Context context, int textViewResourceId, List<Server> objects) {
            super(context, textViewResourceId, objects);
            this.SL = objects;
        }

        // It gets a View that displays in the drop down popup the data at the specified position
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        // It gets a View that displays the data at the specified position
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        // This method user to set the values of the elements.
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            // Inflating the layout for the custom Spinner
            LayoutInflater inflater = getLayoutInflater();
            // A fresh row is inflated on each call; convertView is not reused.
            View layout = inflater.inflate(R.layout.base_app_server_spinner_row, parent, false);

            // Declaring and Typecasting the textview in the inflated layout
            TextView tvServerName = layout.findViewById(R.id.weekofday);

            // Setting the text from the server list
            tvServerName.setText(SL.get(position).getName());

            // Declaring and Typecasting the imageview in the inflated layout
            ImageView img = layout.findViewById(R.id.icon);
            // The flag drawable is looked up by name, for example country "DE" resolves
            // mipmap/flag_de. Rows whose id is "0", and rows with no country, hide the icon.
            if (SL.get(position).getCountry() != null) {
                // Setting the country flag image
                img.setImageResource(getContext().getResources().getIdentifier("mipmap/flag_" + SL.get(position).getCountry().toLowerCase(), null, getContext().getPackageName()));
                if ("0".equals(SL.get(position).getId()))
                    img.setVisibility(View.INVISIBLE);
            } else {
                img.setVisibility(View.INVISIBLE);
            }
            return layout;
        }
    }
}
