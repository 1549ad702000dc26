/*
 * Draws size evenly spaced full-height tick bars across the view in the seek_scale colour, beneath
 * the image. init sets the tick count and asks for a redraw. Until init is called, size is 0 and
 * no bars are drawn. onMeasure captures the dimensions that onDraw uses.
 */
package com.ic.gui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ic.R;
import com.ic.util.AppUtil;

public class SeekScale7 extends ImageView {
    public static final int SCALE_WIDTH = 3;
    private int width;
    private int height;
    private Paint paint;
    private int size;

    public SeekScale7(Context context) {
        super(context);
        paint = new Paint();
    }

    public SeekScale7(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    public SeekScale7(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
    }

    public void init(int size) {
        this.size = size;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(AppUtil.getColorRes(R.color.seek_scale));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(SCALE_WIDTH);

        for(int i = 0; i < size; i++) {
            // For size 1 this divides by zero, which float arithmetic turns into infinity without
            // throwing. The value goes unused because the only bar takes the i == 0 branch.
            float step = (float)this.width / (size - 1);
            float left;
            if(i == 0) {
                left = 0f;
            } else if(i == (size - 1)) {
                // Keeps the last bar fully inside the view instead of starting it at width.
                left = this.width - SCALE_WIDTH;
            } else {
                // Inner bars end at their tick position rather than centring on it. With width 120
                // and size 7, step is 20 and bar 1 spans 17 to 20.
                left = (i * step) - SCALE_WIDTH;
            }
            canvas.drawRect(left, 0, left + SCALE_WIDTH, height, paint);
        }

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
