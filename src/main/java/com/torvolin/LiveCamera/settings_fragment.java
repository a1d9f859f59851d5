package com.torvolin.LiveCamera;

import a.a.a.a.a_2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.camera.support.SettingsFragment;

import b.l.d.r;
import b.l.d.z;

public class settings_fragment extends Fragment {

    public View rootView;
    public ImageButton backButton;
    @Override
    public void b(Bundle savedInstanceState) {

        super.b(savedInstanceState);
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
rootView = inflater.inflate(R.layout.settings_fragment, container,false);
backButton = rootView.findViewById(R.id.back_button);
// Back goes to the home screen through the navigation action.
backButton.setOnClickListener((v)->a_2.a(v).b(R.id.action_settings_fragment_to_navigation_home));
r manager= i();
// A new SettingsFragment is placed into the settings container each time the view is created,
// through a transaction built on i().
z transaction=new b.l.d.a_2(manager);
transaction.a(R.id.settings,new SettingsFragment());
transaction.f_3=4099;
transaction.a((String) null);
transaction.b();
        return rootView;
    }
}
