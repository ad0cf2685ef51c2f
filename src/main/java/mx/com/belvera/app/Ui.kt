/*
 * Builds Android views in code instead of from layout files. Every size goes through dp, and card,
 * button and input all draw their backgrounds with shape, so corner radii and padding scale with
 * screen density. Screens create a column with col and fill it through item or its LinearLayout
 * extension, which gives each child full width and a top margin. Only the fixed colours are
 * shared; each builder returns a new view on every call.
 */
package mx.com.belvera.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The app's small view toolkit: colours, text, buttons, cards and the vertical spacing of items.
 */
object Ui {
    val bg = Color.rgb(243, 247, 244)
    val dark = Color.rgb(11, 61, 38)
    val green = Color.rgb(31, 122, 69)
    val ink = Color.rgb(23, 33, 27)
    val muted = Color.rgb(94, 107, 99)

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 14 dp at density 2.625 is 36.75,
     * plus 0.5 is 37.25, which gives 37 px.
     */
    fun dp(context: Context, v: Int) = (v * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * radius is taken as pixels, so callers pass it through dp. The stroke is a fixed 2 pixels
     * that does not scale with density.
     */
    fun shape(color: Int, radius: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color); cornerRadius = radius.toFloat()
        if (stroke != null) setStroke(2, stroke)
    }

    fun col(context: Context) = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    fun row(context: Context) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
    }

    fun card(context: Context) = col(context).apply {
        background = shape(Color.WHITE, dp(context, 18), Color.rgb(214, 228, 219))
        setPadding(dp(context, 18), dp(context, 16), dp(context, 18), dp(context, 18))
    }

    fun text(context: Context, text: String, size: Float = 15f, color: Int = ink, bold: Boolean = false) =
        TextView(context).apply {
            this.text = text; textSize = size; setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /**
     * A primary button is solid green with white text; a secondary one is white with green text.
     * Both turn darker while pressed and grey while disabled.
     */
    fun button(context: Context, text: String, secondary: Boolean = false, action: () -> Unit) =
        Button(context).apply {
            this.text = text; isAllCaps = false; textSize = 16f
            setTextColor(if (secondary) green else Color.WHITE)
            val r = dp(context, 13)
            // A StateListDrawable uses the first state set that matches. Disabled is therefore
            // checked before pressed, and the empty set comes last because it matches every state
            // and would hide the others if it came first.
            background = StateListDrawable().apply {
                addState(intArrayOf(-android.R.attr.state_enabled), shape(Color.rgb(205, 212, 208), r))
                addState(intArrayOf(android.R.attr.state_pressed), shape(if (secondary) Color.rgb(220, 238, 226) else dark, r, green))
                addState(intArrayOf(), if (secondary) shape(Color.WHITE, r, green) else shape(green, r))
            }
            setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10))
            setOnClickListener { action() }
        }

    fun input(context: Context, hint: String, numero: Boolean = false) = EditText(context).apply {
        this.hint = hint; textSize = 17f; isSingleLine = true
        if (numero) inputType = InputType.TYPE_CLASS_NUMBER
        background = shape(Color.WHITE, dp(context, 12), Color.rgb(190, 204, 195))
        setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
    }

    /**
     * Adds view to parent at full width, top dp below the previous item.
     */
    fun item(parent: LinearLayout, view: View, top: Int = 14, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
        // The margin is converted here, so callers give top in dp; height is passed through
        // unchanged.
        parent.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height).apply {
            topMargin = dp(parent.context, top)
        })
    }

    /**
     * On the JVM the extension compiles to the same signature as item(parent, view, top, height)
     * above, so it needs a different JVM name to avoid a declaration clash.
     */
    @JvmName("itemEn")
    fun LinearLayout.item(view: View, top: Int = 14, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) =
        item(this, view, top, height)
}
