/*
 * Login page fragment that prefills saved credentials, shows a server spinner and a login form,
 * and reports the outcome to its activity. On attach it stores itself in the activity's
 * frg_listener field, and the activity can then call UpdateServerList, ReloadAdv and
 * AllowBackBttPress on it. A login click checks the fields and the chosen server, then DoLogin
 * calls RESTFullResponse.DoLogin. Success saves the credentials and calls the activity's
 * ConnectWithVPN. Failure offers to retry, to sign up, or to open the forgot-password dialog,
 * which leads to SendForgotPasswordRequest.
 */
package com.v4v.base.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pixplicity.easyprefs.library.Prefs;
import com.v4v.R;
import com.v4v.base.Application;
import com.v4v.base.Interface.activity_communicator;
import com.v4v.base.Interface.frg_communication;
import com.v4v.base.constants.GeneralConstants;
import com.v4v.base.loopj_api.RESTFullResponse;
import com.v4v.base.modal.Server;

import java.util.List;

public class LoginPage extends Fragment implements frg_communication {

    /**
     * Root view stored by prepareStage; ReloadAdv looks up the ad slot through it, so ReloadAdv
     * needs onViewCreated to have run first.
     */
    View me;
    activity_communicator ac;
    Application DA;
    Button loginButton, abortButton, disconnect_button;
    /**
     * Set by UpdateServerList; spinner positions index into this same list, which is how the login
     * click finds the chosen server id.
     */
    List<Server> _loadedServerList;
    Spinner server_list;
    EditText username, password;
    LinearLayout login_elements, dashboard_elements;
    TextView connection_info;
    /**
     * Banner created by ReloadAdv; it is null until the first reload, which is why onDestroy
     * checks it.
     */
    AdView adView;
    /**
     * Shared by DoLogin and SendForgotPasswordRequest; each call replaces it with a new
     * non-cancelable spinner.
     */
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_app_frg_login_page, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {

            // getActivity() returns the activity passed in; an activity of any other type makes
            // this cast throw, and the catch rethrows with a message naming the required class.
            DA = (Application) getActivity();
            // Each page overwrites this field when it attaches, so it now points at this page.
            DA.frg_listener = this;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be a " + Application.class.getName());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prepareStage(view);
        view.findViewById(R.id.do_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DA.ExitFromApplication();
            }
        });

        view.findViewById(R.id.show_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DA.ShowInfoPopUp();
            }
        });

        view.findViewById(R.id.signupButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DA.ShowSignUpPage();
            }
        });
    }

    void prepareStage(View view) {
        me = view;

        server_list = view.findViewById(R.id.server_list);
        username = view.findViewById(R.id.username);
        password = view.findViewById(R.id.password);

        // Prefills from the values DoLogin saves on success; with nothing saved, the empty-string
        // default leaves the fields blank.
        username.setText(Prefs.getString(GeneralConstants.SAVED_USER_ID, ""));
        password.setText(Prefs.getString(GeneralConstants.SAVED_PASSWORD, ""));

        loginButton = view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checks run in order and stop at the first failure, each with a toast. A
                // 3-character name such as abc is rejected; abcd passes on to the password check.
                if (username.getText().toString().length() < 4) {
                    Toast.makeText(me.getContext(), "Username cannot be less then 4 character.", Toast.LENGTH_LONG).show();
                } else if (password.getText().toString().length() < 4) {
                    Toast.makeText(me.getContext(), "User Password cannot be less then 4 character.", Toast.LENGTH_LONG).show();
                } else if ("0".equals(_loadedServerList.get(server_list.getSelectedItemPosition()).getId())) {
                    Toast.makeText(me.getContext(), "You mast have to select a server.", Toast.LENGTH_LONG).show();
                } else {
                    // Only when all three checks pass is the network login started, with the id
                    // read from the same list position.
                    DoLogin(username.getText().toString(), password.getText().toString(), _loadedServerList.get(server_list.getSelectedItemPosition()).getId());
                }
            }
        });

    }

    /**
     * Keeps the list for the login click and builds a fresh adapter over it, which replaces
     * whatever the spinner showed before.
     */
    @Override
    public void UpdateServerList(List<Server> SL) {
        _loadedServerList = SL;
        server_list.setAdapter(new ServerListAdapter(getContext(), R.layout.base_app_server_spinner_row, SL));

    }

    /**
     * Always returns true with no other action, whereas SignUpPage calls ShowLoginPage and returns
     * false.
     */
    @Override
    public boolean AllowBackBttPress() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Swaps whichever view now has id adView for a new banner in the same place; the cast needs
     * that view's parent to be a LinearLayout.
     */
    @Override
    public void ReloadAdv() {

        // The layout params and child index are captured before removal. For example, a banner at
        // index 2 comes back at index 2 with the same params, so the layout does not shift.
        AdView ad = me.findViewById(R.id.adView);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ad.getLayoutParams();
        LinearLayout parentLayout = (LinearLayout) ad.getParent();


        int index = parentLayout.indexOfChild(ad);
        parentLayout.removeView(ad);

        // Destroys the banner from the previous reload before the field is replaced.
        if (adView != null) {
            adView.destroy();
        }

        adView = new AdView(getContext());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Reusing the id lets the next ReloadAdv find this banner again through me.findViewById.
        adView.setId(R.id.adView);

        parentLayout.addView(adView, index, layoutParams);

        // The ad request is sent only after the new view has been added to the layout.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    /**
     * Shows a non-cancelable spinner, then sends the credentials and server id; the spinner stays
     * up until one of the three callbacks dismisses it.
     */
    void DoLogin(final String username, final String userpassword, String server_id) {

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setTitle(null);
        progressDialog.setMessage("Sending Request");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        RESTFullResponse.DoLogin(username, userpassword, server_id, new RESTFullResponse.TheResponse() {
            @Override
            public void success(String conf_url) {
                // Credentials are saved only after a successful login, so a failed attempt keeps
                // the previously saved pair for the next prefill.
                Prefs.putString(GeneralConstants.SAVED_USER_ID, username);
                Prefs.putString(GeneralConstants.SAVED_PASSWORD, userpassword);
                // The activity receives the spinner position, not the server id, together with the
                // conf_url string returned by the server.
                DA.ConnectWithVPN(server_list.getSelectedItemPosition(), conf_url);
                progressDialog.dismiss();

            }

            @Override
            public void failed(String response) {
                progressDialog.dismiss();
                // The response is rendered as HTML. The three buttons either close the dialog,
                // call ShowSignUpPage, or open the forgot-password dialog.
                new AlertDialog.Builder(getContext())
                        .setTitle("Sign In Error")
                        .setCancelable(false)
                        .setMessage(Html.fromHtml(response))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Sign Up", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                DA.ShowSignUpPage();
                            }
                        })
                        .setNeutralButton("Forgot Password?", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ForGotPassword();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

            @Override
            public void failedUnableToResolveHost() {
                progressDialog.dismiss();
                // Routes through failed() so a network failure appears in the same sign-in error
                // dialog, with a fixed message.
                failed("Unable to reach the server. Please check your internet connection.");
            }
        });
    }

    /**
     * Asks for an email address in a dialog whose Submit button keeps the dialog open until the
     * text matches Patterns.EMAIL_ADDRESS.
     */
    void ForGotPassword() {
        final EditText txtEmail = new EditText(getContext());
        txtEmail.setHint("Email Address");
        // Submit gets a null listener in the builder and is wired in onShow below; a builder
        // listener would close the dialog on every click, even for an invalid address.
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle("Forgot Password")
                .setMessage("Type your v4v vpn registered email address below")
                .setView(txtEmail)
                .setCancelable(false)
                .setPositiveButton("Submit", null)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Sign Up", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DA.ShowSignUpPage();
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the button only once the dialog is shown, so the listener is
                // attached here.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        String email = txtEmail.getText().toString();

                        // An invalid address such as name@ puts an error on the field and leaves
                        // the dialog open; a valid one closes the dialog and sends the request.
                        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            txtEmail.setError("Invalid E-Mail Address");
                            System.out.println("Not Hitted");
                        } else {
                            System.out.println("Hitted");
                            dialog.dismiss();
                            SendForgotPasswordRequest(email);
                        }
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Uses the same spinner pattern as DoLogin for the password-reset request. Success shows the
     * server text as plain text, failure renders it as HTML, and both result dialogs can be
     * cancelled.
     */
    void SendForgotPasswordRequest(String EmailAddress) {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setTitle(null);
        progressDialog.setMessage("Sending Request");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        RESTFullResponse.ForgotPasswordRequest(EmailAddress, new RESTFullResponse.TheResponse() {

            @Override
            public void success(String res) {
                progressDialog.dismiss();
                new AlertDialog.Builder(getContext())
                        .setTitle("Success")
                        .setCancelable(true)
                        .setMessage(res)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }

            @Override
            public void failed(String res) {
                progressDialog.dismiss();
                new AlertDialog.Builder(getContext())
                        .setTitle("Error")
                        .setCancelable(true)
                        .setMessage(Html.fromHtml(res))
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

            @Override
            public void failedUnableToResolveHost() {
                progressDialog.dismiss();
                // Routes through failed() so the fixed message appears in the same error dialog.
                failed("Unable to reach the server. Please check your internet connection.");
            }
        });
    }

    /**
     * Spinner adapter that draws every row, closed or dropped down, with one custom layout, from
     * the list it was built with.
     */
    public class ServerListAdapter extends ArrayAdapter<Server> {
        private List<Server> SL;

        public ServerListAdapter(Context context, int textViewResourceId, List<Server> objects) {
            super(context, textViewResourceId, objects);
            SL = objects;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }

        /**
         * Inflates a new row on each call rather than reusing convertView, then fills in the name
         * and the flag.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.base_app_server_spinner_row, parent, false);
            TextView main_text = mySpinner.findViewById(R.id.weekofday);
            main_text.setText(SL.get(position).getName());

            ImageView left_icon = mySpinner.findViewById(R.id.icon);

            // The flag is looked up by resource name, so country "US" becomes mipmap/flag_us;
            // getIdentifier returns 0 when no such resource exists.
            if (SL.get(position).getCountry() != null) {
                int drawableResourceId = this.getContext().getResources().getIdentifier("mipmap/flag_" + SL.get(position).getCountry().toLowerCase(), null, this.getContext().getPackageName());
                left_icon.setImageResource(drawableResourceId);

                // The placeholder entry with id "0" keeps its icon hidden. INVISIBLE, unlike GONE,
                // keeps the icon's space, so the row text stays aligned.
                if ("0".equals(SL.get(position).getId())) {
                    left_icon.setVisibility(View.INVISIBLE);
                }
            } else {
                // With no country there is no flag to look up, so the icon is hidden.
                left_icon.setVisibility(View.INVISIBLE);
            }

            return mySpinner;
        }
    }
}
