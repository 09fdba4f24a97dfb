/*
 * Inflates the landing layout with attachToRoot false, because the fragment manager adds the
 * returned view to the container itself.
 */
package com.v4v.base.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.v4v.R;

/**
 * Shown while the server list loads: the app's name and a progress indicator.
 */
public class LandingPage extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_app_frg_landing_page, container, false);
    }
}
