/*
 * Draws a scrollable time ruler: a fixed centre line, tick marks with labels, the date and time at
 * the centre, and bars for the recorded spans in timeData. The position is held as a whole hour
 * plus scrollOffset pixels. Drags and flings add to scrollOffset, and advanceHours moves whole
 * hours across into hour. Each draw brings hour back into 0-23 (rolling calendar's date), derives
 * minute and second from the offset, writes them into calendar and places the bars relative to
 * that time. When scrolling stops the listener gets onHourChanged, then onDateChanged once the
 * drag or fling is over; setCalendar moves the ruler from outside except while dragging.
 */
package com.taltalia.eyehd.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import app.common.AppState;

import com.Player.Source.TVideoFile;
import com.taltalia.eyehd.utils.VideoFileTimeUtils;
import com.spcprocloudhd.eyehd.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Horizontal time ruler. The centre line marks the shown time. Ticks are unitWidth apart and
 * each tick step is 1/AppState.scaleRate hour, so one hour spans unitWidth * scaleRate pixels.
 * AppState.scaleRate must be non-zero, and only 1, 2 and 12 get tick labels.
 */
public class ScalePanel extends View {

    /**
     * When true, drawVisibleRecords tests the visible range against one span running from the
     * first record's start to the last record's end, and drawRecords fills that whole span before
     * drawing the records after the first.
     */
    public boolean fullSpan = false;

    /**
     * onHourChanged is called from onScrollFinished; onDateChanged is called from
     * notifyCalendarChanged, after a release without a fling or when a fling ends.
     */
    public interface ValueChangeListener {
        void onHourChanged(float hour);//不断更换的坐标值

        void onDateChanged(Calendar calendar);//触发Time表的更换
    }

    /**
     * Start value for unitWidthDp; the constructor turns it into pixels, so a density of 2 gives a
     * unitWidth of 120 px.
     */
    private static final int MIN_UNIT_WIDTH_DP = 60;
    /**
     * Pixels from the tick of the current hour unit to the centre line. advanceHours normally
     * keeps it in [0, unitWidth * scaleRate).
     */
    private float scrollOffset;
    /**
     * Reference x for the next delta, used both for touch positions and for the fling scroller's
     * currX. onScrollFinished resets it to 0, which is where handleRelease starts the fling, so
     * the first fling frame measures from the same origin.
     */
    private float lastTouchX;
    /**
     * Set on ACTION_DOWN and cleared only in notifyCalendarChanged; while it is set, setCalendar
     * ignores outside updates so they cannot pull the ruler away from the finger.
     */
    private boolean dragging;
    private Paint linePaint;
    private Paint recordPaint;
    private VelocityTracker velocityTracker;
    private Scroller scroller;
    /**
     * Holds the Calendar passed to loadCalendar itself, not a copy, so drawTicks and drawTime
     * write the shown time into the caller's object.
     */
    private Calendar calendar;
    private float density;
    private float unitWidth;
    private float viewWidth;
    private float viewHeight;
    private int minFlingVelocity;
    private ValueChangeListener valueChangeListener;
    /**
     * drawRecords stops at the first record whose start lies right of the view, so the list is
     * read in start-time order.
     */
    private List<TVideoFile> timeData;
    private TextPaint largeTextPaint;
    private TextPaint smallTextPaint;
    private Paint centerLinePaint;
    String dateText;
    String timeText;
    /**
     * Scratch value shared by the drawing methods; each one measures again before using it.
     */
    float textWidth = 0;//文字宽度
    int lineWidth = 2;//中线宽度
    /**
     * Can be outside 0-23 between advanceHours and the next drawTicks, which brings it back into
     * range.
     */
    private int hour;
    private int minute;
    private int second;
    /**
     * Recomputed on every drawTicks; drawRecords reuses this band, so the record bars cover the
     * same 10 dp strip as the ticks.
     */
    float tickTopY;//Y轴坐标
    float bottomY;
    private int unitWidthDp = MIN_UNIT_WIDTH_DP;
    /**
     * Reset to true on each drawTicks; once a side runs off the view it stays false for the rest
     * of that loop.
     */
    private boolean leftVisible, rightVisible;
    /**
     * Reused on every draw to hold the time range the view width covers around the centre.
     */
    private Calendar rangeStart;
    private Calendar rangeEnd;

    public ScalePanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        scroller = new Scroller(getContext());
        density = getContext().getResources().getDisplayMetrics().density;
        minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
        linePaint = new Paint();
        linePaint.setStrokeWidth(2);
        linePaint.setColor(Color.parseColor("#464646"));

