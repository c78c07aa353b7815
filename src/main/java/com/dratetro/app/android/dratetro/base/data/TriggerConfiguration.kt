/*
 * Holds optional enter and exit cooldowns, and @Keep stops code shrinking from removing these
 * classes.
 */
package com.dratetro.app.android.dratetro.base.data

import androidx.annotation.Keep
import org.threeten.bp.Duration

@Keep
data class TriggerConfiguration(private val enter: CoolDown?, private val exit: CoolDown?) {
    @Keep
    class CoolDown {
        var cooldown: Duration? = null
    }
}
