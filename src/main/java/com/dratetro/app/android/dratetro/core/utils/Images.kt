/*
 * Image helpers that build Android bitmaps from other bitmaps, SVG text and drawables. Most
 * croppers use one pattern: draw an opaque mask shape onto a fresh transparent ARGB_8888 bitmap,
 * switch the paint to PorterDuff SRC_IN, then draw the source so that only pixels over the mask
 * survive. createMultirouteMarker chains two cropCircle calls and some text into a round badge.
 * cropRoundedCorners fits its stencil with scaleBitmap. addStarBorder relies on the private
 * drawStar and pointOnCircle to lay an eight-pointed star behind a bitmap. Input bitmaps are only
 * read, never drawn into.
 */
package com.dratetro.app.android.dratetro.core.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import com.caverock.androidsvg.SVG
import com.dratetro.app.android.dratetro.core.Utils
import java.io.File
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin

/**
 * Provides image manipulation functions
 */
object Images {
    /**
     * Draw a star into the given [Canvas], and center it
     * on the canvas.
     *
     * Painting is done with the given [Paint.Style].
     */
    private fun drawStar(color: Int, canvas: Canvas, starExtrusion: Float, style: Paint.Style) {
        val paint = Paint()
        paint.color = color
        paint.isAntiAlias = true
        paint.style = style
        paint.strokeWidth = 3f
        // Eight outer points are spaced 2π/8 = π/4 apart, and each segment also visits an inner
        // point halfway, at π/8, so the path has sixteen vertices.
        val count = 8
        val angle = (Math.PI * 2 / count.toFloat()).toFloat()
        // topCorner holds the canvas centre, and its x (half the canvas width) also serves as the
        // outer radius, so the points reach the left and right edges.
        val topCorner = PointF(canvas.width / 2f, canvas.height / 2f)
        // Starting at -π/2 puts the first point straight above the centre, because canvas y grows
        // downward.
        val OFFSET: Float = (-Math.PI / 2f).toFloat()
        val path = Path()
        var start = false
        var contourAngle = OFFSET
        for (i in 0 until count) {
            val point = pointOnCircle(contourAngle, topCorner.x, topCorner)
            val nextPoint = pointOnCircle(contourAngle + angle, topCorner.x, topCorner)
            // The inner vertex lies between two outer points at radius starExtrusion; a smaller
            // value gives deeper notches.
            val betweenPoint = pointOnCircle(contourAngle + angle / 2, starExtrusion, topCorner)
            // Only the first pass moves the pen; later passes continue from the previous
            // nextPoint, which is the current point.
            if (!start) {
                path.moveTo(
                    point.x,
                    point.y
                )
                start = true
            }
            path.lineTo(betweenPoint.x, betweenPoint.y)
            path.lineTo(
                nextPoint.x,
                nextPoint.y
            )
            contourAngle += angle
        }
        // After eight passes the last nextPoint lands back on the first point (OFFSET + 2π), so
        // close() only seals the contour for filling.
        path.close()
        canvas.drawPath(path, paint)
    }

    /**
     * Finds a point on a circle with radius pointCircleRadius
     * at angle angle.
     *
     * @param angle The angle at which to get a point.
     * @param pointCircleRadius The radius of the circle the point lies on.
     * @param pointCircleOffset Offset the center of the point-drawing circle by this amount.
     */
    private fun pointOnCircle(
        angle: Float,
        pointCircleRadius: Float,
        pointCircleOffset: PointF
    ): PointF {
        // This is a polar-to-cartesian conversion with the angle in radians; for example, angle 0
        // with radius 10 around (50, 50) gives (60, 50).
        val x = pointCircleRadius * cos(angle) + pointCircleOffset.x
        val y = pointCircleRadius * sin(angle) + pointCircleOffset.y
        return PointF(x, y)
    }

