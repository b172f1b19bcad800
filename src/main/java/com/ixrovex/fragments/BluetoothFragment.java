/*
 * Shows the paired Bluetooth devices in a list and, while the adapter is off, shows a snackbar
 * whose action calls YaziciSinifi to turn Bluetooth on. onCreateView builds the snackbar, the list
 * and both buttons, then calls kesfet. kesfet polls on a main-thread handler until Bluetooth is
 * enabled and then fills the RecyclerView with a BtRvAdapter. The refresh button and onResume
 * check the state again, and the test-print button prints only when Bluetooth is on.
 */
package com.ixrovex.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.ixrovex.BtRvAdapter;
import com.ixrovex.R;
import com.ixrovex.YaziciSinifi;

import java.util.Set;

public class BluetoothFragment extends Fragment {
    private static final String TAG = "BluetoothFragment";

    private BtRvAdapter btRvAdapter;
    private Button buttonKesfet, buttonYazdir;
    private YaziciSinifi yaziciSinifi;
    private Snackbar snackbar;
    private RecyclerView btPairRv;
    /**
     * Bound to the main looper, so posted checks run on the UI thread and can touch btPairRv.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so snackbar is already built; coming back with
        // Bluetooth off shows the prompt again.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled() == false) {
            snackbar.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bluetooth_fragment, container, false);

        yaziciSinifi = new YaziciSinifi(getActivity().getApplicationContext());
        // Attached to the activity's content view, because rootView is inflated with attachToRoot
        // false and has no parent yet.
        snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.bluetoothAc, Snackbar.LENGTH_SHORT);
        snackbar.setAction("Aç", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yaziciSinifi.bluetoothAc();
            }
        });

        btPairRv = rootView.findViewById(R.id.btPairRv);
        btPairRv.setHasFixedSize(true);
        btPairRv.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        buttonKesfet = rootView.findViewById(R.id.button_bluetooth_yenile);
        buttonYazdir = rootView.findViewById(R.id.buttonTestBtYazdir);

        // Must come after buttonKesfet is looked up, since it sets a listener on that field.
        btListViewIslemleri();

        buttonYazdir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter.isEnabled()) {
                    yaziciSinifi.btTestYazdir();
                }
                else{

                    snackbar.show();

                }
            }
        });

        // The first check starts as soon as the view exists.
        kesfet();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // The poll and the rows' refresh loops end with the view; onCreateView starts them again.
        handler.removeCallbacksAndMessages(null);
        btPairRv.setAdapter(null);
        super.onDestroyView();
    }

    // Lists paired devices once Bluetooth is on; until then re-checks every second.
    private void kesfet() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter.isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = YaziciSinifi.eslesmisBtCihazlistesi();
                    // With no paired devices no adapter is set, so the list keeps whatever it
                    // showed before.
                    if (pairedDevices.size() > 0) {
                        btRvAdapter = new BtRvAdapter(pairedDevices, getContext());
                        btPairRv.setAdapter(btRvAdapter);
                    }

                } else {

                    Log.e(TAG, "taramaya devam");
                    // Re-posts this same runnable, so the loop ends only once Bluetooth is on or
                    // onDestroyView clears the handler.
                    handler.postDelayed(this, 1000);

                }
            }
        });
    }

    public void btListViewIslemleri() {


        buttonKesfet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press posts a new check, which reloads the list if Bluetooth is on.
                kesfet();
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter.isEnabled() == false) {
                    snackbar.show();
                }
            }
        });
    }
}
