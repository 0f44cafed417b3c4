/*
 * Draws a horizontal slider: a rounded background track inset by padding at both ends, a filled
 * part up to the progress, evenly spaced divider bars, and a bitmap thumb at the progress point.
 * Progress maps linearly between minValue and maxValue across the track span, in both draw and
 * touch handling. A drag starts only when the press lands near the thumb center from the last
 * draw. Each move then updates progress, redraws and reports the rounded value as user input.
 * setProgress clamps the value and reports it as not from the user.
 */
package com.oblebex.rider.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.oblebex.rider.extensions.ResUtil;
import com.oblebex.rider.lib_sdk_base.R;
import com.oblebex.rider.utils.ScreenUtil;

public class CustomSeekBar extends View {

    public Paint paint;
    public boolean dragging = false;
    /**
     * Set by draw, so touch hit testing uses the thumb position from the most recent frame. It is
     * 0 before the first draw.
     */
    public float thumbCenterX;
    public float touchDownX;
    /**
     * Gap between the press point and the thumb center. It is subtracted during moves so the thumb
     * does not jump under the finger.
     */
    public float touchOffsetX;
    public float viewWidth;
    public float viewHeight;
    public float trackHeight;
    public float thumbRadius;
    public float padding;

    public int backgroundColor;
    public int trackColor;
    public int dividerColor;
    /**
     * Holds a whole number from an int attribute or setIntervalCount.
     */
    public float dividerCount;
    public float minValue;
    public float maxValue;
    public float progress;
    public Bitmap thumbBitmap;
    public Rect thumbRect;
    public int thumbSize;

    public ProgressListener progressListener;

    public CustomSeekBar(Context context) {
        super(context);
        initAttrs(null);
    }

