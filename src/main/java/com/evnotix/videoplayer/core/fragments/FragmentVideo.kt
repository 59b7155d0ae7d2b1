/*
 * Hosts the video section: three tab pages (folders, all videos, playlists) in a ViewPager tied to
 * a TabLayout, plus a list/grid toggle, an ad container and an options menu. The toggle flips a
 * stored preference and broadcasts the new mode so that receivers can redraw. Back handling is
 * passed down to whichever child page is resumed. The options menu is only enabled once getLayout
 * has run, and each menu item opens a dialog, starts an activity or triggers a library rescan.
 */
package com.evnotix.videoplayer.core.fragments

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.ads.customAd.CustomAd
import com.evnotix.videoplayer.core.Loader
import com.evnotix.videoplayer.core.MusicViewPagerAdapter
import com.evnotix.videoplayer.core.NixonUtils
import com.evnotix.videoplayer.core.SortDialog
import com.evnotix.videoplayer.inAppBilling.ActivateActivity
import com.evnotix.videoplayer.models.ModelFrag
import com.evnotix.videoplayer.searchTab.SearchActivity
import com.evnotix.videoplayer.tabVideo.dialogs.NetworkDialog
import com.evnotix.videoplayer.tabVideo.fragments.AllFoldersFragment
import com.evnotix.videoplayer.tabVideo.fragments.AllVideosFragment
import com.evnotix.videoplayer.tabVideo.fragments.VideoPlaylistsFragment
import com.evnotix.videoplayer.tabVision.VisionBaseFragment

class FragmentVideo : VisionBaseFragment() {

    lateinit var viewPager: ViewPager
    lateinit var tabLayout: TabLayout

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewPager = view.findViewById(R.id.view_pager_video)
        tabLayout = view.findViewById(R.id.tab_layout_video)
        // With the default auto-refresh, the TabLayout follows adapter changes, so the tabs fill
        // in once the adapter is assigned below.
        tabLayout.setupWithViewPager(viewPager)

        // The order of this list is the tab order: index 0 is folders, 1 is videos and 2 is
        // playlists.
        val fragmentList: ArrayList<ModelFrag> = ArrayList()
        fragmentList.add(ModelFrag(getString(R.string.folders), R.drawable.ic_folder, AllFoldersFragment.newInstance("", "")))
        fragmentList.add(ModelFrag(getString(R.string.videos), R.drawable.ic_video, AllVideosFragment.newInstance("", "")))
        fragmentList.add(ModelFrag(getString(R.string.playlists), R.drawable.ic_playlist, VideoPlaylistsFragment() ))
        // The child fragment manager nests the pages inside this fragment, and shownPage searches
        // that same manager.
        val adapter = MusicViewPagerAdapter(childFragmentManager, fragmentList)
        viewPager.adapter = adapter

        view.findViewById<View>(R.id.btn_list_grid).setOnClickListener {
            // For example, a stored true (list) stores false, sets the ic_grid icon and broadcasts
            // islist=false, so the icon always names the mode now in effect.
            val listview = NixonUtils.getListview(requireContext())
            NixonUtils.storeListview(requireContext(), !listview)
            if (listview)
                view.findViewById<ImageView>(R.id.btn_list_grid).setImageResource(R.drawable.ic_grid)
            else
                view.findViewById<ImageView>(R.id.btn_list_grid).setImageResource(R.drawable.ic_list)
            // Receivers of the "notify" action get the new mode, not the old one.
            requireContext().sendBroadcast(Intent("notify").apply {
                putExtra("islist", !listview) })
        }

        // This sets the icon at start-up from the stored mode, using the same mapping as the
        // toggle, so the button matches the mode before any click.
        if (!NixonUtils.getListview(requireContext()))
            view.findViewById<ImageView>(R.id.btn_list_grid).setImageResource(R.drawable.ic_grid)
        else
            view.findViewById<ImageView>(R.id.btn_list_grid).setImageResource(R.drawable.ic_list)

        //ad
        context?.let { CustomAd.addTo(it, view.findViewById<ViewGroup>(R.id.top_ad_container)) }
    }

    // Back steps within the shown page first; only the shown page is resumed.
    override fun canGoBack(): Boolean = shownPage()?.canGoBack() == true

    override fun goBack() {
        shownPage()?.goBack()
    }

    /**
     * Returns null when no child is resumed or when the resumed one is not a VisionBaseFragment,
     * so canGoBack is false and goBack does nothing.
     */
    private fun shownPage() = childFragmentManager.fragments.firstOrNull { it.isResumed } as? VisionBaseFragment

    override fun getLayout(): Int {
        // Options-menu participation is turned on here, so the menu callbacks below only run after
        // the layout has been requested.
        setHasOptionsMenu(true)
        return R.layout.fragment_video
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.video_menu, menu)
        // setOptionalIconsVisible exists only on MenuBuilder, so icons are shown only when the
        // menu is that implementation.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This catches any exception from a branch, for example requireContext or requireActivity
        // throwing while the fragment is detached, and shows an error toast.
        try {
            when (item.itemId) {
                R.id.item_network_stream -> NetworkDialog().show(parentFragmentManager, null)
                R.id.item_secure_folder -> NixonUtils.launchPrivateFolder(context)
                // The rescan is started first, then the toast appears.
                R.id.item_refresh -> {Loader.scanLibrary(context); NixonUtils.showToast(context, getString(R.string.refreshing))}
                R.id.item_sort -> SortDialog(requireActivity(), requireActivity().windowManager).show()
                R.id.item_settings -> NixonUtils.launchSettings(context)
                R.id.item_play -> context?.let { NixonUtils.launchPlayerActivity(it) }
                R.id.item_search -> requireContext().startActivity(Intent(requireContext(), SearchActivity::class.java))
                R.id.item_remove_ads ->
                    context?.let { startActivity(Intent(it, ActivateActivity::class.java)) }
            }
        }catch (ex : Exception){ NixonUtils.showToast(context, R.string.title_error) }
        // Every item counts as handled, including ids not matched above; a failed one says so.
        return true
    }
}
