/*
 * Holds the views of the private folder settings screen, where a passcode is changed through three
 * text fields and a button, and fingerprint login is toggled by a switch. All of them are found
 * once by id under a LinearLayout root.
 */
package com.evnotix.videoplayer.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import com.evnotix.videoplayer.R;

public final class ActivityPrivateFolderSettingsBinding {
    private final LinearLayout rootView;
    public final EditText editOldPasscode;
    public final EditText editNewPasscode;
    public final EditText editConfirmPasscode;
    public final Button btnChangePasscode;
    /**
     * This is android.widget.Switch, so the layout's widget must be that class or a subclass, or
     * the assignment throws ClassCastException.
     */
    public final Switch swFingerprint;

    private ActivityPrivateFolderSettingsBinding(LinearLayout rootView) {
        this.rootView = rootView;
        editOldPasscode = rootView.findViewById(R.id.edit_old_passcode);
        editNewPasscode = rootView.findViewById(R.id.edit_new_passcode);
        editConfirmPasscode = rootView.findViewById(R.id.edit_confirm_passcode);
        btnChangePasscode = rootView.findViewById(R.id.btn_change_passcode);
        swFingerprint = rootView.findViewById(R.id.sw_fingerprint);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityPrivateFolderSettingsBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent; the caller sets getRoot() as the content view.
        return new ActivityPrivateFolderSettingsBinding((LinearLayout) inflater.inflate(R.layout.activity_private_folder_settings, null, false));
    }
}
