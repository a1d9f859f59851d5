// Host part, not the app: plays what Robolectric leaves out of a phone.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;
import android.widget.ToastPresenter;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.torvolin.LiveCamera.ExampleJobIntentService;
import com.torvolin.LiveCamera.MainActivity;
import com.torvolin.LiveCamera.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

public class Phone {
    // The open session's repeating request, else null.
    public static volatile CaptureRequest request;
    private static BufferedImage picture;

    static {
        Thread film = new Thread(Phone::film);
        film.setDaemon(true);
        film.start();
    }

    public static void boot(String port) throws IOException {
        Services.turnOff();
        request = null;
        // A new process: no receivers of an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        picture = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(0, 0, 2, 2, new int[]{0xff8000, 0x2060ff, 0xffffff, 0x208020}, 0, 2);
        if (System.getProperty("frame") != null) picture = ImageIO.read(new File(System.getProperty("frame")));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        camera(app, "0", CameraCharacteristics.LENS_FACING_BACK);
        camera(app, "1", CameraCharacteristics.LENS_FACING_FRONT);
        if (port != null) PreferenceManager.getDefaultSharedPreferences(app).edit().putString("port", port).commit();
    }

    private static void camera(Context context, String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadowOf(context.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    public static String freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    public static ActivityController<MainActivity> activity;

    public static MainActivity start() {
        return (activity = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
        }
    }

    public static BufferedImage picture(int width, int height) {
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaled.createGraphics().drawImage(picture, 0, 0, width, height, null);
        return scaled;
    }

    private static Image.Plane[] planes(int width, int height) {
        BufferedImage frame = picture(width, height);
        byte[] y = new byte[width * height], uv = new byte[width * height / 2];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = frame.getRGB(i, j), r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                y[j * width + i] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);
                if (i % 2 == 0 && j % 2 == 0) {
                    uv[j / 2 * width + i] = (byte) (128 - 0.169 * r - 0.331 * g + 0.5 * b);
                    uv[j / 2 * width + i + 1] = (byte) (128 + 0.5 * r - 0.419 * g - 0.081 * b);
                }
            }
        }
        return new Image.Plane[]{plane(ByteBuffer.wrap(y), width, 1), plane(ByteBuffer.wrap(uv), width, 2),
                plane(ByteBuffer.wrap(uv, 1, uv.length - 1).slice(), width, 2)};
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }

    private static void film() {
        while (true) {
            CaptureRequest now = request;
            if (now != null) {
                for (Surface surface : now.getTargets()) {
                    try {
                        surface.unlockCanvasAndPost(surface.lockCanvas(null));
                    } catch (RuntimeException closed) {
                    }
                }
            }
            try {
                Thread.sleep(66);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class Services extends ShadowContextImpl {
        private static ServiceController<ExampleJobIntentService> service;

        private static ExampleJobIntentService running() {
            if (service == null) {
                service = Robolectric.buildService(ExampleJobIntentService.class);
                service.create();
            }
            return service.get();
        }

        // Created and connected later, on the main thread.
        @Implementation
        protected ComponentName startService(Intent intent) {
            // Only creates the service, on a later main-looper turn, and returns the intent's
            // component; unlike Android, it never calls onStartCommand.
            new Handler(Looper.getMainLooper()).post(Services::running);
            return intent.getComponent();
        }

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // Ignores flags and always returns true; every bind calls onBind again, whereas
            // Android hands later clients the binder cached from the first call.
            new Handler(Looper.getMainLooper()).post(
                    () -> connection.onServiceConnected(intent.getComponent(), running().onBind(intent)));
            return true;
        }

        @Implementation
        protected boolean stopService(Intent intent) {
            // Destroys the service at once even while connections are bound, and returns true even
            // when none ran; Android keeps a bound service until it is unbound and returns false
            // when none was running.
            turnOff();
            return true;
        }

        static void turnOff() {
            if (service != null) service.destroy();
            service = null;
        }
    }

    @Implements(Toast.class)
    public static class Toasts extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            toast.setView(ToastPresenter.getTextToastView(context, text));
            return toast;
        }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        private CaptureRequest last;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest next, CameraCaptureSession.CaptureCallback callback,
                Handler handler) throws CameraAccessException {
            // Unlike the real session, also publishes each request in Phone.request, which the
            // film thread and the tests read.
            request = last = next;
            return super.setRepeatingRequest(next, callback, handler);
        }

        @Implementation
        protected void close() {
            // Clears Phone.request only if this session set it last, so closing an old session
            // leaves a newer one's request in place.
            if (request == last) request = null;
            super.close();
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Film extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            // Builds fresh planes from the test picture on every call instead of returning the
            // image's own buffers.
            return planes(getWidth(), getHeight());
        }
    }
}
