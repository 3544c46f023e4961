/*
 * Draws a horizontal time axis with ticks and numeric labels, and above it one colored bar for
 * each time-ranged entry. setChartData stores a copy of the entries and the time range and builds
 * one Paint per category. onSizeChanged turns the view size and that range into pixel geometry,
 * and onDraw uses both. setDataFilter picks which categories are drawn. Geometry is only
 * recomputed in onSizeChanged, so setChartData must be called before the view is sized, with a
 * nonzero timePerTick. Data set after layout keeps the old scale until the size changes again.
 */
package cz.ixvofen.babyfeed.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import cz.ixvofen.babyfeed.R;
import cz.ixvofen.babyfeed.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.TreeMap;

import timeline.TimeLineEntry;

import chartattrs.ChartStyleables;

public class TimeLineValuesChart extends View {

    /**
     * Holds the view's own list, replaced by a shallow copy on every setChartData call.
     */
    private ArrayList<TimeLineEntry> items = new ArrayList<>();

    // parameters for drawing
    private float viewHeight, viewWidth, contentWidth;
    /**
     * baselineY is the axis height; full bars span from the top of the view down to it.
     */
    private float baselineY, tickLength, labelOffset;
    private float startX, endX;
    /**
     * Pixels per one time unit of the entries, so a time t sits at (t - chartStartTime) *
     * pixelsPerUnit.
     */
    private float pixelsPerUnit;

    private int textColor;
    private float tickStep;
    private long chartStartTime, chartEndTime, timePerTick;
    /**
     * The number printed at the first tick; each following tick adds tickIncrement to it.
     */
    private long firstTickValue;
    private long tickIncrement;

    // drawing tools
    private Paint baselinePaint;
    private Paint tickPaint;
    private Paint barPaint;
    private Paint labelPaint;
    private Paint leftLabelPaint;
    private Paint rightLabelPaint;

    /**
     * Keyed by category, which also serves as the color resource id passed to
     * ContextCompat.getColor.
     */
    private TreeMap<Integer, Paint> colorPaints = new TreeMap<>();

    private Context context;
    /**
     * Maps category to whether it is drawn; it starts empty, so no bar appears until setDataFilter
     * supplies true entries.
     */
    private TreeMap<Integer, Boolean> dataFilter = new TreeMap<>();

