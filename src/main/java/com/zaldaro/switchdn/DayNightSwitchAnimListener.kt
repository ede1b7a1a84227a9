/*
 * DayNightSwitch calls it on each animation frame, and at start and end.
 */
package com.zaldaro.switchdn

/** Follows the switch's animation: its value runs from 0 (day) to 1 (night) or back. */
interface DayNightSwitchAnimListener {
    fun onAnimValueChanged(v: Float)
    fun onAnimStart()
    fun onAnimEnd()
}
