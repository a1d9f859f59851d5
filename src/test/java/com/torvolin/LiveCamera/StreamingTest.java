package com.torvolin.LiveCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.view.View;

import host.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.Socket;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
    main_fragment home;

    @Before
    public void startStreaming() throws Exception {
        Phone.boot(Phone.freePort());
        home = (main_fragment) Phone.screen(Phone.start());
        Phone.await(() -> home.service != null && home.service.streaming);
        home.startStopButton.performClick();
    }

    @Test
    public void startStreamsTheFilmedPicture() throws Exception {
        assertEquals("The service is started. Enter URL in browser Or Start the Client", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, home.flashButton.getVisibility());
        assertEquals(View.INVISIBLE, home.instructionText1.getVisibility());
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(home.port))) {
            socket.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            for (int frames = 0; frames < 2; ) {
                String line = in.readLine();
                if (line.startsWith("Content-Length: ")) {
                    byte[] jpeg = new byte[Integer.parseInt(line.substring(16))];
                    in.readLine();
                    in.readFully(jpeg);
                    assertLooksLike(Phone.picture(640, 480), jpeg);
                    frames++;
                }
            }
        }
    }

    @Test(expected = ConnectException.class)
    public void stopClosesTheCameraAndTheServer() throws Exception {
        home.startStopButton.performClick();
        assertEquals(View.VISIBLE, home.instructionText1.getVisibility());
        assertEquals(View.INVISIBLE, home.flashButton.getVisibility());
        assertNull(Phone.request);
        new Socket("127.0.0.1", Integer.parseInt(home.port));
    }

    @Test
    public void zoomCropsTheSensorOnRelease() throws Exception {
        Phone.await(() -> home.zoomSeekBar.getMax() == 8);
        home.zoomSeekBar.setProgress(4);
        shadowOf(home.zoomSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(home.zoomSeekBar);
        Phone.await(() -> new Rect(1334, 1000, 2666, 2000).equals(Phone.request.get(CaptureRequest.SCALER_CROP_REGION)));
    }

    @Test
    public void switchOpensTheFrontCameraThenTheBack() throws Exception {
        for (String id : new String[]{"1", "0"}) {
            home.switchCameraButton.performClick();
            Phone.await(() -> home.service.streaming && home.service.cameraId.equals(id));
        }
    }

    @Test
    public void flashTurnsTheTorchOnAndOff() throws Exception {
        for (int mode : new int[]{2, 0}) {
            home.flashButton.performClick();
            Phone.await(() -> home.service.streaming && Phone.request.get(CaptureRequest.FLASH_MODE) == mode);
            assertEquals(mode == 2 ? R.drawable.flash_on : R.drawable.flash_off,
                    shadowOf(home.flashButton.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aNewScreenShowsTheStartedState() throws Exception {
        main_fragment again = (main_fragment) Phone.screen(Phone.start());
        Phone.await(() -> again.serviceState.equals("start"));
        assertEquals(View.VISIBLE, again.flashButton.getVisibility());
    }

    @Test
    public void paddedRowsConvertToThePicture() throws Exception {
        assertLooksLike(Phone.picture(64, 32), ExampleJobIntentService.jpeg(Phone.planes(64, 32, 16), 64, 32));
    }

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
