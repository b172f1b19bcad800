/*
 * Shows one test button that builds an ordered map holding a drawable bitmap and a formatted text
 * block, then passes it to YaziciSinifi for USB printing.
 */
package com.ixrovex.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.ixrovex.R;
import com.ixrovex.YaziciSinifi;

import java.util.LinkedHashMap;

public class UsbFragment extends Fragment {

    private Button testButton;
    YaziciSinifi yaziciSinifi;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.usb_fragment, container, false);

        testButton = rootView.findViewById(R.id.buttonTest);

        // Built with the application context on each view creation, not with the activity itself.
        yaziciSinifi = new YaziciSinifi(getActivity().getApplicationContext());



        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // LinkedHashMap keeps insertion order, so the img1 entry stays ahead of text1 when
                // the map is iterated.
                LinkedHashMap<String,Object> yaziciMap = new LinkedHashMap<>();

                // The bitmap is decoded again from the app's drawable resources on every press.
                Bitmap bm = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.solo_printer_simge_yazici);

                yaziciMap.put("img1",bm);
                yaziciMap.put("text1","[C]<font size='medium'><b>NOVA</b>LABS</font>\n[C]<font size='medium'>Demo Printer Test Page</font>\n[L]\n[C]<qrcode size='15'>https://apps.vendor.example/dev</qrcode>\n");
                yaziciSinifi.usbYazdirmaIslemleri(yaziciMap);


            }
        });





        return rootView;
    }

}