    public TimeLineValuesChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyAttributes(attrs, 0);
    }

    private int dpToPixels(int dp) {
        return DisplayUtils.dpToPixels(context, dp);
    }

    /**
     * Reads the text color from index 0 of CHART_ATTRS, falling back to a color resource; the
     * axis, tick and label paints all share it.
     */
    private void applyAttributes(AttributeSet attrs, int defStyle) {
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, ChartStyleables.CHART_ATTRS, defStyle, 0);
        textColor = ContextCompat.getColor(context, R.color.text_color_default_green);
        textColor = a.getColor(0, textColor);
        a.recycle();

        baselinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        baselinePaint.setColor(textColor);
        baselinePaint.setStrokeWidth(dpToPixels(1));
        baselinePaint.setStyle(Paint.Style.STROKE);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(textColor);
        tickPaint.setStrokeWidth(dpToPixels(1));
        tickPaint.setStyle(Paint.Style.STROKE);

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(ContextCompat.getColor(context, R.color.text_color_default_green));
        barPaint.setStyle(Paint.Style.FILL);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(textColor);
        labelPaint.setTextSize(dpToPixels(10));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        // Alpha 85 of 255 draws the labels at about one third opacity.
        labelPaint.setAlpha(85);

        // Copies keep size, color and alpha and differ only in alignment, for labels at the two
        // ends of the axis.
        leftLabelPaint = new Paint(labelPaint);
        leftLabelPaint.setTextAlign(Paint.Align.LEFT);

        rightLabelPaint = new Paint(labelPaint);
        rightLabelPaint.setTextAlign(Paint.Align.RIGHT);
    }

    /**
     * Builds one fill paint per category, copied from barPaint so anti-aliasing and fill style
     * carry over; repeated categories just overwrite an identical entry.
     */
    private void rebuildColorPaints() {
        colorPaints.clear();
        if (items.size() > 0) {
            for (TimeLineEntry tle: items) {
                final Paint paint = new Paint(this.barPaint);
                paint.setColor(ContextCompat.getColor(this.context, tle.category));
                colorPaints.put(tle.category, paint);
            }
        }
    }

    /**
     * Only invalidates; it does not recompute geometry from new data.
     */
    public void redraw() {
        invalidate();
    }

    @SuppressWarnings("unchecked")
    public void setChartData(ArrayList<TimeLineEntry> items, long firstTickTime, long lastTickTime, long timePerTick, long firstTickValue, long tickIncrement) {
        // ArrayList.clone copies the list but not the entries, so later edits to the caller's list
        // don't show, while edits to the shared entries do.
        this.items = (ArrayList<TimeLineEntry>) items.clone();
        this.chartStartTime = firstTickTime;
        this.chartEndTime = lastTickTime;
        this.timePerTick = timePerTick;
        this.firstTickValue = firstTickValue;
        this.tickIncrement = tickIncrement;

        rebuildColorPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // base-line
        canvas.drawLine(startX, baselineY, endX, baselineY, baselinePaint);

        // ticks
        long currentTickValue = firstTickValue;
        float currentTickX = startX;
        // Rounded to whole pixels (endX is whole), so the steps' float error can't drop the last tick.
        while (Math.round(currentTickX) <= endX) {
            canvas.drawLine(currentTickX, baselineY, currentTickX, baselineY + tickLength, tickPaint);
            if ((currentTickValue % 3) == 0) {
                // Edge ticks get edge-aligned text so their labels aren't cut off.
                if (currentTickX == startX) {
                    canvas.drawText(Long.toString(currentTickValue), currentTickX, baselineY + tickLength + labelOffset, leftLabelPaint);
                } else if (Math.round(currentTickX) == endX) {
                    canvas.drawText(Long.toString(currentTickValue), currentTickX, baselineY + tickLength + labelOffset, rightLabelPaint);
                } else
                    canvas.drawText(Long.toString(currentTickValue), currentTickX, baselineY + tickLength + labelOffset, labelPaint);
            }
            currentTickX += tickStep;
            currentTickValue += tickIncrement;
        }

        // bars
        long previousEndTime = 0;
        long previousStartTime = 0;
        for (TimeLineEntry item: items) {
            if (dataFilter.get(item.category) == null || !dataFilter.get(item.category)) continue;
            // For example, chartStartTime 1000, pixelsPerUnit 0.5 and startTime 1200 give left =
            // 100 px.
            float left = (item.startTime - chartStartTime) * pixelsPerUnit;
            float right = (item.endTime - chartStartTime) * pixelsPerUnit;
            // Entries shorter than 2 dp are widened to 2 dp so they stay visible.
            if ((right - left) < dpToPixels(2)) right = left + dpToPixels(2);
            Paint barPaint = colorPaints.get(item.category);
            if (barPaint == null) barPaint = this.barPaint;
            // A bar that starts with the previous one, or before it ended, is drawn at half height
            // so both remain distinguishable.
            if (previousStartTime == item.startTime  || previousEndTime > item.startTime)
                // overlapping items
                canvas.drawRect(left, 0, right, baselineY / 2f, barPaint);
            else
                canvas.drawRect(left, 0, right, baselineY, barPaint);

            previousStartTime = item.startTime;
            previousEndTime = item.endTime;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        labelOffset = dpToPixels(10);
        tickLength = dpToPixels(4);
        // Leaves room below the axis for the tick and its label.
        baselineY = viewHeight - labelOffset - tickLength;
        // Integer division halves the 1 dp stroke, rounding down, e.g. 3 px becomes 1 and 1 px
        // becomes 0.
        startX = dpToPixels(1) / 2;
        // For a width of 1000 px with startX 1, endX is 998 and contentWidth is 997.
        endX = viewWidth - 2 * startX;
        contentWidth = endX - startX;
        // The long division counts whole tick intervals, e.g. a range of 86400000 with 3600000 per
        // tick gives 24, so tickStep ≈ 997 / 24 ≈ 41.5 px.
        tickStep =  contentWidth / ((chartEndTime - chartStartTime) / timePerTick);
        pixelsPerUnit = contentWidth / (chartEndTime - chartStartTime);
    }

    /**
     * Stores the caller's map itself rather than a copy and does not invalidate, so changes show
     * on the next draw.
     */
    public void setDataFilter(TreeMap<Integer, Boolean> dataFilter) {
        this.dataFilter = dataFilter;
    }
}
