/*
 * Hosts the app's fragment screens and drives the flow from start-up to a VPN connection. Start-up
 * shows LandingPage, gets storage permission where needed, then loads the server list; three
 * seconds after success it swaps in LoginPage and hands the list to frg_listener. A connect
 * request saves the chosen server position, downloads that server's configuration file, clears old
 * profiles and imports the file through ConfigConverter. A successful import starts LaunchVPN with
 * the list and position. Merlin watches connectivity while the activity is resumed, and lost
 * connectivity, failed loads or refused permission end in dialogs that retry or exit the process.
 */
package com.v4v.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.novoda.merlin.Merlin;
import com.novoda.merlin.MerlinsBeard;
import com.novoda.merlin.registerable.connection.Connectable;
import com.novoda.merlin.registerable.disconnection.Disconnectable;
import com.pixplicity.easyprefs.library.Prefs;
import com.v4v.LaunchVPN;
import com.v4v.R;
import com.v4v.activities.ConfigConverter;
import com.v4v.base.Interface.activity_communicator;
import com.v4v.base.Interface.frg_communication;
import com.v4v.base.constants.GeneralConstants;
import com.v4v.base.fragments.LandingPage;
import com.v4v.base.fragments.LoginPage;
import com.v4v.base.fragments.SignUpPage;
import com.v4v.base.loopj_api.RESTFullResponse;
import com.v4v.base.modal.Server;
import com.v4v.core.ProfileManager;
import com.v4v.core.VpnStatus;

import java.io.File;
import java.util.List;

public class Application extends AppCompatActivity implements activity_communicator {

    /**
     * Result code checked in onActivityResult for REQUEST_LAUNCH_VPN; receiving it shows the
     * connectivity dialog.
     */
    final static int CONNECTIVITY_PROBLEM = 911;
    /**
     * Lets anonymous callbacks, where this is the callback object, reach the activity, as the
     * failure Toast in ConnectWithVPN does.
     */
    AppCompatActivity me;

    /**
     * Not assigned anywhere in this class. onConfigurationChanged and onBackPressed skip it when
     * null, while the delayed page-change Runnables call it directly.
     */
    public frg_communication frg_listener;

    /**
     * Request codes that let onActivityResult tell LaunchVPN results from ConfigConverter results.
     * REQUEST_PERMISSION is matched in onRequestPermissionsResult instead.
     */
    final static int REQUEST_LAUNCH_VPN = 1;
    final static int IMPORT_PROFILE = 2;
    final static int REQUEST_PERMISSION = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        me = this;

        setContentView(R.layout.base_app_activity_layout);

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        // Built on every creation. The bind in onResume and unbind in onPause decide when its
        // registered callbacks can fire.
        merlin = new Merlin.Builder()
                .withBindableCallbacks()
                .withConnectableCallbacks()
                .withDisconnectableCallbacks()
                .build(this.getWindow().getContext());

        // LandingPage stays visible while permission is requested and the server list loads.
        addFragmentToThisLayout("LandingPage", "");


