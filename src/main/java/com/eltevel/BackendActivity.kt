/*
 * Base activity that, once created, asks for the initial server configuration and, when it
 * arrives, stores it in Config, sets up the pages, prepares the fullscreen ad and exit messages,
 * and starts a fastest-server search. Connectivity changes arrive as a Boolean through update from
 * ObservableObject: false shows a non-cancelable dialog, true repeats the initial request.
 * Fullscreen ads are rate-limited by the time the last one was shown, and an optional one-shot
 * Runnable runs after the ad closes, or at once when no ad can be shown.
 */
package com.eltevel

import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope

import com.android.volley.Response
import com.eltevel.core.exception.Failure
import com.eltevel.core.extensions.hide
import com.eltevel.core.extensions.show
import com.eltevel.core.platform.UserPreferences
import com.eltevel.dialogs.ExitDialog
import com.eltevel.features.ping.FastestServerViewModel
import com.eltevel.features.serverdata.ServerDataViewModel
import com.eltevel.models.ExitMessage
import com.eltevel.models.InitialResponse
import com.eltevel.models.Server
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson

import java.util.Arrays
import java.util.Locale
import java.util.Observable
import java.util.Observer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

abstract class BackendActivity : AppCompatActivity(), Observer {

    /**
     * Starts as true, so hasNoInternetConnection reports a connection until update delivers false.
     */
    internal var internetConnectionLastState = true
    protected var exitDialog: ExitDialog? = null
    /**
     * Stays null until the exit-message request succeeds; a failed request leaves the previous
     * value.
     */
    internal var exitMessages: Array<ExitMessage>? = null
    /**
     * Zero lets the first ad pass isAdAllowedToShow, since the current time far exceeds any
     * limiter window.
     */
    private var lastTimeFullAdShown: Long = 0

    private val internetBroadcastReceiver = InternetBroadcastReceiver()
    private var interstitialAd: InterstitialAd? = null
    /**
     * Runs once after the next ad closes and is then cleared; set only by showAd(Runnable).
     */
    internal var onAdClosedOneShot: Runnable? = null
    /**
     * Built at the end of onCreate; the failure observer checks it for null before showing it.
     */
    private var noInternetConnectionAlertDialog: AlertDialog? = null

    private val userPreferences: UserPreferences by inject()
    private val serverDataViewModel: ServerDataViewModel by viewModel()
    internal val fastestServerViewModel: FastestServerViewModel by viewModel()
    /**
     * Filled in onCreate and sent with every initialRequest call.
     */
    private val displayMetrics = DisplayMetrics()

    abstract fun setupViewPager()

    protected abstract fun updateChanges()

    abstract fun showMessage(message: Int)

    abstract fun showMessage(message: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The incremented count is later substituted for [LICZNIK] in the exit-message URL.
        userPreferences.increaseEnterCount()

        // Lay out the content behind the system bars.
        val decorView = window.decorView
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        decorView.systemUiVisibility = uiOptions

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // FLAG_LAYOUT_NO_LIMITS lets the window extend beyond the screen bounds, together with
            // the fullscreen layout flags above.
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getRealMetrics on API 17+ includes the system decoration area; older devices fall
            // back to getMetrics, which excludes it.
            windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        } else {
            windowManager.defaultDisplay.getMetrics(displayMetrics)
        }

        // Each non-null configuration drives the whole startup chain; a repeated request after
        // reconnecting runs it again.
        serverDataViewModel.initialResponse.observe(this, androidx.lifecycle.Observer<InitialResponse> { initialResponse ->
            if (initialResponse != null) {
                Config.setData(initialResponse)
                noInternetConnectionAlertDialog!!.hide()
                // A non-empty package name hands the user to that app or its store page and
                // finishes this activity; the steps below still run.
                if (Config.blockAndRedirectPackageName.isNotEmpty()) {
                    blockAndRedirectApp()
                }

                setupViewPager()
                // Posted to the main thread 100 ms later, so these steps run after setupViewPager
                // has returned and Config has been updated.
                Handler().postDelayed({
                    updateChanges()
                    initFullScreenAd()
                    loadExitMessages()
                }, 100)

                // The search runs only for a non-empty list; its result reaches Config.server
                // through the observer below.
                initialResponse.servers?.also { servers ->
                    if (servers.isNotEmpty()) {
                        fastestServerViewModel.findFastestServer(servers)
                    }
                }
            }
        })
        serverDataViewModel.failure.observe(this, androidx.lifecycle.Observer<Failure> { failure ->
            if (!isFinishing && noInternetConnectionAlertDialog != null) {
                noInternetConnectionAlertDialog!!.show()
                Timber.e(failure.toString())
            }
        })

