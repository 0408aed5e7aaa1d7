/*
 * Paints a white speech bubble with a black outline behind this layout's children. The bubble is a
 * rounded box plus a small pointer on its right edge near the top. Two shared static paints are
 * set up once. Each shape is filled first and stroked second, so the outline stays on top.
 */
package com.obnolix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SpeechBubbleView extends LinearLayout {
    private static Paint BACKGROUND_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    private static Paint BORDER_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        BACKGROUND_PAINT.setColor(Color.WHITE);

        BORDER_PAINT.setColor(Color.BLACK);
        BORDER_PAINT.setStyle(Paint.Style.STROKE);
        BORDER_PAINT.setStrokeWidth(4);
        BORDER_PAINT.setStrokeJoin(Paint.Join.ROUND);
    }


    public SpeechBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw by default, so without this call the bubble would never be
        // painted.
        setWillNotDraw(false);
    }

    public SpeechBubbleView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int arrow_width = 20;
        int arrow_height = getWidth()/20+5;
        // For a 400 px wide view, arrow_height is 25 and the corner radius is 400/20 = 20. The box
        // runs from x 5 to 375 and from y 5 to height-10.
        canvas.drawRoundRect(new RectF(5, 5, getWidth()-arrow_width-5, getHeight()-10), getWidth()/20, getWidth()/20, BACKGROUND_PAINT);
        canvas.drawRoundRect(new RectF(5, 5, getWidth()-arrow_width-5, getHeight()-10), getWidth()/20, getWidth()/20, BORDER_PAINT);

        // The fill triangle starts 5 px left of the box edge, at x 370, so it paints over the box
        // outline where the pointer joins it.
        Path path = new Path();
        path.moveTo(getWidth()-arrow_width-10, arrow_height);
        path.lineTo(getWidth()-5, arrow_height+25);
        path.lineTo(getWidth()-arrow_width-10, arrow_height+15);
        canvas.drawPath(path, BACKGROUND_PAINT);

        // This path is never closed. It strokes only the pointer's two outer sides plus a short
        // stub down the box edge.
        Path path1 = new Path();
        path1.moveTo(getWidth()-arrow_width-5, arrow_height);
        path1.lineTo(getWidth()-5, arrow_height+25);
        path1.lineTo(getWidth()-arrow_width-5, arrow_height+15);
        path1.lineTo(getWidth()-arrow_width-5, arrow_height+20);
        canvas.drawPath(path1, BORDER_PAINT);


    }
}
