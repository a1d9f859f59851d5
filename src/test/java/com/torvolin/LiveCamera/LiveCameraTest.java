/*
 * Robolectric tests drive the real activity, fragments and service. The host Phone helper supplies
 * two fake cameras, granted permissions, a service created in the test process and a thread that
 * fills capture targets. Each test waits until the home screen's bound service reports streaming,
 * then clicks views and checks the UI, the request the fake session last received, or the bytes
 * served on a real local socket. Waits go through Phone.await, which idles the main looper between
 * polls so that posted connections and broadcasts run.
 */
package com.torvolin.LiveCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import javax.imageio.ImageIO;

// Also the start: with -Dseconds=N, start() runs N seconds on the stored port.
@RunWith(RobolectricTestRunner.class)
public class LiveCameraTest {
    /**
     * At zero, each test boots on a fresh free port; a positive value keeps the stored port and
     * keeps start() serving for that long.
     */
    long seconds = Long.getLong("seconds", 0);
    MainActivity activity;
    main_fragment home;

    @Before
    public void boot() throws Exception {
        Phone.boot(seconds > 0 ? null : Phone.freePort());
        activity = Phone.start();
        home = (main_fragment) Phone.screen(activity);
        // streaming turns true only once a capture session is configured, so this also waits for
        // the camera.
        Phone.await(() -> home.service != null && home.service.streaming);
    }

    @Test
    public void start() throws Exception {
        assertFalse(activity.getSupportActionBar().isShowing());
        // No request is made, since boot granted the camera and audio permissions.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // No Wi-Fi callback has fired yet, so the hotspot address shows.
        assertUrl("192.168.43.1", home);
        System.out.println(home.urlText.getText());
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        // Once audio is denied, a newly started activity asks for permission, and the test pins
        // its request code.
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
    public void settingsPortReachesHomeAndTheNextService() throws Exception {
        // Two clicks stop the service, as stopClosesTheCameraAndTheServer shows, so the new port
        // must reach a service created later.
        home.startStopButton.performClick();
        home.startStopButton.performClick();
        home.settingsButton.performClick();
        ShadowLooper.idleMainLooper();
        // Recreating on the settings screen checks that its single back stack entry survives.
        activity = Phone.activity.recreate().get();
        assertEquals(1, Phone.screen(activity).getChildFragmentManager().getBackStackEntryCount());
        EditTextPreference port = ((PreferenceFragmentCompat) Phone.screen(activity).getChildFragmentManager()
                .findFragmentById(R.id.settings)).findPreference("port");
        assertEquals(home.port, port.getText());
        port.setText(Phone.freePort());
        ((settings_fragment) Phone.screen(activity)).backButton.performClick();
        ShadowLooper.idleMainLooper();
        main_fragment again = (main_fragment) Phone.screen(activity);
        assertEquals(port.getText(), again.port);
        assertUrl("192.168.43.1", again);
        // The recreated and returned screens together leave a single registered network callback.
        assertEquals(1, shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        Phone.await(() -> again.service != null && again.service.streaming);
        // Connecting proves that the new service bound the port chosen in settings.
        new Socket("127.0.0.1", Integer.parseInt(again.port)).close();
    }

    @Test
    public void wifiOpensTheSystemSettings() {
        home.wifiButton.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void addressFollowsTheWifiNetwork() throws Exception {
        // The callback is invoked directly; it posts to the UI thread, hence the idle before each
        // check.
        shadowOf(activity.getSystemService(WifiManager.class).getConnectionInfo()).setInetAddress(InetAddress.getByName("127.0.0.7"));
        ConnectivityManager.NetworkCallback wifi = shadowOf(activity.getSystemService(ConnectivityManager.class))
                .getNetworkCallbacks().iterator().next();
        wifi.onAvailable(ShadowNetwork.newInstance(1));
        ShadowLooper.idleMainLooper();
        assertUrl("127.0.0.7", home);
        assertEquals("Address for this WiFi network", home.addressText.getText().toString());
        wifi.onLost(ShadowNetwork.newInstance(1));
        ShadowLooper.idleMainLooper();
        assertUrl("192.168.43.1", home);
    }

    static void assertUrl(String address, main_fragment home) {
        assertEquals("URL- http://" + address + ":" + home.port, home.urlText.getText().toString());
    }

    @Test
    public void startStreamsTheFilmedPicture() throws Exception {
        home.startStopButton.performClick();
        assertEquals("The service is started. Enter URL in browser Or Start the Client", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, home.flashButton.getVisibility());
        assertEquals(View.INVISIBLE, home.instructionText1.getVisibility());
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(home.port))) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Lines are read until a Content-Length header; then the blank line is skipped and
            // exactly that many bytes form the JPEG. The 10 second timeout fails the test instead
            // of letting it hang.
            for (int frames = 0; frames < 2; ) {
                String line = in.readLine();
                if (line.startsWith("Content-Length: ")) {
                    byte[] jpeg = new byte[Integer.parseInt(line.substring(16))];
                    in.readLine();
                    in.readFully(jpeg);
                    // 640 by 480 is the service's default ImageReader size.
                    assertLooksLike(Phone.picture(640, 480), jpeg);
                    frames++;
                }
            }
        }
    }

