package app.lorrabex.agent

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Помощники для экранов, собранных в коде, в цветах TvStyle. */
fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

/** Параметры следующего view в вертикальном LinearLayout: во всю ширину, с отступом сверху. */
fun below(context: Context, marginDp: Int) = LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT,
    LinearLayout.LayoutParams.WRAP_CONTENT,
).apply { topMargin = dp(context, marginDp) }

fun rounded(context: Context, color: Int, radiusDp: Int) = GradientDrawable().apply {
    setColor(color)
    cornerRadius = dp(context, radiusDp).toFloat()
}

fun Activity.label(sizeSp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
    textSize = sizeSp
    setTextColor(color)
    if (bold) typeface = Typeface.DEFAULT_BOLD
}

/** Кнопка для пульта: фокус виден сразу (ACCENT), без фокуса — SURFACE_2. */
fun Activity.tvButton(text: String, onClick: () -> Unit) = Button(this).apply {
    this.text = text
    isAllCaps = false
    textSize = 18f
    setTextColor(TvStyle.TEXT)
    setPadding(dp(context, 24), dp(context, 12), dp(context, 24), dp(context, 12))
    background = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), rounded(context, TvStyle.ACCENT, 10))
        addState(intArrayOf(), rounded(context, TvStyle.SURFACE_2, 10))
    }
    setOnClickListener { onClick() }
}
