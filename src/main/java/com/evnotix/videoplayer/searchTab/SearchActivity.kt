/*
 * Filters the full video list from the database by the search field's text and shows the matches
 * sorted. A database change and each edit both run the same show lambda, so the results stay
 * current whichever comes first.
 */
package com.evnotix.videoplayer.searchTab

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.MediaBaseActivity
import com.evnotix.videoplayer.core.SortDialog
import com.evnotix.videoplayer.core.database.NixonDatabase
import com.evnotix.videoplayer.tabVideo.adapters.MediaAdapter

/** Shows the videos whose names hold the typed text, in the stored order; no text shows none. */
class SearchActivity : MediaBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        val editSearch = findViewById<EditText>(R.id.edit_search)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = MediaAdapter.videos(this)
        recyclerView.adapter = adapter
        val videos = NixonDatabase.getInstance(this).getDAO().getVideos()
        // Matching trims the text and ignores case, so "  CAT " finds "My cat video".
        val show = {
            val text = editSearch.text.toString().trim()
            adapter.items = if (text.isEmpty()) emptyList()
            else SortDialog.sort(this, videos.value?.filter { it.name.contains(text, true) })
        }
        // The activity is the lifecycle owner, so updates stop once it is destroyed.
        videos.observe(this) { show() }
        editSearch.addTextChangedListener(object : TextWatcher {
            // TextWatcher requires these two callbacks; here they do nothing.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = show()
        })
    }
}
