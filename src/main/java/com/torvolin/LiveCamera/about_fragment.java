/*
 * Fragment that only shows the about layout, passed to its superclass constructor.
 */
package com.torvolin.LiveCamera;

import androidx.fragment.app.Fragment;

public class about_fragment extends Fragment {
    public about_fragment() {
        super(R.layout.about_fragment);
    }
}