    public CustomSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
    }

    public CustomSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
    }

    /**
     * Called by every constructor. It reads the styled attributes with their defaults (range 0 to
     * 100, progress 50, no dividers), converts dp sizes to pixels and loads the thumb bitmap.
     */
    public final void initAttrs(AttributeSet attrs) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getContext().getResources().getColor(com.oblebex.rider.R.color.blue_5DA7CD));

        // Without attrs (created in code) every value takes its default.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomSeekBar, 0, 0);
        backgroundColor = typedArray.getColor(R.styleable.CustomSeekBar_background_color_seekbar, ResUtil.Companion.getColor(com.oblebex.rider.R.color.font_e0e1e2));
        trackColor = typedArray.getColor(R.styleable.CustomSeekBar_track_color_seekbar, ResUtil.Companion.getColor(R.color.text_btn));
        dividerColor = typedArray.getColor(R.styleable.CustomSeekBar_divider_color_seekbar, ResUtil.Companion.getColor(com.oblebex.rider.R.color.white));
        dividerCount = typedArray.getInt(R.styleable.CustomSeekBar_divider_count_seekbar, 0);
        minValue = typedArray.getInt(R.styleable.CustomSeekBar_min, 0);
        maxValue = typedArray.getInt(R.styleable.CustomSeekBar_max, 100);
        // The progress attribute is not clamped to the range here, unlike in setProgress.
        progress = typedArray.getFloat(R.styleable.CustomSeekBar_progress, 50f);
        typedArray.recycle();

        trackHeight = ScreenUtil.INSTANCE.dp2px(getContext(), 5f);
        thumbRadius = ScreenUtil.INSTANCE.dp2px(getContext(), 10f);
        padding = ScreenUtil.INSTANCE.dp2px(getContext(), 14f);

        thumbBitmap = BitmapFactory.decodeResource(getContext().getResources(), com.oblebex.rider.R.drawable.icon_thumb);
        thumbRect = new Rect();
        thumbSize = ScreenUtil.INSTANCE.dp2px(getContext(), 12);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        float startX = padding;
        float endX = viewWidth - padding;

        paint.setColor(backgroundColor);
        canvas.drawRoundRect(startX, viewHeight / 2f - trackHeight / 2f, endX, viewHeight / 2f + trackHeight / 2f, trackHeight / 2f, trackHeight / 2f, paint);

        paint.setColor(trackColor);
        // Maps progress onto the track. For example, a width of 328 with padding 14 gives a 300 px
        // span, so progress 50 of 0 to 100 ends at 150 + 14 = 164.
        float endTrackX = (endX - startX) * (progress - minValue) / (maxValue - minValue) + padding;
        canvas.drawRoundRect(startX, viewHeight / 2f - trackHeight / 2f, endTrackX, viewHeight / 2f + trackHeight / 2f, trackHeight / 2f, trackHeight / 2f, paint);

        // dividerCount bars split the span into dividerCount + 1 equal parts. For example, 3 bars
        // on a 300 px span sit at 75, 150 and 225 px from the start. Each bar is 4 px wide, ends
        // at its mark and runs from the top to 4 px past the bottom.
        float interval = (endX - startX) / (dividerCount + 1f);
        paint.setColor(dividerColor);
        for (int i = 0 ;i < dividerCount; i ++) {
            canvas.drawRect(padding + interval * (i + 1) - 4, 0f, padding + interval * (i + 1), viewHeight + 4, paint);
        }

        // Stored so onTouchEvent can tell whether a press lands on the thumb.
        thumbCenterX = endTrackX;

        paint.setColor(trackColor);

        thumbRect.setEmpty();
        // The thumb is drawn larger while it is being dragged
        float thumbSize = thumbRadius;
        if (dragging) {
            thumbSize = padding;
        }

        // The thumb is a square centered on the progress point. Its half-size is thumbRadius (10
        // dp) normally and padding (14 dp) while dragging.
        thumbRect.set((int) (endTrackX - thumbSize), (int) (viewHeight / 2f - thumbSize), (int) (endTrackX + thumbSize), (int) (viewHeight / 2f + thumbSize));
        canvas.drawBitmap(thumbBitmap, null, thumbRect, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar leaves touches unconsumed.
        if (!isEnabled()) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a parent, such as a scrolling container, from taking over the drag. The
                // request is released on up or cancel.
                this.getParent().requestDisallowInterceptTouchEvent(true);

                touchDownX = (int) event.getX();
                // A press counts as grabbing the thumb only within 60 px of its center on either
                // side. Other presses start no drag and go to the default handling.
                if (touchDownX < thumbCenterX + 60 && touchDownX > thumbCenterX - 60) {
                    dragging = true;
                    touchOffsetX = event.getX() - thumbCenterX;
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // The finger position is truncated to whole pixels, as on press.
                float dragX = (int) event.getX();

                if (dragging) {
                    dragX -= touchOffsetX;

                    // Clamps the thumb center to the track ends.
                    if (dragX < padding) {
                        dragX = padding;
                    }

                    if (dragX > viewWidth - padding) {
                        dragX = viewWidth - padding;
                    }

                    // The inverse of the mapping in draw. For example, dragX 164 with padding 14,
                    // width 328 and range 0 to 100 gives 150 * 100 / 300 = 50.
                    progress = (dragX - padding) * (maxValue - minValue) / (viewWidth - padding * 2f) + minValue;
                    invalidate();

                    if (progressListener != null) {
                        // The listener gets a rounded integer, while the stored progress keeps its
                        // fraction.
                        int round = Math.round(progress);
                        progressListener.onProgressChanged(this, round, true);
                    }

                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.getParent().requestDisallowInterceptTouchEvent(false);
                // Ends the drag, and the redraw returns the thumb to its normal size.
                dragging = false;
                invalidate();
                break;
        }

        // Events that start no drag also reach the default View handling.
        return super.onTouchEvent(event);
    }

    /**
     * Takes effect on the next frame, since draw spaces the dividers from this count.
     */
    public void setIntervalCount(int count) {
        this.dividerCount = count;
        postInvalidate();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Clamps the value to the range and reports it to the listener as not from the user, even if
     * it is unchanged. postInvalidate lets this be called off the UI thread.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        if (this.progress > maxValue) {
            this.progress = maxValue;
        }

        if (this.progress < minValue) {
            this.progress = minValue;
        }

        if (progressListener != null) {
            int round = Math.round(this.progress);
            progressListener.onProgressChanged(this, round, false);
        }
        postInvalidate();
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public interface ProgressListener {
        void onProgressChanged(CustomSeekBar seekBar, int progress, boolean isFromUser);
    }
}
