/*
 * Robolectric tests of the private folder lock. PrivateAuthenticateActivity only forwards to
 * NowAuthenticateActivity. That screen either takes a new passcode typed twice or checks the one
 * stored through NixonUtils, may offer a biometric prompt, and on success starts
 * PrivateFolderSettings. The settings screen changes the passcode and the fingerprint switch. Each
 * test reads the outcome from the started intent, the field errors or what NixonUtils reads back.
 */
package com.evnotix.videoplayer.privateFolder

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.NixonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrivateFolderTest {
    /**
     * The application context, which the activities share, so NixonUtils reads the passcode they
     * stored.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    private val folder = PrivateFolderSettings::class.java.name

    /**
     * Class name of the next activity the given one started, or null if none was started; each
     * call consumes that intent, so a later call sees only newer starts.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    private fun passcodeScreen() = Robolectric.buildActivity(NowAuthenticateActivity::class.java).setup().get()

    /**
     * Types the code and presses unlock, as a user would.
     */
    private fun NowAuthenticateActivity.enter(code: String) {
        binding.editPasscode.setText(code)
        binding.btnUnlock.performClick()
    }

    @Test
    fun gateLeadsToThePasscodeScreen() {
        val gate = Robolectric.buildActivity(PrivateAuthenticateActivity::class.java).setup().get()
        assertEquals(NowAuthenticateActivity::class.java.name, started(gate))
        assertTrue(gate.isFinishing)
    }

    @Test
    fun firstPasscodeIsEnteredTwice() {
        val screen = passcodeScreen()
        // An empty entry sets an error on the field.
        screen.enter("")
        assertNotNull(screen.binding.editPasscode.error)
        // Two different entries store nothing: getPasscode still gives -1 and no activity starts.
        screen.enter("12")
        screen.enter("13")
        assertEquals(-1, NixonUtils.getPasscode(context))
        assertNull(started(screen))
        // The same code typed twice is stored as the number 1234 and opens the folder.
        screen.enter("1234")
        screen.enter("1234")
        assertEquals(1234, NixonUtils.getPasscode(context))
        assertEquals(folder, started(screen))
    }

    @Test
    fun storedPasscodeLetsInOnlyWhenRight() {
        NixonUtils.storePasscode(context, 4321)
        val screen = passcodeScreen()
        // The error is cleared before each try so that every wrong entry must set it again itself;
        // both an empty code and a wrong code fail without starting anything.
        for (wrong in listOf("", "1111")) {
            screen.binding.editPasscode.error = null
            screen.enter(wrong)
            assertNotNull(screen.binding.editPasscode.error)
            assertNull(started(screen))
        }
        screen.enter("4321")
        assertEquals(folder, started(screen))
    }

    @Test
    fun fingerprintLoginOffersTheBiometricPrompt() {
        NixonUtils.storePasscode(context, 1)
        NixonUtils.storeFingerPrintLogin(context, true)
        val screen = passcodeScreen()
        // No button is pressed, so the prompt comes up on its own when a passcode exists and
        // fingerprint login is on; a successful session opens the folder once the looper runs.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(folder, started(screen))
    }

    @Test
    fun changingThePasscodeAndFingerprintLogin() {
        NixonUtils.storePasscode(context, 1111)
        val settings = Robolectric.buildActivity(PrivateFolderSettings::class.java).setup().get()
        val b = settings.binding
        // Fills the three fields, presses change, and idles so that any toast the handler posts
        // has been shown.
        fun change(old: String, new: String, confirm: String) {
            b.editOldPasscode.setText(old)
            b.editNewPasscode.setText(new)
            b.editConfirmPasscode.setText(confirm)
            b.btnChangePasscode.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // In order: a blank field toasts all_required, a wrong old code errors on the old field,
        // and a mismatched confirmation errors on the confirm field and keeps 1111; only a
        // complete, matching set stores 2.
        change("1111", "", "2")
        assertEquals(settings.getString(R.string.all_required), ShadowToast.getTextOfLatestToast())
        change("9", "2", "2")
        assertNotNull(b.editOldPasscode.error)
        change("1111", "2", "3")
        assertNotNull(b.editConfirmPasscode.error)
        assertEquals(1111, NixonUtils.getPasscode(context))
        change("1111", "2", "2")
        assertEquals(2, NixonUtils.getPasscode(context))

        // Setting the switch alone saves the fingerprint preference; no button press is needed.
        b.swFingerprint.isChecked = true
        assertTrue(NixonUtils.getFingerPrintLogin(context))
    }
}