        // Runtime permissions exist only from API 23 (M); earlier versions grant at install, so
        // init runs at once. When a request is made, init waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
            } else {
                init();
            }
        } else {
            init();
        }

        // A one-off check at creation; the Disconnectable registered below covers connectivity
        // lost afterwards.
        merlinsBeard = MerlinsBeard.from(this.getWindow().getContext());
        if (!merlinsBeard.isConnected()) {
            // The dialog cannot be cancelled and its only button exits the process.
            NotifyAboutNetConnectionProblem();
        }

        merlin.registerDisconnectable(new Disconnectable() {
            @Override
            public void onDisconnect() {
                NotifyAboutNetConnectionProblem();
            }
        });

        merlin.registerConnectable(new Connectable() {
            @Override
            public void onConnect() {

            }
        });

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only for changes the activity handles itself instead of being
        // recreated; the current fragment then reloads its adverts.
        if (this.frg_listener != null) {
            frg_listener.ReloadAdv();
        }
    }

    void NotifyAboutNetConnectionProblem() {
        new AlertDialog.Builder(this.getWindow().getContext())
                .setTitle("Disconnection Occurred")
                .setCancelable(false)
                .setMessage("You are not connected to internet. Please check your internet connection and restart this application.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ExitFromApplication();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    void init() {
        LoadServerList();
    }

    List<Server> _loadedServerList;
    /**
     * Runs from init and again from the Retry button. Each success stores the list and schedules a
     * LoginPage swap 3000 ms later, so LandingPage stays on screen for three seconds after the
     * list arrives.
     */
    void LoadServerList() {
        RESTFullResponse.GetServerList(new RESTFullResponse.TheResponseServerList() {
            @Override
            public void success(final List<Server> response) {
                // Kept in a field because ShowLoginPage and the IMPORT_PROFILE result reuse it.
                // Both failure callbacks offer a retry, and the field stays null until one works.
                _loadedServerList = response;
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        ShowLoginPageWithServerList(_loadedServerList);
                    }
                };
                handler.postDelayed(r, 3000);
            }

            @Override
            public void failed(String response) {
                NotifyAboutServerListProblem();
            }

            @Override
            public void failedUnableToResolveHost() {
                NotifyAboutServerListProblem();
            }

        });
    }

    void NotifyAboutServerListProblem() {
        new AlertDialog.Builder(this.getWindow().getContext())
                .setTitle("Server List Error")
                .setCancelable(false)
                .setMessage("The server list could not be loaded. Please check your internet connection and try again.")
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry repeats the whole request. The dialog closes on the click, so a
                        // fresh one appears if the request fails again.
                        LoadServerList();
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ExitFromApplication();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Replaces the screen with LoginPage and feeds it the list after 100 ms. When a VPN is already
     * active, it also opens LaunchVPN at once with the list as JSON and the saved position.
     */
    void ShowLoginPageWithServerList(final List<Server> serverList) {
        addFragmentToThisLayout("LoginPage", "");
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                // The commit only schedules the replace. The 100 ms delay gives the LoginPage time
                // to attach; calling at once would reach whatever listener was set before.
                frg_listener.UpdateServerList(serverList);
                frg_listener.ReloadAdv();
            }
        };
        handler.postDelayed(r, 100);


        if (VpnStatus.isVPNActive()) {
            Intent intent = new Intent(this, LaunchVPN.class);
            intent.putExtra("ServerList",new Gson().toJson(serverList));
            // Position stored by ConnectWithVPN; 0 when nothing has been saved yet.
            intent.putExtra("ServerListPosition", Prefs.getInt(GeneralConstants.SELECTED_SERVER_POSITION_IN_LIST, 0));
            startActivityForResult(intent, REQUEST_LAUNCH_VPN);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never falls through to the default behaviour. It is ignored unless the current
        // fragment allows it, and even then only the confirmed Yes ends the app.
        if (this.frg_listener != null && this.frg_listener.AllowBackBttPress()) {
            new AlertDialog.Builder(this.getWindow().getContext())
                    .setTitle("Are you sure?")
                    .setMessage("Do you want to exit the application?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ExitFromApplication();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Callbacks registered in onCreate fire only between this bind and the unbind in onPause.
        merlin.bind();
    }

    @Override
    protected void onPause() {
        super.onPause();
        merlin.unbind();
    }

    Merlin merlin;
    MerlinsBeard merlinsBeard;

    public void hideSoftKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from.
        if(this.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(
                    this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void addFragmentToThisLayout(String pageName, String param1) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment is in R.id.content, so only one page is shown at a
        // time.
        fragmentTransaction.replace(R.id.content, createScreen(pageName, param1));
        // The delayed ShowLoginPageWithServerList may run after the user left (state saved); the
        // page is shown on return.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Maps a page name to a new fragment instance. param1 is attached as the PARAMS argument only
     * when non-empty, so the calls in this class, which all pass "", give fragments no arguments.
     */
    public Fragment createScreen(String page, String param1) {
        Fragment f = null;
        switch (page) {
            case "LandingPage":
                f = new LandingPage();
                break;
            case "LoginPage":
                f = new LoginPage();
                break;
            case "SignUpPage":
                f = new SignUpPage();
                break;
            default:
                System.out.println("Invalid page");
                break;
        }

        if (!TextUtils.isEmpty(param1)) {
            Bundle b = new Bundle();
            b.putString(GeneralConstants.PARAMS, param1);
            f.setArguments(b);
        }
        return f;
    }

    @Override
    public void ExitFromApplication() {
        finish();
        // finish only closes this activity; System.exit(0) then ends the whole process straight
        // after.
        System.exit(0);
    }

    @Override
    public void ShowSignUpPage() {
        addFragmentToThisLayout("SignUpPage", "");
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                frg_listener.ReloadAdv();
            }
        };
        // Same delay as in ShowLoginPageWithServerList: the sign-up fragment must attach before
        // frg_listener is used.
        handler.postDelayed(r, 100);
    }


    @Override
    public void ShowInfoPopUp() {
        // Full-screen, title-less dialog showing the about and licence text; its decline button
        // closes it.
        final Dialog aDialog = new Dialog(this.getWindow().getContext());
        aDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        aDialog.setContentView(R.layout.base_app_frg_popup_dialog);
        aDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        TextView text = aDialog.findViewById(R.id.textDialog);


        String strHtmlString = "<h1>About V4V</h1>" +
                "<p><a href=\"http://www.vpn-client.example\">www.vpn-client.example</a></p>" +
                "<strong><u>Privacy policy</u></strong>" +
                "<p>This program uses the following components</p>" +
                "<p><strong><u>OpenVPN for Android</u></strong></p>"+
                "<p>Copyright 2012 Jordan Sample</p>"+
                "<p><strong><u>OpenVPN</u></strong></p>" +
                "<p>Copyright © 2002-2010 OpenVPN Technologies, Inc. openvpn.net OpenVPN is a trademark of OpenVPN Technologies, Inc.</p>" +
                "<p><strong><u>LZO</u></strong></p>" +
                "<p>Copyright © 1996 – 2011 Casey Placeholder</p>" +
                "<p><strong><u>OpenSSL</u></strong></p>"+
                "<p>This product includes software developed by the OpenSSL Project for use in the OpenSSL Toolkit Copyright © 1998-2008 The OpenSSL Project. All rights reserved.</p>" +
                "<p>This product includes cryptographic software written by Morgan Testperson</p>" +
                "<p>Copyright © 1995-1998 Morgan Testperson, All rights reserved.</p>";
        // Html.fromHtml turns the headings, bold, underline and paragraph tags into styled text
        // for the TextView.
        text.setText(Html.fromHtml(strHtmlString));


        aDialog.show();
        Button declineButton = aDialog.findViewById(R.id.declineButton);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aDialog.dismiss();
            }
        });
    }

    @Override
    public void ShowLoginPage() {
        // Reuses the list from the last successful load without fetching again.
        ShowLoginPageWithServerList(_loadedServerList);
    }

    void RemoveOldProfilesForNewLoginOrServerSelect() {
        // Runs in ConnectWithVPN's download-success path, just before the new file is handed to
        // ConfigConverter.
        getPM().removeAllProfile(this.getWindow().getContext());
    }

    private ProfileManager getPM()
    {
        return ProfileManager.getInstance(this);
    }


    @Override
    public void ConnectWithVPN(Integer SelectedServerPositionInList, String ovpn_file_path) {
        File path = this.getApplication().getFilesDir();
        // The same file name in the app's private files directory is used for every download.
        File targetFile = new File(path, GeneralConstants.SAVED_OVPN_FILE_NAME);
        Prefs.putInt(GeneralConstants.SELECTED_SERVER_POSITION_IN_LIST, SelectedServerPositionInList);
        RESTFullResponse.Download(ovpn_file_path, targetFile.getAbsolutePath(), this.getWindow().getContext(), new RESTFullResponse.TheResponse() {
            @Override
            public void success(String config_file_path) {

                RemoveOldProfilesForNewLoginOrServerSelect();

                // A file-scheme URI built from the downloaded path is what ConfigConverter
                // receives along with the IMPORT_PROFILE action.
                Uri uri = new Uri.Builder().path(config_file_path).scheme("file").build();
                Intent startImport = new Intent(getWindow().getContext(), ConfigConverter.class);
                startImport.setAction(ConfigConverter.IMPORT_PROFILE);
                startImport.setData(uri);
                startActivityForResult(startImport, IMPORT_PROFILE);

            }

            @Override
            public void failed(String response) {
                Toast.makeText(me, "The server's configuration could not be downloaded.", Toast.LENGTH_LONG).show();
            }

            @Override
            public void failedUnableToResolveHost() {
                NotifyAboutNetConnectionProblem();
            }

        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LAUNCH_VPN) {
            // Any other result from LaunchVPN is ignored.
            if (resultCode == CONNECTIVITY_PROBLEM) {
                NotifyAboutNetConnectionProblem();
            }
        }

        if (requestCode == IMPORT_PROFILE) {
            // A successful import reopens LaunchVPN with StartVPNImmediately set, plus the stored
            // list and the saved position.
            if (resultCode == AppCompatActivity.RESULT_OK) {
                Intent intent = new Intent(Application.this, LaunchVPN.class);
                intent.putExtra("StartVPNImmediately",true);
                intent.putExtra("ServerList",new Gson().toJson(_loadedServerList));
                intent.putExtra("ServerListPosition", Prefs.getInt(GeneralConstants.SELECTED_SERVER_POSITION_IN_LIST, 0));
                startActivityForResult(intent, REQUEST_LAUNCH_VPN);
            }
            if (resultCode == AppCompatActivity.RESULT_CANCELED) {
                // A cancelled import closes the whole application rather than returning to
                // LoginPage.
                ExitFromApplication();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_PERMISSION) {
            // An empty grantResults, as happens when the request is interrupted, also falls to the
            // refusal branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                init();
            } else {
                // There is no retry here: the only button exits, so the permission can only be
                // granted on the next start.
                new AlertDialog.Builder(this.getWindow().getContext())
                        .setTitle("Permission Required")
                        .setCancelable(false)
                        .setMessage("You have to grant storage access permission to run this application properly. Press ok and Resatrt the application.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ExitFromApplication();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }
}
