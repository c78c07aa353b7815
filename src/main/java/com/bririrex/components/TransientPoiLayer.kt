/*
 * Shows short-lived points of interest on the map as clustered, tappable markers and reports taps
 * back to the React Native side. drawAsset and drawSharedLocation read a ReadableMap payload,
 * check that every needed field is present, and turn it into a Location, an image source and a tap
 * callback for drawPoi. drawPoi reuses or creates the marker with the same uid and loads its image
 * asynchronously. When the image arrives, it swaps the marker into the layer and re-clusters.
 * Markers are kept only on the manager's current floor, and every lookup goes through getByUid.
 */
package com.bririrex.components

import android.content.Context
import androidx.core.graphics.drawable.toBitmap
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.core.ImageProvider
import com.dratetro.app.android.dratetro.core.utils.Images
import com.dratetro.app.android.dratetro.core.utils.SimpleObserver
import com.dratetro.base.data.Event
import com.dratetro.base.data.Image
import com.dratetro.base.data.Location
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.bririrex.MapviewManager
import com.bririrex.R
import com.bririrex.util.ImageFactory
import net.mischneider.MSREventBridgeModule
import org.oscim.android.canvas.AndroidBitmap
import org.oscim.core.GeoPoint
import org.oscim.event.MotionEvent
import org.oscim.layers.marker.MarkerSymbol
import org.oscim.layers.markercluster.ClusteredItemizedLayer
import timber.log.Timber

