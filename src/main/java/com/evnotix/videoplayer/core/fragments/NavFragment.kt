/*
 * Builds the navigation panel: a night-mode switch and four buttons. The switch stores "light" or
 * "dark" under the theme key in the default shared preferences and then reapplies the theme
 * through MediaBaseActivity. Clicks on the buttons are forwarded to the host context if it
 * implements View.OnClickListener, which is captured in onAttach. The status-saver button is
 * hidden when NixonUtils.android11() returns true.
 */
package com.evnotix.videoplayer.core.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Switch
import androidx.preference.PreferenceManager
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.MediaBaseActivity
import com.evnotix.videoplayer.core.NixonUtils
import com.evnotix.videoplayer.tabVision.VisionBaseFragment

class NavFragment : VisionBaseFragment() {

    /**
     * Stays null when the host context does not implement the interface, and button clicks are
     * then ignored.
     */
    var onClickListener: View.OnClickListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onClickListener = context as? View.OnClickListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val sw = view.findViewById<Switch>(R.id.sw_night_mode)
        // Checked means "light" and unchecked means "dark"; commit writes the value synchronously
        // before setTheme is called.
        sw.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                    .putString(context?.getString(R.string.key_theme), "light")?.commit()
                context?.let { MediaBaseActivity.setTheme(it) }
            } else {
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                    .putString(context?.getString(R.string.key_theme), "dark")?.commit()
                context?.let { MediaBaseActivity.setTheme(it) }
            }
        }
        // The listener is already registered, so the assignments below run it whenever they change
        // the switch's state.
        val theme = PreferenceManager.getDefaultSharedPreferences(requireContext())
            .getString(context?.getString(R.string.key_theme), "system")

        theme?.let {
            // "system" is shown unchecked, the same as "dark"; any other stored value leaves the
            // switch as it is.
            when(theme){
                "light" -> sw.isChecked = true
                "dark" -> sw.isChecked = false
                "system" -> sw.isChecked = false
            }
        }

        // All four buttons forward the clicked view itself, so the host tells them apart by view
        // id.
        view.findViewById<View>(R.id.btn_equalizer).setOnClickListener {
            onClickListener?.onClick(it)
        }

        view.findViewById<View>(R.id.btn_status_saver).setOnClickListener {
            onClickListener?.onClick(it)
        }

        view.findViewById<View>(R.id.btn_secure_folder).setOnClickListener {
            onClickListener?.onClick(it)
        }

        view.findViewById<View>(R.id.btn_me).setOnClickListener {
            onClickListener?.onClick(it)
        }

        if (NixonUtils.android11())
            view.findViewById<View>(R.id.btn_status_saver).visibility = View.GONE
    }

    override fun getLayout(): Int {
        return R.layout.nav_layout
    }
}
