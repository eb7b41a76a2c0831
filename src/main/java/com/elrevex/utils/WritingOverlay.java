package com.elreVex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * Handles overlay for writing actions
 */
public final class WritingOverlay extends View{
    /** Drawing configurations for writing */
    private final Paint paint = new Paint();

    /** Path for writing */
    private final Path path = new Path();

    /** Counter of touch events, used to detect a two-finger tap that clears the path */
    private int strokeCount;

    /*
     * Draws the specified path.
     * @param [canvas] the canvas of overlay
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    /*
     * Constructs a writing overlay from the specified context.
     * @param [context] context of application
     * @param [attrs] attributes of the view
     */
    public WritingOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);

        Log.d("FLASHCARD", "Overlay init.");
        // STROKE style draws the path as a line instead of filling it.
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10f);
    }

    /*
     * Handles touch events; a two-finger tap clears the path.
     * @return true if actions are recognized or false otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("FLASHCARD", "Handling touch event.");

        final float x = event.getX();
        final float y = event.getY();

        // ACTION_MASK strips the pointer index, so POINTER_DOWN and POINTER_UP match for any extra
        // finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // Two-finger tap: DOWN gives 1, POINTER_DOWN 2, POINTER_UP 3, then UP brings it to 2,
            // which clears the path.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                ++strokeCount;
                break;

            case MotionEvent.ACTION_DOWN:
                ++strokeCount;
                // moveTo starts a new subpath, so separate strokes are not joined by a line.
                path.moveTo(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;

            case MotionEvent.ACTION_UP:
                // A one-finger stroke goes DOWN to 1 and UP back to 0, keeping the drawing.
                --strokeCount;
                if (strokeCount == 2) {
                    strokeCount = 0;
                    path.reset();
                    invalidate();
                }
                return true;

            default:
                // Other actions are not consumed and leave the path untouched.
                return false;
        }

        // Requests onDraw so the updated path is shown.
        invalidate();
        return true;
    }
}
