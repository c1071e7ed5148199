/*
 * Shows one full-size image, picked by a key, in a Fresco view, and can copy what the view
 * currently draws into a bitmap. newInstance puts the key in the arguments, onCreate reads it
 * back, and onCreateView inflates the view and starts loading through setPreview. getBitmap reads
 * draweeView, so it needs onCreateView to have run first.
 */
package com.eltevel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView

import timber.log.Timber

class PhotoPreviewPageFragment : Fragment() {

    companion object {
        private const val KEY = "key"

        /**
         * Putting the key in the arguments lets it survive fragment re-creation, which a
         * constructor parameter would not.
         */
        fun newInstance(key: String): PhotoPreviewPageFragment {
            val fragment = PhotoPreviewPageFragment()
            fragment.arguments = Bundle().apply {
                putString(KEY, key)
            }
            return fragment
        }
    }

    private var key: String? = null
    private var draweeView: SimpleDraweeView? = null
    private var imgUri: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment built without newInstance has no arguments and fails here.
        arguments?.also {
            key = it.getString(KEY)
        } ?: throw IllegalArgumentException("Arguments can not be null")
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.wallpaper_page_fragment, container, false)
        // The layout's root view itself must be a SimpleDraweeView, or this cast throws
        // ClassCastException.
        draweeView = view as SimpleDraweeView
        setPreview()
        return view
    }

    /**
     * Draws whatever the view currently shows onto a new bitmap sized to the view.
     */
    fun getBitmap(autoscale: Boolean): Bitmap {
        Timber.d("getBitmap: " +
                "\ndraweeView.width: ${draweeView!!.width} " +
                "\ndraweeView.height: ${draweeView!!.height} " +
                "\ndraweeView.measuredHeight ${draweeView!!.measuredHeight}" +
                "\ndraweeView.measuredWidth ${draweeView!!.measuredWidth}")
        // Laid-out size comes first, then measured size: width 0 with measuredWidth 1080 gives
        // 1080, and both at 0 throws.
        val width = when {
            draweeView!!.width > 0 -> draweeView!!.width
            draweeView!!.measuredWidth > 0 -> draweeView!!.measuredWidth
            else -> throw IllegalStateException(
                    "Could not create bitmap of size: " +
                            "width: ${draweeView!!.width} (${draweeView!!.measuredWidth}) " +
                            "x " +
                            "height: ${draweeView!!.height} (${draweeView!!.measuredHeight}) "
            )
        }
        val height = when {
            draweeView!!.height > 0 -> draweeView!!.height
            draweeView!!.measuredHeight > 0 -> draweeView!!.measuredHeight
            else -> throw IllegalStateException(
                    "Could not create bitmap of size: " +
                            "height: ${draweeView!!.height} (${draweeView!!.measuredHeight}) " +
                            "x " +
                            "height: ${draweeView!!.height} (${draweeView!!.measuredHeight}) "
            )
        }
        // ARGB_8888 takes 4 bytes per pixel, so a 1080 x 1920 view needs about 8.3 MB.
        val bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        draweeView!!.draw(canvas)
        return bitmap
    }

    private fun setPreview() {
        // The key replaces the [ID] placeholder in the configured URL template; when the template
        // is null, nothing is loaded and the view stays empty.
        imgUri = Config.server.imagesBig?.replace("[ID]", key!!) ?: return
        val controller = Fresco.newDraweeControllerBuilder()
                .setUri(imgUri)
                .setOldController(draweeView!!.controller)
                .build()
        // setOldController lets Fresco reuse the current controller rather than set up a fresh
        // one.
        draweeView!!.controller = controller
    }
}