    /**
     * Creates the default multiroute bitmap marker used for a route.
     *
     * @param context Context to create the marker in.
     * @param text Text of the marker.
     * @param foregroundColor Fill color of the inner marker.
     * @param backgroundColor Fill color of the border of the marker.
     * @param fontColor Color of the text displayed on the marker.
     *
     * @return The marker as a bitmap.
     */
    @JvmStatic
    fun createMultirouteMarker(
        context: Context?,
        text: String?, foregroundColor: Int,
        backgroundColor: Int,
        fontColor: Int
    ): Bitmap {
        // context and text are forced non-null, so a null for either throws NullPointerException.
        // The outer disc is 30dp and the inner disc 25dp, which leaves a ring in backgroundColor.
        val size = Utils.dipToPixels(context!!, 30f)
        val innersize = Utils.dipToPixels(context, 25f)
        val fontHeight = Utils.dipToPixels(context, 18f)

        var backgroundImage: Bitmap?
        backgroundImage = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        backgroundImage.eraseColor(backgroundColor)
        // eraseColor before cropping gives a solid disc of that colour on a transparent square.
        backgroundImage = cropCircle(backgroundImage)

        var foregroundImage: Bitmap?
        foregroundImage = Bitmap.createBitmap(innersize, innersize, Bitmap.Config.ARGB_8888)
        foregroundImage.eraseColor(foregroundColor)
        foregroundImage = cropCircle(foregroundImage)

        val borderImage = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(borderImage)

        val innerWidth = backgroundImage.width - foregroundImage.width
        val innerHeight = backgroundImage.height - foregroundImage.height
        // The inner disc is centred by half the size difference, and integer division rounds down;
        // for example, sizes 60 and 50 give an offset of 5, and a difference of 11 also gives 5.
        val innerLeft = innerWidth / 2
        val innerTop = innerHeight / 2

        val textPaint = Paint();
        textPaint.color = fontColor
        textPaint.textSize = fontHeight.toFloat()
        textPaint.isFakeBoldText = true
        textPaint.textAlign = Paint.Align.CENTER

        canvas.drawBitmap(backgroundImage, 0f, 0f, null)
        canvas.drawBitmap(foregroundImage, innerLeft.toFloat(), innerTop.toFloat(), null)
        // Align.CENTER centres the text on x, and the baseline sits at height − height/3.5, for
        // example about 42.9 on a 60-pixel canvas.
        canvas.drawText(text!!, canvas.width / 2f, canvas.height - canvas.height / 3.5f, textPaint)

        return borderImage
    }

    /**
     * Crops a [Bitmap] into a circle, with radius half of the
     * smallest dimension of the given bitmap.
     */
    @JvmStatic
    fun cropCircle(bitmap: Bitmap): Bitmap {
        // The smaller side is used so that the circle fits; for example, a 100×60 bitmap gets
        // radius 30 around (50, 30), which leaves the left and right strips transparent.
        val radius = min(bitmap.width, bitmap.height) / 2f
        return cropCircle(bitmap, radius)
    }

