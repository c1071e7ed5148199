/*
 * Sets up MainActivity and waits until the pager has pages and Config holds a server, then until a
 * page shows a loaded image. It prints the page counter, the server stats and the visible view
 * ids. It then draws the window twice into one bitmap, with a pause between, and writes it to
 * target/screenshot.png.
 */
package com.eltevel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.facebook.drawee.view.SimpleDraweeView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches MainActivity in Robolectric against the backend stand-in,
 * behind the signature check (see AppTest), prints what the screen shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher : AppTest() {

    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        // The server address starts empty, so requiring it as well means the config answer has
        // been applied, not just that pages exist.
        waitFor("first page") { pager.childCount > 0 && Config.server.address.isNotEmpty() }
        // Every pager child is cast to SimpleDraweeView, and the wait ends as soon as any one of
        // them has an image.
        waitFor("the image") { (0 until pager.childCount).any { (pager.getChildAt(it) as SimpleDraweeView).hierarchy.hasImage() } }
        val root = activity.window.decorView
        println("page counter: " + activity.findViewById<TextView>(R.id.tvPageCounter).text)
        // ServerStatLabel turns each server and time pair into text such as "address - 42ms".
        println("server: " + Config.server.address + ", stats: " + Config.serverStats.map(ServerStatLabel))
        println("visible: " + visibleIds(root).joinToString())
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // Drawee fades the image in from its first draw: let that run, then draw the screenshot.
        val faded = System.currentTimeMillis() + 1000
        waitFor("the fade-in") { System.currentTimeMillis() > faded }
        root.draw(Canvas(shot))
        val file = File("target/screenshot.png")
        // Quality 100 is ignored for PNG, which is lossless.
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + file.absolutePath)
    }

    /**
     * Collects resource entry names depth first; a view that is not VISIBLE hides its whole
     * subtree. Only ids whose top byte is 0x7f, the app's own package, are named, so framework and
     * unset ids are skipped.
     */
    private fun visibleIds(view: View): List<String> =
        if (view.visibility != View.VISIBLE) emptyList()
        else (if (view.id > 0 && view.id ushr 24 == 0x7f) listOf(view.resources.getResourceEntryName(view.id)) else emptyList()) +
            ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { visibleIds(group.getChildAt(it)) } } ?: emptyList())
}
