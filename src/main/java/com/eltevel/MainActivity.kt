/*
 * Drives the main screen of a wallpaper browser. It shows a ViewPager of images whose ids come
 * from comma-separated config lists or from the saved favorites. Three page toggles behave like a
 * radio group, and a slide-out panel holds the actions: set wallpaper, lock screen, download,
 * share, set as, favorite and close. onCreate binds views and listeners, setupViewPager fills the
 * adapter for the current page, and each page selection refreshes the counter, guide arrows,
 * favorite toggle and full-screen ad count. updateChanges inflates the action panel again and
 * re-points the button fields, so code reading those fields sees the newest views only after it
 * has run. Each action checks connectivity, share, download and set-as also request storage
 * permission, and each can be routed through a full-screen ad first.
 */
package com.eltevel

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager

import com.eltevel.core.extensions.hide
import com.eltevel.core.extensions.show
import com.eltevel.dialogs.ExitDialog
import com.eltevel.dialogs.RateAppDialog
import com.eltevel.tasks.DownloadTask
import com.eltevel.tasks.ShareTask
import com.eltevel.tasks.TaskListener

import kotlinx.android.synthetic.main.activity_main.*

import java.util.ArrayList
import java.util.Locale

/**
 * Overrides the BackendActivity hooks setupViewPager, updateChanges and showMessage, and reads
 * that class's connection state, ad and exit-dialog members.
 */
class MainActivity : BackendActivity() {
    /**
     * Created in onCreate and dereferenced with !! everywhere after, so no member that touches it
     * may run before onCreate.
     */
    internal var adapter: ImageSlideAdapter? = null

    /**
     * Picks which list the pager shows. onCreate resets it to NEW, and onRestoreInstanceState,
     * which Android calls after onCreate, puts back the saved value.
     */
    private var page = Page.NEW
    /**
     * Set only around programmatic updates of tglFavorite, so its change listener can tell them
     * apart from user taps.
     */
    private var isReconfiguring = false
    /**
     * Kept so the first touch on the pager can stop the hint animation.
     */
    private var guideAnimation: AnimatorSet? = null
    /**
     * True until the first setupViewPager call that gets past the connection check. That call
     * restores lastIndex; later calls start at item 0.
     */
    private var firstInit = true
    /**
     * Pager index restored from saved state and used once, by the first successful setupViewPager.
     */
    private var lastIndex: Int = 0
    private var sharedPreferences: SharedPreferences? = null
    private var shareTask: ShareTask? = null
    /**
     * Filled in setListeners with the News, Top and Favorites toggles in that order. showMenu and
     * hideMenu animate them in the same order.
     */
    private var toggleButtonList: MutableList<ToggleButton> = ArrayList<ToggleButton>()
    var btnSetWallpaper: ImageButton? = null
    var ibDownload: ImageButton? = null
    var ibSetLockScreen: ImageButton? = null

    lateinit var tglFavorite: ToggleButton
    /**
     * Rebuilt by setupActionButtons. Its order sets the stagger in toggleActions, and its size
     * sets the delay before the open button returns.
     */
    private val actionButtonsList = ArrayList<View>()
    lateinit var ivWallpaperSetComplete: ImageView
    lateinit var ivLockscreenSetComplete: ImageView

    /**
     * Kept so onDestroy can cancel a download that is still running.
     */
    private var downloadTask: DownloadTask? = null
    var ivDownloadComplete: ImageView? = null
    /**
     * Not assigned in this class; onDestroy cancels it if other code has set it.
     */
    internal var setWallpaperAsTask: DownloadTask? = null
    /**
     * Counts page selections; tryToShowFullScreenAdWhileSwappingPages compares it with the
     * configured frequency.
     */
    internal var previewCounter = 0
    private var favoriteManager: FavoriteManager? = null
    internal var responder: Responder? = null

