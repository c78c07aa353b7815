/*
 * Lists the three Feature constants that other code can refer to.
 */
package com.dratetro.app.android.dratetro.core

enum class Feature {
    EASY_LANGUAGE,
    CRASH_REPORTING,
    API_URI_PREFERENCE,
}
