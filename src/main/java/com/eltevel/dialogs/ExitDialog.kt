/*
 * Shows a full-screen exit prompt that can finish the host activity and can list tappable images
 * that open a link. The host hands over messages through setExitMessages before the view is
 * created. onViewCreated then wires the buttons, and when Config.showExitActions is on and
 * messages exist, createExitLayout adds one image view per message, tags it with the message
 * address and loads its picture with Glide. Tapping an image reaches onClick, which passes that
 * address to goToMarket.
 */
package com.eltevel.dialogs

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.eltevel.Config
import com.eltevel.R
import com.eltevel.core.extensions.hide
import com.eltevel.core.extensions.show
import com.eltevel.models.ExitMessage

class ExitDialog : DialogFragment(), View.OnClickListener {
    /**
     * Null until setExitMessages is called, and read only when the view is created.
     */
    private var exitPromptResponse: Array<ExitMessage>? = null
    private lateinit var exitContainer: LinearLayout

    private val isReady: Boolean
        get() = exitPromptResponse != null && exitPromptResponse!!.isNotEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.exit_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.setCancelable(true)

        // Exit finishes the whole host activity, while cancel, close and taps on the root only
        // dismiss the dialog.
        requireView().findViewById<Button>(R.id.btnExit).setOnClickListener { activity?.finish() }
        requireView().findViewById<Button>(R.id.btnCancel).setOnClickListener { dismiss() }
        requireView().findViewById<ImageButton>(R.id.btnClose).setOnClickListener { dismiss() }
        requireView().findViewById<ConstraintLayout>(R.id.root).setOnClickListener { dismiss() }
        // Consumes clicks on the body so they don't reach the dismissing root
        requireView().findViewById<ConstraintLayout>(R.id.body).setOnClickListener { }
        exitContainer = view.findViewById(R.id.exitContainer)

        // When the flag is off, the title and image row stay hidden even if messages were set.
        if (Config.showExitActions) {
            requireView().findViewById<TextView>(R.id.title).show()
            exitContainer.show()

            // Messages set after this point are never laid out, because nothing else calls
            // createExitLayout.
            if (isReady) {
                createExitLayout()
            }
        } else {
            requireView().findViewById<TextView>(R.id.title).hide()
            exitContainer.hide()
        }
    }

    override fun onStart() {
        super.onStart()

        // Makes the window fill the screen and removes the default dialog background.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setWindowAnimations(R.style.AppTheme_Slide)
        dialog?.window?.setBackgroundDrawable(null)
    }


    /**
     * Appends one image view per message, then loads each image in a second pass that pairs child
     * i with message i.
     */
    private fun createExitLayout() {
        for (i in exitPromptResponse!!.indices) {
            Log.i(TAG, "createExitLayout: " + exitPromptResponse!![i].address)
            val imageView = ImageView(activity)
            imageView.adjustViewBounds = true
            imageView.setPadding(10, 0, 10, 0)
            imageView.setOnClickListener(this)
            // The address is stored under the view's own id and read back with that same key in
            // onClick.
            imageView.setTag(imageView.id, exitPromptResponse!![i].address)
            exitContainer.addView(imageView)
        }

        var i = 0
        // Stops at the shorter of child count and message count, so image views already in the
        // container would shift which message each child receives.
        while (i < exitContainer.childCount && i < exitPromptResponse!!.size) {
            val imageView = exitContainer.getChildAt(i) as ImageView
            val imgAddress = exitPromptResponse!![i].img
            // Runs 100 ms later, so exitContainer.width is read then and each image is sized to a
            // quarter of it, e.g. 200 px wide for an 800 px row.
            imageView.postDelayed({
                // Skips loading if the fragment has lost its activity during the delay.
                if (activity != null) {
                    // Int.MIN_VALUE keeps the image's original height
                    Glide.with(activity!!)
                        .load(imgAddress)
                        .crossFade()
                        .override(exitContainer.width / 4, Int.MIN_VALUE)
                        .into(imageView)
                }
            }, 100)
            ++i
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(activity!!, theme) {
            /**
             * Back press finishes the host activity instead of just dismissing the dialog.
             */
            override fun onBackPressed() {
                if (activity != null) activity!!.finish()
            }
        }
    }

    private fun goToMarket(uri: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // NO_HISTORY keeps the opened activity out of the back stack, and MULTIPLE_TASK allows it
        // to start in another task.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")
                )
            )
        }
    }

    /**
     * Only the image views register this listener, so the tag is always the message address
     * string.
     */
    override fun onClick(v: View) {
        goToMarket(v.getTag(v.id) as String)
    }

    /**
     * Must be called before the view is created for the images to appear.
     */
    fun setExitMessages(exitMessages: Array<ExitMessage>) {
        exitPromptResponse = exitMessages
    }

    companion object {

        private const val TAG = "ExitDialog"
    }
}