        fastestServerViewModel.fastestServer.observe(this, androidx.lifecycle.Observer<Server> { fastestServer ->
            if (fastestServer != null) {
                Config.server = fastestServer
            }
        })


        // Starts the chain; the dialog's Try again button and update(true) repeat this same call.
        serverDataViewModel.initialRequest(displayMetrics)
        // Paired with deleteObserver in onDestroy, so connectivity updates stop when the activity
        // is destroyed.
        ObservableObject.getInstance().addObserver(this)

        createNoInternetAlertDialog()
    }

    private fun createNoInternetAlertDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.no_internet_connection)
        // Not cancelable, so the user can leave it only through its buttons.
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.turn_on_wifi) { _, _ ->
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        }
        builder.setNeutralButton(R.string.try_again) { _, _ ->
            serverDataViewModel.initialRequest(displayMetrics)
        }
        noInternetConnectionAlertDialog = builder.create()
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered only while the activity is resumed, matching the unregister
        // call in onPause.
        registerReceiver(internetBroadcastReceiver, filter)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(internetBroadcastReceiver)
    }

    override fun onDestroy() {
        ObservableObject.getInstance().deleteObserver(this)
        super.onDestroy()
    }

    override fun update(o: Observable, arg: Any) {
        if (this.isFinishing) return
        // The argument is cast to Boolean, so any other type throws ClassCastException.
        internetConnectionLastState = arg as Boolean
        if (internetConnectionLastState) {
            serverDataViewModel.initialRequest(displayMetrics)
        } else {
            noInternetConnectionAlertDialog!!.show()
        }
    }

    /**
     * Builds the URL by replacing placeholders in Config.server.exitMessageUrl: with country "PL"
     * and enter count 3, "[LANG]" becomes "PL" and "[LICZNIK]" becomes "3". The country can be an
     * empty string for locales without one.
     */
    protected fun loadExitMessages() {
        @Suppress("DEPRECATION")
        val locale: String = Locale.getDefault().country
        val url: String = Config.server.exitMessageUrl
            .replace("[ID_APP]", resources.getString(R.string.id_app))
            .replace("[LANG]", locale)
            .replace("[LICZNIK]", userPreferences.enterCount.toString())
            .replace("[GID]", Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))

        Log.d("loadExitMessages", url)
        val requestQueue = MyRequestQueue.getInstance(applicationContext)

        requestQueue.sendBasicArrayRequest(url,
            Response.Listener<JSONArray> { response ->
                Log.d("ExitMessagesJSON", response.toString())
                val gson = Gson()
                // Gson maps the JSON array straight onto an ExitMessage array; an empty array
                // gives an empty, non-null result.
                exitMessages = gson.fromJson(response.toString(), Array<ExitMessage>::class.java)
                Log.d("ExitMessages", Arrays.toString(exitMessages))
            },
            Response.ErrorListener { error ->
                Log.e("BackendError:", error.toString())
            })
    }

    /**
     * Every call builds a new InterstitialAd and replaces the previous one, then loads it
     * immediately.
     */
    internal fun initFullScreenAd() {
        interstitialAd = InterstitialAd(this)
        interstitialAd!!.adUnitId = getString(R.string.id_ad_fullscreen)
        interstitialAd!!.adListener = @Suppress("DEPRECATION")
        object : AdListener() {
            // The next ad is requested before the one-shot runs, and the one-shot is cleared
            // afterwards so it cannot run twice.
            override fun onAdClosed() {
                Log.i("Ads", "onAdClosed")
                loadAd()
                if (onAdClosedOneShot != null) {
                    onAdClosedOneShot!!.run()
                    onAdClosedOneShot = null
                }
            }

            override fun onAdLoaded() {
                Log.i("Ads", "onAdLoaded")
            }

            override fun onAdFailedToLoad(error: Int) {
                Log.i("Ads", "onAdFailedToLoad")
            }

            override fun onAdOpened() {
                lifecycleScope.launch(Dispatchers.Main) {
                    // The preload overlay stays visible for 500 ms after the ad opens before it is
                    // hidden.
                    delay(500)
                    findViewById<FrameLayout>(R.id.adFullscreenPreloadContainer).hide()
                }

                Log.i("Ads", "onAdOpened")
            }

            override fun onAdLeftApplication() {
                Log.i("Ads", "onAdLeftApplication")
            }
        }
        loadAd()
    }

    /**
     * Requires initFullScreenAd to have run first, since it dereferences interstitialAd.
     */
    fun loadAd() {
        interstitialAd!!.loadAd(Utils.createAdRequest(this))
    }

    /**
     * The timestamp is recorded when show is requested, even if an introduction delays the actual
     * show. With a 60 s limiter, a call 30 s after an ad is refused and one 61 s after is allowed;
     * an unloaded ad just does nothing.
     */
    @JvmOverloads
    fun showAd(requiresIntroduction: Boolean = false) {
        if (!isAdAllowedToShow()) {
            Timber.i("Could not show fullscreen ad because the previous one was shown less than ${Config.fullAdGlobalLimiterSeconds}sec ago")
        } else {
            val ad = interstitialAd
            if (ad != null && ad.isLoaded) {
                if (requiresIntroduction && Config.fullAdPreLoadTime > 0) {
                    lifecycleScope.launch(Dispatchers.Main) {
                        introduceFullscreenAd()
                        ad.show()
                    }
                } else {
                    ad.show()
                }

                lastTimeFullAdShown = System.currentTimeMillis()
            }
        }
    }

    /**
     * Shows the overlay and suspends for fullAdPreLoadTime ms, then returns so the caller can show
     * the ad; a separate coroutine hides the overlay one second later without blocking the caller.
     */
    internal suspend fun introduceFullscreenAd() {
        findViewById<FrameLayout>(R.id.adFullscreenPreloadContainer).show()
        delay(Config.fullAdPreLoadTime)
        lifecycleScope.launch(Dispatchers.Main) {
            delay(1000)
            findViewById<FrameLayout>(R.id.adFullscreenPreloadContainer).hide()
        }
    }

    /**
     * Stores the runnable only when an ad will actually be shown; otherwise it runs right away, so
     * the caller's follow-up always happens.
     */
    fun showAd(onAdClosedOneShot: Runnable) {
        if (isAdAllowedToShow() && interstitialAd != null && interstitialAd!!.isLoaded) {
            this.onAdClosedOneShot = onAdClosedOneShot
            showAd(true)
        } else {
            onAdClosedOneShot.run()
        }
    }

    /**
     * Strictly greater: an ad exactly fullAdGlobalLimiterSeconds after the last one is still
     * refused.
     */
    private fun isAdAllowedToShow(): Boolean = System.currentTimeMillis() - lastTimeFullAdShown > Config.fullAdGlobalLimiterSeconds * 1_000

    /**
     * Prefers the installed app's launch intent and falls back to a market details URI; NEW_TASK
     * is added before starting, and this activity then finishes.
     */
    internal fun blockAndRedirectApp() {
        val pkg = Config.blockAndRedirectPackageName
        var intent: Intent? = packageManager.getLaunchIntentForPackage(pkg)
        if (intent == null) {
            intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=$pkg")
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /** @return FALSE when internet connection exist.
     * TRUE when internet connection does not exists
     */
    protected fun hasNoInternetConnection(): Boolean {
        // Besides answering, shows the no-connection message whenever the last known state is
        // disconnected.
        return if (!internetConnectionLastState) {
            showMessage(R.string.no_internet_connection)
            true
        } else {
            false
        }
    }

    companion object {

        init {
            // Runs once when the class is initialized, before any activity instance is created.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        /**
         * One shared filter for CONNECTIVITY_ACTION, used on every onResume registration.
         */
        internal val filter = IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)  //Example: internet has connected/disconnected
        }
    }

}
