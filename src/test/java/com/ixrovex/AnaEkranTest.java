/*
 * Tests the main screen under Robolectric through TemelTest's helpers. baslat opens MainActivity
 * and idles the main looper, saniye moves the looper clock one second so the screen's
 * once-a-second refresh runs, and acl sends the connect and disconnect broadcasts the host does
 * not send itself. Each test then reads views by id and checks texts, icons, the saved preferences
 * in tercihler, the intents the screen starts and the number of messages waiting on the main
 * looper. YaziciSinifi's static flags are reset before each test, and the paired devices build up
 * within a test.
 */
package com.ixrovex;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnaEkranTest extends TemelTest {

    /**
     * Reads a view's text as a String; a view that is not a TextView fails with a
     * ClassCastException.
     */
    private static String yazi(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id that the connect icon's drawable was made from, read through
     * Robolectric's shadow, so it can be compared with the R.drawable constants.
     */
    private static int simge(MainActivity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.imageViewConnect)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void anaEkranSekmelerleVeYenidenBaglanmaIsiyleAcilir() {
        // Threads left by earlier tests in the same JVM may still be listed, so the count before
        // launch is the baseline for the check at the end.
        long once = Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof BtBaglanThread).count();
        MainActivity a = baslat();
        TabLayout sekmeler = a.findViewById(R.id.tablayoutConnectionType);
        assertEquals(3, sekmeler.getTabCount());
        assertEquals("Bluetooth", sekmeler.getTabAt(0).getText());
        assertEquals("USB", sekmeler.getTabAt(1).getText());
        assertEquals("WiFi", sekmeler.getTabAt(2).getText());
        assertEquals(3, ((ViewPager2) a.findViewById(R.id.viewPageConnectionType)).getAdapter().getItemCount());
        // With no paper width saved, the spinner starts on 58mm.
        assertEquals("58mm", ((Spinner) a.findViewById(R.id.spinner_paper_size)).getSelectedItem());
        assertNotNull(a.findViewById(R.id.button_menu));
        // Opening the screen adds exactly one reconnect thread.
        assertEquals(once + 1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof BtBaglanThread).count());
    }

    @Test
    public void durumAlaniHerSaniyeVeSekmeDegisinceYenilenir() {
        // Bluetooth is still off here, so after the first refresh the status asks for Bluetooth to
        // be turned on.
        BluetoothDevice cihaz = eslesmisCihaz(ADRES_A, "Yazıcı A");
        MainActivity a = baslat();
        saniye();
        assertEquals("Lütfen Bluetooth'u açınız", yazi(a, R.id.textViewSecilenBtCihazAdi));
        assertEquals("...", yazi(a, R.id.textViewSecilenBtCihazAdresi));

        // With Bluetooth on but no device saved, the status asks for a device to be chosen.
        adapter.enable();
        saniye();
        assertEquals("Lütfen cihaz seçiniz", yazi(a, R.id.textViewSecilenBtCihazAdi));
        assertEquals("Cihaz bağlı değil", yazi(a, R.id.textViewSecilenBtCihazAdresi));

        // Saving the device is not enough for it to show as connected; the ACL_CONNECTED broadcast
        // makes it so, and then the name, the address and a tinted Bluetooth icon appear.
        Kayit.setBtDevice(tercihler, cihaz);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, cihaz);
        saniye();
        assertEquals("Yazıcı A", yazi(a, R.id.textViewSecilenBtCihazAdi));
        assertEquals(ADRES_A, yazi(a, R.id.textViewSecilenBtCihazAdresi));
        assertEquals(R.drawable.bt_connect_icon, simge(a));
        assertNotNull(((ImageView) a.findViewById(R.id.imageViewConnect)).getColorFilter());

        TabLayout sekmeler = a.findViewById(R.id.tablayoutConnectionType);
        // No saniye runs between a tab change and its checks, so the status and icon change at
        // once on selection. Only the WiFi tab clears the icon's color filter.
        sekmeler.getTabAt(1).select();
        assertEquals("USB yazıcı", yazi(a, R.id.textViewSecilenBtCihazAdi));
        assertEquals("Cihaz bağlı değil", yazi(a, R.id.textViewSecilenBtCihazAdresi));
        assertEquals(R.drawable.usb_icon, simge(a));
        sekmeler.getTabAt(2).select();
        assertEquals("Ağ yazıcısı", yazi(a, R.id.textViewSecilenBtCihazAdi));
        assertEquals(R.drawable.wifi_icon, simge(a));
        assertNull(((ImageView) a.findViewById(R.id.imageViewConnect)).getColorFilter());
    }

    @Test
    public void kagitBoyutuKaydedilirVeAciliştaGeriYuklenir() {
        // A saved width of 80 selects position 1 on opening; choosing position 0 saves 58 only
        // once the looper has idled.
        Kayit.setPaperWidth(tercihler, 80);
        MainActivity a = baslat();
        Spinner spinner = a.findViewById(R.id.spinner_paper_size);
        assertEquals(1, spinner.getSelectedItemPosition());
        spinner.setSelection(0);
        bosta();
        assertEquals(58, Kayit.getPaperWidth(tercihler));
    }

    /**
     * Clicks the menu button, takes the newest popup menu, calls its item listener directly and
     * requires it to report the click as handled. It returns the next started activity, which is
     * null if nothing was started.
     */
    private static Intent menudenSec(MainActivity a, int oge) {
        a.findViewById(R.id.button_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(oge)));
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void menuPaylasirWebSitesiniAcarVeGeriBildirimGonderir() {
        MainActivity a = baslat();
        Intent site = menudenSec(a, R.id.action_get_website);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.vendor.example/mobil-uygulama/", site.getDataString());

        // The feedback mail comes wrapped in another intent, and the SENDTO intent is read from
        // its EXTRA_INTENT extra.
        Intent geriBildirim = menudenSec(a, R.id.action_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, geriBildirim.getAction());
        assertEquals("info@vendor.example", geriBildirim.getData().getSchemeSpecificPart());

        Intent paylas = menudenSec(a, R.id.action_share_application);
        assertEquals(Intent.ACTION_CHOOSER, paylas.getAction());
        Intent metin = paylas.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, metin.getAction());
        assertTrue(metin.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/"));
        // After all three picks the activity is finishing.
        assertTrue(a.isFinishing());
    }

    @Test
    public void eslesmisCihazlarListelenirBluetoothKapaliysaSnackbarAcar() {
        eslesmisCihaz(ADRES_A, "Yazıcı A");
        MainActivity a = baslat();
        RecyclerView liste = a.findViewById(R.id.btPairRv);
        // Bluetooth is off at launch, so the list has no adapter and a Snackbar offers to turn
        // Bluetooth on.
        assertNull(liste.getAdapter());

        View ac = a.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Aç", ((TextView) ac).getText().toString());
        ac.performClick();
        assertTrue(adapter.isEnabled());

        saniye();
        // After a second of refresh the list holds the one paired device. A device paired later
        // shows only after the refresh button is pressed.
        assertEquals(1, liste.getAdapter().getItemCount());
        View satir = liste.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Yazıcı A", ((TextView) satir.findViewById(R.id.textViewCardBtDeviceName)).getText().toString());
        assertEquals(ADRES_A, ((TextView) satir.findViewById(R.id.textViewCardBtDeviceAddress)).getText().toString());

        eslesmisCihaz(ADRES_B, "Yazıcı B");
        a.findViewById(R.id.button_bluetooth_yenile).performClick();
        bosta();
        assertEquals(2, liste.getAdapter().getItemCount());
    }

    /**
     * Counts the messages waiting on the main looper through Robolectric's paused message queue.
     */
    private static int kuyruk() {
        return ((ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).internalGetSize();
    }

    @Test
    public void yenilemeDonguleriBirikmezEkranKapanincaDurur() {
        eslesmisCihaz(ADRES_A, "Yazıcı A");
        adapter.enable();
        ActivityController<MainActivity> ekran = Robolectric.buildActivity(MainActivity.class).setup();
        bosta();
        // The baseline is the number of waiting messages once the repeating refreshes are
        // scheduled. Redrawing the list must leave that number unchanged, or each redraw would
        // start another refresh loop.
        int donguler = kuyruk();
        ((RecyclerView) ekran.get().findViewById(R.id.btPairRv)).getAdapter().notifyDataSetChanged();
        bosta();
        assertEquals(donguler, kuyruk());

        adapter.disable();
        ekran.get().findViewById(R.id.button_bluetooth_yenile).performClick();
        ekran.destroy();
        // Five seconds of looper time lets any posted refresh run once more; the queue ends empty
        // only if none of them posts again after the screen is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, kuyruk());
    }
}
