/*
 * Exposes PositionController's hadRealWorldPosition publicly and adds a no-argument constructor
 * that uses no callback and MEDIUM update speed.
 */
package com.dratetro.cps.abstracts

import com.dratetro.cps.Cps
import com.dratetro.cps.interfaces.IOnPositionCallback
import com.dratetro.cps.listener.PositionController

open class SavingPositionController: PositionController {
    fun hadRealPosition() = hadRealWorldPosition

    constructor(): super (null, Cps.UpdateSpeed.MEDIUM)
    constructor(callback: IOnPositionCallback?, updateSpeed: Cps.UpdateSpeed): super(callback, updateSpeed)
}
