/*
 * Draws one stacked row per ride metric (power, heart rate, cdc, speed and altitude) as a filled
 * area curve over a shared horizontal axis of samples, with a vertical marker the user can move to
 * inspect one sample. setData picks the rows from a RecordSummary, sizes the view to one rowHeight
 * per row plus 16dp, and builds each row's gradient. onSizeChanged then fixes chartLeft and
 * chartRight from the width, and draw needs both. Touch handling turns a 300 ms press into a drag
 * that moves touchX. On every draw, touchX is mapped back to an entry index and that SamplePoint
 * is passed to dragListener. setTargetIndex moves the marker from outside.
 */
package com.oblebex.rider.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Consumer;

import com.oblebex.rider.R;
import com.oblebex.rider.entity.Record;
import com.oblebex.rider.model.GlobalValue;
import com.oblebex.rider.utils.EventReportHelper;
import com.oblebex.rider.utils.LogHelper;
import com.oblebex.rider.utils.ScreenUtil;
import com.oblebex.rider.utils.UnitUtil;
import com.oblebex.rider.utils.VibrationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecordDetailSummaryView extends View {

    /**
     * Set from the measured size in onSizeChanged; setData also writes viewHeight with its
     * computed height before the new layout is measured.
     */
    public float viewWidth;
    public float viewHeight;
    /**
     * 55dp per metric row, used by setData for the view height and gradient bands; draw instead
     * splits chartBottom evenly across visibleCount.
     */
    public float rowHeight;
    /**
     * chartLeft is 10% of the width. chartRight is used as the width of the sample span, not as an
     * x coordinate: samples run from chartLeft + strokeWidth across chartRight - strokeWidth
     * pixels.
     */
    public float chartLeft;
    public float chartRight;
    public float strokeWidth;
    public float labelPadding;
    public float bottomPadding;
    public float dotRadius;

    /**
     * Filled from record during the curve pass of draw and read again by the dot pass later in the
     * same draw, so both passes scale identically.
     */
    public float maxPower, minPower;
    public float maxHeartRate, minHeartRate;
    public float maxCdc, minCdc;
    public float maxSpeed, minSpeed;
    public float maxAltitude, minAltitude;
    public float distance;
    /**
     * Bottom of the last row as computed in the latest draw; the space below it holds the axis
     * labels.
     */
    public float chartBottom;
    public Record record;

    /**
     * A value equal to the row maximum sits 0.3 of the row below its top and zero sits 0.95 down
     * (0.3 + 0.65), leaving margins at both ends of each row.
     */
    public final float valueScale = 0.65f;
    public Paint strokePaint;
    public Paint powerFillPaint,heartRateFillPaint,cdcFillPaint,speedFillPaint,altitudeFillPaint,textPaint;
    public Path path;
    /**
     * Row codes 1 to 5, in top-to-bottom order; list position i is drawn as row i.
     */
    public List<Integer> contentTypes = new ArrayList<>();
    public LinearGradient powerGradient,heartRateGradient,cdcGradient,speedGradient,altitudeGradient;
    public int totalCount = 0;
    public int visibleCount = 0;
    public Rect textBounds;
    /**
     * Samples drawn at even horizontal spacing; setData replaces this list with the caller's list
     * rather than filling it.
     */
    public ArrayList<SamplePoint> entries = new ArrayList<>();
    public Consumer<SamplePoint> dragListener;

    public final VibrationHelper vibrationHelper;

    /**
     * True from ACTION_DOWN until the finger moves more than 10 px or a drag starts; if still true
     * on release, the press counts as a tap.
     */
    public boolean tapPending = false;
    public float touchX;
    public float touchY;

    /**
     * Set only by startDrag after a 300 ms hold and cleared on ACTION_UP or ACTION_CANCEL; it
     * switches the marker between its dashed idle look and the highlighted drag look.
     */
    public boolean isDragging = false;
    public float downX;
    public float downY;
    /**
     * Main-looper handler that holds the delayed startDrag; release clears all of its pending
     * messages, which cancels a hold shorter than 300 ms.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each constructor creates the vibration helper before initPaints, so both are ready before
     * any draw or touch.
     */
    public RecordDetailSummaryView(Context context) {
        super(context);
        vibrationHelper = new VibrationHelper(getContext());
        initPaints();
    }

    public RecordDetailSummaryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        vibrationHelper = new VibrationHelper(getContext());
        initPaints();
    }

    public RecordDetailSummaryView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        vibrationHelper = new VibrationHelper(getContext());
        initPaints();
    }

    private int getEntrySize() {
        return entries.size();
    }

    public final SamplePoint getEntry(int index) {
        return entries.get(index);
    }

    /**
     * Converts the fixed dp sizes to pixels and creates the paints. The fill paints get no shader
     * here; setData attaches one per row type.
     */
    public final void initPaints(){
        rowHeight = ScreenUtil.INSTANCE.dp2FloatPx(getContext(), 55f);
        dotRadius = ScreenUtil.INSTANCE.dp2FloatPx(getContext(), 2f);
        strokeWidth = ScreenUtil.INSTANCE.dp2FloatPx(getContext(), 0.8f);
        bottomPadding = ScreenUtil.INSTANCE.dp2FloatPx(getContext(), 3f);
        labelPadding = ScreenUtil.INSTANCE.dp2FloatPx(getContext(), 8f);

        path = new Path();
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);

        powerFillPaint = new Paint();
        powerFillPaint.setAntiAlias(true);
        powerFillPaint.setDither(true);
        powerFillPaint.setStyle(Paint.Style.FILL);

        heartRateFillPaint = new Paint();
        heartRateFillPaint.setAntiAlias(true);
        heartRateFillPaint.setDither(true);
        heartRateFillPaint.setStyle(Paint.Style.FILL);

        cdcFillPaint = new Paint();
        cdcFillPaint.setAntiAlias(true);
        cdcFillPaint.setDither(true);
        cdcFillPaint.setStyle(Paint.Style.FILL);

        speedFillPaint = new Paint();
        speedFillPaint.setAntiAlias(true);
        speedFillPaint.setDither(true);
        speedFillPaint.setStyle(Paint.Style.FILL);

        altitudeFillPaint = new Paint();
        altitudeFillPaint.setAntiAlias(true);
        altitudeFillPaint.setDither(true);
        altitudeFillPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        // draw resets the text size to 11dp on every frame, so this 12dp value only lasts until
        // the first draw.
        textPaint.setTextSize(ScreenUtil.INSTANCE.dp2px(getContext(), 12f));
        textPaint.setColor(Color.parseColor("#95959E"));
        textPaint.setTypeface(ResourcesCompat.getFont(getContext(), R.font.oswald_variablefont_wght));

        textBounds = new Rect();
    }

    /**
     * Runs from the delayed post in onTouchEvent once a press has lasted 300 ms without release.
     */
    public final void startDrag() {
        // Reports an analytics event through EventReportHelper each time a drag begins.
        EventReportHelper.INSTANCE.onEvent("数据详情_曲线图");
        isDragging = true;
        // A press that became a drag is no longer a tap.
        tapPending = false;
        // Stops ancestors such as scrolling containers from intercepting the remaining moves of
        // this gesture; ACTION_UP or ACTION_CANCEL hands control back.
        getParent().requestDisallowInterceptTouchEvent(true);
        vibrate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Becomes "0km" or "0mi" by unit setting. It is measured for the label height and is also
        // the left axis label when distance is non-zero.
        String testStr = "0";
        if(GlobalValue.INSTANCE.getUnitType() == 0){
            testStr += "km";
        }else{
            testStr += "mi";
        }
        textPaint.setTextSize(ScreenUtil.INSTANCE.dp2px(getContext(), 11f));
        textPaint.getTextBounds(testStr, 0, testStr.length(), textBounds);
        textPaint.setColor(Color.parseColor("#751d2529"));

        // Leaves room for one label line and bottomPadding. With viewHeight 300 px, a 30 px label
        // and 9 px padding, chartBottom is 261, so three rows get 87 px each.
        chartBottom = viewHeight - textBounds.height() - bottomPadding;
        float dyColumn = chartBottom / visibleCount;

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(Color.parseColor("#EDEDED"));

        // One separator at the bottom edge of each row, across the full width.
        for(int i = 0;i < visibleCount;i++){
            path.reset();
            path.moveTo(0, dyColumn * (i+1));
            path.lineTo(viewWidth, dyColumn * (i+1));
            canvas.drawPath(path, strokePaint);
        }

        // Vertical axis at chartLeft over the full height, including the label area.
        path.reset();
        path.moveTo(chartLeft, 0);
        path.lineTo(chartLeft, viewHeight);
        canvas.drawPath(path, strokePaint);

        // With no samples only the grid and axis are drawn; the labels, curves and marker below
        // all need entries.
        if (entries.isEmpty()) {
            return;
        }

        String distanceText;
        // A zero distance shows "0" on the left and the exercise time on the right. Otherwise the
        // right label is the distance in the current unit.
        if(distance == 0){
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("0", chartLeft + dotRadius, viewHeight - strokeWidth, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(record.getExerciseTime() == null ? "" : record.getExerciseTime(),
                    viewWidth - dotRadius, viewHeight - strokeWidth, textPaint);
        } else {
            String entryCountWithUnit;
            textPaint.setTextAlign(Paint.Align.LEFT);
            // The distance goes through UnitUtil.formatKiloMeter, is parsed back to a float and
            // reformatted with Locale.US, so the label always has one decimal with a dot
            // separator.
            distanceText = String.format(Locale.US,"%.1f", Float.parseFloat(UnitUtil.INSTANCE.formatKiloMeter(distance)));
            canvas.drawText(testStr, chartLeft + dotRadius, viewHeight - strokeWidth, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            if(GlobalValue.INSTANCE.getUnitType() == 0){
                entryCountWithUnit = distanceText + "km";
            }else{
                entryCountWithUnit = distanceText + "mi";
            }
            canvas.drawText(entryCountWithUnit, viewWidth - dotRadius, viewHeight - strokeWidth, textPaint);
        }
        textPaint.getTextBounds(testStr, 0, testStr.length(), textBounds);

        for(int i = 0;i < visibleCount;i++){
            path.reset();
            float dy = dyColumn * i;
            int currentType = contentTypes.get(i);

            // Every row starts just right of the axis; the path opens at the row's bottom edge so
            // the fill has a baseline.
            float lineStartX = chartLeft + strokeWidth;
            if (currentType == 1) {
                // Power, heart rate and cdc are scaled from zero to the record maximum. With
                // dyColumn 100, power 150 and max 300, y = dy + 30 + 0.5·65 = dy + 62.5.
                maxPower = record.getMaxPower();
                minPower = record.getMinPower();
                int countPoint = getEntrySize();
                // Per-sample spacing. With chartRight 900, strokeWidth 2 and 300 samples, each
                // sample is about 2.99 px apart.
                float entrySpanWidth = (chartRight - strokeWidth) / countPoint;
                path.moveTo(lineStartX, dy + dyColumn);
                for (int j = 0;j < getEntrySize();j++) {
                    // curve spans valueScale of the row, offset 30% of the row from its top
                    float y = dy + dyColumn * 0.3f + (1 - getEntry(j).power / maxPower) * dyColumn * valueScale;
                    path.lineTo(lineStartX + entrySpanWidth * j, y);
                }

                // Ending at the row's bottom-right corner lets the FILL paint close the shape back
                // to the start, so the area under the curve is shaded.
                path.lineTo(viewWidth, dy + dyColumn);
                canvas.drawPath(path, powerFillPaint);

                textPaint.setColor(Color.parseColor("#232730"));
                textPaint.setColor(Color.parseColor("#801D2529"));
            } else if (currentType == 2) {
                maxHeartRate =  record.getMaxHeartRate();
                minHeartRate =  record.getMinHeartRate();
                textPaint.setColor(Color.parseColor("#fb8080"));
                int countPoint = getEntrySize();
                float entryWidth = (chartRight - strokeWidth) / countPoint;
                path.moveTo(lineStartX, dy + dyColumn);
                for (int j = 0;j < getEntrySize();j++) {
                    float y = dy + dyColumn * 0.3f + (1 - getEntry(j).heartRate / maxHeartRate) * dyColumn * valueScale;
                    path.lineTo(lineStartX +  entryWidth * j,y);
                }

                path.lineTo(viewWidth, dy + dyColumn);
                canvas.drawPath(path, heartRateFillPaint);

                textPaint.setColor(Color.parseColor("#232730"));
                textPaint.setColor(Color.parseColor("#801D2529"));
            } else if (currentType == 3) {
                maxCdc =  record.getMaxCdc();
                minCdc =  record.getMinCdc();
                int countPoint = getEntrySize();
                float entryWidth = (chartRight - strokeWidth) / countPoint;
                path.moveTo(lineStartX, dy + dyColumn);
                for (int j = 0;j < getEntrySize();j++) {

                    float y = dy + dyColumn * 0.3f + (1 - getEntry(j).cdc / maxCdc) * dyColumn * valueScale;

                    path.lineTo(lineStartX+ entryWidth*j, y);
                }

                path.lineTo(viewWidth, dy + dyColumn);
                canvas.drawPath(path, cdcFillPaint);

                textPaint.setColor(Color.parseColor("#232730"));
                textPaint.setColor(Color.parseColor("#801D2529"));
            } else if (currentType == 4) {
                // The maximum, minimum and every sample go through the same formatKiloMeter
                // conversion, so the ratio compares values in the same display unit.
                maxSpeed =  Float.parseFloat(UnitUtil.INSTANCE.formatKiloMeter(record.getMaxSpeed()));
                minSpeed =  Float.parseFloat(UnitUtil.INSTANCE.formatKiloMeter(record.getMinSpeed()));
                int countPoint = getEntrySize();
                float entryWidth = (chartRight - strokeWidth) / countPoint;
                path.moveTo(lineStartX, dy + dyColumn);
                for (int j = 0;j < getEntrySize();j++) {
                    float speed = Float.parseFloat(UnitUtil.INSTANCE.formatKiloMeter(getEntry(j).speed));

                    float y = dy + dyColumn * 0.3f + (1 - speed / maxSpeed) * dyColumn * valueScale;

                    path.lineTo(lineStartX + entryWidth * j, y);
                }

                path.lineTo(viewWidth, dy + dyColumn);
                canvas.drawPath(path, speedFillPaint);

                textPaint.setColor(Color.parseColor("#232730"));
                textPaint.setColor(Color.parseColor("#801D2529"));
            } else if (currentType == 5) {
                // Altitude limits and samples pass through formatMeterUnit in the same way,
                // keeping them in one unit.
                maxAltitude = Float.parseFloat(UnitUtil.INSTANCE.formatMeterUnit(record.getMaxAltitude()));
                minAltitude = Float.parseFloat(UnitUtil.INSTANCE.formatMeterUnit(record.getMinAltitude()));

                int countPoint = getEntrySize();
                float entryWidth = (chartRight - strokeWidth) / countPoint;
                path.moveTo(lineStartX, dy + dyColumn);
                for (int j = 0;j < getEntrySize();j++) {
                    float alitude = Float.parseFloat(UnitUtil.INSTANCE.formatMeterUnit(getEntry(j).altitude));
                    // Altitude is the only row scaled between min and max rather than from zero.
                    // With min 100 and max 300, an altitude of 200 gives a ratio of 0.5, so y = dy
                    // + 0.3·dyColumn + 0.5·0.65·dyColumn = dy + 0.625·dyColumn.
                    // A flat ride (max equal to min) is drawn at its minimum.
                    float y = dy + dyColumn * 0.3f + (1 - (maxAltitude > minAltitude ? (alitude - minAltitude) / (maxAltitude - minAltitude) : 0)) * dyColumn * valueScale;
                    // A sample below the recorded minimum is pinned one stroke width above the row
                    // bottom, not below it.
                    if (alitude < minAltitude) {
                        y = dy + dyColumn - strokeWidth;
                    }
                    path.lineTo(lineStartX + entryWidth * j, y);
                }

                path.lineTo(viewWidth, dy + dyColumn);
                canvas.drawPath(path, altitudeFillPaint);

                textPaint.setColor(Color.parseColor("#232730"));
                textPaint.setColor(Color.parseColor("#801D2529"));
            }

            // Stroking the same open path outlines the curve, plus the leg up from the baseline
            // and the final leg to the right edge; the implied closing edge is not stroked.
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(strokeWidth);
            if (currentType == 1) {
                strokePaint.setColor(Color.parseColor("#C780FB"));
            } else if (currentType == 2) {
                strokePaint.setColor(Color.parseColor("#fb8080"));
            } else if (currentType == 3) {
                strokePaint.setColor(Color.parseColor("#fb80d3"));
            } else if (currentType == 4) {
                strokePaint.setColor(Color.parseColor("#479ff5"));
            } else if (currentType == 5) {
                strokePaint.setColor(Color.parseColor("#34ce71"));
            }
            canvas.drawPath(path, strokePaint);
        }

        // While dragging, a rounded band 24dp wide, centred on touchX, highlights the column from
        // the top to chartBottom.
        if (isDragging) {
            float rectWidth = ScreenUtil.INSTANCE.dp2FloatPx(getContext(), 12f);
            float cornerRadius = ScreenUtil.INSTANCE.dp2FloatPx(getContext(), 4f);
            float rectTop = 0;
            float rectLeft = touchX - rectWidth;
            float rectRight = touchX + rectWidth;

            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(Color.parseColor("#33B1BCB6"));
            canvas.drawRoundRect(rectLeft, rectTop, rectRight, chartBottom, cornerRadius, cornerRadius, strokePaint);
        }

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(Color.parseColor("#0CC6AB"));

        // The idle marker runs the full chart height. While dragging it is solid and shortened by
        // 5dp at each end.
        float dropDotRadius = 0;
        // 虚线
        if (!isDragging) {
            strokePaint.setPathEffect(new DashPathEffect(new float[]{ScreenUtil.INSTANCE.dp2FloatPx(getContext(), 2), ScreenUtil.INSTANCE.dp2FloatPx(getContext(), 2)}, 0));
        }

        if (isDragging) {
            dropDotRadius = ScreenUtil.INSTANCE.dp2FloatPx(getContext(), 5f);
        }
        canvas.drawLine(touchX, dropDotRadius, touchX, chartBottom - dropDotRadius, strokePaint);
        if (!isDragging) {
            // strokePaint is shared, so the dash is cleared here; otherwise the grid and curves of
            // the next frame would be dashed.
            strokePaint.setPathEffect(null);
        }

        // 画点
        strokePaint.setStyle(Paint.Style.FILL);
        for(int i = 0;i < visibleCount;i++){
            int currentType = contentTypes.get(i);
            float dy = dyColumn * i;
            float currentValue;
            // Inverse of the curve's x mapping, truncated. With touchX 400, chartLeft 100,
            // strokeWidth 2 and a 3 px spacing, (400 - 102) / 3 = 99.3 gives index 99.
            int index = (int)((touchX - chartLeft - strokeWidth) / ((chartRight - strokeWidth) / getEntrySize()));
            // clamp to the last entry when the touch runs past the end of the data
            if(index >= getEntrySize()){
                index = getEntrySize() - 1;
            }

            // Covers touchX left of the first sample, which happens after ACTION_DOWN because that
            // position is stored unclamped.
            if(index < 0){
                index = 0;
            }

            SamplePoint tagetValue = getEntry(index);
            // Runs once per visible row on every draw with the same sample, so the listener
            // receives repeated calls for one marker position.
            if (dragListener != null) {
                dragListener.accept(tagetValue);
            }

            // Uses the same y formula and cached maximum as the curve pass, so the dot sits on the
            // row's curve at touchX: a coloured disc of radius 2·dotRadius with a white centre of
            // 1.5·dotRadius.
            if (currentType == 1) {
                currentValue = tagetValue.power;
                float y =  dy + dyColumn * 0.3f + (1 - currentValue / maxPower) * dyColumn * valueScale;

                strokePaint.setColor(Color.parseColor("#C780FB"));
                canvas.drawCircle(touchX, y, dotRadius * 2, strokePaint);
                strokePaint.setColor(Color.parseColor("#ffffff"));
                canvas.drawCircle(touchX, y, dotRadius * 1.5f, strokePaint);
                textPaint.setColor(Color.parseColor("#C780FB"));

            } else if (currentType == 2) {
                currentValue = tagetValue.heartRate;
                float y = dy + dyColumn * 0.3f + (1 - currentValue / maxHeartRate) * dyColumn * valueScale;

                strokePaint.setColor(Color.parseColor("#fb8080"));
                canvas.drawCircle(touchX, y, dotRadius * 2, strokePaint);
                strokePaint.setColor(Color.parseColor("#ffffff"));
                canvas.drawCircle(touchX, y, dotRadius * 1.5f, strokePaint);
                textPaint.setColor(Color.parseColor("#fb8080"));

                String text = String.valueOf(Math.round(currentValue));
            } else if (currentType == 3) {
                currentValue = tagetValue.cdc;
                float y = dy + dyColumn * 0.3f + (1 - currentValue / maxCdc) * dyColumn * valueScale;

                strokePaint.setColor(Color.parseColor("#fb80d3"));
                canvas.drawCircle(touchX, y, dotRadius * 2, strokePaint);
                strokePaint.setColor(Color.parseColor("#ffffff"));
                canvas.drawCircle(touchX, y, dotRadius * 1.5f, strokePaint);
                textPaint.setColor(Color.parseColor("#fb80d3"));

            } else if (currentType == 4) {
                currentValue = Float.parseFloat(UnitUtil.INSTANCE.formatKiloMeter(tagetValue.speed));
                float y = dy + dyColumn * 0.3f + (1 - currentValue / maxSpeed) * dyColumn * valueScale;

                strokePaint.setColor(Color.parseColor("#479ff5"));
                canvas.drawCircle(touchX, y, dotRadius * 2, strokePaint);
                strokePaint.setColor(Color.parseColor("#ffffff"));
                canvas.drawCircle(touchX, y, dotRadius * 1.5f, strokePaint);
                textPaint.setColor(Color.parseColor("#479ff5"));
            } else if (currentType == 5) {
                currentValue = Float.parseFloat(UnitUtil.INSTANCE.formatMeterUnit(tagetValue.altitude));
                // Same min-to-max scaling and below-minimum pinning as the altitude curve, so the
                // dot matches the line.
                float y = dy + dyColumn * 0.3f + (1 - (maxAltitude > minAltitude ? (currentValue - minAltitude) / (maxAltitude - minAltitude) : 0)) * dyColumn * valueScale;
                if (currentValue < minAltitude) {
                    y = dy + dyColumn - strokeWidth;
                }

                strokePaint.setColor(Color.parseColor("#34ce71"));
                canvas.drawCircle(touchX, y, dotRadius * 2, strokePaint);
                strokePaint.setColor(Color.parseColor("#ffffff"));
                canvas.drawCircle(touchX, y, dotRadius * 1.5f, strokePaint);
                textPaint.setColor(Color.parseColor("#34ce71"));
                String text = String.format(Locale.US,"%.0f", currentValue);
            }

        }
    }

    /**
     * A null summary returns at once and keeps all earlier state. Rows always follow the fixed
     * order power, heart rate, cdc, speed, altitude, whatever order the summary uses.
     */
    public void setData(Record record, RecordSummary summary, float distance, ArrayList<SamplePoint> entries, Consumer<Integer> heightCallback) {
        if (summary == null) return;
        contentTypes.clear();
        totalCount = 0;
        this.record = record;
        this.distance = distance;
        this.entries = entries;

        if(summary.containPowerInfo){
            contentTypes.add(1);
            totalCount ++;
        }
        if(summary.containHeartRateInfo){
            contentTypes.add(2);
            totalCount ++;
        }
        if(summary.containCdcInfo){
            contentTypes.add(3);
            totalCount ++;
        }
        if(summary.containSpeedInfo){
            contentTypes.add(4);
            totalCount ++;
        }
        if(summary.containAltitudeInfo){
            contentTypes.add(5);
            totalCount ++;
        }

        // The count from the flags is replaced by summary.getValidCount(). The loop below reads
        // contentTypes.get(i) for each i under that count, so the count must not exceed the rows
        // added above.
        totalCount = summary.getValidCount();
        visibleCount = totalCount;
        // Three rows at 55dp give 165dp + 16dp = 181dp, which is then converted to pixels.
        viewHeight = (totalCount * rowHeight) + ScreenUtil.INSTANCE.dp2FloatPx(getContext(), 16f);

        float dyColumn = rowHeight;
        for(int i = 0;i < totalCount;i++){
            int currentType = contentTypes.get(i);
            if (currentType == 1) {
                // Vertical gradient from transparent at row i's bottom to partly opaque at its
                // top, placed in rowHeight units; CLAMP gives pixels outside the band the end
                // colours. Each type has one paint, so one gradient per type.
                powerGradient = new LinearGradient(
                        0, dyColumn * (i+1),0, dyColumn * i,
                        Color.parseColor("#00C780FB"), Color.parseColor("#80C780FB"),
                        Shader.TileMode.CLAMP);
                powerFillPaint.setShader(powerGradient);
            } else if (currentType == 2) {
                heartRateGradient = new LinearGradient(
                        0, dyColumn * (i+1),0, dyColumn * i,
                        Color.parseColor("#00fb8080"), Color.parseColor("#42fb8080"),
                        Shader.TileMode.CLAMP);
                heartRateFillPaint.setShader(heartRateGradient);
            } else if (currentType == 3) {
                cdcGradient = new LinearGradient(
                        0, dyColumn * (i+1),0, dyColumn * i,
                        Color.parseColor("#00fb80d3"), Color.parseColor("#42fb80d3"),
                        Shader.TileMode.CLAMP);
                cdcFillPaint.setShader(cdcGradient);
            } else if (currentType == 4) {
                speedGradient = new LinearGradient(
                        0, dyColumn * (i+1),0, dyColumn * i,
                        Color.parseColor("#00479ff5"), Color.parseColor("#42479ff5"),
                        Shader.TileMode.CLAMP);
                speedFillPaint.setShader(speedGradient);
            } else if (currentType == 5) {
                altitudeGradient = new LinearGradient(
                        0, dyColumn * (i+1),0, dyColumn * i,
                        Color.parseColor("#0034ce71"), Color.parseColor("#4234ce71"),
                        Shader.TileMode.CLAMP);
                altitudeFillPaint.setShader(altitudeGradient);
            }
        }

        // Needs layout params already present, i.e. the view is in a layout; the new height causes
        // a layout pass whose onSizeChanged sets viewHeight from the measured size.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = (int)viewHeight;
        setLayoutParams(layoutParams);
        // The caller gets the same pixel height that was written to the layout params.
        heightCallback.accept((int)viewHeight);
    }

    /**
     * Valid only after a draw; until then it is 0.
     */
    public float getContentHeight() {
        return chartBottom;
    }

    public List<Integer> getContentIndex() {
        return contentTypes;
    }

    public int getCount() {
        return totalCount;
    }

    public int getVisibleCount() {
        return visibleCount;
    }

    /**
     * A width of 1000 px gives chartLeft 100 and chartRight 900. The marker is reset to chartLeft,
     * which the index clamp in draw maps to the first sample.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        chartLeft = viewWidth * 0.1f;
        chartRight = viewWidth - chartLeft;
        touchX = chartLeft;
    }

    /**
     * Clamps x between the first sample and the right edge. Positions beyond the last sample are
     * mapped to the last entry by the index clamp in draw.
     */
    public final void updateDragPosition(float x, float y) {
        if (x < chartLeft + strokeWidth) {
            x = chartLeft + strokeWidth;
        }

        if (x > viewWidth - strokeWidth) {
            x = viewWidth - strokeWidth;
        }

        touchX = x;
        touchY = y;
        // postInvalidate lets this run from any thread, unlike invalidate.
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The marker position is stored without a redraw; it shows once a drag or tap
                // triggers invalidation.
                touchX = event.getX();
                touchY = event.getY();

                downX = event.getX();
                downY = event.getY();
                tapPending = true;
                handler.postDelayed(this::startDrag, 300);
                break;
            case MotionEvent.ACTION_MOVE:
                // Coordinates are truncated to whole pixels before the distance test and the drag
                // update.
                int x = (int) event.getX();
                int y = (int) event.getY();

                float dX = Math.abs(x - downX);
                float dY = Math.abs(y - downY);
                // Moving more than 10 px in either axis ends tap status but leaves the pending
                // startDrag in place, so a press that slides and is still held after 300 ms still
                // becomes a drag.
                if (dX > 10 || dY > 10) {
                    tapPending = false;
                }

                if (isDragging) {
                    updateDragPosition(x, y);
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A tap redraws the marker at the pressed point, clamped by updateDragPosition,
                // with a short vibration.
                if (tapPending) {
                    updateDragPosition(touchX, touchY);
                    vibrate();
                }

                handler.removeCallbacksAndMessages(null);
                // Ending a drag needs an explicit invalidate so the next frame draws the idle
                // dashed marker without the highlight band.
                if (isDragging) {
                    isDragging = false;
                    invalidate();
                    vibrate();
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        return true;
    }

    public void setDragListener(Consumer<SamplePoint> dragListener) {
        this.dragListener = dragListener;
    }

    /**
     * Forward form of the index mapping used by the curves. With index 50 of 300, chartLeft 100,
     * strokeWidth 2 and span 898, touchX = 102 + 50/300·898 ≈ 251.7. targetIndex must be within
     * entries because the log line reads that entry.
     */
    public void setTargetIndex(int targetIndex) {
        touchX = chartLeft + strokeWidth + (float) targetIndex / getEntrySize() * (chartRight - strokeWidth);
        LogHelper.Companion.logd("RecordDetailSummaryView", "setTargetIndex: " + targetIndex + ", touchX: " + touchX + ", tagetValue: " + getEntry(targetIndex) + ", itemWidth: " +  (chartRight - strokeWidth) + ", totalItem: " + getEntrySize());
        invalidate();
    }

    /**
     * Shared by drag start, tap and drag end, each passing the same value 200 to VibrationHelper.
     */
    public final void vibrate() {
        vibrationHelper.vibrate(200);
    }
}
