/*
 * Feeds a ViewPager with one PhotoPreviewPageFragment per wallpaper id. changeList swaps the ids
 * and notifies the pager, and because getItemPosition answers POSITION_NONE, every page is
 * rebuilt. instantiateItem and destroyItem keep a position-to-fragment map, so getFragment can
 * reach the live page at a position.
 */
package com.eltevel

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

class ImageSlideAdapter(fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private var ids: Array<String> = arrayOf()
    private val fragments = HashMap<Int, PhotoPreviewPageFragment>()

    fun changeList(list: Array<String>) {
        ids = list
        notifyDataSetChanged()
    }

    // An empty list has no id at any position.
    fun getId(position: Int): String = ids.getOrElse(position) { "" }

    /**
     * getValue throws NoSuchElementException when the pager has no live page at that position, for
     * example one destroyed off-screen.
     */
    fun getFragment(position: Int): PhotoPreviewPageFragment = fragments.getValue(position)

    override fun getItem(position: Int): Fragment = PhotoPreviewPageFragment.newInstance(ids[position])

    override fun getCount(): Int = ids.size

    // The pages are rebuilt whenever the list changes.
    override fun getItemPosition(item: Any): Int = PagerAdapter.POSITION_NONE

    /**
     * The superclass may return a new fragment or a restored one; either is recorded under its
     * position.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        (super.instantiateItem(container, position) as PhotoPreviewPageFragment).also { fragments[position] = it }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        fragments.remove(position)
        super.destroyItem(container, position, item)
    }
}
