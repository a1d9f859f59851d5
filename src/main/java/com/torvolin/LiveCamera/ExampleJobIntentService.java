/*
 * Camera frames go from a camera opened by openCamera into an ImageReader whose listener runs on
 * the service's handler thread. It turns each YUV image into a JPEG and stores it in one volatile
 * field, and one thread per HTTP client polls that field and writes each new frame. In-process
 * callers get the service through LocalBinder and restart the camera with releaseCamera, then
 * openCamera. onDestroy closes the camera, then the server socket, which ends the accept loop and
 * every client loop, then the handler's looper.
 */
package com.torvolin.LiveCamera;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

// Streams the camera as JPEGs in one multipart/x-mixed-replace response to each HTTP client.
public class ExampleJobIntentService extends Service {
    public TextureView textureView;
    /**
     * True only from a configured session until the next releaseCamera; it is written on the
     * handler thread and read elsewhere.
     */
    public volatile boolean streaming;
    /**
     * Looper of the thread started in onCreate; image conversion and all session work run on it.
     */
    public Handler handler;
    public String cameraId;
    public CameraCharacteristics cameraCharacteristics;
    public Size previewSize;
    public ImageReader imageReader;
    public int imageWidth = 640, imageHeight = 480;
    public float maxZoom = 1;
    public int lensFacing = CameraCharacteristics.LENS_FACING_BACK;
    /**
     * Read only when onOpened builds the request, so a change needs the camera reopened.
     */
    public int flashMode;
    private ServerSocket server;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private CaptureRequest.Builder request;
    /**
     * Each image yields a new array, so client threads spot a new frame by reference.
     */
    private volatile byte[] frame;

    public class LocalBinder extends Binder {
        public ExampleJobIntentService getServerInstance() {
            return ExampleJobIntentService.this;
        }
    }

    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread("Camera");
        thread.start();
        handler = new Handler(thread.getLooper());
        try {
            // If the port cannot be bound, server stays null and no accept thread starts.
            server = new ServerSocket(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("port", "8080")));
            new Thread(this::serve).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        releaseCamera();
        try {
            // Closing makes accept throw, which ends serve, and makes each client loop see
            // isClosed.
            if (server != null) server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        handler.getLooper().quitSafely();
    }

    private void serve() {
        try {
            while (true) {
                Socket client = server.accept();
                new Thread(() -> stream(client)).start();
            }
        } catch (IOException closed) {
        }
    }

