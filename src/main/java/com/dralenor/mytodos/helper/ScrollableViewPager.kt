/*
 * When canScroll is false, both touch hooks return false without calling ViewPager, so swipes
 * neither turn the page nor reach its own handling. setCurrentItem still works.
 */
package com.dralenor.mytodos.helper

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose swiping can be turned off; setCurrentItem still changes the page.
 */
class ScrollableViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var canScroll = true

    fun setCanScroll(canScroll: Boolean) {
        this.canScroll = canScroll
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = canScroll && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = canScroll && super.onTouchEvent(ev)
}
