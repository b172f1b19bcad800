/*
 * Static helpers read and write one private SharedPreferences file named by sPName. It holds the
 * paper width (58 when unset), the last Bluetooth device's name and address (null when unset), and
 * a pro-version flag (false when unset). Each setter is synchronized on the Kayit class and saves
 * with commit(), so the write is on disk before it returns.
 */
package com.ixrovex;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.util.Log;

public class Kayit {
    /**
     * Every caller opens the file under this name, so the adapter, the thread and these helpers
     * share one store.
     */
    public final static String sPName="KayitliDegiskenler";
    private final static String TAG="Kayit";
    public final static String sPBtDeviceName ="BtDeviceName";
    public final static String sPBtDeviceAdres ="BtDeviceAddress";
    public final static String sProVersionState="ProVersionState";
    public final static String sPaperWidth="PaperWidth";
    public final static int sPaperWidth58=58;
    public final static int sPaperWidth80=80;

    //sharedPrences kullanarak kağıt genişliğini döner
    public static int getPaperWidth(SharedPreferences sharedPreferences)
    {
        // With nothing stored, 58 is returned, the same value as sPaperWidth58.
        return sharedPreferences.getInt(sPaperWidth,sPaperWidth58);//58mm varsayılan
    }
    //sharedPrences kullanarak kağıt genişliğini günceller
    public static synchronized void  setPaperWidth( SharedPreferences sharedPreferences, int paperWidth)
    {
        SharedPreferences.Editor editor= sharedPreferences.edit();
        editor.putInt(sPaperWidth, paperWidth);
        // commit() writes synchronously on the calling thread, unlike apply().
        editor.commit();
    }


    //sharedPrences kullanarak son bağlanılan cihaz adını döner
    public static String getBtDeviceName(SharedPreferences sharedPreferences)
    {
        return sharedPreferences.getString(sPBtDeviceName,null);
    }

    //sharedPrences kullanarak son bağlanılan cihaz Mac adresini döner
    public static String getBtDeviceAddress(SharedPreferences sharedPreferences)
    {
        // Null means no device is saved, which is the check BtBaglanThread and the list rows rely
        // on.
        return sharedPreferences.getString(sPBtDeviceAdres,null);
    }

    //sharedPrences kullanarak son bağlanılan cihası adını ve Mac adresini günceller
    public static synchronized void  setBtDevice(SharedPreferences sharedPreferences,BluetoothDevice device)
    {
        SharedPreferences.Editor editor= sharedPreferences.edit();
        String BtDeviceName=null;
        String BtDeviceAdres=null;

        Log.e(TAG, "setDevice: " );
        // For a null device both values stay null, and putString with null removes the key, so
        // later getters return null.
        if(device!=null) {
            BtDeviceName = device.getName();
            BtDeviceAdres = device.getAddress();
        }
        editor.putString(sPBtDeviceName, BtDeviceName);
        editor.putString(sPBtDeviceAdres, BtDeviceAdres);
        // Name and address go in one commit, so readers never see one updated without the other.
        editor.commit();
    }

  //pro versiyona geçiş durumunu döner
    public static boolean getProVersionState(SharedPreferences sharedPreferences)
    {
        // Missing key reads as false, so a fresh install is not pro.
        boolean state= sharedPreferences.getBoolean(sProVersionState,false);
        return state;
    }
    //pro versiyona geçiş durumunu günceller
    public static synchronized void  setProVersionState( SharedPreferences sharedPreferences, boolean state)
    {
        SharedPreferences.Editor editor= sharedPreferences.edit();
        editor.putBoolean(sProVersionState, state);
        editor.commit();
    }



}
