/*
 * Wraps an optional map marker with flags saying whether it shows a POI image, a room image or a
 * favorite icon, and builds the marker's symbol from those flags. getMarkerSymbol picks a bitmap
 * from the marker's imagery or the favorite SVG asset. getVtmMarker applies that symbol and copies
 * the favorite flag to avoidCluster. The three setters keep the flags exclusive only when one of
 * them is switched on.
 */
package com.bririrex.util

import android.content.Context
import com.dratetro.app.android.dratetro.core.Utils
import com.bririrex.MapviewManager
import com.bririrex.components.TouchableVTMMarker
import org.oscim.android.canvas.AndroidBitmap
import org.oscim.android.canvas.AndroidSvgBitmap
import org.oscim.backend.CanvasAdapter
import org.oscim.layers.marker.MarkerSymbol
import org.oscim.renderer.other.VTMTextItemWrapper

class MapImageSurrogate(val context: Context, val dratetroId: String, var markerInstance: TouchableVTMMarker?) {
    private var poiImage = false
    private var roomImage = false
    private var favorite = false
    var connectedTextItem: VTMTextItemWrapper? = null

    /**
     * Passing false updates only avoidCluster and keeps the current symbol, as setFavorite does.
     */
    fun getVtmMarker(image: Boolean = true): TouchableVTMMarker? {
        markerInstance?.apply {
            if (image)
                setMarker(getMarkerSymbol())
            avoidCluster = favorite
        }
        return markerInstance
    }

    /**
     * Equality and hash use only dratetroId, so surrogates with the same id collapse in sets and
     * maps whatever their marker or flags.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MapImageSurrogate
        if (this.dratetroId != other.dratetroId) return false

        return true
    }

    override fun hashCode(): Int {
        return dratetroId.hashCode()
    }

    fun getMarkerSymbol(): MarkerSymbol? {
        // Without a marker there is nothing to size, so no symbol is built.
        if (markerInstance == null) return null
        val markerSize = markerInstance?.targetIconSize ?: MapviewManager.DEFAULT_ICON_SIZE
        // The icon size is in dp and is converted to pixels here; the favorite SVG is drawn 3 dp
        // taller than this.
        val markerSizeDpi: Int = Utils.dipToPixels(context, markerSize.toFloat())
        return if (!favorite && markerInstance?.imagary != null) {
            // Round images get padding equal to the pixel size less 6 dp, rounded corners get a
            // fixed 5, and other images get none.
            val additionalPadding = if (markerInstance?.drawRound == true) {
                markerSizeDpi - Utils.dipToPixels(context, 6f)
            } else if (markerInstance?.drawRoundedCorners == true) {
                5
            } else {
                0
            }

            val bitmap = markerInstance?.let {
                ImageFactory.getBitmap(
                    it.imagary,
                    markerSizeDpi,
                    markerSizeDpi,
                    it.drawRound,
                    additionalPadding
                )
            }
            if (bitmap != null) {
                MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER)
            } else {
                null
            }
        } else if (favorite) {

            val svgHeight = markerSizeDpi + Utils.dipToPixels(context, 3f)
            // The stream is closed by use once the SVG has been rendered.
            val inputStream = context.resources.assets.open("shared/favorite.svg")

            val svg = inputStream.use { AndroidSvgBitmap.getResourceBitmap(
                inputStream,
                CanvasAdapter.getScale(),
                400F,
                svgHeight,
                svgHeight,
                100
            ) }

            MarkerSymbol(AndroidBitmap(svg), MarkerSymbol.HotspotPlace.CENTER)
        } else {
            null
        }
    }

    /**
     * True for a favorite, or for a POI or room surrogate whose marker has imagery to draw.
     */
    fun hasType() = favorite || ((poiImage || roomImage) && this.markerInstance?.imagary != null)

    fun isFavorite(): Boolean {
        return favorite
    }

    fun setFavorite(isFavorite: Boolean) {
        this.favorite = isFavorite
        getVtmMarker(false)?.apply {
            this.setFavorite(isFavorite)
        }
    }

    /**
     * Switching one type on clears the other two; switching it off leaves the others as they are.
     */
    fun setPoiImage(isPoiImage: Boolean) {
        if (isPoiImage) {
            roomImage = false
            favorite = false
        }
        this.poiImage = isPoiImage
    }

    fun setRoomImage(isRoomImage: Boolean) {
        if (isRoomImage) {
            poiImage = false
            favorite = false
        }
        this.roomImage = isRoomImage
    }
}
