/*
 * Draws a month grid of seven columns in which each cell is twice as tall as it is wide. Each real
 * day shows its number, today gets a filled circle, and each ride record gets a box listing its
 * distance, duration, power and heart rate. setMonthData supplies the cells and gives each real
 * day a "yyyy/MM/dd" key. setRecordInfo supplies records, which draw matches to cells by that key,
 * and onSizeChanged sizes the cells from the view width. Touches feed a tap detector that maps a
 * tap to a cell, then drive vertical scrolling clamped to the content height.
 */
package com.oblebex.rider.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.util.Consumer;

import com.oblebex.rider.entity.Record;
import com.oblebex.rider.entity.RecordDayInfo;
import com.oblebex.rider.entity.RecordMonthInfo;
import com.oblebex.rider.extensions.ResUtil;
import com.oblebex.rider.lib_sdk_base.R;
import com.oblebex.rider.model.GlobalValue;
import com.oblebex.rider.repo.local.CourseCalculateTool;
import com.oblebex.rider.ui.fragment.DayInfo;
import com.oblebex.rider.ui.fragment.MonthInfo;
import com.oblebex.rider.utils.ScreenUtil;
import com.oblebex.rider.utils.UnitUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CustomCalendarView extends View {

    /**
     * Cells in grid order: index i sits at row i / 7 and column i % 7. An empty day text marks a
     * padding cell, which is neither drawn nor clickable. setMonthData copies the caller's list
     * into this one.
     */
    public final ArrayList<DayInfo> dayInfoList = new ArrayList<>();

    public GestureDetector gestureDetector;
    /**
     * Receives each tapped day whose text is not empty. It is called without a null check, so
     * setItemClick must run before the user can tap a real day.
     */
    public Consumer<DayInfo> itemClickListener;

    public Paint cellPaint;
    public Paint textPaint;
    public Paint recordPaint;
    /**
     * Shared scratch rectangle, overwritten by each text measurement: first the day number, then
     * the power text of each record.
     */
    public Rect textBounds;
    public Path linePath;
    /**
     * Y of the previous touch event, used to compute each move's scroll delta.
     */
    public float lastTouchY;
    public float cellWidth;
    /**
     * Always twice cellWidth. Both stay 0 until the view has a width.
     */
    public float cellHeight;
    public float smallPadding;
    public float mediumPadding;
    public float recordSpacing;
    /**
     * Radius of today's marker. It also sets the day number's baseline and the top of the first
     * record box.
     */
    public float circleRadius;
    public float viewWidth;
    public float viewHeight;

    /**
     * Today's date, read once in initViews. The month is 1-based because Calendar.MONTH counts
     * from 0.
     */
    public int currentYear;
    public int currentMonth;
    public int currentDay;

    /**
     * Month on display. draw compares each day's month against it, so setMonthData must run before
     * any cells are drawn.
     */
    public MonthInfo monthInfo;
    public RecordMonthInfo recordInfo;

    // Rows of a record entry: 11 distance, 22 duration, 33 power, 44 heart rate
    public ArrayList<Integer> colorTypes =new ArrayList<Integer>(4);

    public CustomCalendarView(Context context) {
        super(context);
        initViews();
    }

    public CustomCalendarView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CustomCalendarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Called by every constructor. It converts the fixed dp sizes to pixels, builds the three
     * paints and the tap detector, and reads today's date, so every field is ready before the
     * first layout.
     */
    public final void initViews() {
        smallPadding = ScreenUtil.INSTANCE.dp2px(getContext(), 1.0f);
        mediumPadding = ScreenUtil.INSTANCE.dp2px(getContext(), 2.0f);
        recordSpacing = ScreenUtil.INSTANCE.dp2px(getContext(), 3.0f);
        circleRadius = ScreenUtil.INSTANCE.dp2px(getContext(), 9.0f);
        linePath = new Path();

        cellPaint = new Paint();
        cellPaint.setAntiAlias(true);
        cellPaint.setDither(true);
        cellPaint.setStyle(Paint.Style.STROKE);
        cellPaint.setStrokeWidth(smallPadding);
        cellPaint.setColor(getContext().getResources().getColor(com.oblebex.rider.R.color.white));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setTextSize(ScreenUtil.INSTANCE.dp2px(getContext(), 13.0f));
        textPaint.setColor(getContext().getResources().getColor(com.oblebex.rider.R.color.color_801d2529));

        recordPaint = new Paint();
        recordPaint.setAntiAlias(true);
        recordPaint.setDither(true);
        recordPaint.setTextSize(ScreenUtil.INSTANCE.dp2px(getContext(), 11.5f));
        recordPaint.setTextAlign(Paint.Align.LEFT);
        // Record text uses a font loaded from a font resource file, not a system typeface.
        Typeface typeface = TypefaceCompat.createFromResourcesFontFile(getContext(), getContext().getResources(), com.oblebex.rider.R.font.oswald_variablefont_wght, "", Typeface.NORMAL);
        recordPaint.setTypeface(typeface);
        recordPaint.setColor(getContext().getResources().getColor(com.oblebex.rider.R.color.color_1D2529));

        textBounds = new Rect();

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here makes GestureDetector keep tracking the gesture, which it
                // needs in order to deliver onSingleTapUp.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                float x = e.getX();
                // Adding the scroll offset puts y in content coordinates, matching the grid rows.
                // For example, a tap at y 50 with scrollY 300 and cellHeight 200 lands at 350,
                // which is row 1.
                float y = e.getY() + getScrollY();

                for (int i = 0; i < dayInfoList.size(); i++) {
                    int row = i / 7;
                    int col = i % 7;

                    // Comparisons are strict, so a tap exactly on a cell border matches no cell
                    // and falls through to the default result.
                    if (cellWidth * col < x && x < cellWidth * (col + 1) && row * cellHeight < y && y < cellHeight * (row + 1)) {
                        DayInfo day = dayInfoList.get(i);
                        // A blank padding cell reports nothing.
                        if (!day.getDayText().isEmpty()) {
                            itemClickListener.accept(day);
                        }
                        // A matched cell consumes the tap even when it is a padding cell.
                        return true;
                    }
                }

                return super.onSingleTapUp(e);
            }
        });

        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Replaces the cells, builds their day keys, refreshes the cell size once the width is known,
     * returns to the top and schedules a redraw.
     */
    public void setMonthData(MonthInfo monthInfo, List<DayInfo> dayInfoList) {
        this.monthInfo = monthInfo;
        this.dayInfoList.clear();
        this.dayInfoList.addAll(dayInfoList);

        for (int i = 0; i < this.dayInfoList.size(); i++) {
            DayInfo day = this.dayInfoList.get(i);
            if (!day.getDayText().isEmpty()) {
                // Builds the key that records are matched against. For example, month 3 with day
                // text "5" gives the year followed by "/03/05". Integer.valueOf throws if a day
                // text is not numeric.
                day.setDayString(day.getYear() + "/" + String.format(Locale.US,"%02d", day.getMonth()) + "/" + String.format(Locale.US, "%02d", Integer.valueOf(day.getDayText())));
            }
        }

        // Before the first onSizeChanged the width is 0, and onSizeChanged sets the cell sizes
        // then.
        if (viewWidth != 0.0f) {
            cellWidth = viewWidth / 7f;
            cellHeight = cellWidth * 2f;
        }

        // The new month starts at the top. The old offset could be past the end of a shorter
        // month.
        scrollTo(0, 0);
        postInvalidate();
    }

    /**
     * Records are matched to cells only at draw time, so this setter and setMonthData may be
     * called in either order.
     */
    public void setRecordInfo(RecordMonthInfo recordInfo) {
        this.recordInfo = recordInfo;

        // A null record set clears the records, so it redraws as well.
        postInvalidate();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Cells take one seventh of the width. For example, a view 700 px wide gives cells of 100
        // by 200 px.
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        cellWidth = viewWidth / 7f;
        cellHeight = cellWidth * 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so taps still work when the content fits and no
        // scrolling happens.
        gestureDetector.onTouchEvent(event);
        // Row count is the cell count divided by 7, rounded up. For example, 31 cells give 4 full
        // rows plus 1, which is 5 rows.
        int row = dayInfoList.size() / 7 + (dayInfoList.size() % 7 > 0 ? 1 : 0);
        float contentHeight = cellHeight * row;
        float maxScrollY = contentHeight - viewHeight;
        // When every row fits in the view there is nothing to scroll, but the event is still
        // consumed.
        if (viewHeight >= contentHeight) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastTouchY;
                lastTouchY = event.getY();

                // Moves apply only while the scroll position lies within 0 to maxScrollY.
                if (getScrollY() <= maxScrollY && getScrollY() >= 0) {
                    // Dragging up gives a negative dy, which scrolls the content forward. dy is
                    // clamped so the scroll stops exactly at maxScrollY. For example, with
                    // maxScrollY 400, scrollY 380 and dy -50, dy becomes -20 and the scroll ends
                    // at 400.
                    if (dy < 0 && getScrollY() - dy > maxScrollY) {
                        dy = -(maxScrollY - getScrollY());
                    }

                    // Dragging down is clamped at the top edge. For example, with scrollY 30 and
                    // dy 50, dy becomes 30 and the scroll ends at 0.
                    if (dy > 0 && getScrollY() - dy < 0) {
                        dy = getScrollY();
                    }

                    // The delta is truncated to whole pixels, and its sign is flipped because
                    // scrollBy moves the view's content window, not the content.
                    scrollBy(0, (int) (-dy));
                }
                break;
        }

        return true;
    }

    /**
     * Must be set before the user taps a real day, because the tap handler calls the listener
     * directly.
     */
    public void setItemClick(Consumer<DayInfo> listener) {
        itemClickListener = listener;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // colorTypes is cleared here and again for each record, so it only ever holds the rows of
        // the record being drawn.
        colorTypes.clear();

        for (int i = 0; i < dayInfoList.size(); i++) {
            DayInfo day = dayInfoList.get(i);

            if (!day.getDayText().isEmpty()) {
                linePath.reset();
                // cellPaint is shared by every shape, so its style and color are set right before
                // each use.
                cellPaint.setStyle(Paint.Style.STROKE);
                cellPaint.setColor(Color.parseColor("#F5F9FA"));
                int row = i / 7;
                int col = i % 7;
                linePath.moveTo(col * cellWidth, row * cellHeight);
                linePath.lineTo((col + 1) * cellWidth, row * cellHeight);
                canvas.drawPath(linePath, cellPaint);
                cellPaint.setStyle(Paint.Style.FILL);

                // Days of the displayed month get one text color, and days from an adjacent month
                // get a muted one.
                if (day.getMonth() == monthInfo.getMonth()) {
                    textPaint.setColor(ResUtil.Companion.getColor(R.color.text_h2));
                    cellPaint.setColor(Color.parseColor("#FFFEFC"));
                } else {
                    textPaint.setColor(ResUtil.Companion.getColor(R.color.text_h4));
                    cellPaint.setColor(Color.parseColor("#FFFEFC"));
                }

                // The top edge is inset by smallPadding so the fill does not cover the divider
                // line just drawn.
                canvas.drawRect(col * cellWidth,
                        row * cellHeight + smallPadding,
                        (col + 1) * cellWidth,
                        (row + 1) * cellHeight,
                        cellPaint);

                // Measures the day text so its height can center it on the circle.
                textPaint.getTextBounds(day.getDayText(), 0, day.getDayText().length(), textBounds);
                textPaint.setTextAlign(Paint.Align.CENTER);

                cellPaint.setStyle(Paint.Style.FILL);
                cellPaint.setColor(ResUtil.Companion.getColor(R.color.btn_primary));

                // Requiring the day's month to equal the displayed month keeps an adjacent-month
                // day with today's numbers from being marked.
                if (day.getYear() == currentYear && day.getMonth() == currentMonth && day.getDayText().equals(String.valueOf(currentDay)) && day.getMonth() == monthInfo.getMonth()) {
                    canvas.drawCircle(col * cellWidth + cellWidth / 2,
                            row * cellHeight + mediumPadding + circleRadius,
                            circleRadius,
                            cellPaint);

                    textPaint.setColor(Color.parseColor("#FFFFFFFF"));
                }

                // The baseline sits at the circle's center plus half the text height, which
                // roughly centers the digits in the circle.
                canvas.drawText(day.getDayText(), col * cellWidth + cellWidth / 2, row * cellHeight + textBounds.height() / 2 + mediumPadding + circleRadius, textPaint);

                // The full record list is scanned for every cell, and only entries whose day key
                // equals this cell's key are drawn.
                if (recordInfo != null && recordInfo.getDataList() != null && !recordInfo.getDataList().isEmpty()) {
                    for (RecordDayInfo recordDayInfo : recordInfo.getDataList()) {
                        if (recordDayInfo.getRecordList() != null && !recordDayInfo.getRecordList().isEmpty()) {
                            if (recordDayInfo.getDay().equals(day.getDayString())) {

                                // Record boxes fill the space from below the circle down to
                                // recordSpacing above the cell's bottom edge.
                                float recordTop = row * cellHeight + mediumPadding * 2f + circleRadius * 2f;
                                float recordBottom = (row + 1) * cellHeight - recordSpacing;

                                for (int j = 0; j < recordDayInfo.getRecordList().size(); j++) {
                                    // Once earlier boxes reach the bottom edge, the day's
                                    // remaining records are not shown.
                                    if (recordTop >= recordBottom) {
                                        break;
                                    }

                                    Record record = recordDayInfo.getRecordList().get(j);

                                    String distance;
                                    // Unit type 0 appends "km" to the raw distance string. Any
                                    // other unit type parses it as a float, formats it through
                                    // UnitUtil.formatKiloMeter and appends "mi". A distance string
                                    // that is not numeric makes parseFloat throw.
                                    if (GlobalValue.INSTANCE.getUnitType() == 0) {
                                        distance = (record.getDistance() == null ? "0" : record.getDistance()) + "km";
                                    } else {
                                        distance = UnitUtil.formatKiloMeter(record.getDistance() == null ? 0f : Float.parseFloat(record.getDistance())) + "mi";
                                    }
                                    String time = record.getTimeDurationFormat();
                                    String power = record.getPower() + "w";
                                    String heartRate = record.getHeartRate() + "bpm";
                                    // itemCount is the number of text rows in this record's box,
                                    // and colorTypes keeps their order for the drawing loop below.
                                    int itemCount = 0;

                                    colorTypes.clear();
                                    // When record.isP6Fit() is true, power takes the first row in
                                    // place of distance and is skipped later.
                                    if (record.isP6Fit()) {
                                        itemCount++;
                                        colorTypes.add(33);
                                    } else if (!distance.equals("0km")) {
                                        itemCount++;
                                        colorTypes.add(11);
                                    }
                                    if (!time.isEmpty()) {
                                        itemCount++;
                                        colorTypes.add(22);
                                    }
                                    if (!record.isP6Fit() && !power.equals("0w")) {
                                        itemCount++;
                                        colorTypes.add(33);
                                    }
                                    if (!heartRate.equals("0bpm")) {
                                        itemCount++;
                                        colorTypes.add(44);
                                    }

                                    // The height of the power text serves as the line height for
                                    // every row of the box.
                                    recordPaint.getTextBounds(power, 0, power.length(), textBounds);

                                    // Each row takes its text height plus twice recordSpacing. For
                                    // example, 3 rows with text height 12 and spacing 6 give 3 *
                                    // (12 + 12) = 72 px.
                                    float recordEnd = recordTop + itemCount * (textBounds.height() + recordSpacing * 2f);
                                    // Only the drawn box is clipped at the bottom edge. The
                                    // unclipped recordEnd still sets the next top, so an
                                    // overflowing box ends the loop.
                                    float where = recordEnd;
                                    if (where > recordBottom) {
                                        where = recordBottom;
                                    }

                                    cellPaint.setStyle(Paint.Style.FILL);
                                    // The box fill is a transparent color chosen from the record's
                                    // power interval.
                                    cellPaint.setColor(ResUtil.Companion.getTransparentColor(CourseCalculateTool.Companion.getPowerIntervalColorTransparentString(CourseCalculateTool.Companion.getPowerInterval(record.getPower()))));
                                    canvas.drawRoundRect(col * cellWidth + recordSpacing,
                                            recordTop,
                                            (col + 1) * cellWidth - recordSpacing,
                                            where,
                                            mediumPadding,
                                            mediumPadding,
                                            cellPaint);
                                    recordPaint.setColor(getContext().getResources().getColor(R.color.text_h1));

                                    for (int k = 0; k < itemCount; k++) {
                                        // Row k's baseline advances by text height plus 2 *
                                        // recordSpacing per row. With text height h and spacing s,
                                        // row 0 sits at top + h + s and row 1 at top + 2h + 3s.
                                        float recordWhere = recordTop + textBounds.height() * (k + 1) +  recordSpacing * (2f * k + 1);

                                        // A row whose baseline would reach the bottom edge is
                                        // skipped.
                                        if (recordWhere < recordBottom) {
                                            switch (colorTypes.get(k)) {
                                                case 11:
                                                    recordPaint.setColor(getContext().getResources().getColor(R.color.text_h1));
                                                    canvas.drawText(distance, col * cellWidth + recordSpacing + mediumPadding, recordWhere, recordPaint);
                                                    break;
                                                case 22:
                                                    recordPaint.setColor(getContext().getResources().getColor(R.color.text_h3));
                                                    canvas.drawText(time, col * cellWidth + recordSpacing + mediumPadding, recordWhere, recordPaint);
                                                    break;
                                                case 33:
                                                    recordPaint.setColor(ResUtil.Companion.getColor(CourseCalculateTool.Companion.getPowerIntervalColor(CourseCalculateTool.Companion.getPowerInterval(record.getPower()))));
                                                    canvas.drawText(power, col * cellWidth + recordSpacing + mediumPadding, recordWhere, recordPaint);
                                                    break;
                                                case 44:
                                                    recordPaint.setColor(getContext().getResources().getColor(R.color.text_h3));
                                                    canvas.drawText(heartRate, col * cellWidth + recordSpacing + mediumPadding, recordWhere, recordPaint);
                                                    break;
                                            }
                                        }
                                    }

                                    // The next box starts one spacing below this box's unclipped
                                    // end.
                                    recordTop = recordEnd + recordSpacing;
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
