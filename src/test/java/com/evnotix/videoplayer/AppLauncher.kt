/*
 * Boots the app under Robolectric from system properties. It fills the MediaStore provider,
 * resolves the activity class, builds its intent and registers a started VideoService for binding,
 * so all of these are in place when the activity first runs. It then builds the activity and
 * drives the main looper. Afterwards it walks the visible view tree printing toolbar titles and
 * non-empty texts, prints the options menu titles, and renders the decor view into a PNG.
 */
package com.evnotix.videoplayer

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.evnotix.videoplayer.services.VideoService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): Robolectric is the app's host. Builds the activity named by
 * -Dactivity (a class of the app, MainActivity by default) with an optional -Ddata URI and
 * -Dextras=key=value,key=value, serves the files of -Dmedia=DIR as MediaStore rows, lets the main
 * looper run, prints the texts the screen shows and the menu titles, and writes target/NAME.png.
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun launch() {
        FakeMediaStore.install()
        // An empty property counts as absent, here and for every property below.
        System.getProperty("media")?.takeIf { it.isNotEmpty() }?.let { FakeMediaStore.addFolder(File(it)) }
        val name = System.getProperty("activity")?.takeIf { it.isNotEmpty() } ?: "MainActivity"
        // The name may be fully qualified or relative; the first candidate that loads wins, for
        // example -Dactivity=settings.SettingsActivity resolves through the second form, and
        // firstNotNullOf throws if none loads.
        val cls = listOf(name, "com.evnotix.videoplayer.$name", "com.evnotix.videoplayer.core.$name")
            .firstNotNullOf { runCatching { Class.forName(it) }.getOrNull() }
        val intent = Intent(Intent.ACTION_MAIN).setClassName("com.evnotix.videoplayer", cls.name)
        System.getProperty("data")?.takeIf { it.isNotEmpty() }?.let { intent.data = Uri.parse(it) }
        // Each entry is split at its first '=', so a=b=c gives key a and value b=c; an entry with
        // no '=' becomes both key and value, and values are always strings.
        System.getProperty("extras")?.takeIf { it.isNotEmpty() }?.split(",")?.forEach {
            intent.putExtra(it.substringBefore("="), it.substringAfter("="))
        }
        // As the phone would, the host hands the app's own VideoService to the screens that bind it.
        val app = RuntimeEnvironment.getApplication()
        // The service is created and started before binding is registered, so a screen that binds
        // gets an instance that is already running.
        val service = Robolectric.buildService(VideoService::class.java).create().startCommand(0, 0).get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VideoService::class.java), service.binder)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get()
        // The condition never holds, so this always idles the looper for the full 5 seconds,
        // giving the background scan time to store its rows.
        FakeMediaStore.waitFor { false }

        val root = activity.window.decorView
        println("== ${cls.name}")
        printTexts(root)
        shadowOf(activity).optionsMenu?.let { menu ->
            for (i in 0 until menu.size()) println("menu: ${menu.getItem(i).title}")
        }
        // coerceAtLeast(1) keeps createBitmap from rejecting a zero width or height when the view
        // was never laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The file is written relative to the working directory and named after the activity's
        // simple class name; the target folder must already exist.
        val png = File("target/${cls.simpleName}.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    private fun printTexts(view: View) {
        // A view that is not shown is skipped along with all its children.
        if (!view.isShown) return
        if (view is Toolbar && view.title != null) println("title: ${view.title}")
        if (view is TextView && view.text.isNotEmpty()) println("text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
