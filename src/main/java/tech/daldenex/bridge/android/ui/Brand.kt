/*
 * Builds styled views in code from one palette. text and heading make TextViews, and primaryButton
 * and secondaryButton turn headings into rounded, clickable buttons. panel and statusRow supply
 * the containers and the dot-and-label rows that the activities fill. Sizes are given in dp and
 * converted with dp against the context's display density.
 */
package tech.daldenex.bridge.android.ui

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import tech.daldenex.bridge.R

/**
 * The look the phone's screens share: the colours of `res/values/colors.xml` (rb_*), text,
 * headings, buttons and panels, built in code.
 */
object Brand {
    /**
     * .toInt() turns each ARGB Long literal into the signed Int that Android colour setters take.
     */
    const val SURFACE = 0xFF10141A.toInt()
    const val BLACK = 0xFF000000.toInt()
    const val PANEL = 0xFF1E2530.toInt()
    const val WHITE = 0xFFFFFFFF.toInt()
    const val MUTED = 0xFF9AA4B2.toInt()
    const val CYAN = 0xFF00E5FF.toInt()
    const val ORANGE = 0xFFFF9100.toInt()
    const val RED = 0xFFFF1744.toInt()
    const val YELLOW = 0xFFFFD600.toInt()
    const val GREEN = 0xFF00C853.toInt()

    /**
     * Converts dp to whole pixels, rounding half up: 1dp at density 1.5 gives 1.5 + 0.5 = 2 px.
     */
    fun dp(c: Context, v: Float): Int = (v * c.resources.displayMetrics.density + 0.5f).toInt()

    fun text(c: Context, s: String, size: Float = 15f, color: Int = WHITE): TextView =
        TextView(c).apply {
            text = s
            textSize = size
            setTextColor(color)
        }

    /**
     * Keeps the current font family and only adds bold.
     */
    fun heading(c: Context, s: String, size: Float, color: Int = WHITE): TextView =
        text(c, s, size, color).apply { setTypeface(typeface, Typeface.BOLD) }

    fun primaryButton(c: Context, s: String, onClick: () -> Unit): TextView =
        button(c, s, CYAN, BLACK, onClick)

    /**
     * The cast holds because button always installs a GradientDrawable background; the stroke
     * turns it into an outlined button.
     */
    fun secondaryButton(c: Context, s: String, onClick: () -> Unit): TextView =
        button(c, s, PANEL, WHITE, onClick).apply {
            (background as GradientDrawable).setStroke(dp(c, 1f), MUTED)
        }

    /**
     * A button is a bold heading with centred text, a rounded fill and padding. The click listener
     * calls onClick without passing the view.
     */
    private fun button(c: Context, s: String, fill: Int, ink: Int, onClick: () -> Unit): TextView =
        heading(c, s, 15f, ink).apply {
            gravity = Gravity.CENTER
            isClickable = true
            background = GradientDrawable().apply {
                cornerRadius = dp(c, 8f).toFloat()
                setColor(fill)
            }
            setPadding(dp(c, 16f), dp(c, 10f), dp(c, 16f), dp(c, 10f))
            setOnClickListener { onClick() }
        }

    /** The product's name as a wordmark; [onDark] picks the ink for a dark or light ground. */
    fun wordmark(c: Context, onDark: Boolean): View =
        heading(c, "DALDENEX", 20f, if (onDark) CYAN else BLACK).apply { letterSpacing = 0.2f }

    /**
     * The LinearLayout.LayoutParams apply when the panel is added to a LinearLayout, where the
     * bottom margin spaces stacked panels. RobotActivity replaces them for a FrameLayout.
     */
    fun panel(c: Context): LinearLayout = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            cornerRadius = dp(c, 10f).toFloat()
            setColor(PANEL)
        }
        setPadding(dp(c, 14f), dp(c, 12f), dp(c, 14f), dp(c, 12f))
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = dp(c, 10f) }
    }

    /** A row with a coloured dot ([R.id.rb_status_color]) and [label]; returns the row and its label. */
    fun statusRow(c: Context, label: String, color: Int): Pair<View, TextView> {
        val labelView = text(c, label, 15f)
        val row = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(View(c).apply {
                // The id lets RobotActivity.show find this dot later and recolour it.
                id = R.id.rb_status_color
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(color)
                }
                layoutParams = LinearLayout.LayoutParams(dp(c, 12f), dp(c, 12f)).apply { rightMargin = dp(c, 10f) }
            })
            addView(labelView)
        }
        // The label is returned separately, so callers can set its text without searching the row.
        return row to labelView
    }
}
