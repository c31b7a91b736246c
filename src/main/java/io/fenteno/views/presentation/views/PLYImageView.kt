/*
 * An image view that adds nothing to AppCompatImageView and exposes its standard constructors
 * through JvmOverloads.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PLYImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr)
