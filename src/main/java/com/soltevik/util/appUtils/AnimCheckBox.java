/*
 * Draws a custom check box view and toggles it. A click runs performClick, then toggle, then
 * setChecked, which stores the flag and invalidates so that onDraw repaints from it; toggle then
 * notifies the listener. onMeasure asks for a 24 dp square plus padding, and onDraw fits the box
 * and tick into the smaller side of the content area.
 */
package com.soltevik.util.appUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.soltevik.R;

/**
 * A check box drawn as a rounded square: red with a white tick when checked, white with a gray
 * border when not. A click toggles it. Only toggle() reports to the listener; setChecked does not,
 * so rebinding a row never writes back.
 */
public class AnimCheckBox extends View {

    private boolean checked;
    private OnCheckedChangeListener listener;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Path tick = new Path();

    public AnimCheckBox(Context context) {
        this(context, null);
    }

    public AnimCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        // The tick is always white, so its colour is set once here; only its width changes on each
        // draw.
        tickPaint.setColor(ContextCompat.getColor(context, R.color.icpWhite));
    }

    public interface OnCheckedChangeListener {
        void onChange(AnimCheckBox view, boolean isChecked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Sets the state without telling the listener. The change is shown at once either way.
     */
    public void setChecked(boolean checked, boolean animate) {
        this.checked = checked;
        invalidate();
    }

    public void toggle() {
        // The state flips before the listener runs, so onChange receives the new value.
        setChecked(!checked, true);
        if (listener != null) {
            listener.onChange(this, checked);
        }
    }

    @Override
    public boolean performClick() {
        toggle();
        // Toggling first means any click listener that super calls already sees the new state.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 24 dp in pixels, e.g. 72 at density 3; resolveSize lets an exact parent size, or a
        // smaller maximum, win.
        int size = Math.round(24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float side = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        // The stroke scales with the box but never drops under 2 px: side 72 gives 6, side 18
        // gives 2.
        float stroke = Math.max(2, side / 12);
        // Insetting by half the stroke keeps the centred border stroke inside the padding; with
        // side 72 and stroke 6 the box spans 66 px.
        float left = getPaddingLeft() + stroke / 2;
        float top = getPaddingTop() + stroke / 2;
        box.set(left, top, left + side - stroke, top + side - stroke);
        float corner = side / 6;

        boxPaint.setStyle(Paint.Style.FILL);
        // The fill is drawn first and the border stroked over it, so the border covers the fill's
        // edge; when checked, both are red and the border blends into the fill.
        boxPaint.setColor(ContextCompat.getColor(getContext(), checked ? R.color.icpRed : R.color.icpWhite));
        canvas.drawRoundRect(box, corner, corner, boxPaint);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(stroke);
        boxPaint.setColor(ContextCompat.getColor(getContext(), checked ? R.color.icpRed : R.color.icpDarkGray));
        canvas.drawRoundRect(box, corner, corner, boxPaint);

        if (checked) {
            tickPaint.setStrokeWidth(stroke * 1.5f);
            float w = box.width();
            tick.reset();
            // Tick points are fractions of the box width, also used for y since the box is square;
            // at width 66 the tick starts 14.5 px right of and 34.3 px below the box's corner.
            tick.moveTo(box.left + w * 0.22f, box.top + w * 0.52f);
            tick.lineTo(box.left + w * 0.42f, box.top + w * 0.72f);
            tick.lineTo(box.left + w * 0.78f, box.top + w * 0.30f);
            canvas.drawPath(tick, tickPaint);
        }
    }
}