class TransientPoiLayer(
  private val context: Context,
  private val guideId: Int,
  private val mapviewManager: MapviewManager,
  minZoom: Int,
  maxZoom: Int,
  listener: ClusteredItemizedLayer.OnItemGestureListener<VTMMarker>? = null
) : ZoomdependentClusteredItemizedLayer<VTMMarker>(
  mapviewManager.mapView.map(),
  minZoom,
  maxZoom,
  listener
) {

  /**
   * Custom implementation of [ClusteredItemizedLayer.OnItemGestureListener] to make items on the
   * layer respond to touch events. [onItemSingleTapUp] is propagated to the [onTap] method of the
   * tapped [VTMMarker].
   */
  init {
    // The listener passed to the constructor is replaced here, so these handlers decide how every
    // gesture is handled.
    setOnItemGestureListener(object : ClusteredItemizedLayer.OnItemGestureListener<VTMMarker> {
      override fun onItemLongPress(marker: VTMMarker?) = true

      override fun onItemSingleTapUp(item: VTMMarker?): Boolean {
        // Returns true even when item is null, so a single tap on the layer is always consumed.
        return item?.onTap().let { true }
      }

      override fun onItemHoverOut(e: MotionEvent?) = false

      override fun onItemHoverIn(item: VTMMarker?, e: MotionEvent?) = false
    })
  }

  /**
   * Builds the ASSET_TAPPED payload from the asset's name, alias and attributes plus its position.
   */
  private fun emitAssetTapped(asset: ReadableMap, location: ReadableMap) {
    val assetTapped =
      WritableNativeMap().apply {
        putString("assetAlias", asset.getString("assetAlias"))
        putString("assetName", asset.getString("assetName"))
        putMap(
          "assetPosition",
          WritableNativeMap().apply {
            putDouble("latitude", location.getDouble("latitude"))
            putDouble("longitude", location.getDouble("longitude"))
            // The floor is read as an int and sent as a double, so floor 2 becomes 2.0.
            putDouble("floor", location.getInt("floor").toDouble())
          }
        )
        putMap(
          "attributes",
          WritableNativeMap().apply {
            // The asset must have an "attributes" map, or the !! throws. Each attribute value is
            // copied as a string under its own key.
            val k = asset.getMap("attributes")!!.keySetIterator()
            while (k.hasNextKey()) {
              val key = k.nextKey()
              putString(key, asset.getMap("attributes")!!.getString(key))
            }
          }
        )
      }

    MSREventBridgeModule.emitEventContextReadonly(
      this.context,
      Event.Key.ASSET_TAPPED.key,
      assetTapped
    )
  }

  /**
   * uid is the key for both reuse and replacement, so drawing again with the same uid moves that
   * marker instead of adding a second one.
   */
  private fun drawPoi(
    uid: String,
    location: Location,
    rootTag: String,
    displayName: String,
    imageSource: Pair<Image.Type, Any>,
    accentColor: Int?,
    onTap: (VTMMarker) -> Unit
  ) {
    // Check that the POI is on the active floor
    if (location.floor == mapviewManager.floor) {
      Timber.v("Drawing '%s' transient POI onto map", imageSource.first)

      try {
        val geoPoint = GeoPoint(location.latitude, location.longitude)
        // An existing marker slides to the new point and gets the new tap callback. Its old symbol
        // stays until the image load below replaces it.
        val poi =
          getByUid(uid)?.apply {
            animateMarker(geoPoint)
            setTouchCallback { onTap(it) }
          }
            ?: run {
              // Create if marker didn't exist
              // layer, uid (the Java constructor's imagary), title, description, point, floor,
              // tap callback, root tag (its customId), billboard (showWhileNavigating), priority
              TouchableVTMMarker(
                this,
                uid,
                displayName,
                "",
                geoPoint,
                location.floor,
                { onTap(it) },
                rootTag,
                true,
                0
              )
            }

        // The image is loaded asynchronously, so the marker is added to the layer only in onNext,
        // after drawPoi has already returned.
        ImageProvider(context).loadImage(
          object : SimpleObserver<Frontend.ImageResource>() {
            override fun onNext(imageResource: Frontend.ImageResource) {
              val d =
                try {
                  // The image is scaled to 120 by 120. If loading throws, the ic_beacon drawable
                  // is used at the same size instead.
                  ImageFactory.getBitmap(
                    imageResource.uri,
                    120,
                    120,
                    true,
                    0
                  )
                } catch (e: Exception) {
                  AndroidBitmap(
                    context.resources
                      .getDrawable(R.drawable.ic_beacon)
                      .toBitmap(
                        120,
                        120
                      )
                  )
                }

              d
                ?.let {
                  // Only ACCOUNT and PINTAG images that have an accent colour get an 8-pixel
                  // border in that colour and a circular crop. Assets always pass null, so their
                  // images stay as loaded.
                  if (
                    ((imageSource.first == Image.Type.ACCOUNT) || (imageSource.first == Image.Type.PINTAG)) &&
                    (accentColor != null)
                  ) {
                    AndroidBitmap(
                        Images.cropCircle(
                          com.dratetro.app.android.dratetro.core.utils.Images.addBorder(
                            it.getmBitmap(),
                            16 / 2,
                            accentColor
                          )
                        )
                      )
                  } else {
                    it
                  }
                }
                ?.also { b ->
                  (poi.setMarker(MarkerSymbol(b, MarkerSymbol.HotspotPlace.CENTER)))

                  // When poi is the reused marker, this takes that same object out, and it is then
                  // added back with its new symbol.
                  getByUid(uid)?.let { p ->
                    try {
                      removeItem(p)
                    } catch (e: Exception) {
                      Timber.e(e)
                    }
                  } // Remove old POI before re-creating

                  addItem(poi)
                  // Turns the layer on once it holds at least one drawn marker.
                  isEnabled = true
                }

              // Runs even when no bitmap was produced, so clustering still reflects removals or
              // moves.
              repopulate()
            }
          },
          imageSource.first,
          guideId,
          imageSource.second
        )
      } catch (e: Exception) {
        Timber.e(e)
      }
    } else {
      // A POI that moved to another floor is taken off the current one.
      getByUid(uid)?.let { p ->
        try {
          removeItem(p)
          repopulate()
        } catch (e: Exception) {
          Timber.e(e)
        }
      }
    }
  }

  private fun emitLocationShareTapped(locationShare: ReadableMap) {
    MSREventBridgeModule.emitEventContextReadonly(
      this.context,
      Event.Key.LOCATION_SHARE_TAPPED.key,
      locationShare
    )
  }

  /**
   * Expects asset fields under "asset" and the position under "share.location". The asset alias
   * becomes the marker uid.
   */
  fun drawAsset(share: ReadableMap) {
    val assetShare = share.getMap("share")
    val location = assetShare?.getMap("location")
    val assetData = share.getMap("asset")

    val imagePath = assetData?.getMap("attributes")?.getString("image_uri")
    val assetName = assetData?.getString("assetName")
    val assetAlias = assetData?.getString("assetAlias")
    // The payload is the share response as ASSET_UPDATED carries it: GuideLocation by its field names
    val latitude = location?.getDouble("latitude")
    val longitude = location?.getDouble("longitude")
    val floor = location?.getInt("floor")
    val rootTag = location?.getString("rootTag")

    if (
      (location == null) ||
        (assetData == null) ||
        (imagePath == null) ||
        (assetName == null) ||
        (assetAlias == null) ||
        (latitude == null) ||
        (longitude == null) ||
        (floor == null) ||
        (rootTag == null)
    ) {
      // If any one field is missing, nothing is drawn or removed, and any marker already shown for
      // this asset stays as it is.
      Timber.w("Asset '%s' does not have all the required data", share)
      return
    }

    drawPoi(
      assetAlias,
      Location(latitude, longitude, floor),
      rootTag,
      assetName,
      Image.Type.ASSET to Backend.AssetImageRetrieverWrapper(assetAlias, imagePath),
      null
    ) {
      // The tap callback sends the asset and location maps that were read here, not the whole
      // share.
      emitAssetTapped(assetData, location)
    }
  }

  /**
   * Expects "account", "location" and "share" maps. The account may be missing, but the other two
   * must be present.
   */
  fun drawSharedLocation(share: ReadableMap) {
    val account = share.getMap("account")
    val location = share.getMap("location")
    val shareData = share.getMap("share")
    // If reading "lat" throws, "latitude" is tried instead. The same applies to "lon" and
    // "longitude", and to "root_tag" and "rootTag" (LOCATION_SHARE_UPDATED's GuideLocation).
    val latitude = runCatching { location?.getDouble("lat") }.getOrElse { location?.getDouble("latitude") }
    val longitude = runCatching { location?.getDouble("lon") }.getOrElse { location?.getDouble("longitude") }
    val floor = location?.getInt("floor")
    val rootTag = runCatching { location?.getString("root_tag") }.getOrElse { location?.getString("rootTag") }

    if (
      (shareData == null) || (location == null) || (latitude == null) || (longitude == null) ||
        (floor == null) || (rootTag == null)
    ) {
      Timber.w("Location share '%s' does not have all the required data", share)
      return
    }

    // A share without an alias uses the display name as its uid. Two such shares with the same
    // username therefore replace each other.
    val displayName = account?.getString("username") ?: "Unnamed location share"
    val uid = shareData.getString("alias") ?: displayName
    // With no account, or an account_id of 0, the PINTAG image type is used with an empty
    // placeholder source. Otherwise the account's image is fetched.
    val imageSource =
      if ((account == null) || (account.getInt("account_id") == 0)) Image.Type.PINTAG to Any()
      else Image.Type.ACCOUNT to Backend.AccountImageRetrieverWrapper(
          account.getInt("account_id"),
          true
        )

    // A missing colour (the !! throws) or one that cannot be parsed falls back to white, because
    // runCatching catches both cases.
    drawPoi(
      uid,
      Location(latitude, longitude, floor),
      rootTag,
      displayName,
      imageSource,
      runCatching { android.graphics.Color.parseColor(shareData.getString("color")!!) }
        .getOrElse { context.getColor(R.color.white) }
    ) {
      // The whole incoming share map is forwarded as the LOCATION_SHARE_TAPPED payload.
      emitLocationShareTapped(share)
    }
  }

  fun onFloorChanged(floor: Int) {
    // filter makes a separate list first, so removing items does not change the list being walked.
    // repopulate is not called here.
    getmItemList().filter { it.floor != floor }.forEach { removeItem(it) }
  }

  override fun getByUid(uid: Any?): TouchableVTMMarker? =
    try {
      // Synchronized on the layer so lookups from the image callbacks and the draw calls do not
      // overlap. It returns null when nothing matches, when the match is not a TouchableVTMMarker,
      // or when the lookup throws.
      synchronized(this) { getmItemList().find { it.uid == uid }?.let { it as? TouchableVTMMarker } }
    } catch (e: Exception) {
      null
    }
}