    @JvmStatic
    fun getRoundedCornerBitmap(bitmap: Bitmap, roundPx: Int): Bitmap {
        val output = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(output)
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = -0xbdbdbe
        canvas.drawRoundRect(rectF, roundPx.toFloat(), roundPx.toFloat(), paint)
        // With SRC_IN the bitmap is kept only where the rounded rectangle is already opaque, so
        // the area outside the corner radius stays transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    @JvmStatic
    fun scaleBitmap(bitmap: Bitmap, maxWidthPx: Int, maxHeightPx: Int): Bitmap {
        val scaleHeight = maxHeightPx * 1.0 / (bitmap.height * 1.0)
        val scaleWidth = maxWidthPx * 1.0 / (bitmap.width * 1.0)
        val bitmapRatio = bitmap.width * 1.0 / (bitmap.height * 1.0)
        // The smaller scale factor is picked so that both sides fit the box while the aspect ratio
        // is kept, and the result can be larger as well as smaller. For example, 200×100 into
        // 100×100 gives scaleHeight 1.0 and scaleWidth 0.5, so the else branch returns 100×50.
        // Equal factors also take the else branch.
        return if (scaleHeight < scaleWidth) {
            val targetWidth = (bitmap.width * scaleHeight).toInt()
            Bitmap.createScaledBitmap(bitmap, targetWidth, maxHeightPx, true)
        } else {
            // Both floor here and toInt above round down for positive sizes, so a side can come
            // out one pixel short of the exact ratio.
            val targetHeight = floor(scaleWidth * bitmap.height).toInt()
            Bitmap.createScaledBitmap(bitmap, maxWidthPx, targetHeight, true)
        }
    }

    fun addBorder(bmp: Bitmap, borderSize: Int, color: Int): Bitmap {
        // Each side grows by borderSize, so 100×50 with a border of 5 gives 110×60, and the fill
        // colour shows only in that margin. A bitmap with no config falls back to ARGB_8888.
        val bmpWithBorder = Bitmap.createBitmap(bmp.width + borderSize * 2, bmp.height + borderSize * 2, bmp.config ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmpWithBorder)
        canvas.drawColor(color)
        canvas.drawBitmap(bmp, borderSize.toFloat(), borderSize.toFloat(), null)
        return bmpWithBorder
    }

    fun addStarBorder(bmp: Bitmap, starSize: Int, color: Int): Bitmap {
        // The result is a square with side max(width, height) + starSize; for example, 100×80 with
        // starSize 20 gives 120×120.
        val dimension = ((if (bmp.width > bmp.height) bmp.width else bmp.height) + starSize).toFloat()
        val bitmapSize = dimension.toInt()
        val bmpWithBorder = Bitmap.createBitmap(bitmapSize, bitmapSize, bmp.config ?: Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmpWithBorder)
        if (bmp.width > bmp.height) {
            // The inner radius passed here is the side minus the longer side, which equals
            // starSize, while the outer radius is half the side; for the 120 example these are 20
            // and 60.
            drawStar(color, canvas, dimension - bmp.width, Paint.Style.FILL)
            // A black stroke along the same path outlines the filled star.
            drawStar(Color.BLACK, canvas, dimension - bmp.width, Paint.Style.STROKE)
        } else {
            drawStar(color, canvas, dimension - bmp.height, Paint.Style.FILL)
            drawStar(Color.BLACK, canvas, dimension - bmp.height, Paint.Style.STROKE)
        }
        // The bitmap is centred on the star, so 100×80 on 120×120 is drawn at (10, 20).
        canvas.drawBitmap(bmp, (dimension - bmp.width)/2f, (dimension - bmp.height) / 2f, null)
        return bmpWithBorder
    }

    fun createPng(svg: String, pngFile: File) {
        // AndroidSVG parses the markup into a Picture, and the bitmap takes the picture's size, so
        // the SVG's own dimensions set the PNG size.
        val svg = SVG.getFromString(svg)
        val pic = svg.renderToPicture()
        val bmp = Bitmap.createBitmap(pic.width, pic.height, Bitmap.Config.ARGB_8888);
        Canvas(bmp).drawPicture(pic)

        // createNewFile makes no parent directories, so the directory of pngFile must already
        // exist.
        if (!pngFile.exists()){
            pngFile.createNewFile()
        }

        // use closes the stream even if compress throws, and the output stream overwrites any
        // earlier contents of the file.
        pngFile.outputStream().use { out ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
    }

    fun cropRoundedCorners(bitmap: Bitmap, stencil: Drawable?): Bitmap {
        val output = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height, Bitmap.Config.ARGB_8888
        )
        // The stencil's alpha acts as the mask. It is turned into a bitmap and fitted inside the
        // source size by scaleBitmap, which keeps its aspect ratio.
        val sBm= Utils.drawableToBitmap(stencil)
        val sBmScaled = scaleBitmap(sBm, bitmap.width, bitmap.height)
        val canvas = Canvas(output)
        val paint = Paint()
        paint.color = Color.parseColor("#ff00ff")
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        paint.isAntiAlias = true
        canvas.drawBitmap(sBmScaled, rect, rect, paint)
        // From here on, the source is kept only where stencil pixels are opaque, and partial alpha
        // gives soft edges.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    /**
     * Cuts circle from the center of a bitmap
     *
     * @param radius The radius of the crop circle
     */
    fun cropCircle(bitmap: Bitmap, radius: Float): Bitmap {
        return cropCircle(bitmap, cx = bitmap.width / 2f, cy = bitmap.height / 2f, radius = radius)
    }

    /**
     * Cuts a circle from the given bitmap.
     *
     * @param cx center coordinate of circle in [Canvas]
     * @param cy center coordinate of circle in [Canvas]
     * @param radius Radius of the circle
     */
    fun cropCircle(bitmap: Bitmap, cx: Float, cy: Float, radius: Float): Bitmap {
        val output = Bitmap.createBitmap(
            bitmap.width,
            bitmap.height, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(output)
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        paint.isAntiAlias = true
        // Only the circle's alpha matters, since SRC_IN then swaps in the bitmap's pixels inside
        // it, and everything outside stays transparent.
        canvas.drawCircle(cx, cy, radius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    /**
     * Create a rounded corner bitmap from a view. Specify round radius of the corners, and
     * indicate which corners to square. Returns null if [w] or [h] is 0.
     */
    fun getRoundedCornerBitmap(
        context: Context,
        parent: View,
        input: Bitmap?,
        dp: Int,
        w: Int,
        h: Int,
        squareTL: Boolean,
        squareTR: Boolean,
        squareBL: Boolean,
        squareBR: Boolean,
        registerPadding: Boolean
    ): Bitmap? {
        // A zero width or height returns null before input is touched; otherwise a null input
        // throws NullPointerException.
        if (w == 0 || h == 0) return null
        // The input is stretched to exactly w×h, ignoring its aspect ratio.
        val scaledInput = Bitmap.createScaledBitmap(input!!, w, h, true)
        val coreWidth: Int
        val coreHeight: Int
        // With registerPadding the image area shrinks by the parent's padding; for example, w 200
        // with 10px left and right padding gives coreWidth 180.
        if (registerPadding) {
            val paddingPlusWidth = parent.paddingLeft + parent.paddingRight
            val paddingPlusHeight = parent.paddingBottom + parent.paddingTop
            coreWidth = w - paddingPlusWidth
            coreHeight = h - paddingPlusHeight
        } else {
            coreWidth = w
            coreHeight = h
        }
        val output = Bitmap.createBitmap(w, h,
            Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val scale = context.resources.displayMetrics.density
        val paint = Paint()
        val rect = Rect(0, 0, w, h)
        val coreRect = Rect(0, 0, coreWidth, coreHeight)
        val rectF = RectF(rect)
        // The radius is dp scaled by the display density; for example, 8dp at density 2.0 gives
        // 16px.
        val roundPx = dp * scale
        paint.isAntiAlias = true
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)
        // Each square flag fills one quadrant over the rounded shape, which squares that corner of
        // the mask; the quadrants are measured from coreWidth and coreHeight, not from w and h.
        if (squareTL) canvas.drawRect(0f, 0f, coreWidth / 2f, coreHeight / 2f, paint)
        if (squareTR) canvas.drawRect(coreWidth / 2f, 0f, coreWidth.toFloat(), coreHeight / 2f, paint)
        if (squareBL) canvas.drawRect(0f, coreHeight / 2f, coreWidth / 2f, coreHeight.toFloat(), paint)
        if (squareBR) canvas.drawRect(coreWidth / 2f, coreHeight / 2f, coreWidth.toFloat(), coreHeight.toFloat(), paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // The whole scaled input is squeezed into coreRect at the top-left, so with padding the
        // image stops short of the right and bottom edges.
        canvas.drawBitmap(scaledInput, rect, coreRect, paint)
        return output
    }

}
