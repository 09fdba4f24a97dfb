/*
 * Confirmation screen for ending the VPN connection. Each resume binds to OpenVPNService for its
 * internal control interface and shows one of two dialogs: a server-switch dialog when the
 * DO_DISCONNECTION_IMMEDIATE extra is present, otherwise a disconnect dialog. Each pause unbinds.
 * Confirming marks the connected profile as disconnected, asks the bound service to stop, sets a
 * result for the caller and finishes. Cancelling or dismissing finishes without stopping anything.
 */
package com.v4v.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.v4v.LaunchVPN;
import com.v4v.R;
import com.v4v.core.IOpenVPNServiceInternal;
import com.v4v.core.OpenVPNService;
import com.v4v.core.ProfileManager;
import com.v4v.core.VpnStatus;

/**
 * Class for processing graceful disconnection.
 */
public class DisconnectVPN extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
    /**
     * Set and cleared only by mConnection. It stays null until the asynchronous bind completes and
     * again after the service drops, so DoDisconnection checks it.
     */
    private IOpenVPNServiceInternal mService;
    /**
     * Only the presence of this extra is tested, so any non-null string selects the switch dialog.
     */
    public static final String DO_DISCONNECTION_IMMEDIATE = "com.v4v.DO_DISCONNECTION_IMMEDIATE";

    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // Paired with unbindService in onPause, so the binding lasts only while the activity is in
        // the foreground; BIND_AUTO_CREATE starts the service if it is not running.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        if (getIntent().getStringExtra(DO_DISCONNECTION_IMMEDIATE) != null) {
            showSwitchServerDialog();
        } else {
            showDisconnectDialog();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindService(mConnection);
    }

    private void showDisconnectDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.title_cancel);
        builder.setMessage(R.string.cancel_connection_query);
        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setPositiveButton(R.string.cancel_connection, this);
        builder.setOnCancelListener(this);

        builder.show();
    }

    private void showSwitchServerDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Switching Server");
        builder.setMessage("Are you sure about switching server ? Current connection will be terminated.");
        builder.setNegativeButton(android.R.string.cancel, this);
        builder.setPositiveButton("Switch", new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                DoDisconnection();
                Intent data = new Intent();
                // RESULT_FIRST_USER lets the caller tell a server switch apart from a plain
                // disconnect (RESULT_OK).
                setResult(RESULT_FIRST_USER, data);
                finish();
            }
        });
        builder.setOnCancelListener(this);

        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // The disconnect dialog's positive and negative buttons arrive here, as does the switch
        // dialog's negative button; the switch dialog's positive button has its own listener.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            DoDisconnection();
            Intent data = new Intent();
            setResult(RESULT_OK, data);
        }
        else if (which == DialogInterface.BUTTON_NEUTRAL) {
            Intent intent = new Intent(this, LaunchVPN.class);
            intent.putExtra(LaunchVPN.EXTRA_KEY, VpnStatus.getLastConnectedVPNProfile());
            intent.setAction(Intent.ACTION_MAIN);

            startActivity(intent);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {

            Intent data = new Intent();
            setResult(RESULT_CANCELED, data);
        }
        // Every branch ends here, so a button press never leaves the activity open behind the
        // closed dialog.
        finish();
    }

    void DoDisconnection() {
        // The profile is marked before the service call, so it is marked even when no binding
        // exists yet or stopVPN throws.
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mService != null) {
            try {
                System.out.println("Attempted-------------");
                mService.stopVPN(false);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        } else {
            System.out.println("Attempted------------- NULL");
        }
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or an outside touch ends the activity without calling setResult, so the caller gets
        // the default RESULT_CANCELED.
        finish();
    }

}
