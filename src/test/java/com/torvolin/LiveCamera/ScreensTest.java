package com.torvolin.LiveCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Also the start: with -Dseconds=N, start keeps LiveCamera running N seconds on the stored port.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    long seconds = Long.getLong("seconds", 0);
    MainActivity activity;
    main_fragment home;

    @Before
    public void boot() throws Exception {
        Phone.boot(seconds > 0 ? null : Phone.freePort());
        activity = Phone.start();
        home = (main_fragment) Phone.screen(activity);
        Phone.await(() -> home.service != null && home.service.streaming);
    }

    @Test
    public void start() throws Exception {
        assertFalse(activity.getSupportActionBar().isShowing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("URL- http://192.168.43.1:" + home.port, home.urlText.getText().toString());
        System.out.println(home.urlText.getText() + " (on this machine: http://127.0.0.1:" + home.port + "/)");
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(1, shadowOf(Phone.start()).getLastRequestedPermission().requestCode);
    }

    @Test
    public void helpOpensAbout() {
        home.helpButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Phone.screen(activity) instanceof about_fragment);
    }

    @Test
    public void settingsPortIsUsedAtHomeAndByTheNextService() throws Exception {
        home.settingsButton.performClick();
        ShadowLooper.idleMainLooper();
        EditTextPreference port = ((PreferenceFragmentCompat) Phone.screen(activity).getChildFragmentManager()
                .findFragmentById(R.id.settings)).findPreference("port");
        assertEquals(home.port, port.getText());
        port.setText(Phone.freePort());
        ((settings_fragment) Phone.screen(activity)).backButton.performClick();
        ShadowLooper.idleMainLooper();
        main_fragment again = (main_fragment) Phone.screen(activity);
        Phone.await(() -> again.service != null && again.serviceState.equals("start"));
        assertEquals("URL- http://192.168.43.1:" + port.getText(), again.urlText.getText().toString());
        again.startStopButton.performClick();
        again.startStopButton.performClick();
        Phone.await(() -> again.service != null);
        new Socket("127.0.0.1", Integer.parseInt(port.getText())).close();
    }

    @Test
    public void wifiOpensTheSystemSettings() {
        home.wifiButton.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void addressFollowsTheWifiNetwork() throws Exception {
        shadowOf(activity.getSystemService(WifiManager.class).getConnectionInfo()).setInetAddress(InetAddress.getByName("127.0.0.7"));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
            ShadowLooper.idleMainLooper();
            assertEquals("URL- http://127.0.0.7:" + home.port, home.urlText.getText().toString());
            assertEquals("Address for this WiFi network", home.addressText.getText().toString());
            callback.onLost(ShadowNetwork.newInstance(1));
            ShadowLooper.idleMainLooper();
            assertEquals("URL- http://192.168.43.1:" + home.port, home.urlText.getText().toString());
        }
    }
}
