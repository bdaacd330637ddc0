/*
 * Draws a square pie indicator: a 40%-opaque dark fan shows the remaining part of the progress,
 * and an optional centered percentage label can be drawn over it. setProgress stores a fraction
 * and calls invalidate, which schedules onDraw to repaint. The Paint and RectF are reused on every
 * draw.
 */
package cn.com.talletia.zui.widgets.progress

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
class ProgressFanView (context: Context, attrs: AttributeSet
): View(context, attrs) {

    private var progress = 0f
    var showText: Boolean = false
    private var arcRect: RectF = RectF()
    private var paint : Paint = Paint();

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        var viewWidth = width
        var viewHeight = height
        // Uses the smaller side for both sizes, keeping a top-left square so the fan stays
        // circular; for example, 200x120 becomes 120x120.
        if (viewWidth != viewHeight) {
            viewHeight = viewWidth.coerceAtMost(viewHeight)
            viewWidth = viewHeight
        }
        paint.isAntiAlias = true
        canvas.drawColor(Color.TRANSPARENT)
        paint.color = 0x13161A // 设置圆圈的颜色
        paint.style = Paint.Style.FILL
        // The color literal has no alpha byte, so alpha is set afterwards: 255*0.4 truncates to
        // 102.
        paint.alpha = (255*0.4).toInt()
        // With progress 0.25, the sweep below is -(1-0.25)*360 = -270 degrees, so the shaded fan
        // covers the remaining three quarters.
        arcRect.left = 0f // 设置外边框矩形左边的位置
        arcRect.top = 0f // 设置外边框矩形顶边的位置
        arcRect.right = viewWidth.toFloat() // 设置外边框矩形右边的位置
        arcRect.bottom = viewHeight.toFloat() // 设置外边框矩形底边的位置
        //起始弧的位置为顶部，按剩余进度逆时针画扇形
        canvas.drawArc(arcRect, -90f, -(1 -progress)*360, true, paint) // 画弧，第一个参数是外边框矩形，第二个参数是起始角度，第三个参数是扫过的角度，第四个参数是真的时候画扇形，是假的时候画弧线

        if (showText) {
            paint.strokeWidth = 1f // 设置画笔宽度
            // For example, 0.256 rounds to "26%".
            val text = "${(progress * 100).roundToInt()}%"
            // The text is a quarter of the side; the baseline at center plus half the size roughly
            // centers it vertically.
            val textSize = viewHeight / 4
            paint.textSize = textSize.toFloat() // 设置文字显示的大小
            paint.alpha = 255
            // The text is measured after textSize is set, so horizontal centering uses the final
            // glyph size.
            val textWidth = paint.measureText(text, 0, text.length).toInt()
            paint.style = Paint.Style.FILL // 填充
            canvas.drawText(
                text,
                (viewWidth / 2 - textWidth/2).toFloat(),
                (viewHeight / 2 + textSize / 2).toFloat(), paint
            ) // 画文字
        }
    }

    fun setProgress(progress : Float) {
        this.progress = progress
        invalidate()
    }
}
