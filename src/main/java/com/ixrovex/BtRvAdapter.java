/*
 * A RecyclerView adapter lists Bluetooth devices, and its click handler changes the saved device
 * and the connection through YaziciSinifi and Kayit. A click on a connected device disconnects it.
 * A click on another device while connected clears the record, disconnects and then saves the new
 * device. Without a connection, a click toggles the saved record between that device and none,
 * which BtBaglanThread then uses for reconnecting. Each bound row keeps a one-second main-thread
 * loop that redraws its icons and progress bar from YaziciSinifi's static flags and the saved
 * address.
 */
package com.ixrovex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Set;

public class BtRvAdapter extends RecyclerView.Adapter<BtRvAdapter.NesneTutucu> {
    /**
     * Static, so building a new adapter replaces the list every instance reads from.
     */
    private static ArrayList<BluetoothDevice> BtDevices;
    /**
     * Static, like the flags it is compared with, so the disconnect progress bar can follow the
     * last clicked row across rebinds.
     */
    private static String _lastClickDeviceAddress;
    private YaziciSinifi yaziciSinifi;
    private Handler handler;
    private SharedPreferences sharedPreferences;
    private static  Thread thread;
    private final static String TAG="BtRvAdapter";
    /**
     * Row views for one device card; yenileme ties the row to its current redraw loop.
     */
    public class NesneTutucu extends RecyclerView.ViewHolder{

        public ImageView imageViewBt;
        public ImageView imageViewCheckCircle;
        public TextView textViewBtDeviceName;
        public TextView textViewBtDeviceAdres;
        public ConstraintLayout constraintLayout;
        public ProgressBar progressBar;

        // The row's refresh loop, so a rebind can stop the one it started before.
        public Runnable yenileme;

        public NesneTutucu(View view) {
            super(view);

            imageViewBt=view.findViewById(R.id.imageViewCardBtEnable);
            imageViewCheckCircle=view.findViewById(R.id.imageViewCardCheckCircleIcon);
            textViewBtDeviceAdres=view.findViewById(R.id.textViewCardBtDeviceAddress);
            textViewBtDeviceName=view.findViewById(R.id.textViewCardBtDeviceName);
            constraintLayout=view.findViewById(R.id.cardArea);
            progressBar=view.findViewById(R.id.progressBar);


        }
    }

    /**
     * Rows follow the iteration order of the given set, copied into a list so positions can index
     * it.
     */
    public BtRvAdapter(Set<BluetoothDevice> devices, Context context)
    {

        BtDevices=new ArrayList<>(devices);
        yaziciSinifi=new YaziciSinifi(context);
        sharedPreferences=context.getSharedPreferences(Kayit.sPName,Context.MODE_PRIVATE);
        // Main looper, so both the row loops and the view changes they make run on the UI thread.
        handler=new Handler(Looper.getMainLooper());
    }

