/*
 * Draws one cell of the game grid: a rounded square, and on top of it a round mole with two eyes
 * and a nose only while the mole flag is set. onSizeChanged precomputes the hole and mole
 * rectangles from the view size, and onDraw scales every feature from the mole's radius. The
 * caller toggles the mole through setMoleVisible and reads it back with isMoleVisible.
 */
package site.cyronia.dds

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import kotlin.math.min

class MoleHoleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    
    /**
     * The only state the game reads back. The activity uses it to decide hits, empty holes and
     * saved state.
     */
    private var hasMole = false
    
    private val holePaint = Paint().apply {
        color = Color.parseColor("#808080")
        style = Paint.Style.FILL
    }
    
    private val molePaint = Paint().apply {
        color = Color.parseColor("#8B4513")
        style = Paint.Style.FILL
    }
    
    private val moleEyesPaint = Paint().apply {
        color = Color.BLACK
        style = Paint.Style.FILL
    }
    
    private val moleNosePaint = Paint().apply {
        color = Color.parseColor("#2F4F4F")
        style = Paint.Style.FILL
    }
    
    private var holeRect = RectF()
    private var moleRect = RectF()
    
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        
        val padding = 8f
        holeRect.set(padding, padding, w - padding, h - padding)
        
        // The mole takes 60% of the shorter side and is centered. For a 328 px square, the mole is
        // 196.8 px with its top-left corner at 65.6, and the hole rectangle spans 8 to 320.
        val moleSize = min(w, h) * 0.6f
        val moleLeft = (w - moleSize) / 2
        val moleTop = (h - moleSize) / 2
        moleRect.set(moleLeft, moleTop, moleLeft + moleSize, moleTop + moleSize)
    }
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        canvas.drawRoundRect(holeRect, 16f, 16f, holePaint)
        
        if (hasMole) {
            // Eyes and nose are fractions of this radius so they scale with the cell. A 98.4 px
            // radius gives eyes of about 11.8 px set 34.4 px left and right of center.
            val moleRadius = min(moleRect.width(), moleRect.height()) / 2
            val moleCenterX = moleRect.centerX()
            val moleCenterY = moleRect.centerY()
            
            canvas.drawCircle(moleCenterX, moleCenterY, moleRadius, molePaint)
            
            val eyeRadius = moleRadius * 0.12f
            val eyeOffsetX = moleRadius * 0.35f
            val eyeOffsetY = moleRadius * 0.2f
            val eyeY = moleCenterY - eyeOffsetY
            
            canvas.drawCircle(moleCenterX - eyeOffsetX, eyeY, eyeRadius, moleEyesPaint)
            canvas.drawCircle(moleCenterX + eyeOffsetX, eyeY, eyeRadius, moleEyesPaint)
            
            val noseRadius = moleRadius * 0.15f
            canvas.drawCircle(moleCenterX, moleCenterY + moleRadius * 0.1f, noseRadius, moleNosePaint)
        }
    }
    
    fun setMoleVisible(visible: Boolean) {
        // Redraws only when the value actually changes, so repeated hide calls on an empty hole
        // cost nothing.
        if (hasMole != visible) {
            hasMole = visible
            invalidate()
        }
    }
    
    fun isMoleVisible(): Boolean {
        return hasMole
    }
}
