/*
 * Reports the outcome of opening a guide through OnTagResolved. Success reports the tag given at
 * construction, if there is one. Failure reports an invalid tag for the ID that failed and, when a
 * fallback ID exists, retries once with that ID.
 */
package com.dratetro.app.android.dratetro.core.ui

import android.content.Context
import android.net.Uri
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.OnTagResolved
import com.dratetro.app.android.dratetro.core.utils.SimpleObserver
import com.dratetro.base.data.ConTag
import timber.log.Timber

class RestorePreviousGuide(private val context: Context, private val restoreTagID:String?, private val troubleMaker:String,private val tagResolved: OnTagResolved, private val tag: ConTag? = null) : SimpleObserver<Frontend.Guide> () {

    override fun onNext(t: Frontend.Guide) {
        tag?.apply {
            tagResolved.onTagResolved(tag)
        }
    }
    override fun onError(e: Throwable) {
        // This is reported before any retry starts, so listeners see the invalid tag even if the
        // fallback later succeeds.
        tagResolved.onTagResolved(ConTag.Invalid(troubleMaker))
        restoreTagID?.apply {
            // The retry observer has no fallback ID and no tag, so it cannot chain further
            // retries. A bare ID gets the short-link prefix, while an ID that already carries the
            // prefix is used unchanged.
            Timber.w(e,"Failed to open Guide for '%s', falling back to '%s'", troubleMaker, restoreTagID)
            //Falling back to last active Tag
            DratetroManager.getInstance().openGuide(Uri.parse(if (restoreTagID.startsWith("http://cn.gt/")) restoreTagID else "http://cn.gt/$restoreTagID"), RestorePreviousGuide(context, null, restoreTagID, tagResolved),null)
        }
    }

}
