/*
 * Both network events funnel into show, which posts its text changes to the UI thread because the
 * callbacks need not run on it.
 */
package app.camera.support;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;

import com.torvolin.LiveCamera.main_fragment;

import java.net.UnknownHostException;

// Shows the Wi-Fi address in the URL while a Wi-Fi network is available, else the hotspot one.
public class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final main_fragment fragment;

    public WifiNetworkCallback(main_fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAvailable(Network network) {
        show(true);
    }

    @Override
    public void onLost(Network network) {
        show(false);
    }

    private void show(boolean wifi) {
        Activity activity = fragment.getActivity();
        // A detached fragment has no activity to post to, so the event is dropped and the text
        // stays as it was.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            String address = "192.168.43.1";
            if (wifi) {
                try {
                    address = main_fragment.getWifiIpAddress(fragment);
                } catch (UnknownHostException e) {
                    // On a failed lookup the fixed hotspot address stays in the URL while the
                    // caption still reads WiFi.
                    e.printStackTrace();
                }
            }
            // The port shown is the fragment's own field, not one read from the service.
            fragment.urlText.setText("URL- http://" + address + ":" + fragment.port);
            fragment.addressText.setText(wifi ? "Address for this WiFi network" : "Address for this Mobile Hotspot");
        });
    }
}