        recordPaint = new Paint();
        recordPaint.setStrokeWidth(2);
        recordPaint.setColor(context.getResources().getColor(R.color.window_selected));

        smallTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        smallTextPaint.setTextSize(14 * density);

        largeTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        largeTextPaint.setTextSize(16 * density);

        centerLinePaint = new Paint();
        // unitWidth has to be set before updateOffsetFromTime, which scales the offset by it.
        unitWidth = unitWidthDp * density;
        calendar = Calendar.getInstance();
        // Calendar.getInstance holds the current time, so the ruler opens at now until setCalendar
        // replaces it.
        loadCalendar(calendar);
        updateOffsetFromTime();
        rangeStart = Calendar.getInstance();
        rangeEnd = Calendar.getInstance();
    }

    private void drawDate(Canvas canvas) {
        dateText = formatDate(calendar.getTime());
        textWidth = Layout.getDesiredWidth(dateText, largeTextPaint);
        // The date is right-aligned so that its right edge sits 35 dp left of the centre line,
        // with the time text on the right side.
        canvas.drawText(dateText, (viewWidth / 2) - textWidth - 35 * density, viewHeight / 3 + 2 * density, largeTextPaint);
    }

    private void drawCenterLine(Canvas canvas) {
        canvas.save();
        centerLinePaint.setStrokeWidth(lineWidth);
        centerLinePaint.setColor(getResources().getColor(R.color.scale_panel_line));
        canvas.drawLine(viewWidth / 2, 0, viewWidth / 2, viewHeight, centerLinePaint);
        canvas.restore();
    }

    /**
     * Runs the per-frame state update before drawing: it normalises hour, derives minute and
     * second, draws the time text and bars, then draws ticks outward from the tick at hour until
     * both sides leave the view.
     */
    private void drawTicks(Canvas canvas) {
        canvas.save();
        leftVisible = true;
        rightVisible = true;

        bottomY = viewHeight - this.getPaddingBottom();
        tickTopY = bottomY - 10 * density;

        // Example: hour 25 adds one day and becomes 1. Calendar is lenient by default, so a day
        // past the month's end rolls into the next month.
        if (hour >= 24) {
            calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);//日期加1
        }
        hour = hour % 24; //取余数，相当于获取0-23的数值
        // Java's % keeps the sign, so hour -1 stays -1 here; the date then steps back one day and
        // hour becomes 23.
        if (hour < 0) {
            calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1);
            hour = 24 + hour;
        }
        // Must run before drawTime, which copies minute and second into calendar.
        updateTimeFromOffset();
        drawTime(canvas);
        // Records are placed using calendar's time as drawTime has just set it.
        if (timeData != null && timeData.size() > 0) {
            drawVisibleRecords(canvas);
        }
        // units counts tick steps from the tick at hour. Right-hand ticks are drawn for units 0
        // and up; the mirrored left-hand ticks are drawn only for units above 0, so the tick at
        // hour is drawn once.
        int units = 0;
        while (true) {
            String tickText = formatHourLabel(hour, units);
            String tickTextLeft = formatHourLabel(hour, 0 - units);
            // Example: width 1200, scrollOffset 60 and unitWidth 120 put units 0 at x 540 and
            // units 1 at x 660, with the left tick for units 1 at 420.
            float tickX = (viewWidth / 2) - scrollOffset + units * unitWidth;//中心点计算
            if (rightVisible && tickX + this.getPaddingRight() < viewWidth) {
                canvas.drawLine(tickX, tickTopY, tickX, bottomY, linePaint);//画小标记
                textWidth = Layout.getDesiredWidth(tickText, smallTextPaint);
                canvas.drawText(tickText, tickX - textWidth / 2, tickTopY - 5, smallTextPaint);//画标记的时间表
            } else {
                rightVisible = false;
            }
            if (units > 0) {
                tickX = (viewWidth / 2) - scrollOffset - units * unitWidth;
                if (leftVisible && tickX > this.getPaddingLeft()) {
                    canvas.drawLine(tickX, tickTopY, tickX, bottomY, linePaint);//画小标记
                    textWidth = Layout.getDesiredWidth(tickTextLeft, smallTextPaint);
                    canvas.drawText(tickTextLeft, tickX - textWidth / 2, tickTopY - 5, smallTextPaint);//画标记的时间表
                } else {
                    leftVisible = false;
                }
            }
            //左右全部超出视图则退出
            if (!leftVisible && !rightVisible) {
                break;
            }
            units++;
        }
        canvas.restore();
    }

    /**
     * Writing hour, minute and second into calendar here is what makes calendar the shown time for
     * timeToX, the record range and the listeners.
     */
    private void drawTime(Canvas canvas) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        timeText = formatTimeOfDay(calendar.getTime());
        textWidth = Layout.getDesiredWidth(timeText, smallTextPaint);
        // The time text starts 15 dp right of the centre line.
        canvas.drawText(timeText, (viewWidth / 2) + 15 * density, viewHeight / 3 + 2 * density, largeTextPaint);
        drawDate(canvas);
    }

    public void drawBackground(Canvas canvas) {
        // The drawable is fetched again on each draw and stretched to the full view.
        Drawable drawable = getResources().getDrawable(R.drawable.bg_scale);
        drawable.setBounds(0, 0, getWidth(), getHeight());
        drawable.draw(canvas);
    }
    //根据当前分秒计算偏移量
    public void updateOffsetFromTime() {
        // Example: scaleRate 2, unitWidth 120, 15:00 past the hour gives 900 * 2 * 120 / 3600
        // = 60 px, half a tick step. This is the inverse of updateTimeFromOffset.
        scrollOffset = (minute * 60 + second) * AppState.scaleRate * unitWidth / 3600.0f;
    }

    /**
     * Replays fling progress as if it were a drag: each frame adds lastTouchX - currX to
     * scrollOffset. When currX reaches the final x, the scroll ends and both listener calls fire.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();//这边是核心计算公式，滑动就是他在捣鬼 -----------------------------------
        if (scroller.computeScrollOffset()) {
            if (scroller.getCurrX() == scroller.getFinalX()) {
                onScrollFinished();
                notifyCalendarChanged();
            } else {
                int currX = scroller.getCurrX();
                // A positive fling velocity makes currX grow, which lowers the offset and moves to
                // an earlier time, the same direction as dragging right.
                scrollOffset += lastTouchX - currX;
                advanceHours();
                lastTouchX = currX;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);
        drawCenterLine(canvas);
        drawTicks(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Cached here for all drawing math, so they stay 0 until the first layout.
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running fling so that the touch takes over from the fling position.
                scroller.forceFinished(true);
                lastTouchX = x;
                dragging = true;
                break;

            case MotionEvent.ACTION_MOVE:
                // Example: lastTouchX 300 and x 280 (finger moving left) add 20 px, moving the
                // ruler to a later time.
                scrollOffset += lastTouchX - x;
                advanceHours();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // onScrollFinished resets lastTouchX to 0 before handleRelease may start a fling
                // from x 0.
                onScrollFinished();
                handleRelease(event);
                return false;
            default:
                break;
        }
        // Only ACTION_DOWN and ACTION_MOVE reach here, giving the next move its reference point.
        lastTouchX = x;
        return true;
    }

    public void setCalendar(Calendar calendar) {
        // Ignored while a drag or fling is active; the update is dropped, not queued.
        if (!dragging) {
            loadCalendar(calendar);
            updateOffsetFromTime();
            invalidate();
        }
    }

    public void setTimeData(List<TVideoFile> timeData) {
        this.timeData = timeData;
        invalidate();
    }

    public void setValueChangeListener(ValueChangeListener valueChangeListener) {
        this.valueChangeListener = valueChangeListener;
    }
    //加载参数并处理最初的时间状态显示更新
    private void loadCalendar(Calendar calendar) {
        // The reference is kept, so later changes the caller makes to this Calendar show on the
        // next draw.
        this.calendar = calendar;
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
    }
    //滑动停止后的操作
    private void onScrollFinished() {
        // Called on release and again when a fling ends, so onHourChanged can fire twice for one
        // fling.
        lastTouchX = 0;
        notifyHourChanged();
        postInvalidate();
    }

    /**
     * Draws the first bar from leftCalendar to rightCalendar, which drawVisibleRecords may have
     * trimmed to the view range, then draws each later record in full until one starts beyond the
     * right edge.
     */
    public void drawRecords(Canvas canvas, Calendar leftCalendar, Calendar rightCalendar, int index) {

        float leftX = timeToX(leftCalendar);//计算左边坐标
        float rightX = timeToX(rightCalendar);//计算右边坐标

        drawRect(leftX, tickTopY, rightX, bottomY, canvas);

        for (index++; index < timeData.size(); index++) {
            TVideoFile record = timeData.get(index);
            leftCalendar = VideoFileTimeUtils.getStartCalendar(record);
            rightCalendar = VideoFileTimeUtils.getEndCalendar(record);
            leftX = timeToX(leftCalendar);
            rightX = timeToX(rightCalendar);
            if (leftX <= viewWidth) {
                drawRect(leftX, tickTopY, rightX, bottomY, canvas);
            } else {
                break;
            }
        }
    }

    /**
     * Finds the first record that meets one of four tests against [rangeStart, rangeEnd], draws it
     * with the matching bounds, and passes on to drawRecords for the records after it. The tests
     * use strict before and after, so a record starting exactly at rangeStart meets neither of the
     * first two.
     */
    private void drawVisibleRecords(Canvas canvas) {
        // Half the view width as time, at one hour per unitWidth. Example: width 1200,
        // unitWidth 120 gives 5 h = 18,000,000 ms.
        long halfWidthMillis = (long) ((viewWidth / 2) / unitWidth * 3600 * 1000);
        // This is the time drawTime has just written, so the range is centred on the shown time.
        long current = calendar.getTimeInMillis();
        rangeStart.setTimeInMillis(current - halfWidthMillis);//当前时间左边的长度 (这里时间是流动的)
        rangeEnd.setTimeInMillis(current + halfWidthMillis);//当前时间右边的长度
        //到这里为止都是固定时间轴的左右距离

        if (fullSpan) {
            TVideoFile first = timeData.get(0);
            TVideoFile last = timeData.get(timeData.size() - 1);
            Calendar leftCalendar = VideoFileTimeUtils.getStartCalendar(first);
            Calendar rightCalendar = VideoFileTimeUtils.getEndCalendar(last);
            if (rangeStart.before(leftCalendar) && rangeEnd.after(leftCalendar)) {//---|
                drawRecords(canvas, leftCalendar, rightCalendar, 0);
            } else if (rangeStart.after(leftCalendar) && rangeStart.before(rightCalendar)) {//|--|
                drawRecords(canvas, rangeStart, rightCalendar, 0);
            } else if (rangeStart.before(leftCalendar) && rangeEnd.before(leftCalendar)) {//--|
                drawRecords(canvas, leftCalendar, rangeEnd, 0);
            } else if (rangeStart.after(leftCalendar) && rangeEnd.before(rightCalendar)) {//|--|
                drawRecords(canvas, rangeStart, rangeEnd, 0);
            }
        } else {
            for (int i = 0; i < timeData.size(); i++) {
                TVideoFile record = timeData.get(i);
                Calendar leftCalendar = VideoFileTimeUtils.getStartCalendar(record);
                Calendar rightCalendar = VideoFileTimeUtils.getEndCalendar(record);
                if (rangeStart.before(leftCalendar) && rangeEnd.after(leftCalendar)) {//---|
                    drawRecords(canvas, leftCalendar, rightCalendar, i);
                    break;
                } else if (rangeStart.after(leftCalendar) && rangeStart.before(rightCalendar)) {//|--|
                    drawRecords(canvas, rangeStart, rightCalendar, i);
                    break;
                } else if (rangeStart.before(leftCalendar) && rangeEnd.before(leftCalendar)) {//--|
                    drawRecords(canvas, leftCalendar, rangeEnd, i);
                    break;
                } else if (rangeStart.after(leftCalendar) && rangeEnd.before(rightCalendar)) {//|--|
                    drawRecords(canvas, rangeStart, rangeEnd, i);
                    break;
                }
            }
        }
    }

    private void notifyCalendarChanged() {
        // Clearing dragging here lets setCalendar move the ruler again.
        dragging = false;
        if (valueChangeListener != null) {
            valueChangeListener.onDateChanged(calendar);
        }
    }
    //根据偏移量更新小时数，并重置偏移量
    private void advanceHours() {
        // Moves whole hours from scrollOffset into hour. With unitWidth 120 and scaleRate 1,
        // 250 px gives hour + 2 with 10 px left, and -30 px gives hour - 1 with 90 px left. The
        // cast truncates toward zero, hence the extra -1 for negative offsets.
        int hours = (int) (scrollOffset / unitWidth / AppState.scaleRate);
        // A positive offset under one hour span leaves hour and offset unchanged.
        if (hours >= 1) {
            hour += hours;
            scrollOffset -= hours * unitWidth * AppState.scaleRate;
        } else if (scrollOffset < 0) {
            hour += hours - 1;
            scrollOffset -= (hours - 1) * unitWidth * AppState.scaleRate;
        }
        postInvalidate();
    }

    private void drawRect(float leftX, float topY, float rightX, float bottomY, Canvas canvas) {
        canvas.drawRect(leftX, topY, rightX, bottomY, recordPaint);//画录像的矩形条
    }

    /**
     * this.calendar is the centre time and the parameter is the time to place; times after the
     * centre give a negative difference and so land right of the centre.
     */
    public float timeToX(Calendar calendar) {
        long timeDifference = this.calendar.getTimeInMillis() - calendar.getTimeInMillis();

        double part1 = (double) viewWidth / 2;
        // Example: width 1200, unitWidth 120, scaleRate 1, 30 min before centre gives 600 -
        // 0.5 * 120 = 540. Doubles keep millisecond differences precise.
        double part2 = (double) timeDifference * 1d / 3600d / 1000 * AppState.scaleRate * unitWidth;
        double pixels = part1 - part2;//到左边的像素数目，可能会存在float截取

        return (float) pixels;
    }
    //根据偏移量动态计算出时间
    public void updateTimeFromOffset() {
        // 60 / scaleRate is integer division, exact for 1, 2 and 12. Example: scaleRate 2,
        // unitWidth 120, offset 60 px gives 0.5 * 30 = 15.0 min, so minute 15 and second 0.
        float totalMinutes = (scrollOffset / unitWidth) * (60 / AppState.scaleRate);
        // Truncation gives whole minutes; the fraction goes to second.
        minute = (int)totalMinutes;
        second = (int)((totalMinutes - minute) * 60);
    }

    /**
     * Velocity is measured in px per second and capped at 1500. A fast release starts an unbounded
     * fling from x 0, and onDateChanged then waits for computeScroll to see it end; a slow release
     * reports at once.
     */
    private void handleRelease(MotionEvent event) {
        velocityTracker.computeCurrentVelocity(1000, 1500);//计算滑动速度
        float xVelocity = velocityTracker.getXVelocity();//获取滑速
        if (Math.abs(xVelocity) > minFlingVelocity) {//滑速大于最小值的处理方式，可以比作一次甩出去（而不是拖动）
            scroller.fling(0, 0, (int) xVelocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
        } else {
            notifyCalendarChanged();
        }
    }
    //给不同的状态格式化时间
    public String formatHourLabel(int baseHour, int index) {
        // Label for the tick `index` steps from baseHour, each step 1/scaleRate hour. Example:
        // scaleRate 12, baseHour 10, index -1 gives 9.92 h → 09 and minute -5 → 55, so "09:55".
        // Any other scaleRate gives an empty label.
        float floatIndex = index + 0.f;
        float tickHours = (baseHour + floatIndex / AppState.scaleRate);
        if (tickHours < 0) {
            tickHours += 24;
        }
        // The cast binds before %, so the hour is truncated first. Example: scaleRate 1, baseHour
        // 23, index 2 gives 25.0, hour 1 and "01:00".
        int hourLabel = (int) tickHours % 24;
        int minuteLabel = (index * 60 / AppState.scaleRate) % 60;
        if (minuteLabel < 0) {
            minuteLabel += 60;
        }
        String label = "";
        String hourText = String.valueOf(hourLabel);
        String minuteText = String.valueOf(minuteLabel);

        switch (AppState.scaleRate) {
            case 1:
                if (hourText.length() == 1) {
                    label += "0" + hourText + ":" + "00";
                } else if (hourText.length() == 2) {
                    label += hourText + ":" + "00";
                }
                break;
            case 2:
                // For negative indexes -1 % 2 is -1, not 0, so odd steps on the left still get
                // ":30".
                if (index % 2 == 0) {
                    if (hourText.length() == 1) {
                        label += "0" + hourText + ":" + "00";
                    } else if (hourText.length() == 2) {
                        label += hourText + ":" + "00";
                    }
                } else {
                    if (hourText.length() == 1) {
                        label += "0" + hourText + ":" + "30";
                    } else if (hourText.length() == 2) {
                        label += hourText + ":" + "30";
                    }
                }
                break;
            case 12:
                if (hourText.length() == 1) {
                    if (minuteText.length() == 1) {
                        label += "0" + hourText + ":" + "0" + minuteText;
                    } else if (minuteText.length() == 2) {
                        label += "0" + hourText + ":" + minuteText;
                    }
                } else if (hourText.length() == 2) {
                    if (minuteText.length() == 1) {
                        label += hourText + ":" + "0" + minuteText;
                    } else if (minuteText.length() == 2) {
                        label += hourText + ":" + minuteText;
                    }
                }
                break;
            default:
                break;
        }
        return label;
    }

    private void notifyHourChanged() {
        if (valueChangeListener != null) {
            // Only the whole hour is passed; minutes and seconds are not part of this call.
            valueChangeListener.onHourChanged(hour);
        }
    }
    //时间轴的时间格式
    public String formatTimeOfDay(Date date) {
        // A new formatter per call, using the default locale and time zone.
        DateFormat format = new SimpleDateFormat("HH:mm:ss");
        return format.format(date);
    }
    //日期格式
    public String formatDate(Date date) {
        // Also uses the default locale and time zone, like formatTimeOfDay.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

}
