/*
 * Holds the views of the private-folder authenticate layout, whose outer FrameLayout is what
 * getRoot() returns.
 */
package com.evnotix.videoplayer.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import com.evnotix.videoplayer.R;

public final class ActivityPrivateAuthenticateBinding {
    /**
     * The name carries an underscore because the public field rootView is the inner LinearLayout
     * with id root_view, not the layout's root.
     */
    private final FrameLayout rootView_;
    public final Button btnClose;
    public final Button btnWatch;
    public final LinearLayout btnWatch2;
    public final LinearLayout rootView;
    public final ProgressBar intCheck;

    private ActivityPrivateAuthenticateBinding(FrameLayout root) {
        this.rootView_ = root;
        btnClose = root.findViewById(R.id.btn_close);
        btnWatch = root.findViewById(R.id.btn_watch);
        btnWatch2 = root.findViewById(R.id.btn_watch2);
        rootView = root.findViewById(R.id.root_view);
        intCheck = root.findViewById(R.id.int_check);
    }

    public FrameLayout getRoot() {
        return rootView_;
    }

    public static ActivityPrivateAuthenticateBinding inflate(LayoutInflater inflater) {
        // The layout's root must be a FrameLayout for this cast to succeed.
        return new ActivityPrivateAuthenticateBinding((FrameLayout) inflater.inflate(R.layout.activity_private_authenticate, null, false));
    }
}
