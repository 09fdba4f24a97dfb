package com.v4v.api;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.RemoteException;

/**
 * This class is wrapper for the <code>android.os.RemoteException</code> that is thrown
 * if the caller is not permmited to execute the called method
 *
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class SecurityRemoteException extends RemoteException {
	/**
	 * Constructor
	 */
	public SecurityRemoteException() {
	}

	/**
	 * RemoteException is serializable, so a fixed serialVersionUID keeps the serialized form
	 * stable across builds.
	 */
	private static final long serialVersionUID = 1L;

}
