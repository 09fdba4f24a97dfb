/*
 * Drives the app's VPN flow under Robolectric, from login through the config import, the consent
 * request and the service start, and checks the connection text, the server spinner and VpnStatus.
 * setUp clears the static VpnStatus state and the stored profiles, then registers binders for
 * OpenVPNStatusService and OpenVPNService so the app's binds reach service objects the test owns.
 * startVpn must run before runVpn, and runVpn before any wait for CONNECTED, because only runVpn
 * hands the start intent to the service. next and importConfig wait for the next activity the app
 * starts for a result and feed its result code back.
 */
package com.v4v;

import static com.v4v.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.Spinner;
import android.widget.TextView;

import com.pixplicity.easyprefs.library.Prefs;
import com.v4v.activities.ConfigConverter;
import com.v4v.activities.DisconnectVPN;
import com.v4v.core.ConnectionStatus;
import com.v4v.core.OpenVPNService;
import com.v4v.core.OpenVPNStatusService;
import com.v4v.core.ProfileManager;
import com.v4v.core.VpnStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;

/**
 * The VPN jobs from the app's start; the test does the host's part: it starts the activities and
 * services the app asks for, hands back their results and binders and answers the consent screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    final Context context = RuntimeEnvironment.getApplication();
    AppCompatActivity app;
    ActivityController<LaunchVPN> vpn;
    /**
     * Built and created in setUp, so each test has one OpenVPNService object that both the bind
     * and every start command in runVpn reach.
     */
    ServiceController<OpenVPNService> service;

    @Before
    public void setUp() {
        // VpnStatus is static, so without this reset the last test's state would carry into the
        // next one; reopeningTheAppWhileStartingOrConnectedOpensLaunchVpn shows the app reads this
        // state when it starts.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        ProfileManager.getInstance(context).removeAllProfile(context);
        // The status service is created once and its onBind binder is registered, so the app gets
        // this binder without Robolectric starting the service.
        bind(new Intent(context, OpenVPNStatusService.class), Robolectric.buildService(OpenVPNStatusService.class).create().get());
        service = Robolectric.buildService(OpenVPNService.class).create();
        // The START_SERVICE action is part of the registered intent, so the app's bind must carry
        // it to get this service's binder.
        bind(new Intent(context, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE), service.get());
    }

    @After
    public void tearDown() {
        // The service goes first and the looper is idled so the work posted during its destroy
        // runs while the activity still exists.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        if (vpn != null) vpn.destroy();
    }

    void bind(Intent intent, Service started) {
        // Calls onBind directly and registers the returned binder for this intent's component; a
        // later bindService with the intent gets that binder at once.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), started.onBind(intent));
    }

    static Intent next(Activity from) throws Exception {
        // The peek inside the wait does not consume the start; getNextStartedActivityForResult
        // then pops it, so each call takes exactly one start.
        waitUntil(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        return shadowOf(from).getNextStartedActivityForResult().intent;
    }

    static void importConfig(Activity from) throws Exception {
        Intent intent = next(from);
        // setup runs create, start and resume, so ConfigConverter does its whole import here; its
        // result code then goes back to the caller as onActivityResult with null data.
        ConfigConverter converter = Robolectric.buildActivity(ConfigConverter.class, intent).setup().get();
        shadowOf(from).receiveResult(intent, shadowOf(converter).getResultCode(), null);
    }

    /** Logs in from the app's start, imports the config and opens LaunchVPN. */
    void startVpn() throws Exception {
        app = Host.startAtLogin();
        Host.login(app, "demo", "demo1234", 1);
        importConfig(app);
        // The activity the app starts after a successful import is LaunchVPN.
        vpn = Robolectric.buildActivity(LaunchVPN.class, next(app)).setup();
    }

    /** The user grants the VPN consent; the host starts the service the app asks for (binds are listed too). */
    void runVpn() throws Exception {
        // The first activity LaunchVPN starts for a result is the consent screen; answering
        // RESULT_OK stands for the user's grant.
        Intent consent = next(vpn.get());
        shadowOf(vpn.get()).receiveResult(consent, Activity.RESULT_OK, null);
        // A one-element array lets the lambda keep the intent it polled.
        Intent[] started = new Intent[1];
        // Each poll pops one started service, so starts without EXTRA_PROFILE_UUID are dropped and
        // the wait ends at the first that carries a profile.
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && started[0].hasExtra(OpenVPNService.EXTRA_PROFILE_UUID));
        // Robolectric does not run started services, so the intent is handed to the setUp service
        // with flags 0 and start id 1.
        service.withIntent(started[0]).startCommand(0, 1);
    }

    void connect() throws Exception {
        startVpn();
        runVpn();
        waitUntil(() -> "CONNECTED".equals(info()));
    }

    String info() {
        // The tests compare this text with state names such as CONNECTED, NOTCONNECTED and
        // AUTH_FAILED.
        return ((TextView) vpn.get().findViewById(R.id.connection_info)).getText().toString();
    }

    Spinner servers() {
        return vpn.get().findViewById(R.id.server_list);
    }

    /** Opens DisconnectVPN as asked and presses one of its dialog's buttons. */
    void disconnectDialog(String title, int button) throws Exception {
        Intent intent = next(vpn.get());
        // Drops any further starts for a result, so only the first DisconnectVPN is run and the
        // next call to next sees only later starts.
        while (shadowOf(vpn.get()).getNextStartedActivityForResult() != null) {
            // Robolectric's Spinner reports a selection twice: at setSelection and at layout
        }
        DisconnectVPN disconnect = Robolectric.buildActivity(DisconnectVPN.class, intent).setup().get();
        // Idling lets DisconnectVPN show its dialog before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second idle lets DisconnectVPN set its result; its code goes back to LaunchVPN as
        // the answer to the start taken above.
        shadowOf(vpn.get()).receiveResult(intent, shadowOf(disconnect).getResultCode(), null);
    }

    @Test
    public void connectFollowsTheStatesToConnected() throws Exception {
        startVpn();
        // The spinner stays disabled until the connection is up.
        assertFalse(servers().isEnabled());
        runVpn();
        waitUntil(() -> "CONNECTED".equals(info()));
        assertTrue(servers().isEnabled());
        assertTrue(VpnStatus.isVPNActive());
        // The last connected profile keeps the user name given at login.
        VpnProfile profile = ProfileManager.get(context, VpnStatus.getLastConnectedVPNProfile());
        assertEquals("demo", profile.mUsername);
    }

    @Test
    public void disconnectCancelKeepsTheTunnelConfirmEndsIt() throws Exception {
        connect();
        // Back, the do_close button and the disconnect button all ask for the same dialog; only a
        // confirm ends the tunnel.
        vpn.get().onBackPressed();
        disconnectDialog("Disconnect VPN", AlertDialog.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CONNECTED", info());
        assertFalse(vpn.get().isFinishing());
        vpn.get().findViewById(R.id.do_close).performClick();
        disconnectDialog("Disconnect VPN", AlertDialog.BUTTON_NEGATIVE);

        vpn.get().findViewById(R.id.disconnect_button).performClick();
        disconnectDialog("Disconnect VPN", AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "NOTCONNECTED".equals(info()));
        assertTrue(vpn.get().isFinishing());
        assertFalse(VpnStatus.isVPNActive());
        // After the confirm, the app is back on its login page.
        assertTrue(Host.page(app) instanceof com.v4v.base.fragments.LoginPage);
    }

    @Test
    public void switchServerConnectsToTheNewServersRemote() throws Exception {
        connect();
        // Picking a new entry asks for the Switching Server dialog; cancelling must restore
        // position 1, where the connection was opened.
        servers().setSelection(2);
        disconnectDialog("Switching Server", AlertDialog.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, servers().getSelectedItemPosition());
        assertEquals("CONNECTED", info());

        servers().setSelection(2);
        disconnectDialog("Switching Server", AlertDialog.BUTTON_POSITIVE);
        // A confirmed switch imports the new server's config, then runs consent and the service
        // start again.
        importConfig(vpn.get());
        runVpn();
        waitUntil(() -> "CONNECTED".equals(info()));
        VpnProfile profile = ProfileManager.get(context, VpnStatus.getLastConnectedVPNProfile());
        // Fetches the same config the app imported, so the profile's port can be checked against
        // the remote line for server 2.
        String config = new String(new URL(Host.server().baseUrl() + "/config/2.ovpn").openStream().readAllBytes());
        assertTrue(config.contains("remote 127.0.0.1 " + profile.mServerPort + "\n"));
        assertEquals(2, Prefs.getInt("SELECTED_SERVER_POSITION_IN_LIST", 0));
    }

    @Test
    public void aSwitchThatFailsSaysWhyAndGoesBackToLogin() throws Exception {
        connect();
        // The stored password no longer matches the account, so the new login the switch makes is
        // refused.
        Prefs.putString("SAVED_PASSWORD", "changed-elsewhere");
        servers().setSelection(2);
        disconnectDialog("Switching Server", AlertDialog.BUTTON_POSITIVE);
        // The server wraps "Wrong" in b tags; the dialog text compared here has none.
        assertEquals("Wrong user name or password.", ScreensTest.message(ScreensTest.waitForDialog("Switching Server Failed")));

        // The server answers 404 for config 9, and the dialog shows "Not Found"; its OK finishes
        // LaunchVPN with RESULT_OK.
        vpn.get().ConnectWithVPN(2, Host.server().baseUrl() + "/config/9.ovpn");
        waitUntil(() -> "Not Found".equals(ScreensTest.message(ShadowAlertDialog.getLatestAlertDialog())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vpn.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(vpn.get()).getResultCode());
    }

    @Test
    public void reopeningTheAppWhileStartingOrConnectedOpensLaunchVpn() throws Exception {
        // With the state at LEVEL_START, starting the app opens LaunchVPN directly, with the
        // spinner disabled.
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", 0, ConnectionStatus.LEVEL_START);
        vpn = Robolectric.buildActivity(LaunchVPN.class, next(Host.startAtLogin())).setup();
        assertFalse(servers().isEnabled());
        vpn.destroy();
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);

        connect();
        vpn.destroy();
        // After a connection, starting the app again opens LaunchVPN, which shows CONNECTED and
        // the spinner at position 1.
        Intent intent = next(Host.startAtLogin());
        assertEquals(LaunchVPN.class.getName(), intent.getComponent().getClassName());
        vpn = Robolectric.buildActivity(LaunchVPN.class, intent).setup();
        assertEquals("CONNECTED", info());
        assertEquals(1, servers().getSelectedItemPosition());
    }

    @Test
    public void credentialsTheEndpointRefusesCloseLaunchVpn() throws Exception {
        startVpn();
        // The password changes after the import and before the service starts, so the connection
        // uses credentials the endpoint refuses.
        Prefs.putString("SAVED_PASSWORD", "changed-elsewhere");
        runVpn();
        waitUntil(() -> "AUTH_FAILED".equals(info()));
        assertTrue(vpn.get().isFinishing());
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void configsThatCannotBeUsed() throws Exception {
        // The file is never written, so the import cancels.
        Intent missing = new Intent("com.v4v.IMPORT_PROFILE").setData(android.net.Uri.fromFile(new File(context.getFilesDir(), "none.ovpn")));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(Robolectric.buildActivity(ConfigConverter.class, missing).setup().get()).getResultCode());

        File noRemote = new File(context.getFilesDir(), "do.ovpn");
        try (FileWriter writer = new FileWriter(noRemote)) {
            // A config without a remote line still imports with RESULT_OK; the error comes only
            // when LaunchVPN is asked to start at once with an empty server list.
            writer.write("client\ndev tun\nauth-user-pass\n");
        }
        Intent importing = new Intent("com.v4v.IMPORT_PROFILE").setData(android.net.Uri.fromFile(noRemote));
        assertEquals(Activity.RESULT_OK, shadowOf(Robolectric.buildActivity(ConfigConverter.class, importing).setup().get()).getResultCode());
        Intent launch = new Intent(context, LaunchVPN.class).putExtra("StartVPNImmediately", true).putExtra("ServerList", "[]");
        vpn = Robolectric.buildActivity(LaunchVPN.class, launch).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error in the configuration", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals("The configuration has no remote server.", String.valueOf(shadowOf(dialog).getMessage()));
    }
}
