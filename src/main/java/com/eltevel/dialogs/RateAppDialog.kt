/*
 * Shows a full-screen dialog that lets the user open a store page, leave the app, or close the
 * dialog. onCreateView inflates the layout, onViewCreated wires the click handlers and visibility,
 * onStart sizes and styles the window, and onCreateDialog makes Back finish the host activity. A
 * tap on the outer root dismisses the dialog, while the inner containers swallow their own taps.
 */
package com.eltevel.dialogs

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.eltevel.Config
import com.eltevel.R
import com.eltevel.core.extensions.setVisibility

class RateAppDialog : DialogFragment() {

    companion object {
        private const val TAG = "RateAppDialog"
    }

    /**
     * requireView() only works between onCreateView and onDestroyView, and it throws
     * IllegalStateException outside that window.
     */
    private val rootView: View
        get() = requireView()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.rate_app_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

        rootView.findViewById<ImageView>(R.id.ivBanner).setOnClickListener {
            // The counter is written before the store is opened, so it is saved even if the store
            // activity takes over the screen.
            sharedPreferences.edit().putInt("exit_dialog_counter", 4).apply()
            goToMarket("https://play.google.com/store/apps/details?id=com.example.flowers")
        }

        dialog?.setCancelable(true)

        rootView.findViewById<Button>(R.id.btnExit).setOnClickListener { activity?.finish() }

        rootView.findViewById<Button>(R.id.btnCancel).setOnClickListener { dismiss() }

        rootView.findViewById<ImageButton>(R.id.btnClose).setOnClickListener { dismiss() }

        // The root fills the whole window (see onStart), so a tap anywhere outside the body lands
        // here and dismisses the dialog.
        rootView.findViewById<ConstraintLayout>(R.id.root).setOnClickListener { dismiss() }

        // Consume clicks so they don't reach the root, which dismisses the dialog
        rootView.findViewById<ConstraintLayout>(R.id.body).setOnClickListener { }

        rootView.findViewById<ConstraintLayout>(R.id.starsContainer).setOnClickListener { }

        // The banner and the stars are shown or hidden together by the same Config flag.
        rootView.findViewById<ImageView>(R.id.ivBanner).setVisibility(Config.showExitActions)

        rootView.findViewById<ConstraintLayout>(R.id.starsContainer).setVisibility(Config.showExitActions)

        // Below API 21, the title moves to the dialog's own title bar and the in-layout title is
        // hidden, so it does not appear twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dialog?.setTitle(R.string.rate_the_app)
            rootView.findViewById<TextView>(R.id.tvTitle)!!.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()

        // MATCH_PARENT lets the root cover the screen for tap-outside dismissal, and a null
        // background removes the window's default frame.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog?.window?.setWindowAnimations(R.style.AppTheme_Slide)
        dialog?.window?.setBackgroundDrawable(null)
    }

    /**
     * Back finishes the host activity rather than only closing the dialog, unlike Cancel and
     * Close.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        object : Dialog(activity!!, theme) {
            override fun onBackPressed() {
                activity?.finish()
            }
        }

    /**
     * If no app can handle the link, a second ACTION_VIEW to a developer page is tried, and a
     * failure there is not caught.
     */
    private fun goToMarket(uri: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")))
        }

    }
}
