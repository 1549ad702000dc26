/*
 * Draws a grid of two vertical and two horizontal lines that split the view into thirds. onMeasure
 * stores the size given by the parent, and onDraw places the lines from that stored size, so the
 * grid follows the last measured size.
 */
package com.ic.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ic.R;
import com.ic.util.AppUtil;

public class Web extends ImageView {

    /**
     * Stroke width in pixels for every grid line.
     */
    private static final int LINE_WIDTH = 2;
    /**
     * Width and height are set only in onMeasure and read in onDraw, so they stay 0 until the view
     * is first measured.
     */
    private int width;
    private int height;
    private Paint paint;

    public Web(Context context) {
        super(context);
        init();
    }

    public Web(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public Web(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        paint = new Paint();
        paint.setColor(AppUtil.getColorRes(R.color.camera_web));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(LINE_WIDTH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division sets the positions: a width of 300 gives lines at x=100 and x=200. A
        // width of 301 gives 100 and 200 as well, because 301/3 is 100 before the multiplication
        // by 2.
        canvas.drawLine(width/3, 0, width/3, height, paint);
        canvas.drawLine(width/3*2, 0, width/3*2, height, paint);
        canvas.drawLine(0, height/3, width, height/3, paint);
        canvas.drawLine(0, height/3*2, width, height/3*2, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec size is taken whatever the spec mode is.
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
