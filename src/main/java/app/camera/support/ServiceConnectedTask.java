package app.camera.support;

import com.torvolin.LiveCamera.ExampleJobIntentService;

/**
 * Runs on the service's handler once a fragment is bound: the camera is released and opened
 * again, so that the stream is live.
 */
public class ServiceConnectedTask implements Runnable {
    private final ExampleJobIntentService service;

    public ServiceConnectedTask(ExampleJobIntentService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.releaseCamera();
        service.openCamera();
    }
}