    // Keeps exactly one page toggle checked, like a radio group
    private val toggleListener = object : CompoundButton.OnCheckedChangeListener {
        // Setting isChecked inside this listener fires the listener again, for the same or another
        // button. The flag makes those nested calls return at once.
        var avoidRecursions = false

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (!avoidRecursions) {
                avoidRecursions = true
                // Unchecking the selected page toggle is undone, so one toggle stays checked. The
                // flag is cleared before the early return so later taps are still handled.
                if (!isChecked) {
                    buttonView.isChecked = true
                    avoidRecursions = false
                    return
                }
                // Checking a toggle unchecks the one checked before and closes the action panel.
                // For example, tapping Top while News is checked leaves only Top checked.
                for (button in toggleButtonList) {
                    if (buttonView !== button && button.isChecked) {
                        button.isChecked = false
                        toggleActions(false)
                        break
                    }
                }
                avoidRecursions = false
            }
        }
    }
    /**
     * Countdown of taps on the favorites prompter; reaching zero shows the server stats and resets
     * it to 10.
     */
    private var favoritePrompterClickCount = 10

    /**
     * Id of the wallpaper under the pager's current item, read at call time, so an action started
     * now uses the page the user is on.
     */
    internal val currentId: String
        get() = adapter!!.getId(viewPager.currentItem)

    /**
     * Runs after onCreate, so the page and index restored here override the NEW default set there.
     * Missing keys fall back to 0.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        page = Page.getPageFromNumber(savedInstanceState.getInt(PAGE_ID, 0))
        lastIndex = savedInstanceState.getInt(PAGE_INDEX, 0)
    }

    /**
     * Order matters: the theme is set before super and before inflation, and views must exist
     * before setListeners. The adapter starts empty until setupViewPager fills it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        page = Page.NEW
        setContentView(R.layout.activity_main)
        tglFavorite = findViewById(R.id.tglFavorite)
        btnSetWallpaper = findViewById(R.id.btnSetWallpaper)
        ivWallpaperSetComplete = findViewById(R.id.ivWallpaperSet)
        setListeners()
        setBackground()
        setBottomMargin()
        shareTask = ShareTask(this)
        favoriteManager = FavoriteManager(this)
        adapter = ImageSlideAdapter(supportFragmentManager)
        responder = Responder(this)
        viewPager.adapter = adapter
        showGuideAnimation()
    }

    /**
     * Nudges the next arrow 20 px right and back. With repeatCount 6 and REVERSE it plays 7
     * one-second passes, about 7 seconds in total, unless a touch on the pager cancels it first.
     */
    private fun showGuideAnimation() {
        val translateRight = ObjectAnimator.ofFloat(ivGuideNext, View.TRANSLATION_X, 0f, 20f)
        translateRight.duration = 1000
        translateRight.repeatCount = 6
        translateRight.repeatMode = ObjectAnimator.REVERSE

        val animatorSet = AnimatorSet()
        animatorSet.play(translateRight)
        animatorSet.start()

        guideAnimation = animatorSet
    }

    /**
     * Wires every view event. The arrows page the pager, the counter opens the jump dialog, the
     * page toggles switch lists, and the menu toggle opens or closes the page menu. Pager touches
     * and selections refresh the rest of the UI.
     */
    private fun setListeners() {
        ivGuideNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                hideMenu()
                toggleActions(false)
                // The bound checks keep the arrows from paging past either end: with 5 items, Next
                // does nothing on item 4 and Back does nothing on item 0.
                if (viewPager.currentItem < adapter!!.count - 1) {
                    viewPager.setCurrentItem(viewPager.currentItem + 1, true)
                }
            }
        })
        ivGuideBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                hideMenu()
                toggleActions(false)
                if (viewPager.currentItem > 0) {
                    viewPager.setCurrentItem(viewPager.currentItem - 1, true)
                }
            }
        })
        tvPageCounter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@MainActivity.onPageCounterClick(view)
            }
        })
        // A tap on a page toggle fires this click listener, which loads the page, and also fires
        // toggleListener through the check change.
        btnNews.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@MainActivity.onToggleMenu(0)
            }
        })
        btnTop.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@MainActivity.onToggleMenu(1)
            }
        })
        btnFavor.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@MainActivity.onToggleMenu(2)
            }
        })
        // Unchecking this toggle from elsewhere, as the pager touch and onToggleMenu do, also
        // hides the menu through this listener.
        toggleMenu.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                if (isChecked) {
                    this@MainActivity.showMenu()
                } else {
                    this@MainActivity.hideMenu()
                }
            }
        })

        toggleButtonList.add(btnNews)
        toggleButtonList.add(btnTop)
        toggleButtonList.add(btnFavor)
        for (button in toggleButtonList) {
            button.setOnCheckedChangeListener(toggleListener)
        }
        ibShowActions.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@MainActivity.onShowActions(view)
            }
        })
        ivFavoritePrompter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@MainActivity.onFavoritePrompterClick()
            }
        })
        viewPager.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // Returning false lets the pager still handle the swipe.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    toggleActions(false)
                    // Unchecking the menu toggle runs hideMenu through its listener.
                    toggleMenu.isChecked = false
                    if (guideAnimation != null) {
                        guideAnimation!!.cancel()
                    }
                }
                return false
            }
        })
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Each selection refreshes the arrows, the favorite toggle for the new item and the
            // counter, and counts toward the ad frequency. The increment comes before the ad check
            // so that check sees the new count.
            override fun onPageSelected(position: Int) {
                refreshGuideArrows()
                AdBlockerStack.refresh()
                updateFavoriteToggle(position)
                previewCounter++
                tryToShowFullScreenAdWhileSwappingPages()
                updateCounter()
            }
        })
    }

    /**
     * Tiles the bg drawable over the root view in both directions instead of stretching it.
     */
    private fun setBackground() {
        val bitmap = BitmapFactory.decodeResource(resources, R.drawable.bg)
        val bitmapDrawable = BitmapDrawable(resources, bitmap)
        bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        root.background = bitmapDrawable
    }

    // Lifts the content above the navigation bar (real height minus usable height)
    private fun setBottomMargin() {
        val outMetrics = DisplayMetrics()
        // getRealMetrics exists from API 17 on. Older devices read the usable height twice, so the
        // margin comes out 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.defaultDisplay.getRealMetrics(outMetrics)
        } else {
            windowManager.defaultDisplay.getMetrics(outMetrics)
        }
        val realHeight = outMetrics.heightPixels
        // Reuses outMetrics to read the usable height; the difference is the navigation bar. For
        // example, 1920 real minus 1794 usable gives a 126 px bottom margin.
        windowManager.defaultDisplay.getMetrics(outMetrics)
        val usableHeight = realHeight - outMetrics.heightPixels
        val params =
            middleContainer.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(0, 0, 0, usableHeight)
        middleContainer.layoutParams = params
    }

    /**
     * Loads the id list for the current page into the adapter and resets the pager. Without a
     * connection it returns and leaves the old list in place.
     */
    override fun setupViewPager() {
        if (hasNoInternetConnection()) {
            return
        }

        var list: Array<String> = arrayOf<String>()
        when (page) {
            Page.NEW -> {
                // Checking the page toggle goes through toggleListener, which unchecks the other
                // toggles.
                btnNews.setChecked(true)
                if (Config.listNew.isNotEmpty()) {
                    // Splitting drops only trailing empty pieces: "a,b," gives [a, b], while
                    // "a,,b" keeps an empty middle id. An empty config string leaves the empty
                    // array.
                    list = Config.listNew.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                }
            }

            Page.TOP -> {
                btnTop.setChecked(true)
                if (Config.listTop.isNotEmpty()) {
                    list = Config.listTop.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                }
            }

            Page.FAVORITES -> {
                btnFavor.setChecked(true)
                // Favorites come straight from FavoriteManager.all, with no splitting.
                list = favoriteManager!!.all
            }
        }
        adapter!!.changeList(list)
        // Setting the adapter again makes the pager drop its old pages and build them from the new
        // list.
        viewPager.adapter = adapter
        // The first successful call lands on the saved index. Later calls, such as page switches,
        // start at item 0.
        if (firstInit) {
            viewPager.currentItem = lastIndex
            firstInit = false
        } else {
            viewPager.currentItem = 0
        }

        // Refreshes the counter, the favorite toggle and the empty-favorites layout for the new
        // list.
        updateCounter()
        updateFavoriteToggle(viewPager.currentItem)
        updateUiConfiguration()
    }

    /**
     * Each tap lowers the count. On the tenth tap the server stats are shown one per line in a
     * long toast, then the count starts over.
     */
    private fun onFavoritePrompterClick() {
        favoritePrompterClickCount--
        if (favoritePrompterClickCount <= 0) {
            Toast.makeText(
                this,
                Config.serverStats.joinToString(
                    separator = "\n",
                    transform = ServerStatLabel)
                , Toast.LENGTH_LONG
            ).show()
            favoritePrompterClickCount = 10
        }
    }

    /**
     * Base activity hook. Rebuilds ads and the action panel, after which the button fields point
     * at the new views.
     */
    override fun updateChanges() {
        setupAds()
        setupActionButtons()
    }

    /**
     * Shows whether the item at position is a favorite. isReconfiguring brackets the change so
     * onFavoriteCheckChanged does not treat it as a tap and add or remove the id again.
     */
    fun updateFavoriteToggle(position: Int) {
        val id = adapter!!.getId(position)
        val isFavorite = favoriteManager!!.isFavorite(id)
        isReconfiguring = true
        tglFavorite.isChecked = isFavorite
        isReconfiguring = false
    }

    /**
     * Only an empty favorites page shows the empty-state layout and hides the action container and
     * hourglass; every other case shows them. The arrows are refreshed in each branch.
     */
    private fun updateUiConfiguration() {
        if (page == Page.FAVORITES) {
            if (adapter!!.getCount() == 0) {
                layoutNoFavorites.show()
                actionContainer.hide()
                ivHourglass.hide()
                refreshGuideArrows()
            } else {
                layoutNoFavorites.hide()
                ivHourglass.show()
                actionContainer.show()
                refreshGuideArrows()
            }
        }else{
            layoutNoFavorites.hide()
            ivHourglass.show()
            actionContainer.show()
            refreshGuideArrows()
        }

    }

    /**
     * Fades each guide arrow in or out. The default position is read when called, so
     * onPageSelected gets the item that is already selected.
     */
    fun refreshGuideArrows(position: Int = viewPager.currentItem) {
        if (page == Page.FAVORITES) {
            // On an empty favorites page both arrows fade out and nothing else is checked.
            if (adapter!!.getCount() == 0) {
                ivGuideBack.animate().alpha(0f).withEndAction(object : Runnable {
                    override fun run() {
                        ivGuideBack.hide()
                    }
                }).start()
                ivGuideNext.animate().alpha(0f).withEndAction(object : Runnable {
                    override fun run() {
                        ivGuideNext.hide()
                    }
                }).start()
                return
            }
        }

        // Back shows on any item but the first and Next on any but the last, and both need
        // Config.showGuideArrows. With 3 items, item 0 shows only Next, item 1 shows both and item
        // 2 shows only Back.
        if (position != 0 && Config.showGuideArrows) {
            ivGuideBack.animate().alpha(1f).withStartAction(object : Runnable {
                override fun run() {
                    ivGuideBack.show()
                }
            }).start()
        } else {
            ivGuideBack.animate().alpha(0f).withEndAction(object : Runnable {
                override fun run() {
                    ivGuideBack.hide()
                }
            }).start()
        }
        if (position != adapter!!.getCount() - 1 && Config.showGuideArrows) {
            ivGuideNext.animate().alpha(1f).withStartAction(object : Runnable {
                override fun run() {
                    ivGuideNext.show()
                }
            }).start()
            return
        }
        ivGuideNext.animate().alpha(0f).withEndAction(object : Runnable {
            override fun run() {
                ivGuideNext.hide()
            }
        }).start()
    }

    /**
     * When enabled, loads the bottom banner and makes it and its holder visible. The top banner is
     * only loaded here; toggleActions controls when it is visible.
     */
    private fun setupAds() {
        if (Config.enableAdsOnBottom) {
            adViewBottom.loadAd(Utils.createAdRequest(this))
            adViewBottom!!.setVisibility(if (Config.enableAdsOnBottom) View.VISIBLE else View.INVISIBLE)
            adViewHolderBottom!!.setVisibility(if (!Config.enableAdsOnBottom) View.INVISIBLE else View.VISIBLE)
        }
        if (Config.enableAdsOnTopOfActions) {
            adViewTop.loadAd(Utils.createAdRequest(this))
        }
    }

    /**
     * Inflates one of four action layouts into the emptied container, binds the buttons that
     * layout has, and attaches their listeners in the order the panel animates them.
     */
    private fun setupActionButtons() {
        val btnClose: ImageButton
        val btnMore: ImageButton
        val btnShare: ImageButton
        // Clearing first keeps repeated calls from stacking layouts.
        actionsButtonContainer.removeAllViews()

        // N or newer uses the full layout, or the no-download one when downloads are off. Below
        // LOLLIPOP with downloads uses the no-lock layout with its set-wallpaper button hidden.
        // LOLLIPOP up to below N with downloads uses the same layout with that button shown. The
        // rest, below N without downloads, gets neither. For example, API 23 with downloads on
        // takes the fourth branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Config.enableDownloadButton) {
            val layout: View = getLayoutInflater().inflate(
                R.layout.action_buttons_layout_all,
                actionsButtonContainer,
                true
            )
            btnClose = layout.findViewById(com.vakivid.flowers.wallpapers.R.id.btnClose)
            ivWallpaperSetComplete = layout.findViewById(R.id.ivWallpaperSet)
            btnSetWallpaper = layout.findViewById(R.id.btnSetWallpaper)
            tglFavorite = layout.findViewById(R.id.tglFavorite)
            btnShare = layout.findViewById(R.id.btnShare)
            btnMore = layout.findViewById(R.id.btnMore)
            ibDownload = layout.findViewById(R.id.btnDownload)
            ivDownloadComplete = layout.findViewById(R.id.ivDownloadComplete)
            ibSetLockScreen = layout.findViewById(R.id.btnLockScreen)
            ivLockscreenSetComplete = layout.findViewById(R.id.ivLockscreenSet)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !Config.enableDownloadButton) {
            val layout: View = getLayoutInflater().inflate(
                R.layout.action_buttons_layout_no_download,
                actionsButtonContainer,
                true
            )
            btnClose = layout.findViewById(com.vakivid.flowers.wallpapers.R.id.btnClose)
            ivWallpaperSetComplete = layout.findViewById(R.id.ivWallpaperSet)
            btnSetWallpaper = layout.findViewById(R.id.btnSetWallpaper)
            tglFavorite = layout.findViewById(R.id.tglFavorite)
            btnShare = layout.findViewById(R.id.btnShare)
            ibSetLockScreen = layout.findViewById(R.id.btnLockScreen)
            ivLockscreenSetComplete = layout.findViewById(R.id.ivLockscreenSet)
            btnMore = layout.findViewById(R.id.btnMore)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Config.enableDownloadButton) {
            val layout: View = getLayoutInflater().inflate(
                R.layout.action_buttons_layout_no_lock,
                actionsButtonContainer,
                true
            )
            btnClose = layout.findViewById(com.vakivid.flowers.wallpapers.R.id.btnClose)
            ivWallpaperSetComplete = layout.findViewById(R.id.ivWallpaperSet)
            // This branch hides the inflated set-wallpaper button without storing it in
            // btnSetWallpaper.
            val hiddenSetWallpaperButton = layout.findViewById<ImageButton>(R.id.btnSetWallpaper)
            hiddenSetWallpaperButton.visibility = View.INVISIBLE
            tglFavorite = layout.findViewById(R.id.tglFavorite)
            btnShare = layout.findViewById(R.id.btnShare)
            btnMore = layout.findViewById(R.id.btnMore)
            ibDownload = layout.findViewById(R.id.btnDownload)
            ivDownloadComplete = layout.findViewById(R.id.ivDownloadComplete)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && Config.enableDownloadButton) {
            val layout: View = getLayoutInflater().inflate(
                R.layout.action_buttons_layout_no_lock,
                actionsButtonContainer,
                true
            )
            btnClose = layout.findViewById(com.vakivid.flowers.wallpapers.R.id.btnClose)
            ivWallpaperSetComplete = layout.findViewById(R.id.ivWallpaperSet)
            btnSetWallpaper = layout.findViewById(R.id.btnSetWallpaper)
            tglFavorite = layout.findViewById(R.id.tglFavorite)
            btnShare = layout.findViewById(R.id.btnShare)
            btnMore = layout.findViewById(R.id.btnMore)
            ibDownload = layout.findViewById(R.id.btnDownload)
            ivDownloadComplete = layout.findViewById(R.id.ivDownloadComplete)
        } else {
            val layout: View = getLayoutInflater().inflate(
                R.layout.action_buttons_layout_no_download_no_lock,
                actionsButtonContainer,
                true
            )
            btnClose = layout.findViewById(com.vakivid.flowers.wallpapers.R.id.btnClose)
            ivWallpaperSetComplete = layout.findViewById(R.id.ivWallpaperSet)
            btnSetWallpaper = layout.findViewById(R.id.btnSetWallpaper)
            tglFavorite = layout.findViewById(R.id.tglFavorite)
            btnShare = layout.findViewById(R.id.btnShare)
            btnMore = layout.findViewById(R.id.btnMore)
        }
        // Runs before the toggle's listener is attached below, so the new toggle shows the current
        // item's state without firing a change.
        updateFavoriteToggle(viewPager.currentItem)

        // Buttons held in nullable fields are added and wired only when the field is non-null.
        actionButtonsList.clear()
        if (btnSetWallpaper != null) {
            actionButtonsList.add(btnSetWallpaper!!)
            btnSetWallpaper!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    this@MainActivity.onSetInstantWallpaperClicked(view)
                }
            })
        }
        if (ibSetLockScreen != null) {
            actionButtonsList.add(ibSetLockScreen!!)
            ibSetLockScreen!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    this@MainActivity.onLockScreenClick(view)
                }
            })
        }
        if (ibDownload != null) {
            actionButtonsList.add(ibDownload!!)
            ibDownload!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    this@MainActivity.onDownloadClick()
                }
            })
        }
        // More, share, favorite and close are bound in every branch and appended last, close at
        // the end, so close fades in last when the panel opens.
        actionButtonsList.add(btnMore)
        btnMore.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@MainActivity.setWallpaperAs()
            }
        })
        actionButtonsList.add(btnShare)
        btnShare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@MainActivity.onShareClick()
            }
        })
        actionButtonsList.add(tglFavorite)
        tglFavorite.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                this@MainActivity.onFavoriteCheckChanged(button, isChecked)
            }
        })
        actionButtonsList.add(btnClose)
        btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                toggleActions(false)
            }
        })
    }

    /**
     * Shows a full-screen ad on every Nth selection: with frequency 3 that is the 3rd, 6th and 9th
     * swipe. A frequency of 0 turns this off and avoids dividing by zero.
     */
    private fun tryToShowFullScreenAdWhileSwappingPages() {
        if (Config.fullAdFrequency != 0 && previewCounter % Config.fullAdFrequency == 0) {
            showAd(true)
        }
    }

    /**
     * Jumps the pager to a zero-based index; not called in this class.
     */
    fun onIndexChanged(index: Int) {
        viewPager.currentItem = index
    }

    /**
     * Back first closes the action panel, which is open while ibShowActions is not visible. Next
     * it leaves the favorites page for New, then offers the rate or exit dialog when enabled, and
     * only then closes the activity.
     */
    override fun onBackPressed() {
        if (ibShowActions.visibility != View.VISIBLE) {
            toggleActions(false)
        } else {
            if (page == Page.FAVORITES) {
                page = Page.NEW
                setupViewPager()
            } else if (Config.showExitDialog && shouldShowRateDialog()) {
                RateAppDialog().show(supportFragmentManager, "rateAppDialog")
                Preferences.exitDialogCounter++
            } else if (Config.showExitDialog && exitMessages != null) {
                val messages = exitMessages
                if (messages != null) {
                    if (exitDialog == null) {
                        exitDialog = ExitDialog()
                    }
                    exitDialog!!.setExitMessages(messages)
                    exitDialog!!.show(supportFragmentManager, "exitDialog")
                    loadExitMessages()
                }
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Maps the toggle index to a page (0 News, 1 Top, 2 Favorites, as wired in setListeners),
     * reloads the pager and closes the menu.
     */
    private fun onToggleMenu(pageIndex: Int) {
        page = Page.getPageFromNumber(pageIndex)
        replaceFragment()
        toggleMenu.isChecked = false
    }

    /**
     * Opens the action panel only with a connection; it also closes the page menu and may show a
     * full-screen ad.
     */
    private fun onShowActions(view: View) {
        if (hasNoInternetConnection()) {
            return
        }
        toggleActions(true)
        toggleMenu.setChecked(false)
        if (Config.enableFullscreenAdOnSet) {
            showAd()
        }
    }

    /**
     * Shows or hides the action panel with staggered fades. The top banner is visible only while
     * the panel is open and the config enables it.
     */
    fun toggleActions(showActions: Boolean) {
        if (showActions && Config.enableAdsOnTopOfActions) {
            adViewTop.setVisibility(View.VISIBLE)
        } else {
            adViewTop.setVisibility(View.INVISIBLE)
        }

        if (showActions) {
            // The open button is hidden at once, with its pending fade and listener dropped so a
            // late callback cannot make it visible again.
            ibShowActions.animate().setListener(null)
            ibShowActions.animate().cancel()
            ibShowActions.clearAnimation()
            ibShowActions.visibility = View.INVISIBLE
        } else {
            // Delays are in ms. Showing fades the buttons in 50 ms apart, so with 7 buttons the
            // last starts at 300. On hiding, the open button returns at (7 + 2) * 50 = 450, the
            // only hide-side delay animateViewVisibility honours.
            animateViewVisibility(ibShowActions, View.VISIBLE, ((actionButtonsList.size + 2) * 50).toLong())
        }
        animateViewVisibility(
            actionsButtonContainer,
            if (showActions) View.VISIBLE else View.GONE,
            (if (showActions) 0 else (actionButtonsList.size + 1) * 50).toLong()
        )
        var delay: Long = 0
        for (v in actionButtonsList) {
            animateViewVisibility(v, if (showActions) View.VISIBLE else View.INVISIBLE, delay)
            delay += 50
        }
    }

    /**
     * Once the permission is granted, AdBlockerStack.consume is called once per tap. Its answer
     * goes both into the runnable and into the choice between running it now and handing it to
     * showAd.
     */
    private fun setWallpaperAs() {
        if (hasNoInternetConnection()) {
            return
        }
        // Without the permission, the request code routes the result to
        // onRequestPermissionsResult, which calls this method again to re-check.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                PERMISSIONS_STORAGE,
                REQUEST_SET_WALLPAPER
            )
        } else {
            val shouldShowAd = AdBlockerStack.consume()
            val setWallpaperAsRunnable = SetWallpaperAsRunnable(this, shouldShowAd)
            // The ad goes first only when consume allowed it and the config string contains the
            // marker the other actions also check. Otherwise the runnable runs at once.
            if (shouldShowAd && Config.fullAddAfterMore.contains("przed")) {
                showAd(setWallpaperAsRunnable)
            } else {
                setWallpaperAsRunnable.run()
            }
        }
    }

    /**
     * Same gate as setWallpaperAs, with its own request code.
     */
    private fun onShareClick() {
        if (hasNoInternetConnection()) {
            return
        }
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                PERMISSIONS_STORAGE,
                REQUEST_WRITE_FILE_TO_SHARE
            )
        } else {
            val shouldShowAd = AdBlockerStack.consume()
            // The share runnable reads the current item when it runs, not when tapped, so a
            // deferred run shares the item showing then.
            val shareRunnable = object : Runnable {
                override fun run() {
                    shareTask!!.share(
                        this@MainActivity,
                        adapter!!.getId(viewPager.currentItem),
                        progressBar
                    )
                }
            }
            if (shouldShowAd && Config.fullAdAfterShare.contains("przed")) {
                showAd(shareRunnable)
            } else {
                shareRunnable.run()
            }
        }
    }

    /**
     * Same gate again. The task takes currentId at tap time and is kept in downloadTask so
     * onDestroy can cancel it. Every result is reported to the responder; on success the download
     * button gives way to its done mark and a toast is shown.
     */
    private fun onDownloadClick() {
        if (hasNoInternetConnection()) {
            return
        }
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                PERMISSIONS_STORAGE,
                REQUEST_DOWNLOAD_WALLPAPER
            )
        } else {
            val shouldShowAd = AdBlockerStack.consume()


            downloadTask = DownloadTask(
                circleProgressBar!!, currentId,
                TaskListener { isSuccess, wallpaperId ->
                    responder!!.downloadComplete(isSuccess, wallpaperId)
                    if (isSuccess) {
                        animateActionComplete(ibDownload!!, ivDownloadComplete!!)
                        showMessage(R.string.message_on_download_complete)
                    }
                }
            )
            val downloadRunnable = object : Runnable {
                override fun run() {
                    downloadTask!!.execute()
                }
            }
            if (shouldShowAd && Config.fullAddAfterDownload.contains("przed")) {
                showAd(downloadRunnable)
            } else {
                downloadRunnable.run()
            }
        }
    }


    /**
     * From N on, this runs LockScreenTask, possibly after an ad, with no storage permission check.
     * On older devices the tap takes the same path as the More button, permission check included.
     */
    private fun onLockScreenClick(view: View) {
        if (hasNoInternetConnection()) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val shouldShowAd = AdBlockerStack.consume()
            val lockScreenTask = LockScreenTask(this, shouldShowAd)
            if (shouldShowAd && Config.fullAdAfterSettingWallpaper.contains("przed")) {
                showAd(lockScreenTask)
            } else {
                lockScreenTask.run()
            }
        } else {
            setWallpaperAs()
        }
    }

    /**
     * Runs InstantWallpaperTask with the ad flag and no permission check; the same setting as the
     * lock screen decides whether the ad goes first.
     */
    private fun onSetInstantWallpaperClicked(view: View) {
        if (hasNoInternetConnection()) {
            return
        }
        val shouldShowAd = AdBlockerStack.consume()
        val instantWallpaperTask = InstantWallpaperTask(this, shouldShowAd)
        if (shouldShowAd && Config.fullAdAfterSettingWallpaper.contains("przed")) {
            showAd(instantWallpaperTask)
        } else {
            instantWallpaperTask.run()
        }
    }

    /**
     * Scales the bitmap to the full physical screen height, keeping its aspect ratio, with no
     * filtering. For a 1000x2000 image on a 1600 px tall screen, width = 1000 / (2000 / 1600) =
     * 800.
     */
    fun resizeImageForImageView(input: Bitmap): Bitmap {
        val metrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            windowManager.defaultDisplay.getRealMetrics(metrics)
        } else {
            windowManager.defaultDisplay.getMetrics(metrics)
        }
        val height = metrics.heightPixels
        val dstWidth = (input.width.toDouble() / (input.height.toDouble() / height.toDouble())).toInt()
        return Bitmap.createScaledBitmap(input, dstWidth, height, false)
    }

    /**
     * Fades the button out and the done mark in together, starting after 300 ms and lasting one
     * second. FadeInRunnable runs at the end of the button fade; ShowImageRunnable and
     * FadeOutHideRunnable run at the start and end of the mark fade.
     */
    fun animateActionComplete(buttonToFade: View, buttonToShow: ImageView) {
        buttonToFade.animate()
            .alpha(0f)
            .setStartDelay(300)
            .setDuration(1000)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction(FadeInRunnable(buttonToFade))
            .start()
        buttonToShow.animate()
            .alpha(1f)
            .setStartDelay(300)
            .setDuration(1000)
            .setInterpolator(DecelerateInterpolator())
            .withStartAction(ShowImageRunnable(buttonToShow))
            .withEndAction(FadeOutHideRunnable(buttonToShow))
            .start()
    }

    /**
     * A user tap is reported to the responder and adds or removes the current id. On the favorites
     * page the list is then reloaded, so a removed item leaves the pager, which normally goes back
     * to item 0.
     */
    private fun onFavoriteCheckChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Only user taps get past this check, since programmatic updates set isReconfiguring.
        if (!isReconfiguring) {
            responder!!.onLikeClicked(currentId, isChecked)
            if (isChecked) {
                favoriteManager!!.add(currentId)
            } else {
                favoriteManager!!.remove(currentId)
            }
            if (page == Page.FAVORITES) {
                setupViewPager()
            }
        }
    }

    /**
     * Closes the action panel and fades the page toggles in 100 ms apart, at 0, 100 and 200.
     */
    private fun showMenu() {
        toggleActions(false)
        val iterator = toggleButtonList.iterator()
        var delay: Long = 0
        while (iterator.hasNext()) {
            val button = iterator.next()
            // The favorites toggle stays hidden while there are no favorites
            val all = favoriteManager?.all
            if (all != null && all.size == 0 && button.id == com.vakivid.flowers.wallpapers.R.id.btnFavor) {
                continue
            }
            animateViewVisibility(button, View.VISIBLE, delay)
            // Skipped toggles do not advance the delay, so without favorites News and Top fade in
            // at 0 and 100.
            delay += 100
        }
    }

    /**
     * The 100 ms steps have no effect here, since animateViewVisibility starts hide fades without
     * delay.
     */
    private fun hideMenu() {
        var delay: Long = 0
        for (button in toggleButtonList) {
            animateViewVisibility(button, View.INVISIBLE, delay)
            delay += 100
        }
    }

    /**
     * updateCounter also runs inside setupViewPager. This call covers the case where
     * setupViewPager returned early without a connection.
     */
    private fun replaceFragment() {
        setupViewPager()
        updateCounter()
    }

    /**
     * Writes "current/total" with a 1-based current item, so item 2 of 5 shows "3/5". An empty
     * list shows "0/0" when the last known state was online and a blank label when offline.
     */
    private fun updateCounter() {
        if (!internetConnectionLastState) {
            if (adapter!!.getCount() == 0) {
                tvPageCounter.text = ""
                return
            }
        }
        tvPageCounter.text = String.format(
            Locale.getDefault(),
            "%d/%d",
            if (adapter!!.getCount() == 0) 0 else viewPager.currentItem + 1,
            adapter!!.getCount()
        )
    }

    /**
     * Opens the jump-to-page dialog with the 1-based item and the count. Pending transactions run
     * first so a dialog still being added can be found and removed, leaving one dialog under the
     * tag. The transaction joins the back stack.
     */
    private fun onPageCounterClick(view: View) {
        supportFragmentManager.executePendingTransactions()
        val beginTransaction = supportFragmentManager.beginTransaction()
        val findFragmentByTag =
            supportFragmentManager.findFragmentByTag("index_change_dialog")
        if (findFragmentByTag != null) {
            beginTransaction.remove(findFragmentByTag)
        }
        beginTransaction.addToBackStack(null)
        LabelDialogFragment.newInstance(
            viewPager.currentItem + 1,
            adapter!!.getCount()
        ).show(beginTransaction, "index_change_dialog")
    }

    /**
     * True while the stored counter is under 2; onBackPressed raises it each time the rate dialog
     * shows.
     */
    private fun shouldShowRateDialog(): Boolean {
        return Preferences.exitDialogCounter < 2
    }

    /**
     * Broadcasts a media-scan request for the saved <id>.jpg in the wallpapers folder so gallery
     * apps can list it.
     */
    fun addPicToGallery(wallpaperId: String) {
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(java.io.File(Constants.SAVE_WALLPAPERS_DIRECTORY, "$wallpaperId.jpg"))
        sendBroadcast(intent)
    }

    /**
     * Posts a notification that opens the downloaded <id>.jpg in an image viewer when tapped.
     */
    fun notifyWallpaperDownloaded(wallpaperId: String) {
        val file = java.io.File(Constants.SAVE_WALLPAPERS_DIRECTORY, "$wallpaperId.jpg")
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW

        val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                this,
                "com.eltevel.flowers.provider",
                file
            )
        } else {
            Uri.fromFile(file)
        }
        intent.setDataAndType(fileUri, "image/*")
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        // Grants read and write on the URI to every app that can handle the view intent, on top of
        // the grant flags on the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val resInfoList = packageManager.queryIntentActivities(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY
            )

            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                grantUriPermission(
                    packageName,
                    fileUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
        }

        val pIntent = PendingIntent.getActivity(this@MainActivity, NOTIFICATION_ID, intent, 0)

        val builder = NotificationCompat.Builder(this, "wallpaperDownloadedChannel")
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notification_image_downloaded_show_image))
            .setContentIntent(pIntent)
            .setSmallIcon(R.drawable.ic_download)

        // The large icon is set only from LOLLIPOP on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))

        val notification = builder.build()

        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
        notification.flags = notification.flags or Notification.FLAG_AUTO_CANCEL
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // The current pager index is the notification id, so a later download from the same
        // position replaces the earlier notification.
        notificationManager.notify(viewPager.currentItem, notification)
    }

    /**
     * Once the permission is granted, reruns the action that asked for it. A denied or empty
     * result, as from an interrupted request, shows a long toast instead.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_WRITE_FILE_TO_SHARE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onShareClick()
            } else {
                Toast.makeText(
                    this,
                    "Can not share wallpaper, without this permission",
                    Toast.LENGTH_LONG
                ).show()
            }

            REQUEST_DOWNLOAD_WALLPAPER -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onDownloadClick()
            } else {
                Toast.makeText(
                    this,
                    "Can not download wallpaper without this permission",
                    Toast.LENGTH_LONG
                ).show()
            }

            REQUEST_SET_WALLPAPER -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setWallpaperAs()
            } else {
                Toast.makeText(
                    this,
                    "Can not download wallpaper without this permission",
                    Toast.LENGTH_LONG
                ).show()
            }

            else -> {}
        }
    }

    /**
     * Clears the first-run flag at the first stop, so Preferences.firstTime is true only during
     * the first session.
     */
    override fun onStop() {
        super.onStop()
        if (Preferences.firstTime) {
            Preferences.firstTime = false
        }
    }

    /**
     * Asks the download and set-as tasks still held here to cancel, passing true.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this.downloadTask != null) {
            downloadTask!!.cancel(true)
        }
        if (this.setWallpaperAsTask != null) {
            setWallpaperAsTask!!.cancel(true)
        }
    }

    /**
     * Short toasts for both text messages and string-resource messages.
     */
    override fun showMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun showMessage(message: Int) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Stores the page number and pager index under PAGE_ID and PAGE_INDEX before the base class
     * saves its own state; onRestoreInstanceState reads them back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(PAGE_ID, page.page)
        outState.putInt(PAGE_INDEX, this.viewPager.getCurrentItem())
        super.onSaveInstanceState(outState)
    }

    /**
     * Keys for saved state, request codes that route permission results, and the shared fade
     * helper.
     */
    companion object {
        const val PAGE_ID: String = "page_id"
        const val PAGE_INDEX: String = "page_index"
        const val REQUEST_SHARE: Int = 100
        const val REQUEST_DOWNLOAD_WALLPAPER: Int = 200
        const val REQUEST_SET_WALLPAPER: Int = 300
        private const val REQUEST_SAVE_WALLPAPER = 200
        const val REQUEST_WRITE_FILE_TO_SHARE: Int = 101
        private const val NOTIFICATION_ID = 100

        /**
         * The one permission requested by share, download and set-as.
         */
        private val PERMISSIONS_STORAGE = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        /**
         * Fades a view to a target visibility. Showing fades to full alpha over 500 ms after the
         * given delay. Any other visibility fades to 0 over 500 ms at once and passes the target,
         * such as INVISIBLE or GONE, to SetVisibilityAnimatorListener.
         */
        fun animateViewVisibility(view: View, visibility: Int, delay: Long) {
            // Stopping the running fade and dropping its listener first keeps an earlier fade's
            // callback from overriding this one when a view is shown and hidden in quick
            // succession.
            view.animate().cancel()
            view.animate().setListener(null)
            view.clearAnimation()
            if (visibility == View.VISIBLE) {
                view.animate()
                    .setListener(ShowViewAnimatorListener(view))
                    .alpha(1f)
                    .setDuration(500)
                    .setStartDelay(delay)
                    .start()
            } else {
                // The start delay is reset to 0 because view.animate() returns the same animator,
                // which keeps the delay from its last show.
                view.animate()
                    .setStartDelay(0)
                    .alpha(0f)
                    .setDuration(500)
                    .setListener(SetVisibilityAnimatorListener(view, visibility))
                    .start()
            }
        }
    }
}
