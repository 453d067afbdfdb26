/*
 * Spreads COUNT circles evenly across the padded width, and sizes them from the width and height.
 * setFilledNo redraws the row with that many filled.
 */
package com.ralsalin.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralsalin.R;

/**
 * A row of 20 progress dots; the first filledNo of them are filled.
 */
public class Dots extends View {

    private static final int COUNT = 20;

    private int filledNo;
    private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Dots(Context context) {
        this(context, null);
    }

    public Dots(Context context, AttributeSet attrs) {
        super(context, attrs);
        filledPaint.setColor(getResources().getColor(R.color.orange));
        filledPaint.setStyle(Paint.Style.FILL);
        emptyPaint.setColor(getResources().getColor(R.color.medium_gray));
        emptyPaint.setStyle(Paint.Style.STROKE);
        emptyPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setFilledNo(int filledNo) {
        this.filledNo = filledNo;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default height is 8 dp, used unless the height spec forces another size; the width
        // takes what the parent offers.
        int defaultHeight = Math.round(8 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With 400 px of content width each dot gets a 20 px slot, with its centre 10 px into the
        // slot.
        float step = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) COUNT;
        // The smaller of 35% of the slot and half the height less the stroke. At density 2 the
        // height is 16 px and the stroke 2 px, so the radius is 7.
        float radius = Math.min(step * 0.35f, (getHeight() - emptyPaint.getStrokeWidth()) / 2f);
        float cy = getHeight() / 2f;
        for (int i = 0; i < COUNT; i++) {
            float cx = getPaddingLeft() + step * i + step / 2f;
            // A filledNo of 20 or more fills every dot; 0 or less fills none.
            canvas.drawCircle(cx, cy, radius, i < filledNo ? filledPaint : emptyPaint);
        }
    }
}
