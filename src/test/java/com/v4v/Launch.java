/*
 * Prints the current fragment's class name and screen twice: right after launch, while the landing
 * page shows, and again once the login page has its server list. It then stops the shared
 * AccountServer.
 */
package com.v4v;

import android.support.v7.app.AppCompatActivity;

import com.v4v.base.fragments.LoginPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here, outside the default test run:
 * mvn -q test -Dtest=Launch. Starts the account server replacement, grants the storage
 * permission as a user would, starts the launcher activity and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        final AppCompatActivity app = (AppCompatActivity) Host.launch(true);
        System.out.println("Account server: " + Host.server().baseUrl());
        // Taken before any waiting, so this first print shows the page the launch left in place.
        System.out.println("== " + Host.page(app).getClass().getSimpleName() + "\n" + Host.screen(app.findViewById(R.id.content)));
        Host.waitUntil(() -> Host.page(app) instanceof LoginPage && Host.screen(app.findViewById(R.id.content)).contains("(o)"));
        System.out.println("== " + Host.page(app).getClass().getSimpleName() + "\n" + Host.screen(app.findViewById(R.id.content)));
        Host.server().stop();
    }
}
