/*
 * A background thread runs its own message loop and, once a second, asks YaziciSinifi to reconnect
 * to the Bluetooth address saved through Kayit. It does so only when no connection is up, none is
 * in progress, both a name and an address are saved, and the default adapter is enabled. The
 * constructor only reads preferences, so run() must execute on the started thread, where it
 * prepares a Looper and then blocks in Looper.loop().
 */
package com.ixrovex;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class BtBaglanThread extends Thread {
    private YaziciSinifi yaziciSinifi;
    /**
     * Created inside run() on this thread's looper, so it stays null until the thread has started
     * and reached that point.
     */
    Handler handler;
    private Context context;
    private SharedPreferences sharedPreferences;

    public BtBaglanThread(Context context)
    {
        super();
        this.context = context;
        yaziciSinifi = new YaziciSinifi(context);
        sharedPreferences = context.getSharedPreferences(Kayit.sPName,Context.MODE_PRIVATE);
    }
    @Override
    public void run() {

        // Must precede the Handler below: without a prepared looper Looper.myLooper() returns null
        // on this thread.
        Looper.prepare();
        handler = new Handler(Looper.myLooper());

        handler.post(new Runnable() {

            @Override
            public void run() {
                // Kayit.setBtDevice(null) clears both keys, so a cleared record fails this check
                // and stops reconnect attempts.
                boolean isDeviceSave=Kayit.getBtDeviceName(sharedPreferences)!=null&&Kayit.getBtDeviceAddress(sharedPreferences)!=null;

                //Bluetooth cihazı daha önceden  bağlanmış ise ama bağlantısı koparmış ise bağlanacak
                if(!YaziciSinifi.isBtConnected()&&isDeviceSave&&!YaziciSinifi.isBtBaglaniyormu()){

                    // check if the bluetooth is still on at the phone
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                    if(bluetoothAdapter.isEnabled()) {

                        // The address is read again at call time, so a device saved from the list
                        // in the meantime is the one used.
                        yaziciSinifi.btCihazConnectIslemleri(Kayit.getBtDeviceAddress(sharedPreferences));
                    }


                }

                // Re-run this check every second
              handler.postDelayed(this, 1000);

            }
        });

        // Starts the message queue
        Looper.loop();
    }

}
