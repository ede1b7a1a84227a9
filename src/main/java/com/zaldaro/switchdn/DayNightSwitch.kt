/*
 * Draws a pill-shaped switch from one progress value, 0 for day and 1 for night, which the tap
 * animation moves and onDraw reads. toggle flips isNight first and then animates progress from
 * where it stands. The animation listener sees each value, and the switch listener hears the final
 * state at the end.
 */
package com.zaldaro.switchdn

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/**
 * A day/night switch: a light sky with the sun and clouds by day, a dark sky with the moon by
 * night. A tap animates to the other state over the set duration, then tells the listener.
 */
class DayNightSwitch(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var duration = 300L
    private var isNight = false
    private var progress = 0f
    private var listener: DayNightSwitchListener? = null
    private var animListener: DayNightSwitchAnimListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * mutate() gives these two drawables their own state, so the alpha set in onDraw doesn't
     * change other users of the same drawables.
     */
    private val darkBackground = ContextCompat.getDrawable(context, R.drawable.dark_background)!!.mutate()
    private val clouds = ContextCompat.getDrawable(context, R.drawable.img_clouds)!!.mutate()
    private val sun = ContextCompat.getDrawable(context, R.drawable.img_sun)!!
    private val moon = ContextCompat.getDrawable(context, R.drawable.img_moon)!!

    init {
        contentDescription = context.getString(R.string.app_name)
        setOnClickListener { toggle() }
    }

    fun setDuration(duration: Long) {
        this.duration = duration
    }

    /** Shows the given state at once, without animating or telling the listeners. */
    fun setIsNight(isNight: Boolean) {
        this.isNight = isNight
        progress = if (isNight) 1f else 0f
        invalidate()
    }

    fun setListener(listener: DayNightSwitchListener) {
        this.listener = listener
    }

    fun setAnimListener(animListener: DayNightSwitchAnimListener) {
        this.animListener = animListener
    }

    private fun toggle() {
        isNight = !isNight
        // Starting from the current progress lets a tap in mid-animation turn back from where the
        // switch is.
        val animator = ValueAnimator.ofFloat(progress, if (isNight) 1f else 0f).setDuration(duration)
        animator.addUpdateListener {
            progress = it.animatedValue as Float
            animListener?.onAnimValueChanged(progress)
            invalidate()
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                animListener?.onAnimStart()
            }

            override fun onAnimationEnd(animation: Animator) {
                animListener?.onAnimEnd()
                // Reads isNight when the animation ends, so the listener gets the state of the
                // latest tap.
                listener?.onSwitch(isNight)
            }
        })
        animator.start()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width
        val h = height
        paint.color = ContextCompat.getColor(context, if (isFocused) R.color.colorAccent else R.color.switch_light)
        canvas.drawRoundRect(0f, 0f, w.toFloat(), h.toFloat(), h / 2f, h / 2f, paint)
        darkBackground.setBounds(0, 0, w, h)
        // Alpha follows progress: at 0.5 the dark sky is drawn at 127 and the clouds at 127.
        darkBackground.alpha = (255 * progress).toInt()
        darkBackground.draw(canvas)
        // For w 200 and h 80, the clouds span x 100 to 180 and y 20 to 60.
        clouds.setBounds(w / 2, h / 4, w - h / 4, h * 3 / 4)
        clouds.alpha = (255 * (1 - progress)).toInt()
        clouds.draw(canvas)
        // The knob is an h-by-h square sliding from 0 to w - h, so w 200, h 80 and progress 0.5
        // give left 60. The sun shows below 0.5 and the moon from 0.5 on.
        val knobLeft = ((w - h) * progress).toInt()
        val knob = if (progress < 0.5f) sun else moon
        knob.setBounds(knobLeft, 0, knobLeft + h, h)
        knob.draw(canvas)
    }
}
