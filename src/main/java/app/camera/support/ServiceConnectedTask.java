/*
 * Holds one service so that a camera restart on it can be posted as a task.
 */
package app.camera.support;

import com.torvolin.LiveCamera.ExampleJobIntentService;

// Runs on the service's handler once bound: the camera is opened again, so the stream is live.
public class ServiceConnectedTask implements Runnable {
    private final ExampleJobIntentService service;

    public ServiceConnectedTask(ExampleJobIntentService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Release comes first so that onConfigured drops any session still arriving for the old
        // device.
        service.releaseCamera();
        service.openCamera();
    }
}
