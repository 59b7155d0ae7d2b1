/*
 * Holds the passcode screen's title, passcode field and unlock button, found by id under a
 * LinearLayout root. NowAuthenticateActivity inflates it and sets getRoot() as its content.
 */
package com.evnotix.videoplayer.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.evnotix.videoplayer.R;

public final class ActivityNowAuthenticateBinding {
    private final LinearLayout rootView;
    public final TextView tvTitle;
    public final EditText editPasscode;
    public final Button btnUnlock;

    private ActivityNowAuthenticateBinding(LinearLayout rootView) {
        this.rootView = rootView;
        tvTitle = rootView.findViewById(R.id.tv_title);
        editPasscode = rootView.findViewById(R.id.edit_passcode);
        btnUnlock = rootView.findViewById(R.id.btn_unlock);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityNowAuthenticateBinding inflate(LayoutInflater inflater) {
        // With no parent, the XML root's layout_ attributes are not turned into layout parameters.
        return new ActivityNowAuthenticateBinding((LinearLayout) inflater.inflate(R.layout.activity_now_authenticate, null, false));
    }
}
