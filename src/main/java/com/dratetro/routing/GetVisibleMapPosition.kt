/*
 * Supplies the visible map position, which Navigator uses for segment matching.
 */
package com.dratetro.routing

import com.dratetro.base.data.UserPosition

interface GetVisibleMapPosition {
	fun getVisibleMapPosition():UserPosition
}
