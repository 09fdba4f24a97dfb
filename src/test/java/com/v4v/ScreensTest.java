/*
 * Each test drives the real activity through Host against the local AccountServer. It checks only
 * what a user would see: fragments, the flattened screen text, toasts, dialog titles and messages,
 * started activities and saved Prefs. Waits go through waitUntil because server answers arrive on
 * other threads, and dialogs are found by their title.
 */
package com.v4v;

import static com.v4v.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.pixplicity.easyprefs.library.Prefs;
import com.v4v.activities.ConfigConverter;
import com.v4v.base.Application;
import com.v4v.base.fragments.LandingPage;
import com.v4v.base.fragments.LoginPage;
import com.v4v.base.fragments.SignUpPage;
import com.v4v.core.ConnectionStatus;
import com.v4v.core.VpnStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The account jobs from the app's start against the account server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    AppCompatActivity app;

    @Before
    public void noVpn() {
        // Resets VpnStatus's static level, so every test starts with isVPNActive false.
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    Fragment page() {
        return Host.page(app);
    }

    String screen() {
        return Host.screen(app.findViewById(R.id.content));
    }

    void startAtLogin() throws Exception {
        app = Host.startAtLogin();
    }

    void login(String user, String password, int server) {
        Host.login(app, user, password, server);
    }

    static AlertDialog waitForDialog(String title) throws Exception {
        // The latest dialog may be one shown earlier, so the title must match too. String.valueOf
        // turns a missing title into "null" instead of throwing.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void startShowsLandingPageThenServerListWithFlags() throws Exception {
        app = (AppCompatActivity) Host.launch(true);
        // Checked right after setup, before any looper time passes, so this is the landing page
        // shown while the list loads.
        assertTrue(page() instanceof LandingPage);
        waitUntil(() -> page() instanceof LoginPage && screen().contains("(o)"));
        // Row 0 is a placeholder without a flag, and the two servers follow with flags, in
        // Host.screen's row format.
        assertTrue(screen(), screen().contains("(o) Select a server\n( ) [flag] Frankfurt\n( ) [flag] Tokyo\n"));
    }

    @Test
    public void failedServerListOffersRetryAndLeavingDuringTheLandingDelayIsSafe() throws Exception {
        // The altered base URL makes the server-list request fail.
        System.setProperty("v4v.base_url", Host.server().baseUrl() + "-missing");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Built directly rather than through Host.launch, which would reset v4v.base_url to the
        // working address.
        ActivityController<Application> start = Robolectric.buildActivity(Application.class).setup();
        app = start.get();
        AlertDialog error = waitForDialog("Server List Error");
        // Restored before the retry click, so the retried request reaches the server.
        System.setProperty("v4v.base_url", Host.server().baseUrl());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pauses and stops the activity before the list arrives; the login page must still fill in
        // afterwards.
        start.pause().stop();
        waitUntil(() -> page() instanceof LoginPage && screen().contains("( ) [flag] Tokyo"));
    }

    @Test
    public void noNetworkOrRefusedStorageStopsTheStart() throws Exception {
        // No active network and no storage grant: the disconnection dialog must already show right
        // after setup, without any waiting.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        app = (AppCompatActivity) Host.launch(false);
        assertEquals("Disconnection Occurred", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        // The activity asked for storage with request code 11; the test answers that request as a
        // refusing user would.
        assertEquals(11, shadowOf(app).getLastRequestedPermission().requestCode);
        app.onRequestPermissionsResult(11, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        waitForDialog("Permission Required");
        // A refusal leaves the app on the landing page.
        assertTrue(page() instanceof LandingPage);
    }

    static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void losingTheNetworkWhileRunningShowsTheDialog() throws Exception {
        startAtLogin();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // The test sends CONNECTIVITY_ACTION itself after clearing the network, as the system
        // would.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForDialog("Disconnection Occurred");
    }

    @Test
    public void loginChecksItsFieldsAndTheServerRow() throws Exception {
        startAtLogin();
        // Each call checks only the latest toast, with the other fields valid: first a 3-letter
        // user name, then a 3-letter password, then row 0.
        login("abc", "demo1234", 1);
        assertEquals("Username cannot be less then 4 character.", ShadowToast.getTextOfLatestToast());
        login("demo", "abc", 1);
        assertEquals("User Password cannot be less then 4 character.", ShadowToast.getTextOfLatestToast());
        login("demo", "demo1234", 0);
        assertEquals("You mast have to select a server.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goodLoginSavesCredentialsAndImportsTheServersConfig() throws Exception {
        startAtLogin();
        // Row 2 is Tokyo in the list above. A good login must start ConfigConverter for a result,
        // carrying the downloaded config.
        login("demo", "demo1234", 2);
        waitUntil(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
        Intent importing = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(ConfigConverter.class.getName(), importing.getComponent().getClassName());
        assertEquals("com.v4v.IMPORT_PROFILE", importing.getAction());
        // The config was downloaded into the app's files directory and handed over by its path.
        assertEquals(new File(app.getFilesDir(), "do.ovpn").getPath(), importing.getData().getPath());
        String config = new String(Files.readAllBytes(new File(importing.getData().getPath()).toPath()));
        // The file must contain the remote line and auth-user-pass, which
        // ConfigConverter.readProfile turns into the server name and mAuthUserPass.
        assertTrue(config, config.contains("remote 127.0.0.1 ") && config.contains("auth-user-pass"));
        // The login also stores the user, the password and the chosen row in Prefs.
        assertEquals("demo", Prefs.getString("SAVED_USER_ID", ""));
        assertEquals("demo1234", Prefs.getString("SAVED_PASSWORD", ""));
        assertEquals(2, Prefs.getInt("SELECTED_SERVER_POSITION_IN_LIST", 0));
    }

    @Test
    public void badLoginOffersSignUpAndForgotPassword() throws Exception {
        startAtLogin();
        login("demo", "wrong-password", 1);
        AlertDialog error = waitForDialog("Sign In Error");
        // The negative button leads to sign-up, and the neutral one to the forgot-password dialog,
        // whose view is a single email field.
        assertEquals("Wrong user name or password.", message(error));
        assertEquals("Sign Up", error.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        AlertDialog forgot = waitForDialog("Forgot Password");
        EditText email = (EditText) shadowOf(forgot).getView();
        email.setText("not an address");
        forgot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An invalid address is caught on the field itself, as an EditText error.
        assertEquals("Invalid E-Mail Address", String.valueOf(email.getError()));
        email.setText("demo@example.com");
        forgot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A registered address gets a Success dialog that names it; further down, an unregistered
        // one gets an Error dialog carrying the server's message.
        assertEquals("A new password was sent to demo@example.com.", message(waitForDialog("Success")));

        // Each round repeats the failed login to reach the Sign In Error dialog again.
        login("demo", "wrong-password", 1);
        waitForDialog("Sign In Error").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        forgot = waitForDialog("Forgot Password");
        ((EditText) shadowOf(forgot).getView()).setText("nobody@example.com");
        forgot.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("nobody@example.com is not registered.", message(waitForDialog("Error")));

        login("demo", "wrong-password", 1);
        // The negative button replaces the login page with the sign-up page.
        waitForDialog("Sign In Error").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> page() instanceof SignUpPage);
    }

    /**
     * R.id.signupButton is also the login page's link to this page, as the next test shows, so
     * findViewById finds whichever page is showing.
     */
    void signUp(String user, String email, String password, String confirm) {
        ((EditText) app.findViewById(R.id.user_name)).setText(user);
        ((EditText) app.findViewById(R.id.email_address)).setText(email);
        ((EditText) app.findViewById(R.id.password)).setText(password);
        ((EditText) app.findViewById(R.id.confirm_password)).setText(confirm);
        app.findViewById(R.id.signupButton).performClick();
    }

    @Test
    public void signUpChecksTheFormAndCreatesTheAccount() throws Exception {
        startAtLogin();
        app.findViewById(R.id.signupButton).performClick();
        waitUntil(() -> page() instanceof SignUpPage && page().getView() != null);
        signUp("newuser", "new@example.com", "secret1", "secret2");
        // Mismatched passwords are caught locally, as an error on the confirm field.
        assertEquals("Confirm Password must be matched with Password field",
                String.valueOf(((EditText) app.findViewById(R.id.confirm_password)).getError()));

        signUp("demo", "new@example.com", "secret1", "secret1");
        // "demo" already exists on the account server, so the server's message comes back in the
        // error dialog.
        assertEquals("The user name demo is taken.", message(waitForDialog("SignUp Error")));

        signUp("newuser", "new@example.com", "secret1", "secret1");
        // Confirming the verification dialog returns to the login page with its server list.
        waitForDialog("Account Verification Sent").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> page() instanceof LoginPage && screen().contains("(o)"));
        // The new account can log in at once: the import activity starts, just as for demo.
        login("newuser", "secret1", 1);
        waitUntil(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
    }

    @Test
    public void infoPopUpAndBackButton() throws Exception {
        startAtLogin();
        app.findViewById(R.id.show_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // The About dialog is a plain Dialog, not an AlertDialog, so it is found through
        // ShadowDialog.
        assertTrue(((android.widget.TextView) info.findViewById(R.id.textDialog)).getText().toString().startsWith("About V4V"));
        info.findViewById(R.id.declineButton).performClick();
        assertFalse(info.isShowing());

        app.findViewById(R.id.signupButton).performClick();
        waitUntil(() -> page() instanceof SignUpPage && page().getView() != null);
        // Back from sign-up returns to the login page; back on the login page asks for
        // confirmation instead of closing.
        app.onBackPressed();
        waitUntil(() -> page() instanceof LoginPage && screen().contains("(o)"));
        app.onBackPressed();
        assertEquals("Do you want to exit the application?", message(waitForDialog("Are you sure?")));
    }
}
