/*
 * Lets the user change the numeric private-folder passcode and toggle fingerprint login. The
 * change button requires all three fields, checks the old entry against the stored passcode, then
 * checks that the new and confirm entries match. Only after both checks pass does it store the new
 * value and clear the fields. The fingerprint switch is set from storage and writes its state back
 * on every change.
 */
package com.evnotix.videoplayer.privateFolder

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.MediaBaseActivity
import com.evnotix.videoplayer.core.NixonUtils
import com.evnotix.videoplayer.databinding.ActivityPrivateFolderSettingsBinding

class PrivateFolderSettings : MediaBaseActivity() {
    lateinit var binding: ActivityPrivateFolderSettingsBinding
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPrivateFolderSettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnChangePasscode.setOnClickListener { v: View? ->
            if (TextUtils.isEmpty(binding.editOldPasscode.text)
                || TextUtils.isEmpty(binding.editNewPasscode.text)
                || TextUtils.isEmpty(binding.editConfirmPasscode.text)
            ) {
                NixonUtils.showToast(this, R.string.all_required)
                return@setOnClickListener
            }
            val oldPasscode = NixonUtils.getPasscode(this)
            // Entries are parsed to Int, so 0123 and 123 count as the same passcode.
            val oldInput = binding.editOldPasscode.text.toString().toInt()
            val newPasscode = binding.editNewPasscode.text.toString().toInt()
            val confirmPasscode = binding.editConfirmPasscode.text.toString().toInt()
            // The old passcode is checked first. A mismatch marks only that field, and nothing is
            // stored.
            if (oldPasscode != oldInput) {
                binding.editOldPasscode.error = getString(R.string.title_error)
                return@setOnClickListener
            }
            // Example: a new entry of 1234 with a confirm entry of 1243 sets the error on the
            // confirm field and returns.
            if (newPasscode != confirmPasscode) {
                binding.editConfirmPasscode.error = getString(R.string.title_error)
                return@setOnClickListener
            }
            NixonUtils.storePasscode(this, newPasscode)
            NixonUtils.showToast(this, R.string.success)
            // The fields are cleared only on success, so a failed attempt leaves the entries in
            // place for correction.
            binding.editOldPasscode.text.clear()
            binding.editNewPasscode.text.clear()
            binding.editConfirmPasscode.text.clear()
        }
        binding.swFingerprint.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            NixonUtils.storeFingerPrintLogin(this, isChecked)
        }

        // The listener is attached before this assignment. If the stored value differs from the
        // layout default, the listener fires once and writes the same value back.
        binding.swFingerprint.isChecked = NixonUtils.getFingerPrintLogin(this)
    }
}
