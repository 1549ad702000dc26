/*
 * Draws three thin full-height bars in the seek_scale colour at the left edge, the centre and the
 * right edge, then lets ImageView draw its image over them. onMeasure stores the width and height
 * that onDraw reuses.
 */
package com.ic.gui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ic.R;
import com.ic.util.AppUtil;

public class SeekScale extends ImageView {
    public static final int SCALE_WIDTH = 3;
    private int width;
    private int height;
    private Paint paint;

    public SeekScale(Context context) {
        super(context);
        paint = new Paint();
    }

    public SeekScale(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    public SeekScale(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(AppUtil.getColorRes(R.color.seek_scale));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, SCALE_WIDTH, height, paint);
        // Centres the bar on the midpoint: for width 100, left is 48.5, so the bar spans 48.5 to
        // 51.5.
        float left = ((float) width / 2) - ((float) SCALE_WIDTH / 2);
        canvas.drawRect(left, 0, left + SCALE_WIDTH, height, paint);
        canvas.drawRect(width - SCALE_WIDTH, 0, width, height, paint);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These are the raw sizes of the measure specs, whatever their mode, kept for drawing.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
