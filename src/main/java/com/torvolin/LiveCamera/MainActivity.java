package com.torvolin.LiveCamera;

import androidx.appcompat.app.AppCompatActivity;

// The launcher: hosts the navigation graph, whose home is main_fragment.
public class MainActivity extends AppCompatActivity {
    public MainActivity() {
        super(R.layout.activity_main);
    }
}
