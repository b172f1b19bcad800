/*
 * Inflates the wifi_fragment layout and returns it as the fragment's view, with no listeners or
 * state attached.
 */
package com.ixrovex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixrovex.R;

public class WifiFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wifi_fragment, container, false);

        return rootView;
    }
}
