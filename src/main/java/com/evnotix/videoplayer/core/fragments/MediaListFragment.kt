/*
 * The base of the list pages. Subclasses supply a LiveData query and an adapter, and the base
 * wires both into one RecyclerView. The order in onViewCreated matters: the layout manager and
 * adapter must exist before the query is observed, because each emission calls refresh, which
 * reads both adapter and items. Broadcasts reach the page through receiver, which lives from
 * onViewCreated until onDestroyView.
 */
package com.evnotix.videoplayer.core.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.MediaBaseActivity
import com.evnotix.videoplayer.core.NixonUtils
import com.evnotix.videoplayer.core.database.DatabaseDAO
import com.evnotix.videoplayer.core.database.NixonDatabase
import com.evnotix.videoplayer.tabVideo.adapters.MediaAdapter
import com.evnotix.videoplayer.tabVision.VisionBaseFragment

/**
 * A page with one list of the database's items, shown again whenever they change. It is a list or
 * a grid as stored and as the "notify" broadcast's "islist" says, and "sort" (a new sort order)
 * shows the items again.
 */
abstract class MediaListFragment<T> : VisionBaseFragment() {

    lateinit var recyclerView: RecyclerView
    lateinit var items: LiveData<List<T>>
    lateinit var adapter: MediaAdapter<T>

    abstract fun source(dao: DatabaseDAO): LiveData<List<T>>

    abstract fun makeAdapter(activity: MediaBaseActivity): MediaAdapter<T>

    /**
     * Any action other than "notify" is taken as "sort", the only other action registered.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "notify") setListview(intent.getBooleanExtra("islist", true))
            else refresh()
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_list
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recycler_view)
        setListview(NixonUtils.getListview(requireContext()))
        adapter = makeAdapter(requireActivity() as MediaBaseActivity)
        recyclerView.adapter = adapter
        items = source(NixonDatabase.getInstance(requireContext()).getDAO())
        items.observe(viewLifecycleOwner) { refresh() }
        // Registered on the application context with a broadcast permission, so only senders
        // holding NixonUtils.CONTROL_PERMISSION reach it. It must be unregistered in
        // onDestroyView, or it outlives the view it touches.
        requireContext().applicationContext.registerReceiver(receiver, IntentFilter("notify").apply { addAction("sort") },
            NixonUtils.CONTROL_PERMISSION, null)
    }

    override fun onDestroyView() {
        requireContext().applicationContext.unregisterReceiver(receiver)
        super.onDestroyView()
    }

    fun setListview(isList: Boolean) {
        // The grid always has two columns.
        recyclerView.layoutManager =
            if (isList) LinearLayoutManager(context) else GridLayoutManager(context, 2)
    }

    /** Shows the current items again. */
    open fun refresh() {
        // items.value is null before the first emission, which shows an empty list.
        adapter.items = items.value ?: emptyList()
    }
}
