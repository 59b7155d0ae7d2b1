/*
 * Decides at creation whether a passcode exists, with a stored -1 meaning none. It then routes the
 * unlock button either to checking that passcode or to a two-step setting, which holds the first
 * entry in newPasscode until a second entry matches it. Every success, including the fingerprint
 * prompt, goes through openFolder. openFolder opens PrivateFolderSettings and finishes this
 * screen, so back does not return here.
 */
package com.evnotix.videoplayer.privateFolder

import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.MediaBaseActivity
import com.evnotix.videoplayer.core.NixonUtils
import com.evnotix.videoplayer.databinding.ActivityNowAuthenticateBinding

/**
 * The private folder's passcode screen. With no passcode stored the user sets one, entered twice;
 * otherwise the stored one, or the fingerprint when that login is on, lets the user in.
 */
class NowAuthenticateActivity : MediaBaseActivity() {
    lateinit var binding: ActivityNowAuthenticateBinding
    // The first entry of a new passcode, waiting for its confirmation.
    private var newPasscode: Int? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNowAuthenticateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Read once here, and the button keeps this choice for the activity's whole life.
        val hasPasscode = NixonUtils.getPasscode(this) != -1
        binding.tvTitle.setText(if (hasPasscode) R.string.enter_passcode else R.string.set_passcode)
        binding.btnUnlock.setOnClickListener { if (hasPasscode) unlock() else setPasscode() }
        // android.hardware.biometrics.BiometricPrompt exists only from API 28 (P). Older devices
        // therefore use only the passcode.
        if (hasPasscode && NixonUtils.getFingerPrintLogin(this)
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ) {
            showBiometricPrompt()
        }
    }

    /**
     * Empty text, non-digit text such as "12a", or a value beyond Int range gives null.
     */
    private fun input(): Int? = binding.editPasscode.text.toString().toIntOrNull()

    private fun unlock() {
        val passcode = input()
        // A null entry is treated like a wrong passcode.
        if (passcode == null || passcode != NixonUtils.getPasscode(this)) {
            binding.editPasscode.error = getString(R.string.wrong_passcode)
            return
        }
        openFolder()
    }

    private fun setPasscode() {
        val passcode = input()
        if (passcode == null) {
            binding.editPasscode.error = getString(R.string.all_required)
            return
        }
        // The field is cleared before every branch, so each step starts empty.
        binding.editPasscode.text.clear()
        val first = newPasscode
        // Entering 1234 and then 1234 stores the passcode. Entering 1234 and then 4321 goes back
        // to the first step.
        if (first == null) {
            newPasscode = passcode
            binding.tvTitle.setText(R.string.confirm_passcode)
        } else if (first != passcode) {
            // A mismatch starts the setting over.
            newPasscode = null
            binding.tvTitle.setText(R.string.set_passcode)
            binding.editPasscode.error = getString(R.string.passcodes_differ)
        } else {
            NixonUtils.storePasscode(this, passcode)
            NixonUtils.showToast(this, R.string.success)
            openFolder()
        }
    }

    private fun openFolder() {
        startActivity(Intent(this, PrivateFolderSettings::class.java))
        // Finishing removes the passcode screen from the back stack.
        finish()
    }

    private fun showBiometricPrompt() {
        // Cancelling the prompt leaves the passcode entry.
        BiometricPrompt.Builder(this)
            .setTitle(getString(R.string.fingerprint_login))
            .setNegativeButton(getString(R.string.use_passcode), mainExecutor) { _, _ -> }
            .build()
            .authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                // Only success is handled; errors and failed attempts leave passcode entry
                // available.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    openFolder()
                }
            })
    }
}