    private void stream(Socket client) {
        try (Socket socket = client) {
            // One read of up to 8192 bytes consumes the request without parsing it, so any path
            // gets the stream.
            socket.getInputStream().read(new byte[8192]);
            OutputStream out = socket.getOutputStream();
            out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".getBytes());
            byte[] sent = null;
            while (!server.isClosed()) {
                byte[] jpeg = frame;
                // Polling every 20 ms, each frame is sent at most once per client; a failed write
                // means the client left and ends the thread.
                if (jpeg != null && jpeg != sent) {
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                            + "\r\n\r\n").getBytes());
                    out.write(jpeg);
                    out.write("\r\n".getBytes());
                    out.flush();
                    sent = jpeg;
                }
                Thread.sleep(20);
            }
        } catch (IOException | InterruptedException gone) {
        }
    }

    /**
     * acquireLatestImage skips older queued images, and closing the image frees its slot among the
     * reader's 10. A reader closed by releaseCamera throws IllegalStateException, which is
     * swallowed.
     */
    public ImageReader.OnImageAvailableListener imageListener = reader -> {
        try (Image image = reader.acquireLatestImage()) {
            if (image != null) frame = jpeg(image.getPlanes(), image.getWidth(), image.getHeight());
        } catch (IllegalStateException closed) {
        }
    };

    // YUV_420_888 planes to JPEG.
    private static byte[] jpeg(Image.Plane[] planes, int width, int height) {
        // Full-range BT.601 conversion, with each U and V sample serving a 2 by 2 pixel block.
        // Example: luma 128, U 128 and V 178 give u 0 and v 50, so red is 198, green 92 and blue
        // 128.
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = sample(planes[0], x, y);
                int u = sample(planes[1], x / 2, y / 2) - 128, v = sample(planes[2], x / 2, y / 2) - 128;
                argb[y * width + x] = 0xff000000 | clamp(luma + 1.402 * v) << 16
                        | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static int sample(Image.Plane plane, int x, int y) {
        // An absolute get leaves the buffer position alone, and masking maps the signed byte to
        // 0..255. Example: row stride 640, pixel stride 2, x 3 and y 1 read index 646.
        return plane.getBuffer().get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xff;
    }

    private static int clamp(double value) {
        // Clamps, then truncates: 255.9 gives 255, -3 gives 0, 92.3 gives 92.
        return (int) Math.max(0, Math.min(255, value));
    }

    public CameraDevice.StateCallback sessionStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice device) {
            camera = device;
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(imageReader.getSurface());
            if (textureView != null && textureView.isAvailable()) {
                SurfaceTexture texture = textureView.getSurfaceTexture();
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                surfaces.add(new Surface(texture));
            }
            try {
                request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // Each target must also be a session surface, so both use the same list.
                for (Surface surface : surfaces) request.addTarget(surface);
                request.set(CaptureRequest.FLASH_MODE, flashMode);
                device.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                    @Override
                    public void onConfigured(CameraCaptureSession configured) {
                        // A releaseCamera or a newer open since then has changed camera, so this
                        // late session is ignored.
                        if (camera != device) return;
                        session = configured;
                        repeat();
                        streaming = true;
                        LocalBroadcastManager.getInstance(ExampleJobIntentService.this).sendBroadcast(
                                new Intent("music_button_clicked").putExtra("update_ui_action", "camera_started"));
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession failed) {
                    }
                }, handler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            device.close();
        }

        @Override
        public void onError(CameraDevice device, int error) {
            device.close();
        }
    };

    /**
     * Returns the first id whose lens faces lensFacing, else null; == unboxes facing, so values
     * are compared.
     */
    public String findCameraId(CameraManager manager) throws CameraAccessException {
        for (String id : manager.getCameraIdList()) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == lensFacing) return id;
        }
        return null;
    }

    public void openCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraId = findCameraId(manager);
            cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
            previewSize = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(SurfaceTexture.class)[0];
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED)
                return;
            // A null handler routes the callbacks through the calling thread's looper, so onOpened
            // cannot run before imageReader is created below.
            manager.openCamera(cameraId, sessionStateCallback, null);
            // Frames are 640 by 480 unless the size fields change before this call, with at most
            // 10 images held at once.
            imageReader = ImageReader.newInstance(imageWidth, imageHeight, ImageFormat.YUV_420_888, 10);
            imageReader.setOnImageAvailableListener(imageListener, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    public void releaseCamera() {
        // frame keeps its last JPEG, so connected clients simply get nothing new until a restart.
        streaming = false;
        if (session != null) session.close();
        if (camera != null) camera.close();
        if (imageReader != null) imageReader.close();
        // With these null, applyZoom does nothing and onConfigured ignores the closed device's
        // session.
        session = null;
        camera = null;
        imageReader = null;
    }

    // Crops the sensor's active array by 1/zoom about its centre.
    public void applyZoom(float zoom) {
        if (session == null) return;
        Rect sensor = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Example: a 4000 by 3000 array at zoom 3 gives halves of 666 and 500, so the crop runs
        // from 1334,1000 to 2666,2000. The crop stays on the builder until the camera reopens.
        int halfWidth = (int) (sensor.width() / zoom / 2), halfHeight = (int) (sensor.height() / zoom / 2);
        request.set(CaptureRequest.SCALER_CROP_REGION, new Rect(sensor.centerX() - halfWidth,
                sensor.centerY() - halfHeight, sensor.centerX() + halfWidth, sensor.centerY() + halfHeight));
        repeat();
    }

    private void repeat() {
        try {
            session.setRepeatingRequest(request.build(), null, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