    @NonNull
    @Override
    public NesneTutucu onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View cardTasarım = layoutInflater.inflate(R.layout.bt_card_tasarim, parent, false);
        return new NesneTutucu(cardTasarım);
    }

    @Override
    public void onBindViewHolder(@NonNull NesneTutucu holder, int position) {

        //bind layout with data

        final BluetoothDevice device = BtDevices.get(position);

        //click listener
        holder.constraintLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Recorded before any early return, so even an ignored click marks which row shows
                // the disconnect spinner.
                _lastClickDeviceAddress=device.getAddress();

                //bağlantı koparılıyor bekle
                if(YaziciSinifi.isBtBaglantiKopuyormu()){
                    // Clicks are ignored while a disconnect is under way, to avoid starting a
                    // second change mid-way.
                    return;
                }

                // check if the bluetooth is still on at the phone
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if(!bluetoothAdapter.isEnabled()) {
                    //bluetoothu etkinleştir
                    yaziciSinifi.bluetoothAc();
                    // The click only turns Bluetooth on; the user must click again to connect.
                    return;
                }


                //connected
                if(YaziciSinifi.isBtConnected()){

                        //farklı cihaza tıklama
                        if(!YaziciSinifi.getBtDevice().equals(device)){

                            //eski cihaz kaydını temizle tekrar _lastClickDeviceAddress değeri için
                            yaziciSinifi.btCihazKayit(null);
                            //Bağlantıyı kopar
                            yaziciSinifi.btCihazDisconnectIslemleri();
                            //Cihazı kaydet
                            yaziciSinifi.btCihazKayit(device);
                        }else{

                            //Bağlantıyı kopar
                            yaziciSinifi.btCihazDisconnectIslemleri();
                        }

                }else {

                    //aynı cihaza tıklama
                    if(device.getAddress().equals(Kayit.getBtDeviceAddress(sharedPreferences))){
                        //cihazın kaydını temizle
                        yaziciSinifi.btCihazKayit(null);

                    }else{

                        // Saving is all a click does here; the connect itself is left to whatever
                        // reads the saved address, such as BtBaglanThread.
                        yaziciSinifi.btCihazKayit(device);
                    }

                }

            }

        });
        holder.textViewBtDeviceName.setText(device.getName());
        holder.textViewBtDeviceAdres.setText(device.getAddress());

        // Each bind starts a loop that redraws this row every second from the shared static state
        // and the saved address, after stopping the loop of the holder's previous bind.
        handler.removeCallbacks(holder.yenileme);
        // Reads live state on every tick instead of values captured at bind time, so clicks on
        // other rows show up within a second.
        holder.yenileme = new Runnable() {
            @Override
            public void run() {



                // With the adapter off, all three flags are reset so every row falls back to the
                // disconnected look.
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    YaziciSinifi.setBtBaglantiKopuyormu(false);
                    YaziciSinifi.setBtBaglaniyormu(false);
                    YaziciSinifi.setIsBtConnected(false);
                }

                Log.e(TAG, "onBindViewHolder: **:"+YaziciSinifi.isBtBaglantiKopuyormu());
                Log.e(TAG, "onBindViewHolder: **2:"+YaziciSinifi.isBtConnected());

                //set check circle and bt icon
                if(device.getAddress().equals(Kayit.getBtDeviceAddress(sharedPreferences))){

                    Log.e(TAG, "onBindViewHolder: **3:"  );
                    // The saved device shows a coloured icon when connected, a spinner while
                    // connecting, and otherwise a plain check mark.
                    holder.imageViewCheckCircle.setVisibility(View.VISIBLE);
                    if(YaziciSinifi.isBtConnected()){
                        holder.imageViewCheckCircle.setColorFilter(Color.rgb(16,216,201));
                        holder.imageViewBt.setColorFilter(Color.rgb(16,216,201));
                        holder.imageViewBt.setImageResource(R.drawable.bt_connect_icon);
                        holder.progressBar.setVisibility(View.INVISIBLE);
                    }else{
                        holder.imageViewCheckCircle.clearColorFilter();
                        holder.imageViewBt.clearColorFilter();
                        holder.imageViewBt.setImageResource(R.drawable.bt_icon);
                        Log.e(TAG, "run: baglanıyor mu "+YaziciSinifi.isBtBaglaniyormu() );
                        //bağlanıyor ise progress bar göster
                        if(YaziciSinifi.isBtBaglaniyormu()){
                            holder.imageViewCheckCircle.setVisibility(View.INVISIBLE);
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }else{
                            holder.progressBar.setVisibility(View.INVISIBLE);
                            holder.imageViewCheckCircle.setVisibility(View.VISIBLE);
                        }

                    }

                }else{
                    Log.e(TAG, "_lastClickDeviceAddress: "+(device.getAddress().equals(_lastClickDeviceAddress) ));
                    //baglantı kopunuyor ise ilgili cihaz ise progerss bar göster
                    if(YaziciSinifi.isBtBaglantiKopuyormu()&&device.getAddress().equals(_lastClickDeviceAddress)){
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }else{
                        holder.progressBar.setVisibility(View.INVISIBLE);
                    }


                    // Rows other than the saved device never show the check mark, whatever the
                    // connection state.
                    holder.imageViewCheckCircle.setVisibility(View.INVISIBLE);
                    holder.imageViewBt.clearColorFilter();
                    holder.imageViewBt.setImageResource(R.drawable.bt_icon);

                }

                // Reposting itself keeps the loop going until removeCallbacks on rebind or the
                // detach cleanup clears it.
                handler.postDelayed(this, 1000);
            }
        };
        // Posted at once, so the row is drawn on the next main-loop turn instead of a second
        // later.
        handler.post(holder.yenileme);

    }

    /**
     * Passing null removes every pending callback of this handler, which stops all row loops
     * together.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // The list dropped this adapter: its rows' loops stop with it.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public int getItemCount() {
        // Reads the static list, which the most recently built adapter set.
        return BtDevices.size();
    }

}
