/*
 * Holds a style description decoded with kotlinx.serialization from snake_case JSON keys, where
 * every property is nullable and starts as null, so an absent key leaves it unset. Several
 * attributes come in pairs: a single value and a plural Colors or Gradients container. The
 * resolver methods return the container's color() result when it is non-null and otherwise fall
 * back to the single value. The class and its properties are open, so subclasses can override any
 * of them.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a null default, so a JSON object that lacks any of these keys still decodes,
 * and only the keys that are present get filled.
 */
@Serializable
open class Style {
    /**
     * Callers wanting the effective background should use backgroundColor() rather than this
     * field, because a non-null result from backgroundColors takes precedence over it.
     */
    @SerialName("background_color") open var backgroundColor: String? = null
    @SerialName("background_colors") open var backgroundColors: Colors? = null
    @SerialName("background_gradient") open var backgroundGradient: BackgroundGradient? = null
    @SerialName("background_gradients") open var backgroundGradients: Gradients? = null
    @SerialName("border_gradient") open var borderGradient: BackgroundGradient? = null
    @SerialName("border_gradients") open var borderGradients: Gradients? = null

    /**
     * Sizes here and in the max/min fields are kept as raw strings rather than numbers, while
     * padding, margin, radius and border width are floats.
     */
    @SerialName("height") open var height: String? = null
    @SerialName("width") open var width: String? = null

    /**
     * This uniform value is separate from the four side values below, and hasPadding() does not
     * look at it.
     */
    @SerialName("padding") open var padding: Float? = null
    @SerialName("padding_top") open var paddingTop: Float? = null
    @SerialName("padding_bottom") open var paddingBottom: Float? = null
    @SerialName("padding_left") open var paddingLeft: Float? = null
    @SerialName("padding_right") open var paddingRight: Float? = null

    /**
     * Margins exist only per side; there is no single uniform margin field.
     */
    @SerialName("margin_top") open var marginTop: Float? = null
    @SerialName("margin_bottom") open var marginBottom: Float? = null
    @SerialName("margin_left") open var marginLeft: Float? = null
    @SerialName("margin_right") open var marginRight: Float? = null

    @SerialName("max_width") open var maxWidth: String? = null
    @SerialName("min_width") open var minWidth: String? = null
    @SerialName("max_height") open var maxHeight: String? = null
    @SerialName("min_height") open var minHeight: String? = null

    @SerialName("corner_radius") open var cornerRadius: Float? = null
    @SerialName("border_width") open var borderWidth: Float? = null
    @SerialName("border_color") open var borderColor: String? = null
    @SerialName("border_colors") open var borderColors: Colors? = null

    @SerialName("h_align") open var hAlign: String? = null
    @SerialName("v_align") open var vAlign: String? = null
    @SerialName("alpha") open var alpha: Float? = null


    @SerialName("thickness") open var thickness: Float? = null
    @SerialName("color") open var color: String? = null
    @SerialName("colors") open var colors: Colors? = null
    @SerialName("font") open var font: Font? = null
    @SerialName("alignment") open var alignment: String? = null
    @SerialName("strike") open var strike: String? = null
    @SerialName("underline") open var underline: String? = null

    @SerialName("content_mode") open var contentMode: String? = null
    /**
     * Unlike the other numeric properties, proportion is decoded as a Double.
     */
    @SerialName("proportion") open var proportion: Double? = null

    @SerialName("unselected_color") open var unSelectedColor: String? = null
    @SerialName("unselected_colors") open var unSelectedColors: Colors? = null

    @SerialName("selected_color") open var selectedColor: String? = null
    @SerialName("selected_colors") open var selectedColors: Colors? = null

    @SerialName("size") open var size: String? = null

    /**
     * Returns true as soon as one side value is set; for example, paddingTop = 8 with the other
     * sides null gives true, while padding = 8 alone gives false.
     */
    fun hasPadding(): Boolean {
        return paddingTop != null ||
                paddingBottom != null ||
                paddingLeft != null ||
                paddingRight != null
    }

    /**
     * Resolves in two steps: if colors is non-null and its color() returns non-null, that value
     * wins; otherwise the plain color field is returned, and null results when both are null.
     */
    fun color(): String?
    {
        colors?.color()?.let {
            return it
        }
        return color
    }

    /**
     * Follows the same precedence as color(), with selectedColors ahead of selectedColor.
     */
    fun selectedColor(): String?
    {
        selectedColors?.color()?.let {
            return it
        }
        return selectedColor
    }

    /**
     * Follows the same precedence as color(), with unSelectedColors ahead of unSelectedColor.
     */
    fun unSelectedColor(): String?
    {
        unSelectedColors?.color()?.let {
            return it
        }
        return unSelectedColor
    }

    /**
     * Follows the same precedence as color(), with borderColors ahead of borderColor.
     */
    fun borderColor(): String?
    {
        borderColors?.color()?.let {
            return it
        }
        return borderColor
    }

    /**
     * Here Gradients.color() yields a BackgroundGradient rather than a string, and it takes
     * precedence over the single borderGradient whenever it is non-null.
     */
    fun borderGradient(): BackgroundGradient?
    {
        borderGradients?.color()?.let {
            return it
        }
        return borderGradient
    }

    fun backgroundColor(): String?
    {
        backgroundColors?.color()?.let {
            return it
        }
        return backgroundColor
    }

    /**
     * Follows the same precedence as borderGradient(), with backgroundGradients ahead of
     * backgroundGradient.
     */
    fun backgroundGradient(): BackgroundGradient?
    {
        backgroundGradients?.color()?.let {
            return it
        }
        return backgroundGradient
    }

    /**
     * Builds a debug text of name=value pairs; nulls print as "null", and nested objects such as
     * Colors or Font print through their own toString.
     */
    override fun toString(): String {
        return "Style(" +
                "backgroundColor=$backgroundColor, " +
                "backgroundColors=$backgroundColors, " +
                "backgroundGradient=$backgroundGradient, " +
                "backgroundGradients=$backgroundGradients, " +
                "borderGradient=$borderGradient, "+
                "borderGradients=$borderGradients, " +

                "height=$height, " +
                "width=$width, " +

                "padding=$padding, " +

                "maxWidth=$maxWidth, " +
                "minWidth=$minWidth, " +
                "maxHeight=$maxHeight, " +
                "minHeight=$minHeight, " +

                "cornerRadius=$cornerRadius, " +
                "borderColor=$borderColor, " +
                "borderColors=$borderColors, " +
                "borderWidth=$borderWidth, " +

                "hAlign=$hAlign, " +
                "vAlign=$vAlign, " +
                "alpha=$alpha, " +

                "alignment=$alignment, " +
                "thickness=$thickness, " +
                "color=$color, " +
                "colors=$colors, " +
                "font=$font, " +

                "strike=$strike, " +
                "underline=$underline, " +

                "unSelectedColor=$unSelectedColor, " +
                "unSelectedColors=$unSelectedColors, " +

                "contentMode=$contentMode, " +
                "proportion=$proportion, " +

                "selectedColor=$selectedColor, " +
                "selectedColors=$selectedColors, " +

                ")"
    }
}
