/*
 * Sign-up page fragment that collects a user name, an email and a password entered twice,
 * validates them and sends a sign-up request. On attach it stores itself in the activity's
 * frg_listener field, replacing whichever page was there. A sign-up click runs ValidateForm, which
 * records the first failing field in ErrorView so it can get focus. A valid form calls
 * RESTFullResponse.DoSignUp. Its success dialog leads to ShowLoginPage, and its failures go
 * through NotifyAboutSignUpError. The sign-in button and back presses also call ShowLoginPage.
 */
package com.v4v.base.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.v4v.R;
import com.v4v.base.Application;
import com.v4v.base.Interface.activity_communicator;
import com.v4v.base.Interface.frg_communication;
import com.v4v.base.loopj_api.RESTFullResponse;
import com.v4v.base.modal.Server;

import java.util.List;

public class SignUpPage extends Fragment implements frg_communication {

    View me;
    /**
     * Set by ValidateForm to the first field that failed, so the click handler can move focus to
     * it.
     */
    View ErrorView;
    activity_communicator ac;
    Application DA;
    /**
     * Banner made by ReloadAdv; it stays null until then, which is why onDestroy checks it.
     */
    AdView adView;
    ProgressDialog progressDialog;
    TextInputEditText user_name, email_address,password,confirm_password;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_app_frg_signup_page, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {

            // Any activity that is not an Application makes this cast throw, and the catch
            // rethrows with a message naming the class.
            DA = (Application) getActivity();
            // Overwrites whatever page was stored before, so the activity's calls through this
            // field now reach this page.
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

        view.findViewById(R.id.signinButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DA.ShowLoginPage();
            }
        });

        view.findViewById(R.id.signupButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before each validation so a field from an earlier attempt is never
                // focused.
                ErrorView = null;
                // ValidateForm sets ErrorView on every path that returns false, so the focus call
                // always has a target.
                if(!ValidateForm()){
                    ErrorView.requestFocus();
                }else{
                    progressDialog = new ProgressDialog(getContext());
                    progressDialog.setCancelable(false);
                    progressDialog.setTitle(null);
                    progressDialog.setMessage("Sending Sign Up Request...");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();
                    // Only the user name, email and password are sent; the confirmation field is
                    // used by validation alone.
                    RESTFullResponse.DoSignUp(user_name.getText().toString(), email_address.getText().toString(), password.getText().toString(), new RESTFullResponse.TheResponse() {
                        @Override
                        public void success(String response) {
                            progressDialog.dismiss();
                            // The dialog is non-cancelable, so the user must press OK, which calls
                            // ShowLoginPage.
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Account Verification Sent")
                                    .setCancelable(false)
                                    .setMessage("A Verification E-Mail have been sent to your account.")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                                DA.ShowLoginPage();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }

                        @Override
                        public void failed(String response) {
                            progressDialog.dismiss();
                            NotifyAboutSignUpError(response);
                        }

                        @Override
                        public void failedUnableToResolveHost() {
                            progressDialog.dismiss();
                            // A network failure uses the same error dialog, with a fixed message.
                            NotifyAboutSignUpError("Unable to reach the server. Please check your internet connection.");
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the message rendered as HTML in a non-cancelable dialog whose only button closes it.
     */
    void NotifyAboutSignUpError(String error_message) {
        new AlertDialog.Builder(getContext())
                .setTitle("SignUp Error")
                .setCancelable(false)
                .setMessage(Html.fromHtml(error_message))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    void prepareStage(View view) {
        me = view;

        user_name = view.findViewById(R.id.user_name);
        email_address = view.findViewById(R.id.email_address);
        password = view.findViewById(R.id.password);
        confirm_password = view.findViewById(R.id.confirm_password);

    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, marking that field with
     * an error and storing it in ErrorView; it returns true only if every check passes.
     */
    boolean ValidateForm()
    {
        final String Error_UserN = "User Name Must be more then 4 Character";
        final String Error_EmailA = "Email Address Cannot Be Empty";
        final String Error_Password = "Password Must be more then 6 Character";

        boolean vAccept = true;

        user_name.setError(null);

        // Names shorter than 4 characters fail: abc is rejected, while abcd moves on to the digits
        // check.
        if (user_name.getText().toString().isEmpty() || user_name.getText().toString().length() < 4) {
            user_name.setError(Error_UserN);
            ErrorView = user_name;
            vAccept = false;
        } else if(user_name.getText().toString().matches("^[0-9]*$")){
            user_name.setError("User Name Must contain alpha and numaric character.");
            ErrorView = user_name;
            vAccept = false;
        } else if (email_address.getText().toString().isEmpty()) {
            email_address.setError(Error_EmailA);
            ErrorView = email_address;
            vAccept = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email_address.getText().toString()).matches()) {
            email_address.setError("Invalid E-Mail Address");
            ErrorView = email_address;
            vAccept = false;
        } else if (password.getText().toString().isEmpty() || password.getText().toString().length() < 4) {
            password.setError(Error_Password);
            ErrorView = password;
            vAccept = false;
        } else if (confirm_password.getText().toString().isEmpty()) {
            confirm_password.setError("Confirm Password Cannot Be Empty");
            ErrorView = confirm_password;
            vAccept = false;
        } else if (!confirm_password.getText().toString().equals(password.getText().toString())) {
            confirm_password.setError("Confirm Password must be matched with Password field");
            ErrorView = confirm_password;
            vAccept = false;
        }
        return vAccept;
    }

    /**
     * This page has no server list, so the update is ignored.
     */
    @Override
    public void UpdateServerList(List<Server> _loadedServerList) {

    }

    /**
     * Calls ShowLoginPage itself and returns false, the opposite of LoginPage's answer.
     */
    @Override
    public boolean AllowBackBttPress() {
        DA.ShowLoginPage();

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Replaces the current adView with a new banner at the same child index and with the same
     * layout params, so the layout does not shift; me must already have been set by prepareStage.
     */
    @Override
    public void ReloadAdv() {

        AdView ad = me.findViewById(R.id.adView);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ad.getLayoutParams();
        LinearLayout parentLayout = (LinearLayout) ad.getParent();


        int index = parentLayout.indexOfChild(ad);
        parentLayout.removeView(ad);

        if (adView != null) {
            adView.destroy();
        }

        adView = new AdView(getContext());
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Gives the new banner the same id, so the next reload can find it through me.
        adView.setId(R.id.adView);

        parentLayout.addView(adView, index, layoutParams);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
}
