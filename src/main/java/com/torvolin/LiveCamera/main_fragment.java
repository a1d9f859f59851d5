/*
 * Drives the camera-streaming screen: it inflates the controls, starts and binds
 * ExampleJobIntentService, and mirrors the service's state in the UI. Once onServiceConnected
 * stores the service, the start/stop, switch-camera, flash and zoom handlers act on it directly
 * through its fields and its handler thread. The start/stop button flips serviceState between
 * "start" and "stop", records isServiceOn in default shared preferences and swaps which controls
 * are visible. A local broadcast receiver sets the zoom bar range when the service reports
 * camera_started, and it is live only between onStart and onStop. A Wi-Fi network callback lives
 * from onCreateView to onDestroyView.
 */
package com.torvolin.LiveCamera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.camera.support.MainFragmentData;
import app.camera.support.ServiceConnectedTask;
import app.camera.support.WifiNetworkCallback;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class main_fragment extends Fragment {
    /**
     * Flash toggle flipped by the flash button: 0 means off and 1 means torch.
     */
    public int flashState =0;
    public static String lastMessage= "";
    public TextureView previewTexture;
    public String port = "8080";
    /**
     * Holds either "start" or "stop". The start/stop button branches on it, and onServiceConnected
     * compares it with the service's streaming flag.
     */
    public String serviceState = "stop";
    /**
     * Set in onServiceConnected and cleared on disconnect or stop. The switch-camera, flash and
     * zoom handlers dereference it directly, so they depend on the service being bound.
     */
    public ExampleJobIntentService service = null;
    public TextView urlText,addressText;
    /**
     * Static copy of the selected CaptureRequest flash mode, written together with the service's
     * own flashMode.
     */
    public static int flashMode;
    public View rootView;
    public ImageButton startStopButton,settingsButton,flashButton,switchCameraButton,wifiButton,helpButton;
    /**
     * While true, the Wi-Fi button does not open the Wi-Fi settings.
     */
    public boolean clickBusy = false;
    public TextView instructionText1,instructionText2,instructionText3;
    public SeekBar zoomSeekBar;
    public Drawable currentDrawable;
    public AdView adView;
    public WifiNetworkCallback networkCallback;

    public main_fragment() {
        ByteBuffer.allocate(4).putInt(1).array();
        new MainFragmentData();
        new HandlerThread("Background");
    }

    /**
     * Converts WifiManager's int address into dotted form. The int holds the first octet in its
     * low byte, so writing it little-endian yields the bytes in address order: 0x0100A8C0 becomes
     * C0 A8 00 01, which is 192.168.0.1.
     */
    public static String getWifiIpAddress(main_fragment fragment) throws UnknownHostException {
        WifiManager wm = (WifiManager) fragment.getActivity().getApplicationContext().getSystemService
                (Context.WIFI_SERVICE);
        int ip = wm.getConnectionInfo().getIpAddress();
        byte[] b = ByteBuffer
                .allocate(Integer.SIZE / Byte.SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(ip)
                .array();
        return InetAddress.getByAddress(b).getHostAddress();
    }

    /**
     * Connects the bound service to the fragment. The binding is made at the end of onCreateView,
     * and again by the start/stop button when service is null.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ExampleJobIntentService.LocalBinder mLocalBinder = (ExampleJobIntentService.LocalBinder)binder;
            service = mLocalBinder.getServerInstance();
            // The service draws its preview into this fragment's TextureView, so the view is
            // handed over on every connection.
            service.textureView =previewTexture;

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The stored flag is only logged here; it does not change the flow.
            boolean isService = preferences.getBoolean("isServiceOn",false);
            Log.d("VideoProcessing", "onServiceConnected: isservice "+isService);

            // If the service is already streaming while the UI still shows the stop state, a
            // simulated click moves the UI into its start state. Because service is already
            // non-null, that click does not start or bind the service again.
            if(service.streaming==true && serviceState.equals("stop")){
                startStopButton.performClick();
            }
            // Further setup runs on the service's handler thread rather than on the main thread.
            service.handler.post(new ServiceConnectedTask(service));
            Log.d("TAG", "onServiceConnected: is happening ");

        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Acts only when the service is bound. The camera is released first and then reopened with
        // freshly read camera id, characteristics and preview size.
        if (service!=null){
            service.releaseCamera();

            CameraManager manager = (CameraManager) service.getSystemService(Context.CAMERA_SERVICE);
            Log.e("ExampleJobIntentService", "is camera open");

            try {
                service.cameraId = service.findCameraId(manager);

                service.cameraCharacteristics = manager.getCameraCharacteristics(service.cameraId);
                StreamConfigurationMap map = service.cameraCharacteristics
                        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // The first output size listed for SurfaceTexture becomes the preview size.
                service.previewSize = map.getOutputSizes(SurfaceTexture.class)[0];

                // Without camera permission the method returns before opening the camera or
                // creating the ImageReader.
                if (ContextCompat.checkSelfPermission(service, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED)
                    return;
                manager.openCamera(service.cameraId, service.sessionStateCallback, null);
                // The reader uses the service's imageWidth and imageHeight in YUV_420_888 and can
                // hold up to 10 images at once. Its frames go to imageListener on the service
                // handler.
                service.imageReader = ImageReader.newInstance(service.imageWidth, service.imageHeight,
                        ImageFormat.YUV_420_888, 10);
                service.imageReader.setOnImageAvailableListener(service.imageListener, service.handler);

            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            Log.e("ExampleJobIntentService", "openCamera X");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means UI updates arrive only while the
        // fragment is started.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                updateReceiver, new IntentFilter("music_button_clicked"));
    }

    @Override
    public void onStop() {
        super.onStop();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
    }
    public final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Intents without an update_ui_action extra are ignored.
            String action = intent.getStringExtra("update_ui_action");
            if (action == null) return;
            switch (action) {
                case "camera_started":
                    // The maximum digital zoom is stored in maxZoom as the upper bound checked
                    // on release. It is truncated to int for the bar, so a maximum of 8.0 gives
                    // progress 0..8.
                    zoomSeekBar.setMax((int) (service.maxZoom = service.cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)));
                    break;

            }
        }
    };

    @SuppressLint("MissingPermission")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        rootView = inflater.inflate(R.layout.main_fragment, container,false);
       // The flash button is bound to the view with id zoom. It and the switch-camera button stay
       // hidden until streaming starts.
       flashButton = rootView.findViewById(R.id.zoom);
       zoomSeekBar = rootView.findViewById(R.id.seekBar);
       urlText = rootView.findViewById(R.id.tvIP);
       addressText = rootView.findViewById(R.id.device);
       switchCameraButton = rootView.findViewById(R.id.switch_camera);
       switchCameraButton.setVisibility(View.INVISIBLE);
       flashButton.setVisibility(View.INVISIBLE);
       instructionText1 = rootView.findViewById(R.id.ins1);
       instructionText2 =  rootView.findViewById(R.id.ins2);
       instructionText3 =  rootView.findViewById(R.id.ins3);

        // The Mobile Ads SDK is initialized before the banner request below. The completion
        // callback does nothing.
        MobileAds.initialize(getActivity(), new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus status) {}
        });

        adView = rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);


        previewTexture = rootView.findViewById(R.id.texture);
       startStopButton = rootView.findViewById(R.id.star_stop);
       helpButton = rootView.findViewById(R.id.help);
        // The help and settings buttons navigate through the navigation graph actions from the
        // home destination.
        helpButton.setOnClickListener((v) -> androidx.navigation.Navigation.findNavController(v).navigate(R.id.action_navigation_home_to_about_fragment));
        switchCameraButton.setEnabled(false);
        zoomSeekBar.setVisibility(View.INVISIBLE);
        settingsButton = rootView.findViewById(R.id.settings);
        settingsButton.setOnClickListener((v) -> androidx.navigation.Navigation.findNavController(v).navigate(R.id.action_navigation_home_to_settings_fragment));

        wifiButton = rootView.findViewById(R.id.wifi);

        ConnectivityManager manager = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        @SuppressLint({"NewApi", "LocalSuppress"}) NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The callback is kept in networkCallback so onDestroyView can unregister the same
        // instance. The request limits it to Wi-Fi transport networks.
        manager.registerNetworkCallback(builder.build(), networkCallback = new WifiNetworkCallback(this));

        wifiButton.setOnClickListener((v) -> {
            if(!clickBusy) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent); // Show WiFi settings.
            }

        });
        // Requests camera, audio, Wi-Fi state, network state and foreground-service permissions
        // together when camera or audio is missing. Request code 1 is the one checked in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.FOREGROUND_SERVICE},
                    1);
        }
        // With readAgain false, defaults from R.xml.preferences are written only if they were
        // never applied before, so existing user values are kept.
        androidx.preference.PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);
        SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        port = preferences.getString("port", "8080");
       urlText.setText("URL- http://192.168.43.1:"+port);
       addressText.setText("Address for this Mobile Hotspot");

       //Defining onClickListener on startStopButton
       startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Stop branch: it unbinds before stopping the service, clears isServiceOn and service
            // so the next start binds again, and restores the idle controls.
            if(serviceState.equals("start")){
                Intent intent = new Intent(getActivity(), ExampleJobIntentService.class);
                getContext().unbindService(serviceConnection);
                previewTexture.setVisibility(View.INVISIBLE);
                getActivity().stopService(intent);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isServiceOn", false);
                editor.apply();
                service=null;
                serviceState = "stop";
                zoomSeekBar.setVisibility(View.INVISIBLE);
                Toast toast = Toast.makeText(getActivity(),
                        "The service is stopped. Press again to start", Toast.LENGTH_SHORT);
                // The toast's first child view is cast to TextView so its text can be enlarged to
                // size 25.
                TextView toastText = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                toastText.setTextSize(25);
                toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                currentDrawable = getResources().getDrawable(R.drawable.start);
                startStopButton.setImageDrawable(currentDrawable);
                wifiButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.VISIBLE);
                instructionText1.setVisibility(View.VISIBLE);
                instructionText2.setVisibility(View.VISIBLE);
                instructionText3.setVisibility(View.VISIBLE);
                flashButton.setVisibility(View.INVISIBLE);
                zoomSeekBar.setVisibility(View.INVISIBLE);
                switchCameraButton.setVisibility(View.INVISIBLE);
                startStopButton.setVisibility(View.VISIBLE);
                switchCameraButton.setEnabled(false);

            }
            else{
                // Start branch: the service is started and bound only when none is bound.
                // Otherwise the existing instance is reused.
                if(service==null){
                    Intent intent = new Intent(getContext(), ExampleJobIntentService.class);
                    getActivity().startService(intent);
                    getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                previewTexture.setVisibility(View.VISIBLE);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isServiceOn", true);
                editor.apply();
                serviceState = "start";
                zoomSeekBar.setVisibility(View.VISIBLE);
                Toast toast = Toast.makeText(getActivity(),
                        "The service is started. Enter URL in browser Or Start the Client",
                        Toast.LENGTH_SHORT);
                TextView toastText = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                toastText.setTextSize(25);
                toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
                toast.show();
                currentDrawable = getResources().getDrawable(R.drawable.stop);
                startStopButton.setImageDrawable(currentDrawable);
                wifiButton.setVisibility(View.INVISIBLE);
                settingsButton.setVisibility(View.INVISIBLE);
                helpButton.setVisibility(View.INVISIBLE);
                instructionText1.setVisibility(View.INVISIBLE);
                instructionText2.setVisibility(View.INVISIBLE);
                instructionText3.setVisibility(View.INVISIBLE);
                flashButton.setVisibility(View.VISIBLE);
                switchCameraButton.setVisibility(View.VISIBLE);
                startStopButton.setVisibility(View.VISIBLE);
                switchCameraButton.setEnabled(true);

            }
            startStopButton.setEnabled(true);
            }
        });
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //Code you want to execute when the progress changes.
                Log.d("VideoProcessing", "progress:" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //Code executed when starting changing progress.
                Log.d("VideoProcessing", "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Code executed when the progress change is complete
                Log.d("VideoProcessing", "onStartTrackingTouch");
                // Progress maps to zoom as progress/2 + 1, so progress 0 gives 1.0 and progress 4
                // gives 3.0. With maxZoom 8.0 the bar's top value 8 gives 5.0, which passes the
                // range check.
                int progress = seekBar.getProgress();
                if(service.streaming){
                    ExampleJobIntentService cameraService = service;
                    float delta = progress/2f;
                    Log.v("ExampleJobIntentService", "zoom( float delta ) -> " + delta);
                    float zoom = (float) (delta + 1.0);
                    Log.d("ExampleJobIntentService", "zoom: " + cameraService.maxZoom);
                    // Only apply zoom levels between 0 and the camera's maximum digital zoom.
                    if (!(zoom > cameraService.maxZoom) && !(zoom < 0f)) {
                        Log.v("ExampleJobIntentService", "zoom = " + zoom);
                        // The zoom is applied on the service's handler thread.
                        cameraService.handler.post(() -> cameraService.applyZoom(zoom));
                    }
                }
            }
        });
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Switching happens only while streaming. The camera is released, lensFacing
                // toggles between back and front, and openCamera reopens it with the new facing.
                if(service.streaming){
                        service.releaseCamera();
                        if(service.lensFacing== CameraCharacteristics.LENS_FACING_BACK){
                            service.lensFacing= CameraCharacteristics.LENS_FACING_FRONT;
                        }else {
                            service.lensFacing = CameraCharacteristics.LENS_FACING_BACK;
                        }
                        service.openCamera();

                }

            }
        });
        flashButton.setOnClickListener((View view)-> {
            // Flips flashState between 0 and 1 before the switch picks the matching icon and mode.
            if(flashState==0){
                flashState=1 ;
            }else if(flashState==1){
                flashState=0 ;
            }
            switch (flashState) {
                case 0:
                    flashButton.setImageDrawable(getResources().getDrawable(R.drawable.flash_off));
                    flashMode =CaptureRequest.FLASH_MODE_OFF;
                    // Both the static flashMode and the service's flashMode are set. While
                    // streaming, the camera is closed and reopened so the new mode is used.
                    service.flashMode=CaptureRequest.FLASH_MODE_OFF;
                    if(service.streaming){
                        service.releaseCamera();
                        service.openCamera();
                    }
                    break;
                case 1:
                    flashButton.setImageDrawable(getResources().getDrawable(R.drawable.flash_on));
                    flashMode =CaptureRequest.FLASH_MODE_TORCH;
                    service.flashMode=CaptureRequest.FLASH_MODE_TORCH;
                    if(service.streaming){
                        service.releaseCamera();
                        service.openCamera();
                    }
                    break;
            }
        });
        // The service is started and bound on every view creation, so onServiceConnected can bring
        // the UI in line with a stream that is already running.
        Intent intent = new Intent(getContext(), ExampleJobIntentService.class);
        getActivity().startService(intent);
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Removes the Wi-Fi callback registered in onCreateView, using the instance kept in
        // networkCallback.
        super.onDestroyView();
        ((ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The first two results are CAMERA and RECORD_AUDIO, in the order they were passed to
        // requestPermissions.
        if (requestCode == 1 && grantResults.length > 1) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            }
        }
    }
}
