/*
 * Test helpers shared by Launch and ScreensTest. launch starts the local AccountServer, sets
 * v4v.base_url, optionally grants storage and builds the manifest's launcher activity. waitUntil
 * then advances the main looper while network answers arrive from other threads, and screen
 * flattens the content view into lines that tests compare as text.
 */
package com.v4v;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.v4v.base.fragments.LoginPage;
import com.v4v.stubs.AccountServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric does not do (granting, starting what the app asks for), and
 * reading what the screen shows.
 */
public class Host {
    /**
     * Static, so one AccountServer serves every test in the JVM.
     */
    static AccountServer server;

    /** Starts the account server replacement once and points the app at it. */
    static AccountServer server() throws Exception {
        if (server == null) {
            server = new AccountServer(0);
        }
        // Set on every call, not only the first, because a test may point the property elsewhere
        // and later calls must restore it.
        System.setProperty("v4v.base_url", server.baseUrl());
        return server;
    }

    /** Starts the manifest's MAIN/LAUNCHER activity. */
    @SuppressWarnings("unchecked")
    static Activity launch(boolean grantStorage) throws Exception {
        server();
        if (grantStorage) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        Intent main = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.v4v");
        // Reading the launcher from the manifest makes tests follow whichever activity it names.
        // setup() takes that activity through create, start, resume and visible.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(main.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, main).setup().get();
    }

    static Fragment page(AppCompatActivity app) {
        return app.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** Starts the app and waits for the login page with its server list. */
    static AppCompatActivity startAtLogin() throws Exception {
        AppCompatActivity app = (AppCompatActivity) launch(true);
        // "(o)" appears only once the spinner has rows, so it marks a loaded server list, not just
        // the login page.
        waitUntil(() -> page(app) instanceof LoginPage && screen(app.findViewById(R.id.content)).contains("(o)"));
        return app;
    }

    static void login(Activity app, String user, String password, int server) {
        ((EditText) app.findViewById(R.id.username)).setText(user);
        ((EditText) app.findViewById(R.id.password)).setText(password);
        ((Spinner) app.findViewById(R.id.server_list)).setSelection(server);
        app.findViewById(R.id.loginButton).performClick();
    }

    /** Runs the main looper, with its clock, until the condition holds (network answers come from other threads). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds, each advancing the looper clock by 100 ms and sleeping 20 ms of real
        // time. That is about 30 s of app time, and at least 6 s of real waiting, before the
        // failure.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The texts a person sees in a view tree, one line each; a flag shows as [flag], a progress indicator as [progress]. */
    static String screen(View view) {
        StringBuilder out = new StringBuilder();
        // GONE and INVISIBLE views contribute nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Order matters: Spinner is a ViewGroup and EditText is a TextView, so each must be tested
        // before its more general type.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                // Each row is flattened to one line behind its marker, e.g. "( ) [flag] Tokyo".
                out.append(i == spinner.getSelectedItemPosition() ? "(o) " : "( ) ")
                        .append(screen(spinner.getAdapter().getView(i, null, spinner)).trim().replace('\n', ' ')).append('\n');
            }
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // Only an ImageView with a drawable counts; one without a drawable matches no later
            // branch and prints nothing.
            out.append("[flag]\n");
        } else if (view instanceof ProgressBar) {
            out.append("[progress]\n");
        } else if (view instanceof EditText) {
            EditText edit = (EditText) view;
            // A field shows its hint, a colon and its current text, so an empty field still shows
            // its label.
            out.append(edit.getHint()).append(": ").append(edit.getText()).append('\n');
        } else if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(screen(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
