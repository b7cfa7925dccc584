/*
 * Fixed colour constants for the agent's TV interface, each parsed once from a hex string when the
 * object is first used.
 */
package app.lorrabex.agent

import android.graphics.Color

/**
 * Цвета интерфейса агента на ТВ.
 */
object TvStyle {
    val INK = Color.parseColor("#14161B")
    val SURFACE = Color.parseColor("#1C1F26")
    val SURFACE_2 = Color.parseColor("#252932")
    val TEXT = Color.parseColor("#F2F3F5")
    val TEXT_2 = Color.parseColor("#B4BAC6")
    val TEXT_3 = Color.parseColor("#8A92A3")
    val ACCENT = Color.parseColor("#FF7A3D")
    val OK = Color.parseColor("#4ADE91")
    val WARN = Color.parseColor("#F5C04E")
    val DANGER = Color.parseColor("#FF7A77")
}
