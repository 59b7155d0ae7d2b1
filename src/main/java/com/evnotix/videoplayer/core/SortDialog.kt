/*
 * The "sort" preference holds the order key, and each radio button's tag is one of those keys, so
 * the checked button and the sort function read the same value. Choosing a button stores its tag,
 * broadcasts an intent with the action "sort" and closes the dialog. sort turns the key into a
 * comparator over the video list.
 */
package com.evnotix.videoplayer.core

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RadioButton
import android.widget.RadioGroup
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.models.ModelVideo

/**
 * Picks the order of the video lists: name, newest, largest or folder. The choice is stored, and
 * the "sort" broadcast makes the shown lists follow at once.
 */
class SortDialog(activity: Activity, private val windowManager: WindowManager) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_sort)
        val group = findViewById<RadioGroup>(R.id.rg_sort)
        // Checked before the listener is attached, so opening the dialog neither stores nor
        // broadcasts.
        group.findViewWithTag<RadioButton>(getSort(context)).isChecked = true
        group.setOnCheckedChangeListener { _, checkedId ->
            NixonUtils.getPrefs(context)!!.edit()
                .putString("sort", group.findViewById<RadioButton>(checkedId).tag as String).apply()
            // apply() updates the in-memory value before this broadcast, so receivers that call
            // getSort already see the new key.
            context.sendBroadcast(Intent("sort"))
            dismiss()
        }
        // Nine tenths of the screen's width.
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(metrics)
        // A display 1080 pixels wide gives a dialog 972 pixels wide.
        window?.setLayout(metrics.widthPixels * 9 / 10, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    companion object {
        /**
         * "name" until a choice has been stored.
         */
        fun getSort(context: Context): String = NixonUtils.getPrefs(context)!!.getString("sort", "name")!!

        /** The videos in the stored order. */
        fun sort(context: Context, videos: List<ModelVideo>?): List<ModelVideo> {
            val list = videos ?: emptyList()
            // Date and size go largest first; name and folder go A to Z ignoring case. Any other
            // key falls back to name order. Each branch returns a new list, and the sort is
            // stable, so videos in the same folder keep their incoming order.
            return when (getSort(context)) {
                "date" -> list.sortedByDescending { it.dateAdded }
                "size" -> list.sortedByDescending { it.size }
                "folder" -> list.sortedBy { it.folderName.lowercase() }
                else -> list.sortedBy { it.name.lowercase() }
            }
        }
    }
}
