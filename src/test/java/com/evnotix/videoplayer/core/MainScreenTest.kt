/*
 * Drives MainActivity and the screens it opens under Robolectric. setUp clears AppCompat's static
 * activity list, resets the provider and database, and writes three videos and one song into a
 * temporary folder. start builds a fresh MainActivity and waits until the scan has stored all
 * three videos; the helpers reach the shown tab's RecyclerViews, click views, open row menus and
 * read preferences. Each test checks one behaviour from the user's side: tabs, drawer, folders,
 * playing, renaming, deleting, theme, language, sorting, search, network streams or the back key.
 * Every activity a test builds is recorded in started and ended in tearDown.
 */
package com.evnotix.videoplayer.core

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnotix.videoplayer.FakeMediaStore
import com.evnotix.videoplayer.FakeMediaStore.Companion.io
import com.evnotix.videoplayer.FakeMediaStore.Companion.waitFor
import com.evnotix.videoplayer.R
import com.evnotix.videoplayer.core.database.NixonDatabase
import com.evnotix.videoplayer.core.fragments.FragmentMe
import com.evnotix.videoplayer.core.fragments.FragmentMusic
import com.evnotix.videoplayer.core.fragments.FragmentVideo
import com.evnotix.videoplayer.localization.LanguagesActivity
import com.evnotix.videoplayer.models.ModelVideo
import com.evnotix.videoplayer.searchTab.SearchActivity
import com.evnotix.videoplayer.services.VideoService
import com.evnotix.videoplayer.settings.SettingsActivity
import com.evnotix.videoplayer.tabVideo.VideoPlayerActivity
import com.evnotix.videoplayer.tabVideo.adapters.MediaAdapter
import com.evnotix.videoplayer.tabVideo.dialogs.NetworkDialog
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val dao get() = NixonDatabase.instance.getDAO()
    private lateinit var activity: MainActivity
    private val started = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        // AppCompat keeps the activities it has seen in a static list that outlives a test class; a
        // theme change would recreate other tests' left-over activities.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<*>).clear()
        FakeMediaStore.install()
        // Sizes 3, 1 and 2 bytes; one song.
        listOf("Movies/a.mp4" to "xxx", "Movies/b.mp4" to "x", "Camera/c.mp4" to "xx", "Music/s.mp3" to "x").forEach {
            // Only .mp4 paths become video rows; s.mp3 goes to the audio collection.
            FakeMediaStore.add(File(tmp.root, it.first).apply { parentFile!!.mkdirs(); writeText(it.second) }, it.first.endsWith("mp4"))
        }
    }

    // Ends the test's activities, so a later test's theme change does not recreate them.
    @After
    fun tearDown() = started.forEach { it.pause().stop().destroy() }

    private fun start() {
        // Every built controller is recorded for tearDown; calling start twice in one test leaves
        // the older activity alive in started.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started.add(it) }.get()
        // Three stored videos means the scan is done with them; the song is not counted.
        waitFor { io { dao.getVideosList() }.size == 3 }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Each click is followed by idle so posted work, such as fragment transactions, has run before
     * the next assertion.
     */
    private fun click(id: Int) = activity.findViewById<View>(id)!!.performClick().also { idle() }
    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.main_container)!!
    private fun select(item: Int) = run { activity.binding.btmNav.selectedItemId = item; idle() }
    private fun list(f: Fragment) = f.requireView().findViewById<RecyclerView>(R.id.recycler_view)!!
    /**
     * On the video tab, child fragment 0 is the folders page and 1 is the all-videos page.
     */
    private fun page(i: Int) = list(shown().childFragmentManager.fragments[i])
    /**
     * Folder items are lists, so they show as their toString, which starts with '['.
     */
    private fun names(rv: RecyclerView) = (rv.adapter as MediaAdapter<*>).items.map { (it as? ModelVideo)?.name ?: it.toString() }
    /**
     * Idle first so the RecyclerView has laid out; the !! fails if the row is not bound yet.
     */
    private fun row(rv: RecyclerView, pos: Int) = run { idle(); rv.findViewHolderForAdapterPosition(pos)!!.itemView }
    /**
     * peek leaves the intent in place, so a later nextStartedActivity can still take it.
     */
    private fun started() = shadowOf(activity).peekNextStartedActivity()?.component?.className
    private fun pref(key: Int) = PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(key), null)

    // The drawer's slide runs only when drawn; this plays it to its end.
    private fun settle(drawer: DrawerLayout) = repeat(40) {
        // 40 steps of 20 ms give the drawer 800 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); drawer.computeScroll()
    }

    private fun rowMenu(rv: RecyclerView, pos: Int, item: Int) {
        row(rv, pos).findViewById<View>(R.id.btn_more)!!.performClick()
        // The menu's listener is called directly through the shadow instead of showing the popup
        // and tapping it.
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
    }

    @Test
    fun startShowsTheDefaultTabAndTheStoredOneNextTime() {
        start()
        assertTrue(shown() is FragmentVideo)
        assertEquals(View.VISIBLE, activity.binding.btmNav.visibility)
        select(R.id.item_music)
        assertTrue(shown() is FragmentMusic)
        select(R.id.item_me)
        assertTrue(shown() is FragmentMe)
        // The new activity opens on music although Me was selected last.
        start()
        assertTrue(shown() is FragmentMusic)
    }

    @Test
    fun tabsTurnedOffInSettingsHideTheBar() {
        // commit writes synchronously, so the setting is stored before start reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_video_tab), false).commit()
        start()
        assertEquals(View.GONE, activity.binding.btmNav.visibility)
        // With the video tab off, the activity hides the bar and opens on music.
        assertTrue(shown() is FragmentMusic)
    }

    @Test
    fun drawerButtonsReachTheirScreensAndCloseTheDrawer() {
        start()
        val drawer = activity.bindingWrapper.drawerLayout
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_status_saver)!!.visibility)
        mapOf(R.id.btn_settings to "settings.SettingsActivity", R.id.btn_language to "localization.LanguagesActivity",
            R.id.btn_remove_ads to "inAppBilling.ActivateActivity", R.id.btn_secure_folder to "privateFolder.PrivateAuthenticateActivity"
        ).forEach { (id, screen) ->
            drawer.openDrawer(GravityCompat.START, false)
            click(id)
            settle(drawer)
            // nextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only its own button's screen.
            assertEquals("com.evnotix.videoplayer.$screen", shadowOf(activity).nextStartedActivity.component!!.className)
            assertFalse(drawer.isOpen)
        }
        click(R.id.btn_privacy)
        // The privacy button opens the privacy_link string as data instead of an app screen.
        assertEquals(app.getString(R.string.privacy_link), shadowOf(activity).nextStartedActivity.dataString)
        click(R.id.btn_me)
        // btn_me switches to the Me tab instead of starting an activity.
        assertTrue(shown() is FragmentMe)
    }

    @Test
    fun nightModeSwitchStoresTheTheme() {
        start()
        click(R.id.sw_night_mode)
        assertEquals("light", pref(R.string.key_theme))
    }

    @Test
    fun listGridToggleSwitchesTheLists() {
        start()
        click(R.id.btn_list_grid)
        // false from getListview means grid mode, and both pages switch together.
        assertFalse(NixonUtils.getListview(app))
        assertTrue(page(0).layoutManager is GridLayoutManager && page(1).layoutManager is GridLayoutManager)
        click(R.id.btn_list_grid)
        assertFalse(page(0).layoutManager is GridLayoutManager || page(1).layoutManager is GridLayoutManager)
    }

    @Test
    fun aFolderShowsItsVideosAndBackReturnsToTheFolders() {
        start()
        val folders = page(0)
        // The two folders are Camera and Movies in name order, so row 1 is Movies, which holds a
        // and b.
        waitFor { folders.adapter!!.itemCount == 2 }
        assertEquals("2 videos", row(folders, 1).findViewById<android.widget.TextView>(R.id.tv_info)!!.text)
        row(folders, 1).performClick()
        assertEquals(listOf("a.mp4", "b.mp4"), names(folders))
        activity.onBackPressed()
        idle()
        // Back from a folder brings the folder items back, and no press_back_again toast shows
        // because the fragment handled the back press.
        assertTrue(names(folders)[0].startsWith("["))
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingAVideoQueuesTheListAndStartsThePlayer() {
        start()
        val videos = page(1)
        waitFor { videos.adapter!!.itemCount == 3 }
        // In the default a, b, c order, row 1 is b.mp4.
        row(videos, 1).performClick()
        waitFor { started() != null }
        assertEquals("com.evnotix.videoplayer.tabVideo.VideoPlayerActivity", started())
        val rows = io { dao.getVideosList() }
        // The whole shown list becomes the queue in its shown order, with the tapped b.mp4
        // current.
        assertEquals(listOf("a.mp4", "b.mp4", "c.mp4"), rows.filter { it.queuePosition >= 0 }.sortedBy { it.queuePosition }.map { it.name })
        assertEquals("b.mp4", rows.single { it.isCurrent }.name)
    }

    @Test
    fun favouritesShowInMe() {
        start()
        val c = io { dao.getVideosList() }.single { it.name == "c.mp4" }
        io { dao.addFavourite(c.id) }
        select(R.id.item_me)
        // The Me list follows the favourites as they change, so both adding and removing show up
        // without another tap.
        waitFor { names(list(shown())) == listOf("c.mp4") }
        assertEquals(listOf("c.mp4"), names(list(shown())))
        io { dao.removeFavourite(c.id) }
        waitFor { names(list(shown())).isEmpty() }
        assertEquals(emptyList<String>(), names(list(shown())))
    }

    @Test
    fun renameRefusesAnEmptyNameThenRenamesThroughResult102() {
        start()
        val videos = page(1)
        waitFor { videos.adapter!!.itemCount == 3 }
        fun rename(name: String, rv: RecyclerView = videos) {
            rowMenu(rv, 0, R.id.item_rename)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(name)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        // A single space is blank, so no MediaStore request is made and the name_empty toast
        // shows.
        rename(" ")
        assertNull(shadowOf(activity).lastIntentSenderRequest)
        assertEquals(app.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast())
        rename("new.mp4")
        assertEquals(102, shadowOf(activity).lastIntentSenderRequest.requestCode)
        // The test answers request 102 itself with RESULT_OK, as a user granting consent would,
        // and the provider then renames the file on disk.
        shadowOf(activity).callOnActivityResult(102, Activity.RESULT_OK, null)
        waitFor { io { dao.getVideosList() }.any { it.name == "new.mp4" } }
        assertTrue(File(tmp.root, "Movies/new.mp4").exists())
        // The stored path follows the file to its new name.
        assertEquals(File(tmp.root, "Movies/new.mp4").path, io { dao.getVideosList() }.single { it.name == "new.mp4" }.path)
        // a song is renamed through the audio collection
        select(R.id.item_music)
        val songs = list(shown())
        waitFor { songs.adapter!!.itemCount == 1 }
        // Row 0 of the music list is the only song.
        rename("t.mp3", songs)
        shadowOf(activity).callOnActivityResult(102, Activity.RESULT_OK, null)
        waitFor { io { dao.getMusicList() }.any { it.name == "t.mp3" } }
        assertTrue(File(tmp.root, "Music/t.mp3").exists())
    }

    @Test
    fun aRefusedDeleteIsForgottenAndAnApprovedOneGoesThroughResult101() {
        start()
        val videos = page(1)
        waitFor { videos.adapter!!.itemCount == 3 }
        rowMenu(videos, 0, R.id.item_delete)
        assertEquals(101, shadowOf(activity).lastIntentSenderRequest.requestCode)
        // Refusing leaves a.mp4 in place, and because the song's delete clears the pending lists
        // first, the approved delete that follows removes only the song.
        shadowOf(activity).callOnActivityResult(101, Activity.RESULT_CANCELED, null)
        select(R.id.item_music)
        val songs = list(shown())
        waitFor { songs.adapter!!.itemCount == 1 }
        rowMenu(songs, 0, R.id.item_delete)
        shadowOf(activity).callOnActivityResult(101, Activity.RESULT_OK, null)
        waitFor { FakeMediaStore.rows.none { !it.video } && songs.adapter!!.itemCount == 0 }
        // All three videos remain, so the refused a.mp4 was not deleted along with the song.
        assertEquals(3, FakeMediaStore.rows.count { it.video })
        assertEquals(0, songs.adapter!!.itemCount)
    }

    @Test
    fun lightChosenInSettingsStaysLightAndAVideoThenOpensInThePlayer() {
        start()
        // MainActivity is paused and stopped, not destroyed, so it can be used again after the
        // theme change.
        started[0].pause().stop()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().also { started.add(it) }.get()
        (settings.supportFragmentManager.fragments[0] as PreferenceFragmentCompat)
            .findPreference<ListPreference>(app.getString(R.string.key_theme))!!.value = "light"
        idle()
        // Choosing light in settings turns the app-wide night mode off.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals("light", pref(R.string.key_theme))
        // The player sets night mode for the whole app; it handles that change itself.
        activity = started[0].get() as MainActivity
        val service = Robolectric.buildService(VideoService::class.java).create()
        // The player binds VideoService, so binding is answered with this created service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VideoService::class.java), service.get().binder)
        val videos = page(1)
        waitFor { videos.adapter!!.itemCount == 3 }
        row(videos, 0).performClick()
        waitFor { started() != null }
        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        idle()
        assertFalse(player.get().isDestroyed)
        player.pause().stop().destroy()
        service.destroy()
    }

    @Test
    fun chosenLanguageShowsOnTheMainScreen() {
        fun choose(language: String): CharSequence {
            val list = Robolectric.buildActivity(LanguagesActivity::class.java).setup().also { started.add(it) }.get()
                .findViewById<ListView>(android.R.id.list)!!
            // Clicks the entry whose adapter item equals the language name; first throws if no
            // entry matches.
            list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == language }, 0)
            idle()
            // A fresh MainActivity is built after each choice so it reads the new language when it
            // is created.
            start()
            return activity.findViewById<TextView>(R.id.btn_settings)!!.text
        }
        assertEquals("Ajustes", choose("Español"))
        assertEquals("Settings", choose("English"))
    }

    @Test
    fun sortOrderAppliesAtOnce() {
        start()
        val videos = page(1)
        waitFor { videos.adapter!!.itemCount == 3 }
        // The default order is by name.
        assertEquals(listOf("a.mp4", "b.mp4", "c.mp4"), names(videos))
        shadowOf(activity).clickMenuItem(R.id.item_sort)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rb_size)!!.performClick()
        idle()
        // Size order puts the largest first: a has 3 bytes, c has 2 and b has 1.
        assertEquals(listOf("a.mp4", "c.mp4", "b.mp4"), names(videos))
        assertEquals("size", NixonUtils.getPrefs(app)!!.getString("sort", null))
    }

    @Test
    fun searchShowsMatchingNamesAndNoneForEmptyText() {
        // Search is opened without MainActivity, so the scan is run and joined directly to fill
        // the database.
        runBlocking { Loader.scanLibrary(app)!!.join() }
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().also { started.add(it) }.get()
        val edit = search.findViewById<EditText>(R.id.edit_search)!!
        val rv = search.findViewById<RecyclerView>(R.id.recycler_view)!!
        // Matching ignores case, so "B." finds b.mp4 and nothing else.
        edit.setText("B.")
        waitFor { rv.adapter!!.itemCount > 0 }
        assertEquals(listOf("b.mp4"), names(rv))
        edit.setText("")
        // Empty text clears the results at once, with no waiting.
        assertEquals(0, rv.adapter!!.itemCount)
    }

    @Test
    fun networkStreamPlaysAGoodUrlAndRefusesOthers() {
        start()
        shadowOf(activity).clickMenuItem(R.id.item_network_stream)
        idle()
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<NetworkDialog>().single().requireView()
        val url = dialog.findViewById<EditText>(R.id.edit_url)!!
        // Both an empty text and one without a protocol set an error on the field and start
        // nothing.
        for (bad in listOf("", "not a url")) {
            url.setText(bad)
            dialog.findViewById<View>(R.id.btn_play)!!.performClick()
            assertNotNull(url.error)
        }
        assertNull(started())
        url.setText("https://example.com/v.mp4")
        dialog.findViewById<View>(R.id.btn_play)!!.performClick()
        waitFor { started() != null }
        assertEquals("com.evnotix.videoplayer.tabVideo.VideoPlayerActivity", started())
        // The stream is stored with its URL as its path and marked current.
        assertEquals("https://example.com/v.mp4", io { dao.getVideosList() }.single { it.isCurrent }.path)
        // The player takes the URL as it is.
        val service = Robolectric.buildService(VideoService::class.java).create()
        // buildMediaSource keeps the URL unchanged as the media item's URI.
        assertEquals("https://example.com/v.mp4", service.get().buildMediaSource("https://example.com/v.mp4").mediaItem.playbackProperties!!.uri.toString())
        service.destroy()
    }

    @Test
    fun backClosesTheDrawerThenExitsOnASecondPressWithinASecond() {
        start()
        val drawer = activity.bindingWrapper.drawerLayout
        drawer.openDrawer(GravityCompat.START, false)
        // With the drawer open, the first back only closes it, and no toast shows.
        activity.onBackPressed()
        settle(drawer)
        assertFalse(drawer.isOpen)
        assertNull(ShadowToast.getTextOfLatestToast())
        activity.onBackPressed()
        // The press before this wait is over a second old by the next one, so that next press only
        // shows the toast again; the press right after it, within a second, finishes the activity.
        Thread.sleep(1100)
        activity.onBackPressed()
        idle()
        assertEquals(app.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
