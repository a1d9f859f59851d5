/*
 * Shows the settings screen. It inflates its layout, wires the back button to the home
 * destination, and hosts a SettingsFragment in the R.id.settings container through the child
 * fragment manager.
 */
package com.torvolin.LiveCamera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.camera.support.SettingsFragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.Navigation;

public class settings_fragment extends Fragment {

    public View rootView;
    public ImageButton backButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
rootView = inflater.inflate(R.layout.settings_fragment, container,false);
backButton = rootView.findViewById(R.id.back_button);
// The back button navigates to home through the navigation graph action rather than popping the
// back stack.
backButton.setOnClickListener((v)->Navigation.findNavController(v).navigate(R.id.action_settings_fragment_to_navigation_home));
FragmentManager manager= getChildFragmentManager();
// A new SettingsFragment is placed into the settings container when it holds none yet,
// through a transaction built on getChildFragmentManager().
if(manager.findFragmentById(R.id.settings)==null){
FragmentTransaction transaction=manager.beginTransaction();
// The child transaction fades in, and it is added to the child back stack without a name.
transaction.replace(R.id.settings,new SettingsFragment());
transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
transaction.addToBackStack(null);
transaction.commit();
}
        return rootView;
    }
}
