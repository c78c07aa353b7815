package com.dratetro.app.android.dratetro.core

import com.dratetro.base.data.ConTag
import com.dratetro.cps.interfaces.ICpsConnector

/**
 * Extends AuthenticationProvider, so implementers must also supply its members alongside these
 * notification and floor dialog operations.
 */
interface IDratetroManagerUIO : AuthenticationProvider {

    /**
     * Hides the download notification with the given id.
     */
    fun hideDownloadNotification(id: Long)

    /**
     * Shows the ambiguous floor dialog.
     * @param ambiguousFloorDialogCallback Callback for user interactions in the dialog
     * @param guessedFloor                 Floor detected to be most likely
     */
    fun showAmbiguousFloorDialog(ambiguousFloorDialogCallback: ICpsConnector.AmbigiousFloorDialogCallback?, guessedFloor: Int): Boolean

    /**
     * Shows the download notification.
     */
    fun showDownloadNotification(tag: ConTag?)
}
