package com.evnotix.videoplayer.models

import androidx.fragment.app.Fragment

/** A page of a view pager: its tab title, icon and fragment. */
class ModelFrag(var title: String, var icon: Int, var fragment: Fragment)
