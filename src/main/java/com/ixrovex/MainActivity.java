/*
 * Hosts the main screen: a three-page pager of Bluetooth, USB and Wi-Fi fragments under a tab
 * strip, a status area with an icon plus a device name and address for the selected connection
 * type, a paper-width spinner and a popup menu. onCreate starts BtBaglanThread and builds
 * YaziciSinifi. It then binds the views, fills the pager and tabs, and starts a main-looper loop
 * that refreshes the status area every second based on the selected tab position. Selecting a tab
 * also refreshes it at once. The shared preferences opened here are read by the status updates and
 * written by the spinner.
 */
package com.ixrovex;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.ixrovex.fragments.BluetoothFragment;
import com.ixrovex.fragments.UsbFragment;
import com.ixrovex.fragments.WifiFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /**
     * Targets of the popup menu: a page opened with ACTION_VIEW, the text shared with ACTION_SEND,
     * and the recipient of the feedback mail.
     */
    private final String website = "http://www.vendor.example/mobil-uygulama/";
    private final String uygulamaPaylasimAdresi = "https://play.google.com/store/apps/details?id=com.example.printerapp";
    private final String mailAddress = "info@vendor.example";


    /**
     * Both lists are filled in the same order in onCreate, so title index n labels fragment page
     * n; the mediator lambda relies on this pairing.
     */
    private ArrayList<Fragment> fragmentListesi = new ArrayList<>();
    private ArrayList<String> tabLayoutBaslıkListesi = new ArrayList<>();
    private TabLayout tabLayout;
    private ImageView imageViewConnect;
    private TextView textViewDeviceAdres;
    private TextView textViewDeviceName;
    private BtBaglanThread btBaglanThread;
    /**
     * Bound to the main looper so the runnables posted to it may update views; onDestroy clears
     * it.
     */
    private Handler handler;
    private ImageButton menuButton;
    private Spinner spinnerPaperSize;
    private SharedPreferences sharedPreferences;
    private YaziciSinifi yaziciSinifi;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Receives the application context rather than the activity, so the thread does not hold a
        // reference to this screen.
        btBaglanThread = new BtBaglanThread(getApplicationContext());
        btBaglanThread.start();



        yaziciSinifi = new YaziciSinifi(getApplicationContext());

        // Opened once and shared by the spinner listener, the initial spinner selection and
        // btAreaUpdate.
        sharedPreferences = getSharedPreferences(Kayit.sPName, Context.MODE_PRIVATE);

        //region görünümlerin bağlanması

        tabLayout = findViewById(R.id.tablayoutConnectionType);
        ViewPager2 viewPager2 = findViewById(R.id.viewPageConnectionType);
        imageViewConnect = findViewById(R.id.imageViewConnect);
        textViewDeviceAdres = findViewById(R.id.textViewSecilenBtCihazAdresi);
        textViewDeviceName = findViewById(R.id.textViewSecilenBtCihazAdi);
        menuButton = findViewById(R.id.button_menu);
        spinnerPaperSize = findViewById(R.id.spinner_paper_size);
        //endregion


        //region ana tab layout un islemlerinin yapilmamsi

        fragmentListesi.add(new BluetoothFragment());
        fragmentListesi.add(new UsbFragment());
        fragmentListesi.add(new WifiFragment());
        // The adapter gets this same list object, so its page count is the three fragments added
        // just above.
        viewPager2.setAdapter(new MyViewPagerAdapter(MainActivity.this, fragmentListesi));

        tabLayoutBaslıkListesi.add(getString(R.string.bluetooth));
        tabLayoutBaslıkListesi.add(getString(R.string.usb));
        tabLayoutBaslıkListesi.add(getString(R.string.wifi));

        // Registers the refresh-on-select listener described in tabLayoutIslemleri.
        tabLayoutIslemleri();

        // For each page position the mediator creates a tab titled from the list at that index,
        // e.g. position 2 gets the Wi-Fi string; attach() keeps tab selection and paging in step
        // both ways.
        new TabLayoutMediator(tabLayout, viewPager2,
                (tab, position) -> tab.setText(tabLayoutBaslıkListesi.get(position))
        ).attach();
        //endregion


        handler = new Handler(getMainLooper());
        // Runs only after tabLayout and the status views are bound, because the first tick reads
        // the selected tab and writes those views.
        periodicUpdate();

        // Define the data source
        List<String> paperSizeList = new ArrayList<>();
        // Positions 0 and 1 of this list are the two cases handled in the listener below.
        paperSizeList.add("58mm");
        paperSizeList.add("80mm");

        // Create the adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_tasarim, paperSizeList);
        // Set the adapter to the spinner
        spinnerPaperSize.setAdapter(adapter);

        // Add a listener to handle spinner selection changes
        spinnerPaperSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: picking 80mm gives position 1, which passes Kayit.sPaperWidth80 to
                // Kayit.setPaperWidth and, if YaziciSinifi reports a Bluetooth connection, calls
                // escPosPrinterBtBaglantisi again.
                switch (position) {
                    case 0:
                        // Handle 58mm selection
                        Kayit.setPaperWidth(sharedPreferences, Kayit.sPaperWidth58);
                        if (YaziciSinifi.isBtConnected()) {
                            yaziciSinifi.escPosPrinterBtBaglantisi();

                        }
                        break;
                    case 1:
                        // Handle 80mm selection
                        Kayit.setPaperWidth(sharedPreferences, Kayit.sPaperWidth80);
                        if (YaziciSinifi.isBtConnected()) {
                            yaziciSinifi.escPosPrinterBtBaglantisi();

                        }
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restores the stored width into the spinner. The listener is already attached, so this
        // selection is delivered to it as well. A stored value matching neither constant leaves
        // the spinner on its first entry.
        if (Kayit.getPaperWidth(sharedPreferences) == Kayit.sPaperWidth58) {
            spinnerPaperSize.setSelection(0);
        } else if (Kayit.getPaperWidth(sharedPreferences) == Kayit.sPaperWidth80) {
            spinnerPaperSize.setSelection(1);
        }


        menuIslemleri();


    }

    @Override
    protected void onDestroy() {
        // Ends the status area's refresh loop with the activity; a new one starts its own.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }




/**
 * Each press builds a fresh PopupMenu from R.menu.menu anchored to the menu button and dispatches
 * on the chosen item id.
 */
private void menuIslemleri()
   {
       menuButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Create a PopupMenu
               PopupMenu popupMenu = new PopupMenu(MainActivity.this, menuButton);

               // Inflate the menu resource
               popupMenu.getMenuInflater().inflate(R.menu.menu, popupMenu.getMenu());

               // Set click listener for the menu items
               popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                   @Override
                   public boolean onMenuItemClick(MenuItem item) {

                       // Returns true for the three handled ids to mark the click as consumed; any
                       // other id returns false.
                       switch (item.getItemId()) {
                           case R.id.action_share_application:
                               Intent shareIntent = new Intent();
                               shareIntent.setAction(Intent.ACTION_SEND);
                               shareIntent.putExtra(Intent.EXTRA_TEXT, uygulamaPaylasimAdresi);
                               shareIntent.setType("text/plain");

                               // A null title lets the system chooser use its default heading.
                               Intent chooser = Intent.createChooser(shareIntent, null);
                               startActivity(chooser);
                               // Close the current activity
                               finish();
                               return true;

                           case R.id.action_get_website:


                               Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
                               startActivity(intent);

                               return true;

                           case R.id.action_feedback:
                               // A mailto URI with the address as its scheme-specific part limits
                               // ACTION_SENDTO to mail handlers; subject and body are preset to
                               // the literal words shown.
                               Intent gIntent = new Intent(Intent.ACTION_SENDTO,
                                       Uri.fromParts("mailto", mailAddress, null));
                               gIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                               gIntent.putExtra(Intent.EXTRA_TEXT, "Body");
                               startActivity(Intent.createChooser(gIntent, kaynaktanStringAl(R.string.geriBildirimAciklamasi)));
                               return true;

                           default:
                               return false;
                       }
                   }
               });

               // Show the popup menu
               popupMenu.show();
           }
       });
   }
    /**
     * Looks up a string resource by id through getResources().
     */
    private String kaynaktanStringAl(int kaynak) {
        return getResources().getString(kaynak);
    }


    /**
     * The worker thread posts a single runnable and then ends. That runnable runs on the main
     * looper, so it may touch views, and it reposts itself every 1000 ms until onDestroy.
     */
    private void periodicUpdate() {
        Thread myThread = new Thread(new Runnable() {

            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Example: with the USB tab selected, getSelectedTabPosition() returns 1,
                        // so usbAreaUpdate runs. A result of -1 when no tab is selected matches no
                        // case, and only the repost happens.
                        switch (tabLayout.getSelectedTabPosition()) {
                            case 0:
                                btAreaUpdate();
                                break;
                            case 1:
                                usbAreaUpdate();
                                break;
                            case 2:
                                wifiAreaUpdate();
                                break;
                        }



                        // refresh the connection area every second
                        handler.postDelayed(this, 1000);
                    }
                });
            }
        });

        myThread.start();
    }


    /**
     * Chooses the icon and texts from three inputs: whether the default Bluetooth adapter is on,
     * whether YaziciSinifi reports a Bluetooth connection, and whether both a device name and an
     * address are stored.
     */
    private void btAreaUpdate() {

        // Both stored values must be non-null for the connected icon; a name without an address
        // counts as no device chosen.
        boolean cihazSecilmis = (Kayit.getBtDeviceName(sharedPreferences) != null && Kayit.getBtDeviceAddress(sharedPreferences) != null);
        String cihazAdi;
        String cihazAdresi;
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // Example: adapter on, connected, with name and address stored, gives bt_connect_icon
            // tinted rgb(16, 216, 201). Connected but with no stored address falls back to the
            // plain bt_icon with the tint removed.
            if (YaziciSinifi.isBtConnected() && cihazSecilmis) {
                imageViewConnect.setImageResource(R.drawable.bt_connect_icon);
                imageViewConnect.setColorFilter(Color.rgb(16, 216, 201));
            } else {
                imageViewConnect.setImageResource(R.drawable.bt_icon);
                imageViewConnect.clearColorFilter();
            }
            // Each missing stored value is replaced separately, so a stored name without an
            // address shows the name above the cihaz_bagli_degil text.
            cihazAdi = Kayit.getBtDeviceName(sharedPreferences) == null ? kaynaktanStringAl(R.string.cihaz_seciniz) : Kayit.getBtDeviceName(sharedPreferences);
            cihazAdresi =Kayit.getBtDeviceAddress(sharedPreferences) == null ? kaynaktanStringAl(R.string.cihaz_bagli_degil) : Kayit.getBtDeviceAddress(sharedPreferences);

        } else {
            // With the adapter off, stored values are ignored: the name line shows the bluetoothAc
            // text and the address line shows three dots.
            cihazAdi = kaynaktanStringAl(R.string.bluetoothAc);
            imageViewConnect.setImageResource(R.drawable.bt_icon);
            imageViewConnect.clearColorFilter();

            cihazAdresi ="...";
        }
        textViewDeviceAdres.setText(cihazAdresi);
        textViewDeviceName.setText(cihazAdi);

    }

    /**
     * No connection check here: it always shows the Wi-Fi icon, the agYazicisi title and the
     * cihaz_bagli_degil address, with the tint cleared.
     */
    private void wifiAreaUpdate() {

        imageViewConnect.setImageResource(R.drawable.wifi_icon);
        textViewDeviceAdres.setText(kaynaktanStringAl(R.string.cihaz_bagli_degil));
        textViewDeviceName.setText(R.string.agYazicisi);
        imageViewConnect.clearColorFilter();

    }

    private void usbAreaUpdate() {

        // The USB icon is set on every call; only the tint and the texts depend on the connection
        // state.
        imageViewConnect.setImageResource(R.drawable.usb_icon);

        if (YaziciSinifi.isUsbConnected()) {
            // When connected but getUsbDevice() returns null, the tint and texts from the previous
            // update stay as they were.
            if (yaziciSinifi.getUsbDevice() != null) {
                imageViewConnect.setColorFilter(Color.rgb(16, 216, 201));
                // The manufacturer goes in the address line and the product name in the name line.
                textViewDeviceAdres.setText(yaziciSinifi.getUsbDevice().getManufacturerName());
                textViewDeviceName.setText(yaziciSinifi.getUsbDevice().getProductName());
            }
        } else {
            textViewDeviceAdres.setText(kaynaktanStringAl(R.string.cihaz_bagli_degil));
            textViewDeviceName.setText(R.string.usbYazici);
            imageViewConnect.clearColorFilter();
        }

    }


    /**
     * Gives an immediate refresh on tab change instead of waiting up to a second for the periodic
     * tick.
     */
    private void tabLayoutIslemleri() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Matching uses the lower-cased tab title rather than the position, so only titles
                // that lower-case to exactly bluetooth, usb or wifi trigger a refresh here. Any
                // other title is left to the periodic loop.
                String tabSeciliDurum = tab.getText().toString().toLowerCase();
                switch (tabSeciliDurum) {
                    case "bluetooth":
                        Log.e(TAG, "onTabSelected: bluetooth");
                        btAreaUpdate();
                        break;
                    case "usb":
                        Log.e(TAG, "onTabSelected: usb");
                        usbAreaUpdate();
                        break;
                    case "wifi":
                        Log.e(TAG, "onTabSelected: wifi");
                        wifiAreaUpdate();
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Serves pages straight from the list it is given: position n returns the fragment at index n,
     * and the page count is the list size.
     */
    private class MyViewPagerAdapter extends FragmentStateAdapter {
        private ArrayList<Fragment> fragmentArrayList;

        public MyViewPagerAdapter(@NonNull FragmentActivity fragmentActivity, ArrayList<Fragment> fragmentListesi) {
            super(fragmentActivity);
            this.fragmentArrayList = fragmentListesi;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return fragmentArrayList.get(position);
        }

        @Override
        public int getItemCount() {
            return fragmentArrayList.size();
        }
    }
}
