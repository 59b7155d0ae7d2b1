/*
 * Shows each ModelFrag in contentList as one ViewPager page: the count, titles and fragments are
 * all read from it by position. Only the visible page is resumed, and the others are held at
 * started.
 */
package com.evnotix.videoplayer.core

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.evnotix.videoplayer.models.ModelFrag

class MusicViewPagerAdapter(fm: FragmentManager, private var contentList: ArrayList<ModelFrag>) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount(): Int {
        return contentList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return contentList[position].title
    }

    override fun getItem(position: Int): Fragment {
        return contentList[position].fragment
    }
}
