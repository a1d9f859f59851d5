package com.torvolin.LiveCamera;

import androidx.fragment.app.Fragment;

// The help screen: how to watch the stream.
public class about_fragment extends Fragment {
    public about_fragment() {
        super(R.layout.about_fragment);
    }
}
