/*
 * Base for fragments that only name a layout. onCreateView inflates that layout without attaching
 * it to the container, and canGoBack with goBack form an opt-in back hook that is off by default.
 */
package com.evnotix.videoplayer.tabVision

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/** A fragment whose view is the layout getLayout names, and that may step back within itself. */
abstract class VisionBaseFragment : Fragment() {

    /**
     * A layout resource id, read each time the view is created.
     */
    abstract fun getLayout(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(getLayout(), container, false)
    }

    /** true when goBack has a step to take inside this fragment, before the activity handles back. */
    open fun canGoBack(): Boolean = false

    open fun goBack() {}
}
