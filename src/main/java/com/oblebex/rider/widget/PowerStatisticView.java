/*
 * Draws a peak-power chart with up to two curves of SuperPower points, and shows a tooltip popup
 * for the point under the user's finger. Power runs up the y axis. Duration runs along a
 * non-linear x axis from 1 s to 3 h, built from three maps: tick positions set in initPaints,
 * seconds per segment set in onSizeChanged, and pixel widths per segment filled in draw. The order
 * of calls matters: draw must run after a size change before xForWindowSize can work, and draw
 * stores each point's x through setWidth, which the tooltip lookups later read. Touch handling
 * tells a tap from a 300 ms long-press drag, and both paths feed updateTipAt.
 */
package com.oblebex.rider.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.oblebex.rider.entity.SuperPower;
import com.oblebex.rider.model.GlobalValue;
import com.oblebex.rider.utils.EventReportHelper;
import com.oblebex.rider.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PowerStatisticView extends View {

    /**
     * Spacing between the labels and the plot; also sets the marker ring radii (3x and 2x) and the
     * crosshair stroke (half of it).
     */
    public float gapPx;
    public float downX;
    public float downY;
    public float viewWidth;
    public float viewHeight;
    public float strokeWidth;
    /**
     * Keys are axis labels and values are positions on a 68-unit axis; LinkedHashMap keeps put
     * order, which draw relies on to left-align the first label and right-align the last.
     */
    public HashMap tickPositions=new LinkedHashMap();
    /**
     * Set in draw to the width of "2200" in the label font, and used as the fixed width reserved
     * for the y-axis labels.
     */
    public float labelWidth;

    /**
     * Maps each tick label to its duration in seconds, in ascending order ("1", "1.5", "2", "3"
     * map to 3600, 5400, 7200, 10800); xForWindowSize walks it in this order, so the order must
     * stay ascending.
     */
    public HashMap durationSeconds=new LinkedHashMap();
    /**
     * Seconds between a tick and the one before it, e.g. 300 - 60 = 240 for "5'"; the first entry
     * covers 0 to 1 s.
     */
    public HashMap segmentSeconds=new LinkedHashMap();
    /**
     * Pixel width of each segment, matching segmentSeconds key by key; empty until the first draw
     * after a size change.
     */
    public HashMap segmentWidths=new LinkedHashMap();
    public Paint linePaint;
    public Paint textPaint;
    public Rect textBounds;
    public Path path;
    /**
     * Points expected in ascending window size, because the lookups return the first point whose x
     * reaches the touch; draw overwrites each point's stored x.
     */
    public List curveOnePowers=new ArrayList();
    public List curveTwoPowers=new ArrayList();
    /**
     * When false, each power is divided by the user weight from GlobalValue and the y axis tops
     * out at 20 instead of maxPower.
     */
    public boolean useAbsolutePower=true;
    public int maxPower=2000;
    public int curveOneColor = Color.parseColor("#49B6FE");
    public int curveTwoColor = Color.parseColor("#31D5C0");

    /**
     * Created lazily by ensureTipView; updateTipAt dereferences it, so ensureTipView must run
     * first.
     */
    public RecordSuperPowerFragment tipPopup;
    /**
     * Set by updateTipAt to the points under the crosshair; draw places the markers from them.
     */
    public SuperPower selectedPower;
    public SuperPower compareSelectedPower;
    public String curveOneTitle;
    public String curveTwoTitle;

    /**
     * The crosshair is drawn only when this is true and touchX is non-zero.
     */
    public boolean tipVisible = false;
    public float touchX;
    /**
     * True from ACTION_DOWN until the finger moves more than 10 px or the long press fires;
     * decides on release whether the press counts as a tap.
     */
    public boolean tapCandidate = false;
    public boolean dragging = false;
    /**
     * Null until the first ensureTipView; it is posted on the view's own queue, so
     * mainHandler.removeCallbacksAndMessages does not cancel it.
     */
    public Runnable hideTipRunnable;
    /**
     * Holds only the pending long-press callback, which is cleared on release.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PowerStatisticView(Context context) {
        super(context);
        initPaints();
    }

    public PowerStatisticView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PowerStatisticView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Converts the dp sizes to pixels and sets up the two paints and the shared Path that draw
     * reuses for every line.
     */
    public final void initPaints() {
        gapPx= ScreenUtil.INSTANCE.dp2px(getContext(),2f);
        strokeWidth= ScreenUtil.INSTANCE.dp2px(getContext(),1f);
        path = new Path();
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.parseColor("#42979797"));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTextSize(ScreenUtil.INSTANCE.dp2px(getContext(),11f));
        textPaint.setColor(Color.parseColor("#95959E"));
        textBounds = new Rect();

        // Tick positions on an axis of 68 units
        tickPositions.clear();
        tickPositions.put("1\"",0);
        tickPositions.put("15\"", 9);
        tickPositions.put("1'",16);
        tickPositions.put("5'", 27);
        tickPositions.put("10'",33);
        tickPositions.put("20'", 40);
        tickPositions.put("30'",44);
        tickPositions.put("45'", 49);
        tickPositions.put("1", 52);
        tickPositions.put("1.5",58);
        tickPositions.put("2",62);
        tickPositions.put("3",68);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the measured size, which draw and the touch clamp use as the plot bounds.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        // Both duration maps are rebuilt on every size change, and draw always runs after one, so
        // xForWindowSize finds them filled.
        durationSeconds.clear();
        durationSeconds.put("1\"",1);
        durationSeconds.put("15\"",15);
        durationSeconds.put("1'",60);
        durationSeconds.put("5'",300);
        durationSeconds.put("10'",600);
        durationSeconds.put("20'",1200);
        durationSeconds.put("30'",1800);
        durationSeconds.put("45'",2700);
        durationSeconds.put("1",3600);
        durationSeconds.put("1.5",5400);
        durationSeconds.put("2",7200);
        durationSeconds.put("3",10800);

        segmentSeconds.clear();
        segmentSeconds.put("1\"",1);
        segmentSeconds.put("15\"",14);
        segmentSeconds.put("1'",45);
        segmentSeconds.put("5'",240);
        segmentSeconds.put("10'",300);
        segmentSeconds.put("20'",600);
        segmentSeconds.put("30'",600);
        segmentSeconds.put("45'",900);
        segmentSeconds.put("1",900);
        segmentSeconds.put("1.5",1800);
        segmentSeconds.put("2",1800);
        segmentSeconds.put("3",3600);

        // The segment widths follow the new width at the next draw.
        segmentWidths.clear();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Paint state is reset at the start of each draw because later steps change its style,
        // colour, width and path effect.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(Color.parseColor("#42979797"));
        // Dashes of 6 px on and 6 px off for the vertical tick lines.
        linePaint.setPathEffect(new DashPathEffect(new float[]{6,6},0));

        textPaint.getTextBounds("2200",0, 4,textBounds);
        labelWidth = textBounds.width();
        int ticksCount=tickPositions.size();
        int index=0;
        float textYOffset=4;
        // yy is the plot's bottom edge, one text height plus gapPx plus 4 px above the view
        // bottom, where the labels sit.
        float yy=viewHeight-textBounds.height()-gapPx-textYOffset;
        float textY=viewHeight-textYOffset;
        for (Iterator iter = tickPositions.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<String, Integer> entry = (Map.Entry<String, Integer>) iter.next();
            // The first label is left-aligned at the plot start and the last is right-aligned at
            // the view edge; each middle label is centred on its tick and gets a dashed line from
            // the top edge to yy.
            if(index==0){
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(entry.getKey(),labelWidth+gapPx,textY,textPaint);
            }else if(index==ticksCount-1){
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(entry.getKey(),viewWidth,textY,textPaint);
            }else{
                textPaint.setTextAlign(Paint.Align.CENTER);
                // x = plotStart + pos/68 * plotWidth; e.g. "1'" at 16 lands 16/68 of the plot
                // width right of plotStart.
                canvas.drawText(entry.getKey(),labelWidth+gapPx+(((float)entry.getValue()/68.0f))*(viewWidth-labelWidth-gapPx),textY,textPaint);
                path.reset();
                path.moveTo((labelWidth+gapPx+(((float)entry.getValue()/68.0f))*(viewWidth-labelWidth-gapPx)),(textBounds.height()/2f+strokeWidth/2f));
                path.lineTo((labelWidth+gapPx+(((float)entry.getValue()/68.0f))*(viewWidth-labelWidth-gapPx)),yy);
                canvas.drawPath(path,linePaint);
            }
            index++;
        }
        linePaint.setPathEffect(null);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);
        linePaint.setColor(Color.parseColor("#42979797"));
        textPaint.setTextAlign(Paint.Align.RIGHT);

        // Ten equal bands: with maxPower 2000 the labels read 200 to 2000, and in relative mode 2
        // to 20. The division is integer, so 2050 gives steps of 205.
        int powerRatio=10;
        int powerMax = useAbsolutePower? maxPower:20;
        int segmentPower = powerMax / powerRatio;
        // Band height: the drawable height from half a text height below the top down to yy, split
        // into ten.
        float yAvg = (yy-textBounds.height()/2f)/powerRatio;
        for (int i = 0; i <powerRatio; i++) {
            // Adding half a text height to the baseline centres each label on its gridline; the
            // tenth band has no gridline because the frame's top edge is drawn there.
            canvas.drawText(String.valueOf(segmentPower*(i+1)),labelWidth,yy+textBounds.height()/2f-yAvg*(i+1),textPaint);
            if(i<(powerRatio-1)){
                path.reset();
                path.moveTo(labelWidth+strokeWidth+gapPx,yy-yAvg*(i+1));
                path.lineTo(viewWidth-strokeWidth, yy-yAvg*(i+1));
                canvas.drawPath(path,linePaint);
            }
        }

        // The plot frame runs from the top, inset by half a text height, down to yy, with a
        // half-stroke inset so the line is not clipped.
        path.reset();
        path.moveTo(labelWidth+strokeWidth/2f+gapPx,textBounds.height()/2f+strokeWidth/2f);
        path.lineTo(viewWidth-strokeWidth/2f,textBounds.height()/2f+strokeWidth/2f);
        path.lineTo(viewWidth-strokeWidth/2f,yy);
        path.lineTo(labelWidth+strokeWidth/2f+gapPx,yy);
        path.close();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.parseColor("#42979797"));
        linePaint.setStrokeWidth(strokeWidth);
        canvas.drawPath(path,linePaint);

        // Despite its name this is the full plot width; xForWindowSize scales the segment widths
        // against it.
        float segmentUnitWidth= viewWidth-labelWidth-gapPx;
        // Filled on the first draw after a size change, from the width then. Each entry is the gap
        // between neighbouring tickPositions, e.g. 16 - 9 = 7 for "1'", and the entries sum to 68.
        if(segmentWidths.isEmpty()){
            segmentWidths.put("1\"",0f);
            segmentWidths.put("15\"",9/68.0f*segmentUnitWidth);
            segmentWidths.put("1'",7/68.0f*segmentUnitWidth);
            segmentWidths.put("5'", 11/68.0f*segmentUnitWidth);
            segmentWidths.put("10'",6/68.0f*segmentUnitWidth);
            segmentWidths.put("20'", 7/68.0f*segmentUnitWidth);
            segmentWidths.put("30'",4/68.0f*segmentUnitWidth);
            segmentWidths.put("45'", 5/68.0f*segmentUnitWidth);
            segmentWidths.put("1", 3/68.0f*segmentUnitWidth);
            segmentWidths.put("1.5",6/68.0f*segmentUnitWidth);
            segmentWidths.put("2",4/68.0f*segmentUnitWidth);
            segmentWidths.put("3",6/68.0f*segmentUnitWidth);
        }

        // Curve one is one open stroke through all points; each point's x is stored back into the
        // point for the tooltip lookup.
        if(!curveOnePowers.isEmpty()){
            linePaint.setColor(curveOneColor);
            float width = 0;
            path.reset();
            for (int j = 0; j < curveOnePowers.size(); j++) {
                SuperPower sp = (SuperPower) curveOnePowers.get(j);
                float powerValue =useAbsolutePower? sp.getPower():sp.getPower() / GlobalValue.INSTANCE.getUserWeight();
                // y = top + (1 - v/max) * height; e.g. 1000 W with a max of 2000 sits halfway
                // between the top and yy.
                float powerHeight =textBounds.height()/2f+ (1f-(powerValue/powerMax))*(yy-textBounds.height()/2f);
                width = xForWindowSize(sp.getWindowSize(),10800,labelWidth+gapPx,segmentUnitWidth);
                sp.setWidth(width);
                if(path.isEmpty()){
                    path.moveTo(width,powerHeight);
                }else{
                    path.lineTo(width,powerHeight);
                }
            }
            // If the last point stops short of the right edge, the stroke drops to the baseline
            // and runs along it to the edge.
            if(width<viewWidth-strokeWidth){
                path.lineTo(width,yy);
                path.lineTo(viewWidth, yy);
            }
            canvas.drawPath(path,linePaint);
        }

        // Same as curve one, but with curveTwoColor and curveTwoPowers.
        if(!curveTwoPowers.isEmpty()) {
            linePaint.setColor(curveTwoColor);
            float xx = 0;
            path.reset();
            for (int j = 0; j < curveTwoPowers.size(); j++) {
                SuperPower csp = (SuperPower) curveTwoPowers.get(j);
                float cpowerValue = useAbsolutePower ? csp.getPower() : csp.getPower() / GlobalValue.INSTANCE.getUserWeight();
                float cpowerHeight = textBounds.height() / 2f + (1f - (cpowerValue / powerMax)) * (yy - textBounds.height() / 2f);
                xx = xForWindowSize(csp.getWindowSize(), 10800, labelWidth + gapPx, segmentUnitWidth);
                csp.setWidth(xx);
                if (path.isEmpty()) {
                    path.moveTo(xx, cpowerHeight);
                } else {
                    path.lineTo(xx, cpowerHeight);
                }
            }
            if (xx < viewWidth-strokeWidth) {
                path.lineTo(xx, yy);
                path.lineTo(viewWidth, yy);
            }
            canvas.drawPath(path, linePaint);
        }

        // Crosshair from the top of the plot to yy at the clamped touch x.
        if(tipVisible&&touchX!=0){
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(gapPx/2);
            linePaint.setColor(Color.parseColor("#5E6A6F"));
            path.reset();
            path.moveTo(touchX,textBounds.height()/2f);
            path.lineTo(touchX,yy);
            canvas.drawPath(path,linePaint);
            if(selectedPower!=null){
                // Each marker is a filled circle of radius 3*gapPx in the curve colour with a
                // white circle of radius 2*gapPx on top, which leaves a coloured ring.
                linePaint.setStyle(Paint.Style.FILL);
                // The markers use the curves' scale: power per weight in relative mode.
                float py=textBounds.height()/2f+ (1f-((useAbsolutePower? selectedPower.getPower(): selectedPower.getPower() / GlobalValue.INSTANCE.getUserWeight())/powerMax))*(yy-textBounds.height()/2f);
                linePaint.setColor(Color.parseColor("#49B6FE"));
                canvas.drawCircle(touchX,py,gapPx*3,linePaint);
                linePaint.setColor(Color.parseColor("#FFFFFF"));
                canvas.drawCircle(touchX,py,gapPx*2,linePaint);

                if(compareSelectedPower != null){
                    float py2=textBounds.height()/2f+ (1f-((useAbsolutePower? compareSelectedPower.getPower(): compareSelectedPower.getPower() / GlobalValue.INSTANCE.getUserWeight())/powerMax))*(yy-textBounds.height()/2f);
                    linePaint.setColor(Color.parseColor("#31D5C0"));
                    canvas.drawCircle(touchX,py2,gapPx*3,linePaint);
                    linePaint.setColor(Color.parseColor("#FFFFFF"));
                    canvas.drawCircle(touchX,py2,gapPx*2,linePaint);
                }
            }
        }
    }

    // Maps a duration in seconds onto the segmented, non-linear x axis
    public final float xForWindowSize(long size,long maxSize,float startX,float segmentWidth){
        // Walks the segments in order, adding each full width and taking away its seconds until a
        // tick passes size, then adds the fraction. E.g. 90 s adds 0, 9/68 and 7/68 of the width,
        // leaving 30 s, then 30/240 of the 11/68 "5'" width. Sizes up to 1 s map to startX, and
        // 10800 ends at the right edge.
        if(size>maxSize){
            return startX+segmentWidth;
        }else{
            long remainSize=size;
            float x=startX;
            Iterator<Map.Entry<String,Integer>> iterator=durationSeconds.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String,Integer> entry=iterator.next();
                // The first tick whose duration exceeds size holds the point; a size exactly on a
                // tick passes that tick and adds 0 in the next segment.
                if(entry.getValue()>size){
                    int segmentFullSize=(Integer) segmentSeconds.get(entry.getKey());
                    float segmentFullWidth= (float) segmentWidths.get(entry.getKey());
                    x+= ((float) remainSize /(float)segmentFullSize)*segmentFullWidth;
                    break;
                }
                x+= (float) segmentWidths.get(entry.getKey());
                remainSize-=(Integer) segmentSeconds.get(entry.getKey());
            }
            return x;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on ACTION_DOWN is what lets this view receive the later MOVE and UP
        // events.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                downX = event.getX();
                downY = event.getY();
                tapCandidate = true;
                mainHandler.postDelayed(this::onLongPressStart, 300);
                return true;
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) event.getX();
                int moveY = (int) event.getY();
                float dx = Math.abs(moveX - downX);
                float dy = Math.abs(moveY - downY);
                // Moving more than 10 px on either axis cancels the tap, but not a pending long
                // press.
                if (dx > 10 || dy > 10) {
                    tapCandidate = false;
                }
                if (dragging) {
                    updateTipAt(moveX);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap shows the tip at the press position; a drag has already updated it.
                if (tapCandidate) {
                    ensureTipView();
                    updateTipAt(touchX);
                }
                mainHandler.removeCallbacksAndMessages(null);
                dragging = false;
                // Lets the parent scroll again after a drag blocked it.
                getParent().requestDisallowInterceptTouchEvent(false);
                if (hideTipRunnable != null) {
                    // The tip hides 1.5 s after release unless another press calls ensureTipView
                    // first, which removes this pending hide.
                    postDelayed(hideTipRunnable, 1500);
                }
                break;
        }
        return false;
    }

    /**
     * Reports an event through EventReportHelper, makes sure the popup exists, and turns on
     * dragging so that MOVE events update the tip.
     */
    public final void onLongPressStart() {
        EventReportHelper.INSTANCE.onEvent("分析_峰值功率图表");
        ensureTipView();
        dragging = true;
        // A press that became a drag is no longer a tap.
        tapCandidate = false;
        // Stops the parent from taking the gesture while the user drags along the chart.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    public void postHideTip() {
        // Does nothing useful before ensureTipView has created hideTipRunnable.
        post(hideTipRunnable);
    }

    /**
     * Cancels any pending hide so the tip stays up for a new press, and creates the popup and its
     * hide runnable once.
     */
    public final void ensureTipView() {
        if (hideTipRunnable != null) {
            removeCallbacks(hideTipRunnable);
        }
        if (tipPopup == null) {
            hideTipRunnable = this::hideTip;
            tipPopup = new RecordSuperPowerFragment(getContext());
        }
    }

    public final void hideTip() {
        // Clears the crosshair and redraws only if the popup is showing.
        if (null != tipPopup && tipPopup.isShowing()) {
            tipVisible = false;
            invalidate();
            tipPopup.dismiss();
        }
    }
    /**
     * Does nothing for negative x or when curve one is empty; curve two may be empty, and its
     * value then shows "--".
     */
    public final void updateTipAt(float x) {
        if (x < 0) return;
        if(curveOnePowers.isEmpty()) return;
        tipVisible = true;
        // Clamps x to the plot between labelWidth + gapPx and viewWidth - gapPx, so the crosshair
        // never sits over the y labels.
        if (x > viewWidth - gapPx) {
            x = viewWidth - gapPx;
        } else if (x < labelWidth + gapPx) {
            x = labelWidth + gapPx;
        }
        touchX = x;
        // Lookups use the x positions stored during the last draw.
        selectedPower = findCurveOnePowerAt(touchX);
        compareSelectedPower = findCurveTwoPowerAt(touchX);
        float showX=touchX;
        // Near the right edge the popup moves left by its own content width, then 30 dp right, so
        // it stays on screen; elsewhere it sits 30 dp right of the finger.
        if(showX>=viewWidth-tipPopup.getContentView().getWidth()){
            showX=showX-tipPopup.getContentView().getWidth()+ScreenUtil.INSTANCE.dp2FloatPx(getContext(),30f);
        }else{
            showX+=ScreenUtil.INSTANCE.dp2FloatPx(getContext(),30f);
        }
        int[] loc=new int[2];
        getLocationInWindow(loc);
        tipPopup.setLabelOneColor(curveOneColor);
        tipPopup.setLabelTwoColor(curveTwoColor);
        tipPopup.showTipView(
                this,
                showX,
                (float) (loc[1]+viewHeight*.3),
                selectedPower == null ? "--" : formatDuration((int) selectedPower.getWindowSize()),
                curveOneTitle,
                curveTwoTitle,
                selectedPower == null ? "--" : String.valueOf((int)selectedPower.getPower()),
                compareSelectedPower == null ? "--" : String.valueOf((int)compareSelectedPower.getPower()),
                useAbsolutePower
        );
        // Redraws so the crosshair and markers follow touchX.
        invalidate();
    }

    /**
     * E.g. 45 gives "45s", 90 gives "01:30", and 5400 gives "01:30:00".
     */
    public final String formatDuration(int seconds) {
        if (seconds < 60) {
            return seconds + "s";
        }
        if (seconds < 3600) {
            int m = seconds / 60;
            int s = seconds % 60;
            return String.format(Locale.US, "%02d", m) + ":" + String.format(Locale.US, "%02d", s);
        }
        int h = seconds / 3600;
        int rem = seconds % 3600;
        int m = rem / 60;
        int s = rem % 60;
        return String.format(Locale.US, "%02d", h) + ":"
                + String.format(Locale.US, "%02d", m) + ":"
                + String.format(Locale.US, "%02d", s);
    }

    /**
     * Returns the first point in list order whose stored x is at or right of x, or null past the
     * last point.
     */
    public final SuperPower findCurveOnePowerAt(float x) {
        for (SuperPower sp : (List<SuperPower>) curveOnePowers) {
            if (x <= sp.getWidth()) {
                return sp;
            }
        }
        return null;
    }

    public final SuperPower findCurveTwoPowerAt(float x) {
        for (SuperPower sp : (List<SuperPower>) curveTwoPowers) {
            if (x <= sp.getWidth()) {
                return sp;
            }
        }
        return null;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismisses a showing popup so it is not left open after the view leaves the window.
        if (null != tipPopup && tipPopup.isShowing()) {
            tipPopup.dismiss();
        }
    }

    /**
     * Replaces curve two and sets the mode for both curves; the mode from the later of the two
     * setters wins.
     */
    public void setCurveTwoData(String title,List data,boolean absolutePower){
        this.curveTwoTitle=title;
        this.curveTwoPowers.clear();
        this.curveTwoPowers.addAll(data);
        this.useAbsolutePower=absolutePower;
        invalidate();
    }

    public void setCurveOneData(String title,List data,boolean absolutePower){
        this.curveOneTitle=title;
        this.curveOnePowers.clear();
        this.curveOnePowers.addAll(data);
        this.useAbsolutePower=absolutePower;
        invalidate();
    }

    /**
     * Takes effect at the next draw, because no invalidate is called here.
     */
    public void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    public void setCurveOneColor(int curveOneColor) {
        this.curveOneColor = curveOneColor;
    }

    public void setCurveTwoColor(int curveTwoColor) {
        this.curveTwoColor = curveTwoColor;
    }
}
