/*
 * Holds the one style that TemplateView.setStyles applies, the ad's background. A Builder that
 * never gets withMainBackgroundColor builds styles with a null color, which setStyles ignores.
 */
package com.module.common.admob

import android.graphics.drawable.ColorDrawable

/**
 * How a TemplateView draws its ad; built with Builder.
 */
class TemplateStyles private constructor(val mainBackgroundColor: ColorDrawable?) {

    class Builder {
        private var mainBackgroundColor: ColorDrawable? = null

        fun withMainBackgroundColor(color: ColorDrawable): Builder {
            mainBackgroundColor = color
            return this
        }

        fun build(): TemplateStyles = TemplateStyles(mainBackgroundColor)
    }
}
