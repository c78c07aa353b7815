/*
 * Builds and posts the app's system notifications and toasts. Callers use the functions on the
 * companion: each show overload fills a NotificationCompat builder on one of the three Channels,
 * then creates a short-lived NotificationProvider whose private notify registers the channels and
 * posts the result. Campaign notifications use the trigger ID as their id. Guide notifications use
 * the guide ID with the guide channel id as tag. The debug one gets a random id. hint only shows a
 * toast on the main thread and posts nothing.
 */
package com.dratetro.app.android.dratetro.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.annotation.IntRange
import androidx.annotation.Keep
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.toBitmap

import com.caverock.androidsvg.SVG
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.core.utils.Images
import com.dratetro.base.data.FrontEndCampaign
import com.dratetro.base.data.Image
import com.dratetro.cps.helper.LatLongUtils

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.FileInputStream

import org.threeten.bp.Instant

import timber.log.Timber

/**
 * Create notifications for users.
 *
 * @property context [Context] used to perform actions like creating channels.
 */
@Keep
class NotificationProvider(
    private val context: Context
) {
    /**
     * Notification channels for this application.
     *
     * @param title [StringRes] name of this channel
     * @param description [StringRes] description of this channel
     * @param importance [IntRange] importance of this channel (see
     * [NotificationManager.IMPORTANCE_MIN] and [NotificationManager.IMPORTANCE_MAX])
     */
    enum class Channels(
        @StringRes
        internal val title: Int,
        @StringRes
        internal val description: Int,
        @IntRange(
            from = NotificationManager.IMPORTANCE_MIN.toLong(),
            to = NotificationManager.IMPORTANCE_MAX.toLong()
        )
        internal val importance: Int
    ) {
        /**
         * Low importance: notifications about found guides show without making a sound.
         */
        GUIDE(
            R.string.notification_channel_guide_title,
            R.string.notification_channel_guide_description,
            NotificationManager.IMPORTANCE_LOW
        ),
        /**
         * High importance lets campaign notifications make a sound and appear as heads-up
         * notifications.
         */
        CAMPAIGN(
            R.string.notification_channel_campaign_title,
            R.string.notification_channel_campaign_description,
            NotificationManager.IMPORTANCE_HIGH
        ),
        /**
         * Highest importance. The debug show overload also sets PRIORITY_MAX, so Android versions
         * before 8, which ignore channels, rank it the same way.
         */
        DEBUG(
            R.string.notification_channel_debug_title,
            R.string.notification_channel_debug_description,
            NotificationManager.IMPORTANCE_MAX
        );

        /**
         * The channel id is the constant's name, for example "CAMPAIGN", and the show functions
         * also use name as the group key. Renaming a constant therefore creates a new channel and
         * leaves the user's settings on the old one behind.
         */
        val id = name
    }

    /**
     * Apply the channel definitions created above to the system.
     */
    private fun createNotificationChannels() {
        // Channels exist only from Android 8 (O). On older versions nothing is registered, and the
        // priority values set on each builder apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            enumValues<Channels>().forEach { channel ->
                val androidChannel = NotificationChannel(
                    channel.id, context.getString(channel.title), channel.importance
                ).apply {
                    description = context.getString(channel.description)
                }
                // This runs before every post. Creating a channel that already exists only
                // refreshes its title and description; the system keeps the importance it already
                // holds.
                NotificationManagerCompat.from(context).createNotificationChannel(androidChannel)
            }
    }

    /**
     * Post a new notification on the system's notification pane.
     *
     * @param notification [Notification] to post
     * @param id [Int] randomly generated if not specified
     */
    private fun notify(
        notification: Notification,
        id: Int = (Int.MIN_VALUE..Int.MAX_VALUE).random(),
        tag: String? = null
    ) {
        Timber.tag(NotificationProvider::class.java.simpleName).v("Showing notification $id")
        // Registering channels right before posting means no separate setup call is needed before
        // the first notification.
        createNotificationChannels()
        // The pair of tag and id identifies a notification, and posting again with the same pair
        // replaces it. A random default id therefore makes each such call appear as a new entry.
        NotificationManagerCompat.from(context).apply { notify(tag, id, notification) }
    }

    /**
     * Public entry points; each one creates its own NotificationProvider only at the moment it
     * posts.
     */
    companion object Builder {
        /**
         * Input and build a toast to display on the UI thread.
         *
         * @param context [Context] to display the toast on.
         * @param text [String] the message to display.
         * @param duration [IntRange] number in [Toast.LENGTH_SHORT, Toast.LENGTH_LONG] to determine duration
         * of [Toast] UI.
         */
        fun hint(
            context: Context,
            text: String,
            @IntRange(from = Toast.LENGTH_SHORT.toLong(), to = Toast.LENGTH_LONG.toLong()) duration: Int = Toast.LENGTH_SHORT
        ) {
            // Wrapping the text in a Single observed on the main thread lets hint be called from
            // any thread, since toasts are shown from the UI thread.
            Single.just(text)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { s -> Toast.makeText(context, s, duration).show() }
                .subscribe()
        }

        /**
         * Produces the campaign's large icon in three tiers. First it reads the event image as SVG
         * and draws it at the system's large-icon size. If that fails, it decodes the same file as
         * a raster image. If that also fails, it uses the app's own notification drawable.
         */
        private fun loadLargeIcon(campaign: FrontEndCampaign, context: Context): Bitmap? {
            val image: Bitmap? = try {
                // Any failure here, such as a missing file or content that is not SVG, is caught
                // below and falls through to the raster decoder.
                val svg = FileInputStream(campaign.event.imageUri).use { SVG.getFromInputStream(it) }

                // Create a canvas to draw onto
                val width =
                    context.resources.getDimension(android.R.dimen.notification_large_icon_width)
                        .toInt()
                val height =
                    context.resources.getDimension(android.R.dimen.notification_large_icon_height)
                        .toInt()
                // ARGB_8888 keeps an alpha channel, so areas the SVG leaves undrawn stay
                // transparent.
                val newBM = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val bmCanvas = Canvas(newBM)

                // Clear canvas
                bmCanvas.drawARGB(0, 0, 0, 0)

                // Render our document onto our canvas
                svg.renderToCanvas(bmCanvas)
                newBM
            } catch (e: Exception) {
                // BitmapFactory returns null instead of throwing when the file cannot be decoded,
                // which triggers the drawable fallback below.
                BitmapFactory.decodeFile(campaign.event.imageUri)
            }

            return if (image == null)
                // toBitmap rasterises the drawable; if the drawable cannot be loaded, null is
                // returned and the large icon stays unset.
                AppCompatResources.getDrawable(context, R.drawable.ic_notification)?.toBitmap()
            else
                image
        }

        /**
         * Show a notification displaying a campaign.
         */
        fun show(
            context: Context,
            campaign: FrontEndCampaign,
            triggerID: Int,
            eventTime: Instant? = null
        ) {
            // From Android 12 (S), a PendingIntent must state its mutability, and FLAG_MUTABLE is
            // chosen here. UPDATE_CURRENT makes a matching existing PendingIntent take the new
            // extras. The same flags serve both the content intent and the unsubscribe broadcast.
            val launchIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            else
                PendingIntent.FLAG_UPDATE_CURRENT

            // A content intent exists only when the event has a tag; without one, the notification
            // has no tap action.
            val contentIntent = campaign.event.tag?.let { matchString ->
                val tag = TagProvider.getRootTag(matchString)
                // Extras read by the launched activity: the root tag derived from the event tag,
                // the raw tag, and two flags.
                val bundle = Bundle().apply {
                    putString("rootTag", tag)
                    putString("tag", matchString)
                    putBoolean("changeGuide", false)
                    putBoolean("forwardToJs", true)
                }
                val launchIntent = context.packageManager.getLaunchIntentForPackage(
                    context.packageName
                )?.apply {
                    action = Intent.ACTION_VIEW
                    // The data URI carries the root tag, so campaigns with different root tags
                    // yield distinct PendingIntents even though all use request code 0.
                    data = Uri.parse("https://links.example/$tag")
                    putExtras(bundle)
                }
                PendingIntent.getActivity(
                    context, 0, launchIntent, launchIntentFlags
                )
            }

            // The title falls back to "Unnamed campaign" when the name is blank. The text is the
            // first non-blank of data and fallback: data " " with fallback "Sale" gives "Sale",
            // and if both are blank there is no text.
            val builder = NotificationCompat.Builder(
                context, Channels.CAMPAIGN.id
            ).apply {
                setGroup(Channels.CAMPAIGN.name)
                // Stops the system from adding its own generated reply or action buttons to
                // campaign notifications.
                setAllowSystemGeneratedContextualActions(false)
            }.setContentTitle(
                campaign.event.name.ifBlank { null } ?: "Unnamed campaign"
            ).setContentText(
                listOfNotNull(
                    campaign.event.data, campaign.event.fallback
                ).firstOrNull { !it.isBlank() }
            ).setSmallIcon(
                R.drawable.ic_notification
            ).setLargeIcon(
                loadLargeIcon(campaign, context)
            ).setOnlyAlertOnce(true).setAutoCancel(true)

            // Add unsubscribe action button.
            builder.addAction(
                R.drawable.book,
                context.getString(R.string.notification_campaign_action_unsubscribe),
                PendingIntent.getBroadcast(
                    context,
                    0,
                    RepeatingCampaignEngine.unsubscribeIntent(context, triggerID),
                    launchIntentFlags
                )
            )

            // If we're linking to a resource, set the intent to fire on opening
            contentIntent?.let { intent ->
                builder.setContentIntent(intent)
            }

            // Show when the event was scheduled
            eventTime?.let {
                // The timestamp shown is the scheduled event time, not the posting time; without
                // eventTime the builder keeps its default.
                builder.setShowWhen(true)
                builder.setWhen(it.toEpochMilli())
            }

            val notification = builder.setCategory(
                NotificationCompat.CATEGORY_REMINDER
            ).setPriority(
                NotificationCompat.PRIORITY_DEFAULT
            ).setVisibility(
                NotificationCompat.VISIBILITY_PUBLIC
            ).build()

            // Posting under triggerID with no tag means a second show for the same trigger
            // replaces the earlier notification instead of adding another.
            NotificationProvider(context).notify(notification, triggerID)
        }

        /**
         * Display a notification to the user that a new guide has been found.
         */
        fun show(context: Context, guide: Backend.GuideAbstract, intent: Intent) {
            // Unlike the campaign path, the caller's intent is wrapped as FLAG_IMMUTABLE on
            // Android 12 and later.
            val builder = NotificationCompat.Builder(
                context, Channels.GUIDE.id
            ).setContentTitle(
                context.getString(R.string.notification_title_named_guide_available, guide.guideName)
            ).setContentText(
                context.getString(R.string.notification_text_named_guide_available)
            ).setSmallIcon(
                R.drawable.ic_notification
            ).setContentIntent(
                PendingIntent.getActivity(
                    context, 0, intent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    else
                        PendingIntent.FLAG_UPDATE_CURRENT
                )
            ).setGroup(Channels.GUIDE.name)

            // The distance subtext is added only when a current position is known; otherwise no
            // distance is shown.
            DratetroManager.getInstance().position?.let { pos ->
                builder.setSubText(
                    Utils.getDistanceString(LatLongUtils.distance(pos, guide.position))
                )
            }

            builder.setOnlyAlertOnce(true).setCategory(
                NotificationCompat.CATEGORY_RECOMMENDATION
            ).setPriority(NotificationCompat.PRIORITY_DEFAULT).setVisibility(
                NotificationCompat.VISIBILITY_PUBLIC
            ).setAutoCancel(true)

            // Load the landscape and square images, then post the notification.
            Completable.fromObservable(ImageProvider(context).getImageObservable(
                Image.Type.GUIDE_LANDSCAPE,
                guide.guideID, guide.guideID
            ).doOnNext { image ->
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(
                            Images.getRoundedCornerBitmap(
                                BitmapFactory.decodeFile(image.uri),
                                Utils.dipToPixels(context, 3f)
                            )
                        )
                )
            }).andThen(
                ImageProvider(context).getImageObservable(
                    Image.Type.GUIDE_SQUARE, guide.guideID, guide.guideID
                ).doOnNext { image ->
                    builder.setLargeIcon(
                        Images.getRoundedCornerBitmap(
                            BitmapFactory.decodeFile(image.uri),
                            Utils.dipToPixels(context, 5f)
                        )
                    )
                }
            ).doOnComplete {
                // The landscape load must complete before the square load starts (andThen), and
                // both loads only change the shared builder through doOnNext. Posting happens only
                // if both complete; an error from either one skips posting and is logged as a
                // warning. Because the guide ID is the id and the channel id is the tag, finding
                // the same guide again replaces its notification.
                NotificationProvider(context).notify(
                    builder.build(), guide.guideID, Channels.GUIDE.id
                )
            }.subscribe({}, { e ->
                Timber.tag(NotificationProvider::class.java.simpleName).w(e, "Guide notification not shown")
            })
        }

        /**
         * Display a notification to the user with the given title and text body.
         *
         * @param context [Context] used to find the system pane.
         * @param title [String] title to display.
         * @param text [String] the body of the notification.
         */
        fun show(
            context: Context,
            title: String,
            text: String = title
        ) {
            // BigTextStyle shows the full text when the notification is expanded, and the time
            // shown is set to now. No id is passed, so notify picks a random one and repeated
            // calls stack instead of replacing each other.
            NotificationCompat.Builder(
                context, Channels.DEBUG.id
            ).setContentTitle(
                title
            ).setContentText(
                text
            ).setSmallIcon(
                R.drawable.ic_notification
            ).setGroup(
                Channels.DEBUG.name
            ).setOnlyAlertOnce(
                false
            ).setShowWhen(
                true
            ).setWhen(
                Instant.now().toEpochMilli()
            ).setUsesChronometer(
                false
            ).setCategory(
                NotificationCompat.CATEGORY_ALARM
            ).setPriority(
                NotificationCompat.PRIORITY_MAX
            ).setVisibility(
                NotificationCompat.VISIBILITY_PUBLIC
            ).setStyle(
                NotificationCompat.BigTextStyle().bigText(text)
            ).also {
                NotificationProvider(context).notify(it.build())
            }
        }

        /**
         * @see show
         */
        fun show(context: Context, title: String) = show(context, title, title)
    }
}
