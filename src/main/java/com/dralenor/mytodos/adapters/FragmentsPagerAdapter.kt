/*
 * Gives MainActivity's ViewPager a fixed set of four pages. It creates a fragment for a position
 * only when the pager has none stored for it, and with this behaviour flag only the visible page
 * is resumed.
 */
package com.dralenor.mytodos.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.dralenor.mytodos.fragments.CompletedFragment
import com.dralenor.mytodos.fragments.HomeFragment
import com.dralenor.mytodos.fragments.SettingsFragment
import com.dralenor.mytodos.fragments.UserFragment

/**
 * MainActivity's four pages, in the order of its bottom buttons: home, completed, user, settings.
 */
class FragmentsPagerAdapter(private val context: Context, fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = 4

    /**
     * Any position above 2 gives SettingsFragment, so getCount, not this when, limits the pages;
     * adding a page means changing both.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> HomeFragment()
        1 -> CompletedFragment()
        2 -> UserFragment()
        else -> SettingsFragment()
    }
}
