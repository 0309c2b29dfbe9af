/*
 * Supplies a two-page tab pager, master controls at 0 and the device list at 1, from maps of
 * fragments and titles keyed by position. Subclasses can replace both maps. tabCount sets how many
 * positions are shown, so every position below it needs a fragment.
 */
package com.renbevia.smartplus.presentation.refactor_view.room

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.renbevia.smartplus.R

/**
 * With this behaviour, only the page on screen reaches the resumed state; the other pages stay
 * started.
 */
open class ViewPagerAdapter constructor(fm: FragmentManager, private var tabCount: Int, private val context: Context) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Both fragments are built when the adapter is constructed. FragmentPagerAdapter asks getItem
     * only for positions it has not already added to the FragmentManager.
     */
    private val mFragments: MutableMap<Int,Fragment> = mutableMapOf(0 to MasterControlFragment(),1 to DeviceListFragment())
    private val mTitles: MutableMap<Int,String> = mutableMapOf(0 to context.getString(R.string.tab_master_controls),1 to context.getString(R.string.tab_devices))

    override fun getCount(): Int { return tabCount }

    override fun getItem(position: Int): Fragment {
        // The forced non-null throws if tabCount exceeds the fragments present, such as 3 with the
        // default map.
        return mFragments[position]!!
    }

    override fun getItemPosition(any: Any): Int {
        // Pages are always recreated when the data set changes
        return POSITION_NONE
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // Returns null for a position without a title, so the tab shows no text.
        return mTitles[position]
    }

    protected fun setFragments(fragments: Map<Int,Fragment>) {
        // Clears before adding, so positions missing from the new map are dropped rather than kept
        // from the defaults.
        mFragments.clear()
        mFragments.putAll(fragments)
    }

    protected fun setPageTitles(titles: Map<Int,String>) {
        // Replaces every title at once, the same way setFragments replaces the fragments.
        mTitles.clear()
        mTitles.putAll(titles)
    }
}
