/*
 * DayNightSwitch calls onSwitch once each tap animation has ended.
 */
package com.zaldaro.switchdn

/** Told the new state when a tap has switched between day and night. */
fun interface DayNightSwitchListener {
    fun onSwitch(isNight: Boolean)
}