    @Test(expected = ConnectException.class)
    public void stopClosesTheCameraAndTheServer() throws Exception {
        home.startStopButton.performClick();
        home.startStopButton.performClick();
        assertEquals(View.VISIBLE, home.instructionText1.getVisibility());
        assertEquals(View.INVISIBLE, home.flashButton.getVisibility());
        // The fake session's close cleared the published request.
        assertNull(Phone.request);
        // With the server socket closed, the connection is refused, which is the expected
        // exception.
        new Socket("127.0.0.1", Integer.parseInt(home.port));
    }

    @Test
    public void zoomCropsTheSensorOnRelease() throws Exception {
        home.startStopButton.performClick();
        // 8 is the maximum digital zoom Phone gives each camera.
        Phone.await(() -> home.zoomSeekBar.getMax() == 8);
        home.zoomSeekBar.setProgress(4);
        shadowOf(home.zoomSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(home.zoomSeekBar);
        // This rectangle is what applyZoom gives for zoom 3 on Phone's 4000 by 3000 array.
        Phone.await(() -> new Rect(1334, 1000, 2666, 2000).equals(Phone.request.get(CaptureRequest.SCALER_CROP_REGION)));
    }

    @Test
    public void switchOpensTheFrontCameraThenTheBack() throws Exception {
        home.startStopButton.performClick();
        // Phone registers id 1 as front-facing and 0 as back-facing, so two clicks go to the front
        // camera, then the back.
        for (String id : new String[]{"1", "0"}) {
            home.switchCameraButton.performClick();
            Phone.await(() -> home.service.streaming && home.service.cameraId.equals(id));
        }
    }

    @Test
    public void flashTurnsTheTorchOnAndOff() throws Exception {
        home.startStopButton.performClick();
        // 2 and 0 are Camera2's FLASH_MODE_TORCH and FLASH_MODE_OFF.
        for (int mode : new int[]{2, 0}) {
            home.flashButton.performClick();
            Phone.await(() -> home.service.streaming && Phone.request.get(CaptureRequest.FLASH_MODE) == mode);
            assertEquals(mode == 2 ? R.drawable.flash_on : R.drawable.flash_off,
                    shadowOf(home.flashButton.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aNewScreenShowsTheStartedState() throws Exception {
        // A second activity over the still running service must report the started state.
        main_fragment again = (main_fragment) Phone.screen(Phone.start());
        Phone.await(() -> again.serviceState.equals("start"));
    }

    /**
     * Checks the centres of a 16 pixel grid starting at 8,8, letting each 8-bit channel differ by
     * up to 40 for JPEG and YUV rounding. For the default 2 by 2 picture, no sample sits on its
     * quadrant borders at 320 and 240.
     */
    static void assertLooksLike(BufferedImage expected, byte[] jpeg) throws Exception {
        BufferedImage actual = ImageIO.read(new ByteArrayInputStream(jpeg));
        for (int y = 8; y < expected.getHeight(); y += 16) {
            for (int x = 8; x < expected.getWidth(); x += 16) {
                for (int shift = 0; shift < 24; shift += 8) {
                    assertEquals(expected.getRGB(x, y) >> shift & 255, actual.getRGB(x, y) >> shift & 255, 40);
                }
            }
        }
    }
}
