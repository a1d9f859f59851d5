/*
 * Activity that only inflates the main layout, passed to its superclass constructor.
 */
package com.torvolin.LiveCamera;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    public MainActivity() {
        super(R.layout.activity_main);
    }
}
