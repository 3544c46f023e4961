package cz.ixvofen.axischart;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;
import xa.ChartType;
import xa.DataPoint;
import xa.DataSelection;
import xa.LegendSymbol;
import xa.LineStyle;
import xa.Series;
import xa.Styleable;
import xa.SymbolShape;

/**
 * Axis chart view.
 */

public final class AxisChartView extends ViewGroup {

    /**
     * The height of this glyph positions all labels vertically, and its width times rangeDigits
     * sizes the range label column.
     */
    private static final String CENTER_LABEL = "0";

    /**
     * The width of this glyph times domainDigits estimates the widest domain label.
     */
    private static final String SIZE_LABEL = "N";

    private Context context;

    public enum BarChartType {
        /**
         * Bars are positioned next to each other
         */
        GROUPED,
        /**
         * Bars are stacked to one on top other
         */
        STACKED,
        /**
         * Stack of values is followed by stack of unfilled values
         */
        SEGMENTED
    }

    private enum LabelPosition {
        /**
         * Anchor-point is at the top of the label
         */
        TOP,
        /**
         * Anchor-point is at the vertical center of the label
         */
        MIDDLE,
        /**
         * Anchor-point is at the baseline of the label
         */
        BOTTOM
    }

    /**
     * Enables to listen to data selection.
     */
    public interface OnDataSelectListener {
        /**
         * Data point is tapped.
         * @param view Source.
         * @param selection Data selection with all data points for all series.
         */
        void onDataSelected(View view, DataSelection selection);
        /**
         * Chart window changed.
         * Data window is changed by scrolling or zooming.
         * @param view Source.
         * @param windowStart Index of first visible point.
         * @param windowSize Size of displayed window.
         * @param selectedIndex Index of selected point.
         */
        void onWindowChanged(View view, int windowStart, int windowSize, int selectedIndex);
    }

    private BarChartType barChartType = BarChartType.GROUPED;
    private boolean interactive = false;
    // the interactive setting of the attributes or setInteractive, kept while a chart has no data
    private boolean interactiveSetting = false;
    private LineStyle horizontalGuidelines = LineStyle.NONE, verticalGuidelines = LineStyle.NONE;
    private boolean showXAxisLine = false;
    // number of point to show in window
    private int domainResolution = 0;
    private int minDomainResolution = 0;
    private int maxDomainResolution = 0;
    private int domainLabelPadding = 0;
    private boolean showDomainLabels = false;
    private String domainTitle = "";
    private float domainTextSize = 0;
    // domain labels are rotated
    private boolean labelsInside = false;
    private boolean showYAxisLine = false;
    // base of range axis
    private double axisYBase = 0;
    // format of string with value
    private String valueFormat = "%.0f";
    // distance between range labels
    private float gridStep = 1;
    // padding of range labels from Y-Axis
    private int rangeLabelPadding = 0;
    // whether there are range labels to draw
    private boolean showRangeLabels = false;
    private String rangeTitle = "";
    private float rangeTextSize = 0;
    // padding of column series
    private int columnPadding = 0;
    // size of run-chart marker
    private int shapeSize = 0;
    // line thickness for line/run-chart
    private int strokeSize = 0;
    // whether to show data labels
    private boolean showValues = false;
    // rotate data labels (90 degree)
    private boolean rotateValues = false;
    private float valueTextSize = 0;
    // offset of data labels from data points
    private int valueOffset = 0;
    // max number of characters of domain labels
    private int domainDigits = 0;
    // number of characters of the formatted range maximum
    private int rangeDigits = 0;
    // all chart series
    private ArrayList<Series> series = new ArrayList<Series>();
    // map of all total domain values when stacked bars
    private SparseArray<Double> stackTotals = new SparseArray<Double>();
    // map of all domain label indexed by unique point index
    private SparseArray<String> domainLabels = new SparseArray<String>();
    // number of column series
    private int columnCount = 1;
    // number of line series
    private int lineCount = 1;
    // index of first visible point from series
    private int windowStart = 0;
    // index of last visible point from series
    private int windowEnd = 0;
    // index of selected point from series
    private int selectionIndex = -1;
    // reusable object
    private Path scratchPath = new Path();

    public AxisChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAttributes(attrs, 0);
    }

    private void drawStackedColumns(Canvas canvas) {
        if (columnCount > 0) {
            // stacked columns
            for (int i = windowStart; i <= windowEnd; i++) {
                float stackedY = 0;
                double total = 0;
                for (int j = 0; j < series.size(); j++) {
                    if (series.get(j) != null && series.get(j).getChartType() == ChartType.COLUMN) {
                        DataPoint point = series.get(j).getPoint(i);
                        if (point != null) {
                            double yValue = point.value;
                            float left = plotLeft + (i - windowStart) * slotWidth + columnPadding;
                            // Stacks start at plotBottom and grow upward by stackedY. Each segment
                            // is the full group width.
                            canvas.drawRect(left, plotBottom - (float) yValue
                                    * pixelsPerValue - stackedY, left + groupWidth, plotBottom
                                    - stackedY, series.get(j).getPaint());
                            stackedY += yValue * pixelsPerValue;
                            total += yValue;

                            if (showValues && yValue > 0) {
                                // The label sits at the vertical middle of the segment just
                                // stacked.
                                drawLabel(
                                        canvas,
                                        String.format(valueFormat, yValue),
                                        left + groupWidth / 2,
                                        plotBottom - stackedY + (float) (yValue * pixelsPerValue / 2),
                                        valueLabelPaint, rotateValues, LabelPosition.MIDDLE);
                            }
                        }
                    }
                }

                // draw remaining part to the max-stack
                if (barChartType == BarChartType.SEGMENTED) {
                    float left = plotLeft + (i - windowStart) * slotWidth + columnPadding;
                    // Fills from the top of this stack up to the tallest stack's height, so all
                    // segmented columns reach the same top.
                    canvas.drawRect(left, plotBottom - (float) maxStackSum
                            * pixelsPerValue, left + groupWidth, plotBottom - stackedY,
                            oddSegmentPaint);

                    if (showValues) {
                        // Example: maxStackSum 100, stack total 60, remainder 40, label centred at
                        // value 80.
                        double remainder = maxStackSum - total;
                        if (remainder > 0) {
                            drawLabel(
                                    canvas,
                                    String.format(valueFormat, remainder),
                                    left + groupWidth / 2,
                                    plotBottom
                                            - (float) ((maxStackSum - remainder / 2) * pixelsPerValue),
                                    valueLabelPaint, rotateValues, LabelPosition.MIDDLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws point label.
     * @param canvas Canvas to draw into
     * @param label Point label.
     * @param centerX Point X position.
     * @param y Point Y position.
     * @param paint Text style
     * @param vertical Whether to rotate label.
     * @param position Position of label in y-axis.
     */
    private void drawLabel(Canvas canvas, String label, float centerX, float y, Paint paint,
                           boolean vertical, LabelPosition position) {
        Rect bounds = new Rect();
        paint.getTextBounds(CENTER_LABEL, 0, 1, bounds);
        float textHeight = bounds.height();

        // After a 90 degree rotation the text runs downward from the anchor. Shifting x by half
        // the domain label height centres the rotated line on centerX.
        if (vertical) {
            // rotate 90 degree
            float x = centerX - (domainLabelHeight / 2);
            canvas.save();
            canvas.rotate(90, x, y);
            canvas.drawText(label, x, y, paint);
            canvas.restore();
        } else {
            // y is turned into a baseline. TOP lowers it by a full glyph height, MIDDLE by half,
            // and BOTTOM uses y as the baseline.
            switch (position) {
                case TOP:
                    y += textHeight;
                    break;
                case MIDDLE:
                    y += textHeight / 2;
                    break;
                default:
                    break;
            }

            canvas.drawText(label, centerX, y, paint);
        }
    }

    private void initAttributes(AttributeSet attrs, int defStyleAttr) {
        // A ViewGroup skips onDraw by default. Without this call the chart would never be painted.
        this.setWillNotDraw(false);

        selectionColor = ContextCompat.getColor(context, android.R.color.transparent);
        guidelinesColor = ContextCompat.getColor(context, android.R.color.darker_gray);
        axesColor = ContextCompat.getColor(context, android.R.color.black);
        oddSegmentColor = ContextCompat.getColor(context, android.R.color.darker_gray);
        valueTextColor = ContextCompat.getColor(context, android.R.color.darker_gray);
        domainLabelPadding = ChartUtils.toPixels(context, 6);
        rangeLabelPadding = ChartUtils.toPixels(context, 6);
        valueOffset = ChartUtils.toPixels(context, 6);

        TypedArray a = getContext().obtainStyledAttributes(attrs, Styleable.AxisChartView, defStyleAttr, 0);
        axesColor = a.getColor(Styleable.AxisChartView_axesColor, axesColor);
        guidelinesColor = a.getColor(Styleable.AxisChartView_guidelinesColor, guidelinesColor);
        selectionColor = a.getColor(Styleable.AxisChartView_selectionColor, selectionColor);
        oddSegmentColor = a.getColor(Styleable.AxisChartView_oddSegmentColor, oddSegmentColor);
        valueTextColor = a.getColor(Styleable.AxisChartView_valueTextColor, valueTextColor);

        domainResolution = a.getInteger(Styleable.AxisChartView_domainResolution, domainResolution);
        gridStep = a.getFloat(Styleable.AxisChartView_gridStep, gridStep);
        // The attribute integer is used as an ordinal and must be within the enum's range.
        barChartType = BarChartType.values()[a.getInteger(Styleable.AxisChartView_barChartType,
                barChartType.ordinal())];

        interactive = interactiveSetting = a.getBoolean(Styleable.AxisChartView_interactive, interactive);
        showXAxisLine = a.getBoolean(Styleable.AxisChartView_showXAxisLine, showXAxisLine);
        showYAxisLine = a.getBoolean(Styleable.AxisChartView_showYAxisLine, showYAxisLine);
        showDomainLabels = a.getBoolean(Styleable.AxisChartView_showDomainLabels, showDomainLabels);
        showRangeLabels = a.getBoolean(Styleable.AxisChartView_showRangeLabels, showRangeLabels);
        labelsInside = a.getBoolean(Styleable.AxisChartView_labelsInside, labelsInside);
        // TypedArray.getString returns null when the attribute is absent, replacing the empty
        // default.
        domainTitle = a.getString(Styleable.AxisChartView_domainTitle);
        rangeTitle = a.getString(Styleable.AxisChartView_rangeTitle);

        horizontalGuidelines = LineStyle.values()[a.getInteger(Styleable.AxisChartView_horizontalGuidelines,
                horizontalGuidelines.ordinal())];
        verticalGuidelines = LineStyle.values()[a.getInteger(Styleable.AxisChartView_verticalGuidelines,
                verticalGuidelines.ordinal())];
        showValues = a.getBoolean(Styleable.AxisChartView_showValues, showValues);
        shapeSize = (int) a.getDimension(Styleable.AxisChartView_shapeSize, shapeSize);
        strokeSize = (int) a.getDimension(Styleable.AxisChartView_strokeSize, strokeSize);
        valueTextSize = (int) a.getDimension(Styleable.AxisChartView_valueTextSize, valueTextSize);
        domainTextSize = (int) a.getDimension(Styleable.AxisChartView_domainTextSize, domainTextSize);
        rangeTextSize = (int) a.getDimension(Styleable.AxisChartView_rangeTextSize, rangeTextSize);
        a.recycle();

        int[] attrsBackground = new int[]{
                android.R.attr.background};
        TypedArray arr = getContext().obtainStyledAttributes(attrs, attrsBackground,
                defStyleAttr,
                0);
        // Defaults to 0, which is transparent, when no background color is given.
        int background = arr.getColor(0, 0);
        arr.recycle();

        // define all paints
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setAlpha(255);
        clearPaint.setStyle(android.graphics.Paint.Style.FILL);
        // The outlined markers erase with a CLEAR xfermode, which needs its own offscreen layer.
        // With a software layer the erase affects only pixels this view has drawn.
        setLayerType(View.LAYER_TYPE_SOFTWARE, clearPaint);

        // define plot axes
        axesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axesPaint.setColor(axesColor);
        axesPaint.setStrokeWidth(ChartUtils.toPixels(context, 2));
        axesPaint.setStyle(Paint.Style.STROKE);

        // define plot horizontal lines
        guidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guidelinePaint.setColor(guidelinesColor);
        guidelinePaint.setStrokeWidth(ChartUtils.toPixels(context, 0.5f));
        guidelinePaint.setStyle(Paint.Style.STROKE);
        verticalGuidelinePaint = new Paint(guidelinePaint);

        // Must run after the guideline paints exist, because these setters write the line style
        // into them.
        setHorizontalGuidelines(horizontalGuidelines);
        setVerticalGuidelines(verticalGuidelines);

        // define selection block
        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectionPaint.setColor(selectionColor);
        selectionPaint.setStyle(Paint.Style.FILL);

        // define odd segments
        oddSegmentPaint = new Paint(selectionPaint);
        oddSegmentPaint.setColor(oddSegmentColor);

        // define labels
        centerDomainLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerDomainLabelPaint.setColor(axesColor);
        centerDomainLabelPaint.setTextSize(domainTextSize);
        centerDomainLabelPaint.setTextAlign(Paint.Align.CENTER);
        centerRangeLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerRangeLabelPaint.setColor(axesColor);
        centerRangeLabelPaint.setTextSize(rangeTextSize);
        centerRangeLabelPaint.setTextAlign(Paint.Align.CENTER);

        domainLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        domainLabelPaint.setColor(axesColor);
        domainLabelPaint.setTextSize(domainTextSize);
        domainLabelPaint.setTextAlign(Paint.Align.LEFT);

        rangeLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rangeLabelPaint.setColor(axesColor);
        rangeLabelPaint.setTextSize(rangeTextSize);
        rangeLabelPaint.setTextAlign(Paint.Align.RIGHT);

        valueLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valueLabelPaint.setColor(valueTextColor);
        valueLabelPaint.setTextSize(valueTextSize);
        valueLabelPaint.setTextAlign(Paint.Align.CENTER);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(background);
        backgroundPaint.setStyle(Paint.Style.FILL);

        // here we set up gesture and scale detectors
        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        scroller = new Scroller(getContext(), null, true);

        // The animator's values are never read. It only supplies frame callbacks while the
        // scroller runs, and it cancels itself once the scroller finishes.
        scrollAnimator = ValueAnimator.ofFloat(0, 1);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                updateScrollAnimation();
            }
        });
    }

    // Always intercept touch events
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every gesture is taken from child views, so all touches reach this view's onTouchEvent
        // and its detectors.
        return true;
    }

    /**
     * Calculates (re-calculates) all dimensions for chart.
     */
    private void updateLayout() {
        Rect bounds = new Rect();
        domainLabelPaint.getTextBounds(SIZE_LABEL, 0, 1, bounds);
        domainLabelWidth = bounds.width() * domainDigits;
        domainLabelHeight = bounds.height();

        rangeLabelPaint.getTextBounds(CENTER_LABEL, 0, 1, bounds);
        rangeLabelWidth = bounds.width() * rangeDigits;
        rangeLabelHeight = bounds.height();

        // length of domain axis
        float domainAxisLength
                = showDomainLabels ? (labelsInside ? domainLabelWidth : domainLabelHeight)
                : (showRangeLabels ? rangeLabelHeight / 2 : 0);
        // length of range axis
        float rangeAxisLength = showRangeLabels ? rangeLabelWidth : 0;

        // add paddings to domain and range axes
        if (domainAxisLength > 0 && showDomainLabels) {
            // Domain label padding is added above and below the label strip.
            domainAxisLength += domainLabelPadding * 2;
        }

        if (rangeAxisLength > 0) {
            rangeAxisLength += rangeLabelPadding * 2;
        }

        // set dimensions of plot area
        plotLeft = rangeAxisLength;
        // The plot reaches the right edge of the view with no margin.
        plotRight = viewWidth;
        // Below the plot there is room for domain labels: their width when rotated, their height
        // otherwise. Without domain labels there is room for the lower half of the lowest range
        // label, which is centred on plotBottom.
        plotBottom = viewHeight - domainAxisLength;
        plotTop = 0;

        // calculate size of plot area
        plotHeight = plotBottom - plotTop;
        plotWidth = plotRight - plotLeft;

        // update domain resolution and column widths
        updateColumnWidths();

        // update scaling coefficient
        updateScale();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
        updateLayout();
    }

    /**
     * No child views are positioned. The chart draws everything itself in onDraw.
     */
    @Override
    protected void onLayout(boolean result, int l, int t, int r, int b) {

    }

    // scroll visible window range backwards
    private void panBackward() {
        shiftWindowBackward();
        notifyWindowChanged();
    }

    // scroll visible window range forwards
    private void panForward() {
        shiftWindowForward();
        notifyWindowChanged();
    }

    /**
     * Function with logic when point is selected.
     * @param position Absolute position of point.
     * @param reScroll Whether to scroll to the selected point.
     */
    private void selectData(int position, boolean reScroll) {
        setSelection(position, reScroll);
        if (dataSelectListener != null) {
            // propagate event to our listener
            SparseArray<LegendSymbol> values = new SparseArray<>();
            // Inside this loop, series names the loop variable, not the field.
            for(Series series : series) {
                DataPoint dataPoint = series.getPoint(position);
                if(dataPoint != null) {
                    LegendSymbol legendSymbol = new LegendSymbol(
                            dataPoint.value,
                            dataPoint.label,
                            dataPoint.description,
                            series.getChartType(),
                            series.getColorResId(),
                            series.getSymbolShape(),
                            series.getLineStyle(),
                            series.getTitle()
                            );
                    // Series with no point at this index are left out. The map is keyed by series
                    // id.
                    values.put(series.getId(), legendSymbol);
                }
            }
            DataSelection selection = new DataSelection(position, values);
            dataSelectListener.onDataSelected(this, selection);
        }
    }

    // stop scrolling immediately
    private void stopScroll() {
        scroller.forceFinished(true);
    }

    // update scrolling motion
    private void updateScrollAnimation() {
        if (!scroller.isFinished()) {
            scroller.computeScrollOffset();
            // Converts the scroller's pixel offset back to a window start, truncating. Example:
            // slotWidth 30, currX 95, index 3.
            setWindowPositionAndNotify((int) (scroller.getCurrX() / slotWidth));
            postInvalidate();
        } else {
            // stop the animation
            scrollAnimator.cancel();
        }
    }

    // update column properties
    private void updateColumnWidths() {
        // calculate bar width
        slotWidth = plotWidth / domainResolution;
        // Example: plotWidth 600, domainResolution 10, two column series. slotWidth is 60, padding
        // (int)(60/3/3) = 6, groupWidth 48, barWidth 24. With no column series, barWidth stays
        // equal to groupWidth.
        columnPadding = (int) (slotWidth / (columnCount + 1) / 3);
        groupWidth = (slotWidth - 2 * columnPadding);
        barWidth = groupWidth;

        if (columnCount > 0) {
            barWidth = groupWidth / columnCount;
        }
    }

    // update range scale
    private void updateScale() {
        // update default scale
        pixelsPerValue = 0;

        // reserve space for value labels and half of range label
        float labelHeight = Math.max(valueTextSize * 2, rangeLabelHeight / 2);

        // pixelsPerValue stays 0 until a positive rangeMax exists, for instance when a size change
        // comes before recalculate. Guidelines and range labels are skipped while it is 0.
        // Example: plotHeight 420, reserved 20, range 0 to 100, 4 px per unit.
        if (rangeMax > 0) {
            // calculate pixels per point
            pixelsPerValue = (float) ((plotHeight - labelHeight)
                    / (rangeMax - rangeMin));
        }
    }

    // zoom 1 level in and notify
    private void zoomInAndNotify() {
        zoomIn();
        notifyWindowChanged();
    }

    // zoom 1 level out and notify
    private void zoomOutAndNotify() {
        zoomOut();
        notifyWindowChanged();
    }

    // set absolute window position, indicated by first point
    private void setWindowPositionAndNotify(int windowPosition) {
        setWindowPosition(windowPosition);
        notifyWindowChanged();
    }

    // saved last visible window and notify listeners
    private int lastStartIndex;
    private int lastDomainResolution;
    private int lastSelectionIndex;

    private void notifyWindowChanged() {
        // The listener is called only when the start, resolution or selection differs from the
        // last call, so repeated calls during a fling do not repeat the notice.
        if (lastStartIndex != windowStart
                || lastDomainResolution != domainResolution
                || lastSelectionIndex != selectionIndex) {

            // position or selection changed
            if (dataSelectListener != null) {
                dataSelectListener.onWindowChanged(this, windowStart, domainResolution,
                        selectionIndex);
            }

            lastStartIndex = windowStart;
            lastDomainResolution = domainResolution;
            lastSelectionIndex = selectionIndex;
        }
    }

    // paint all columns
    private void drawGroupedColumn(Canvas canvas, Series series, int columnIndex) {
        for (int i = windowStart; i <= windowEnd; i++) {
            DataPoint point = series.getPoint(i);
            if (point != null) {

                // calculate bounds for blocks, shift them to the columnIndex*blockWidth
                float left =
                        plotLeft + (i - windowStart) * slotWidth + columnPadding
                                + columnIndex * barWidth;
                // Bars sit side by side inside the group, offset by their column order. A value
                // below rangeMin is clamped to plotBottom so the rectangle never inverts.
                float top = plotBottom -
                        (float)(point.value - rangeMin) * pixelsPerValue;
                if (top > plotBottom) {
                    top = plotBottom;
                }

                float right = left + barWidth;
                float bottom = plotBottom;
                canvas.drawRect(left, top, right, bottom, series.getPaint());

                // Only positive values get a label, placed valueOffset above the bar top.
                if (showValues && point.value > 0) {
                    drawLabel(
                            canvas,
                            String.format(valueFormat, point.value),
                            left + barWidth / 2,
                            top - valueOffset,
                            valueLabelPaint, rotateValues, LabelPosition.BOTTOM);
                }
            }
        }
    }

    // paint all lines
    private void drawLineSeries(Canvas canvas) {
        for (Series s : series) {
            // line
            if (s.getChartType() == ChartType.LINE) {
                if (s.getLineStyle() != LineStyle.NONE) {
                    Path path = new Path();
                    // A copy is made because the shared series paint is FILL. Stroking the copy
                    // leaves the bars and markers unchanged.
                    Paint paint = new Paint(s.getPaint());
                    paint.setStyle(Paint.Style.STROKE);

                    // draw polyline
                    for (int i = windowStart; i <= windowEnd; i++) {
                        DataPoint point = s.getPoint(i);
                        if (point != null) {
                            // Lines and markers sit at the centre of each slot, while bars span
                            // the slot.
                            float x = plotLeft + (i - windowStart) * slotWidth + slotWidth / 2;
                            float y = plotBottom - (float)(point.value - rangeMin) * pixelsPerValue;

                            if (path.isEmpty()) {
                                path.moveTo(x, y);
                            } else {
                                path.lineTo(x, y);
                            }
                        }
                    }

                    canvas.drawPath(path, paint);
                }

                // draw all points
                for (int i = windowStart; i <= windowEnd; i++) {
                    DataPoint point = s.getPoint(i);
                    if (point != null) {
                        float x = plotLeft + (i - windowStart) * slotWidth + slotWidth / 2;
                        float y = plotBottom - (float)(point.value - rangeMin) * pixelsPerValue;
                        // Filled shapes use shapeSize. Outlined shapes use shapeSize minus half
                        // the stroke width (integer division), so strokes on either side stay
                        // within the marker size.
                        drawMarker(
                                canvas,
                                x,
                                y,
                                shapeSize,
                                shapeSize - strokeSize / 2,
                                s.getMarkerPaint(),
                                s.getSymbolShape());

                        if (showValues && point.value > 0) {
                            drawLabel(canvas, String.format(valueFormat, point.value), x,
                                    y - valueOffset - shapeSize, valueLabelPaint, rotateValues,
                                    LabelPosition.BOTTOM);
                        }
                    }
                }
            }
        }
    }

    // Reusable objects used for drawing of chart layers
    private Paint guidelinePaint;
    private Paint verticalGuidelinePaint;
    private Paint selectionPaint;
    private Paint oddSegmentPaint;
    private Paint axesPaint;
    private Paint centerDomainLabelPaint;
    private Paint centerRangeLabelPaint;
    private Paint domainLabelPaint;
    private Paint rangeLabelPaint;
    private Paint valueLabelPaint;
    private Paint backgroundPaint;
    private Paint clearPaint;
    private int axesColor;
    private int guidelinesColor;
    private int oddSegmentColor;
    private int selectionColor;
    private float plotLeft;
    private float plotRight;
    private float plotBottom;
    private float plotTop;
    private float plotWidth;
    private float plotHeight;
    private float groupWidth;
    private float barWidth;
    private float slotWidth;
    private double maxStackSum;
    private float domainLabelWidth;
    private float domainLabelHeight;
    private float rangeLabelWidth;
    private float rangeLabelHeight;
    private float viewWidth;
    private float viewHeight;
    private double rangeMin;
    private double rangeMax;
    private float pixelsPerValue;
    private int minIndex;
    private int maxIndex;
    private int domainSize;
    private int requestedPosition;
    private int valueTextColor;
    GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private Scroller scroller;
    private ValueAnimator scrollAnimator;
    private OnDataSelectListener dataSelectListener;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw selection block
        if (interactive && selectionIndex >= windowStart && selectionIndex <= windowEnd) {
            // The highlight fills the whole view height, labels included, with corners rounded by
            // a third of the slot. It is drawn first so everything else lies on top.
            float x = plotLeft + (selectionIndex - windowStart) * slotWidth;
            canvas.drawRoundRect(x, 0, x + slotWidth, viewHeight, slotWidth / 3, slotWidth / 3,
                    selectionPaint);
        }

        // draw horizontal guideline
        if (horizontalGuidelines != LineStyle.NONE
                && gridStep > 0
                && pixelsPerValue > 0) {
            // The step is gridStep in pixels. Both factors must be positive, because a zero step
            // would never move y past plotHeight. Example: gridStep 25 at 4 px per unit gives a
            // line every 100 px.
            for (float y = 0; y < plotHeight; y += gridStep * pixelsPerValue) {
                scratchPath.reset();
                scratchPath.moveTo(plotLeft, plotBottom - y);
                scratchPath.lineTo(plotRight, plotBottom - y);
                canvas.drawPath(scratchPath, guidelinePaint);
            }
        }

        // draw vertical guidelines
        if (verticalGuidelines != LineStyle.NONE) {
            for (float x = 0; x < plotWidth; x += slotWidth) {
                scratchPath.reset();
                scratchPath.moveTo(plotLeft + x, plotTop);
                scratchPath.lineTo(plotLeft + x, plotBottom);
                canvas.drawPath(scratchPath, verticalGuidelinePaint);
            }
        }

        switch (barChartType) {
            case GROUPED:
                // paint all columns as grouped
                int columnIndex = 0;

                for (Series s : series) {
                    if (s.getChartType() == ChartType.COLUMN) {
                        // draw different group of columns
                        drawGroupedColumn(canvas, s, columnIndex);
                        columnIndex++;
                    }
                }

                break;
            case STACKED:
                // paint all columns as stacked
                drawStackedColumns(canvas);
                break;
            case SEGMENTED:
                drawStackedColumns(canvas);
                break;
            default:
                break;
        }

        // draw all lines
        drawLineSeries(canvas);

        // draw x axis
        if (showXAxisLine) {
            canvas.drawLine(plotLeft, plotBottom, plotLeft + plotWidth, plotBottom, axesPaint);
        }

        // draw y axis
        if (showYAxisLine) {
            canvas.drawLine(plotLeft, plotBottom, plotLeft, plotBottom - plotHeight, axesPaint);
        }

        // draw domain point labels
        if (showDomainLabels && series.size() > 0 && domainSize > 0) {
            for (int i = windowStart; i <= windowEnd; i++) {
                if (domainLabels.get(i) == null) continue;
                float x = plotLeft + (i - windowStart) * slotWidth + slotWidth / 2;
                // Unrotated labels use this as their baseline, one label height below the padding.
                // Rotated labels start right at the padding.
                float y = plotBottom + domainLabelPadding
                        + (labelsInside ? 0 : domainLabelHeight);
                drawLabel(
                        canvas,
                        domainLabels.get(i),
                        x,
                        y,
                        domainLabelPaint,
                        labelsInside, LabelPosition.BOTTOM);
            }
        }

        // draw range point labels
        if (showRangeLabels && series.size() > 0 && gridStep > 0 && pixelsPerValue > 0) {
            // print range labels
            double valueY = rangeMin;
            // y moves in pixels while valueY moves by gridStep in chart units, so each label stays
            // on its guideline, starting with rangeMin at plotBottom.
            for (float y = 0; y < plotHeight; y += gridStep * pixelsPerValue) {
                // Range labels are right-aligned, so each one ends rangeLabelPadding left of the
                // plot.
                float x = plotLeft - rangeLabelPadding;
                float drawY = plotBottom - y;
                drawLabel(canvas, String.format(valueFormat, valueY), x, drawY, rangeLabelPaint,
                        false,
                        LabelPosition.MIDDLE);
                valueY += gridStep;
            }
        }
    }

    // listener for touch handling
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!interactive) {
            // The event is consumed even when not interactive, so taps on the chart never pass to
            // views underneath it.
            return true;
        }

        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        float scrollSum = 0;

        @Override
        public boolean onDown(MotionEvent e) {
            scrollSum = 0;
            // The parent is blocked from intercepting at the very start of a gesture. The
            // direction check in onScroll can then hand vertical drags back to it.
            getParent().requestDisallowInterceptTouchEvent(true);

            // stop previous scrolling
            if (!scroller.isFinished()) {
                stopScroll();
            }

            return true;
        }

        /**
         * The scroller works in pixels: the window start index times slotWidth. Its X limits run
         * from the first index to the last start that still ends the window at maxIndex. Velocity
         * is negated so a rightward swipe moves towards lower indices.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // set fling velocity
            // only use horizontal velocity so we don't scroll diagonally
            scroller.fling(
                    (int) (windowStart * slotWidth), 0,
                    (int) -velocityX, 0,
                    (int) (minIndex * slotWidth),
                    (int) ((maxIndex - domainResolution + 1) * slotWidth + 1), 0, 0);

            // start scrolling animation
            scrollAnimator.setDuration(scroller.getDuration());
            scrollAnimator.start();

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // Only drags that start above the domain label strip pan the chart. Drags on the
            // labels go back to the parent.
            if (e1.getY() < plotBottom) {
                // we are within plot area
                if (scrollSum == 0) {
                    // take control over stolen events, depending on scroll direction
                    if (Math.abs(distanceX) > Math.abs(distanceY)) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }

                // update sum of scrolls
                scrollSum += distanceX;

                // distanceX is the previous X minus the current X, so a finger moving left adds up
                // positive and pans forward. At most one point moves per callback, and the
                // remainder carries over. Example: slotWidth 40, sum 50, pan once, sum becomes 10.
                if (scrollSum > slotWidth) {
                    // drag forward
                    panForward();
                    scrollSum -= slotWidth;
                }

                if (scrollSum * -1 > slotWidth) {
                    // drag backward
                    panBackward();
                    scrollSum += slotWidth;
                }
            } else {
                // we are outside of plot area
                getParent().requestDisallowInterceptTouchEvent(false);
            }

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            float x = e.getX();

            // if we clicked inside plot area
            if (x >= plotLeft && x <= plotRight) {
                // Example: plotLeft 40, slotWidth 60, tap at x 170, slot 2, selects windowStart
                // plus 2.
                int p = (int)((x - plotLeft) / slotWidth);
                selectData(windowStart + p, false);
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();
            float absDeltaSpanX = Math.abs(detector.getCurrentSpanX()
                    - detector.getPreviousSpanX());

            // Each scale event changes the zoom by at most one point, and only after the
            // horizontal span has moved more than 4 units. Spreading the fingers shows fewer
            // points.
            if (scale > 1 && absDeltaSpanX > ChartUtils.toPixels(context, 4)) {
                // pinched apart
                zoomInAndNotify();
            }

            if (scale < 1 && absDeltaSpanX > ChartUtils.toPixels(context, 4)) {
                // pinched together
                zoomOutAndNotify();
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * Method for drawing markers on line series.
     * Outlined shapes clear their area first and are then drawn with the outline size.
     */
    private void drawMarker(Canvas canvas, float cx, float cy, float size0, float size1,
                            Paint paint, SymbolShape symbol) {
        Path path;
        switch (symbol) {
            case DOT:
                canvas.drawCircle(cx, cy, size0, paint);
                break;
            case CIRCLE:
                // size1 is shapeSize minus half the stroke, so the outline's outer edge lands near
                // shapeSize. Example: shapeSize 8, strokeSize 4, size1 6, ring from 4 to 8 px. The
                // circle takes one pixel less.
                size0 = size1 - 1;
                clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawCircle(cx, cy, size0, clearPaint);
                clearPaint.setXfermode(null);
                canvas.drawCircle(cx, cy, size0, paint);
                break;
            case SQUARE:
                canvas.drawRect(cx - size0, cy - size0, cx + size0, cy + size0, paint);
                break;
            case SQUARE_OUT:
                // The erase removes the line, guidelines and bars already drawn inside the shape,
                // so nothing runs through a hollow marker. The xfermode is reset right after, so
                // later draws with clearPaint do not erase.
                clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                canvas.drawRect(cx - size1, cy - size1, cx + size1, cy + size1, clearPaint);
                clearPaint.setXfermode(null);
                canvas.drawRect(cx - size1, cy - size1, cx + size1, cy + size1, paint);
                break;
            case DIAMOND:
                // The path goes round the diamond and repeats the first edge. With a stroke paint,
                // the top corner then joins instead of ending in two open caps.
                path = new Path();
                path.moveTo(cx, cy - size0);
                path.lineTo(cx + size0, cy);
                path.lineTo(cx, cy + size0);
                path.lineTo(cx - size0, cy);
                path.lineTo(cx, cy - size0);
                path.lineTo(cx + size0, cy);
                canvas.drawPath(path, paint);
                break;
            case DIAMOND_OUT:
                size0 = size1 - 1;
                clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                path = new Path();
                path.moveTo(cx, cy - size0);
                path.lineTo(cx + size0, cy);
                path.lineTo(cx, cy + size0);
                path.lineTo(cx - size0, cy);
                canvas.drawPath(path, clearPaint);
                clearPaint.setXfermode(null);
                path = new Path();
                path.moveTo(cx, cy - size0);
                path.lineTo(cx + size0, cy);
                path.lineTo(cx, cy + size0);
                path.lineTo(cx - size0, cy);
                path.lineTo(cx, cy - size0);
                path.lineTo(cx + size0, cy);
                canvas.drawPath(path, paint);
                break;
            case TRIANGLE_UP:
                path = new Path();
                path.moveTo(cx, cy - size0);
                path.lineTo(cx + size0, cy + size0);
                path.lineTo(cx - size0, cy + size0);
                path.lineTo(cx, cy - size0);
                canvas.drawPath(path, paint);
                break;
            case TRIANGLE_UP_OUT:
                clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                // The erase path is left open. Filling closes it implicitly, so three vertices
                // cover the triangle.
                path = new Path();
                path.moveTo(cx, cy - size1);
                path.lineTo(cx + size1, cy + size1);
                path.lineTo(cx - size1, cy + size1);
                canvas.drawPath(path, clearPaint);
                clearPaint.setXfermode(null);
                path = new Path();
                path.moveTo(cx, cy - size1);
                path.lineTo(cx + size1, cy + size1);
                path.lineTo(cx - size1, cy + size1);
                path.lineTo(cx, cy - size1);
                canvas.drawPath(path, paint);
                break;
            case TRIANGLE_DOWN:
                path = new Path();
                path.moveTo(cx, cy + size0);
                path.lineTo(cx + size0, cy - size0);
                path.lineTo(cx - size0, cy - size0);
                path.lineTo(cx, cy + size0);
                canvas.drawPath(path, paint);

                break;
            case TRIANGLE_DOWN_OUT:
                clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                path = new Path();
                path.moveTo(cx, cy + size1);
                path.lineTo(cx + size1, cy - size1);
                path.lineTo(cx - size1, cy - size1);
                canvas.drawPath(path, clearPaint);
                clearPaint.setXfermode(null);
                path = new Path();
                path.moveTo(cx, cy + size1);
                path.lineTo(cx + size1, cy - size1);
                path.lineTo(cx - size1, cy - size1);
                path.lineTo(cx, cy + size1);
                canvas.drawPath(path, paint);

                break;
            default:
                break;
        }
    }

    /**
     * Recalculate plot data and reset view properties.
     */
    public void recalculate() {
        // With no series, minIndex stays Integer.MAX_VALUE and maxIndex stays 0. The span then
        // goes negative and is clamped to a domainSize of 0 below.
        minIndex = Integer.MAX_VALUE;
        maxIndex = 0;
        columnCount = 0;
        lineCount = 0;
        domainDigits = 0;
        rangeDigits = 0;
        maxStackSum = 0;
        rangeMax = 0;
        rangeMin = Double.MAX_VALUE;

        // pre-process series
        for (Series s : series) {
            // calculate min and max indexes of all series points
            minIndex = Math.min(s.getMinIndex(), minIndex);
            maxIndex = Math.max(s.getMaxIndex(), maxIndex);

            // calculate max range
            rangeMax = Math.max(s.getMaxValue(), rangeMax);

            // count max domain digits
            domainDigits = Math.max(s.getMaxLabelLength(), domainDigits);

            // count total series of each type
            switch (s.getChartType()) {
                case LINE:
                    lineCount++;
                    break;
                case COLUMN:
                    columnCount++;
                    break;
                default:
                    break;
            }

            // define paints of the series
            Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            markerPaint.setColor(ContextCompat.getColor(context, s.getColorResId()));
            markerPaint.setStyle(Paint.Style.FILL);
            markerPaint.setStrokeWidth(strokeSize);
            ChartUtils.
                    setLineStyle(markerPaint, s.getLineStyle() == LineStyle.NONE ? LineStyle.SOLID :
                            s.getLineStyle());
            // The series paint is FILL and is shared by bars and line drawing. Line style NONE is
            // swapped for SOLID because NONE only means no polyline is drawn.
            s.setPaint(markerPaint);

            // Markers always get a solid outline at the strokeSize current at this call. A later
            // stroke size change only applies after another recalculate.
            Paint markerOutlinePaint = new Paint(markerPaint);
            ChartUtils.setLineStyle(markerOutlinePaint, LineStyle.SOLID);

            // setup line and markers with stroke style
            markerOutlinePaint.setStyle(Paint.Style.STROKE);

            // These shapes are filled. The remaining ones are outlines drawn over a cleared area
            // in drawMarker.
            if (s.getSymbolShape() == SymbolShape.DOT
                    || s.getSymbolShape() == SymbolShape.SQUARE
                    || s.getSymbolShape() == SymbolShape.DIAMOND
                    || s.getSymbolShape() == SymbolShape.TRIANGLE_UP
                    || s.getSymbolShape() == SymbolShape.TRIANGLE_DOWN) {

                markerOutlinePaint.setStyle(Paint.Style.FILL);
            }

            s.setMarkerPaint(markerOutlinePaint);

            // populate map with domain labels
            for (int position : s.getIndexes()) {
                // Labels are keyed by absolute index. When series share an index, the label from
                // the later series wins.
                domainLabels.put(position, s.getPoint(position).label);
            }
        }

        // range starts at the Y-axis base
        rangeMin = axisYBase;

        if (barChartType == BarChartType.STACKED || barChartType == BarChartType.SEGMENTED) {
            // get column totals
            stackTotals.clear();

            if (columnCount > 0) {
                for (int i = minIndex; i <= maxIndex; i++) {
                    double total = 0;

                    // loop through series to calculate total
                    for (int j = 0; j < series.size(); j++) {
                        Series s = series.get(j);
                        if (s != null && s.getChartType() == ChartType.COLUMN) {
                            DataPoint point = s.getPoint(i);
                            if (point != null) {
                                total += point.value;
                            }
                        }
                    }

                    // Only positive totals are kept. The tallest stack becomes maxStackSum, which
                    // raises rangeMax so every stack fits and sets the top that SEGMENTED columns
                    // are filled up to.
                    if (total > 0) {
                        stackTotals.put(i, total);
                        maxStackSum = Math.max(maxStackSum, total);
                    }
                }

                // calculate range
                rangeMax = Math.max(rangeMax, maxStackSum);
            }
        }

        // check Y-range for 0
        if (rangeMax == 0) {
            // A chart with no positive values still gets a span of 0 to 10, so the scale is not
            // divided by zero.
            rangeMax = 10;
        }

        // find total domain size
        domainSize = Math.max(maxIndex - minIndex + 1, 0);

        // check if we have data to show
        interactive = interactiveSetting;
        if (domainSize == 0) {
            interactive = false;
        }

        // fix domain resolution limits
        if (maxDomainResolution <= 0 || maxDomainResolution > domainSize) {
            maxDomainResolution = domainSize;
        }

        if (minDomainResolution <= 0) {
            // Without limits, the minimum is 3 and the maximum is the whole domain. The minimum
            // check comes last, so when limits conflict the minimum wins. Example: resolution 0,
            // domainSize 50, result 3.
            minDomainResolution = 3;
        }

        if (minDomainResolution > domainSize) {
            minDomainResolution = domainSize;
        }

        if (domainResolution > maxDomainResolution) {
            domainResolution = maxDomainResolution;
        }

        if (domainResolution < minDomainResolution) {
            domainResolution = minDomainResolution;
        }

        if (gridStep <= 0) {
            // A non-positive step becomes half the range maximum, giving guidelines at 0, half and
            // full. Example: rangeMax 80 gives step 40.
            gridStep = (float) (rangeMax / 2);
        }

        // count characters of maximal chart range
        String rangeMaxFormatted = String.format(valueFormat, rangeMax);
        // The formatted maximum sets the range label width. Example: "%.0f" of 1250 gives 4
        // characters.
        rangeDigits = rangeMaxFormatted.length();

        // initial pan at the end (newest)
        requestedPosition = maxIndex;
        // The window opens on the newest points. Example: maxIndex 99, resolution 10, window 90 to
        // 99.
        windowEnd = maxIndex;
        windowStart = maxIndex - Math.min(domainSize, domainResolution) + 1;

        // fix domain label position
        domainLabelPaint.setTextAlign(labelsInside ? Paint.Align.LEFT : Paint.Align.CENTER);
        // Rotated value labels on grouped bars are right-aligned, so after rotation they end at
        // the anchor and sit above the bar. Stacked labels stay centred inside their segment.
        valueLabelPaint.setTextAlign(barChartType == BarChartType.GROUPED && rotateValues ?
                Paint.Align.RIGHT : Paint.Align.CENTER);

        updateLayout();

        invalidate();
    }

    /**
     * Adds data series.
     * @param s Data to add.
     */
    public void addSeries(Series s) {
        // Nothing is redrawn or measured here. Call recalculate after changing series.
        series.add(s);
    }

    /**
     * Clears chart.
     */
    public void clearSeries() { series.clear(); }

    /**
     * Sets background color of plot area.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        super.setBackgroundColor(color);
    }

    /**
     * Whether the plot is in interactive mode (listening to touches events by user).
     * @param interactive True to handle touches.
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactiveSetting = interactive;
    }

    /**
     * Sets listener of data selection and window changes.
     * @param listener Listener to notify.
     */
    public void setOnDataSelectListener(OnDataSelectListener listener) {
        dataSelectListener = listener;
    }

    /**
     * Sets type of chart.
     * @see BarChartType
     */
    public void setBarChartType(BarChartType barChartType) {
        // Stack totals and label alignment depend on this type. They are recomputed only in
        // recalculate.
        this.barChartType = barChartType;
    }

    /**
     * Sets color of axes and labels.
     * @param color Any of predefined colors.
     */
    public void setAxesColor(int color) {
        axesColor = color;
        axesPaint.setColor(color);
        domainLabelPaint.setColor(color);
        rangeLabelPaint.setColor(color);
        centerDomainLabelPaint.setColor(color);
        centerRangeLabelPaint.setColor(color);
    }

    /**
     * Sets guidelines color.
     * @param color Any of predefined colors.
     */
    public void setGuidelinesColor(int color) {
        guidelinesColor = color;
        guidelinePaint.setColor(color);
        verticalGuidelinePaint.setColor(color);
    }

    /**
     * Sets color of odd segments.
     * @param color Any of predefined colors.
     */
    public void setOddBarSegmentColor(int color) { oddSegmentColor = color; oddSegmentPaint.setColor(color); }

    /**
     * Sets selection color for interactive plots.
     * @param color Any of predefined colors.
     */
    public void setSelectionColor(int color) {
        selectionColor = color;
        selectionPaint.setColor(color);
    }

    /**
     * Sets Y base for Y axis.
     * @param value Base value of the range axis.
     */
    public void setAxisYBase(double value) {
        // Read only by recalculate, where it becomes rangeMin.
        axisYBase = value;
    }

    /**
     * Enabled drawing of horizontal grid lines.
     * When the {code style} argument is set to {@code NONE}, then no grid lines are drawn.
     * Horizontal guidelines with the same style are draw for all values defined
     * by the {@link #setResolution(int, float)} method.
     * @param style Grid line style.
     */
    public void setHorizontalGuidelines(LineStyle style) {
        horizontalGuidelines = style;
        ChartUtils.setLineStyle(guidelinePaint, style);
    }

    /**
     * Enabled drawing of vertical grid lines.
     * When the {code style} argument is set to {@code NONE}, then no grid lines are drawn.
     * Vertical guidelines with the same style are draw for all domain labels.
     * @param style Grid line style.
     */
    public void setVerticalGuidelines(LineStyle style) {
        verticalGuidelines = style;
        ChartUtils.setLineStyle(verticalGuidelinePaint, style);
    }

    /**
     * Sets size of line series marker shape.
     * @param size Size is in pixels.
     */
    public void setRunChartShapeSizeInPixels(int size) { shapeSize = size; }

    /**
     * Sets size of line series marker stroke.
     * @param size Size is in pixels.
     */
    public void setRunChartStrokeSizeInPixels(int size) { strokeSize = size; }

    /**
     * Positions the plot on specific X-position.
     * @param windowPosition Absolute index position of point from series.
     */
    public void setPosition(int windowPosition) {
        requestedPosition = windowPosition;

        if (requestedPosition < minIndex) {
            requestedPosition = minIndex;
        }

        if (requestedPosition > maxIndex) {
            requestedPosition = maxIndex;
        }

        if (domainSize > domainResolution) {
            // The requested point is centred, then the window is pushed back inside the data.
            // Example: indices 0 to 99, resolution 10, request 98, start 93, end clamped to 99,
            // start 90.
            windowStart = requestedPosition - (domainResolution / 2);

            if (windowStart < minIndex) {
                windowStart = minIndex;
            }

            windowEnd = windowStart + domainResolution - 1;

            if (windowEnd > maxIndex) {
                windowEnd = maxIndex;
                windowStart = windowEnd - domainResolution + 1;
            }
        } else {
            windowStart = minIndex;
            windowEnd = maxIndex;
        }

        invalidate();
    }

    /**
     * Moves plot window to the specific X-position.
     * @param windowStart Absolute index position of point from data series.
     */
    public void setWindowPosition(int windowStart) {
        this.windowStart = windowStart;

        if (this.windowStart < minIndex) {
            this.windowStart = minIndex;
        }

        // The window keeps domainResolution points and is clamped at both ends of the data.
        windowEnd = this.windowStart + domainResolution - 1;
        if (windowEnd > maxIndex) {
            windowEnd = maxIndex;
            this.windowStart = windowEnd - domainResolution + 1;
        }

        invalidate();
    }

    /**
     * Sets domain resolution and size of grid unit (range chart) in chart units.
     * @param resolution Number of visible domain points.
     * @param step Horizontal axis distance between horizontal guidelines.
     */
    public void setResolution(int resolution, float step) {
        // Neither value is applied until the next recalculate or layout update.
        domainResolution = resolution;
        gridStep = step;
    }

    /**
     * Restricts minimum and maximum resolution to some range.
     * @param minValue Minimum number of visible domain points.
     * @param maxValue Maximum number of visible domain points.
     */
    public void setDomainLimits(int minValue, int maxValue) {
        minDomainResolution = minValue;
        maxDomainResolution = maxValue;

        if (minDomainResolution <= 0) {
            minDomainResolution = 1;
        }

        // A maximum of 0 means no limit. recalculate later replaces it with the domain size.
        if (maxDomainResolution <= 0) {
            maxDomainResolution = 0;
        }
    }

    /**
     * Zooms plot in.
     */
    public void zoomIn() {
        if (minDomainResolution < domainResolution) {
            domainResolution--;

            if (domainResolution < 1) {
                domainResolution = 1;
            }

            updateLayout();
            // Layout is updated before recentring so setPosition works with the new slot width.
            // Example: window 10 to 19 recentres on 15.
            setPosition((windowEnd + windowStart + 1) / 2);
        }
    }

    /**
     * Zooms plot out.
     */
    public void zoomOut() {
        // A maximum of 0 means no upper limit. The resolution is still capped at the number of
        // points.
        if (maxDomainResolution == 0 || maxDomainResolution > domainResolution) {
            domainResolution++;

            // handle the case when we're looking at a collection that's smaller
            // then our desired number of data points to draw on the graph
            if (domainResolution > domainSize) {
                domainResolution = domainSize;
            }

            updateLayout();
            setPosition((windowEnd + windowStart + 1) / 2);
        }
    }

    /**
     * Returns domain resolution - number of visible data points.
     * @return Number of visible data points.
     */
    public int getDomainResolution() {
        return domainResolution;
    }

    /**
     * Sets domain resolution - number of visible data points.
     * @param resolution Number of visible data points.
     */
    public void setDomainResolution(int resolution) {
        // Only slot and bar widths change here. The window bounds keep their old span until
        // setPosition or recalculate.
        domainResolution = resolution;
        updateColumnWidths();
    }

    /**
     * Returns index of selected data point (tapped by user or set with {@link #setSelection(int, boolean)}).
     */
    public int getSelectionIndex() {
        return selectionIndex;
    }

    /**
     * Scrolls plot window to next point to right.
     */
    public void shiftWindowForward() {
        if (windowEnd < maxIndex) {
            windowStart++;
            windowEnd++;
        }

        invalidate();
    }

    /**
     * Positions selection property.
     * @param p Absolute index position of data value.
     * @param scrollIfHidden If {@code true} then also scroll to see selected value.
     */
    public void setSelection(int p, boolean scrollIfHidden) {
        // selection might be outside of plot area
        if (scrollIfHidden) {
            setPosition(p);
            // Takes the clamped position from setPosition, so the selection always lies within the
            // data.
            selectionIndex = requestedPosition;
        } else {
            selectionIndex = p;

            if (selectionIndex < minIndex) {
                selectionIndex = minIndex;
            }

            if (selectionIndex > maxIndex) {
                selectionIndex = maxIndex;
            }

            invalidate();
        }
    }

    /**
     * Returns index position of first point in plot window. Note that selection may be hidden, but
     * can be made visible by compating it to size of the {@link #domainResolution} variable and
     * by knowning the windows position with {@link #getStartWindowIndex()} method.
     */
    public int getStartWindowIndex() {
        return windowStart;
    }

    /**
     * Scrolls plot window to next point to left.
     */
    public void shiftWindowBackward() {
        if (windowStart > minIndex) {
            windowStart--;
            windowEnd--;
        }

        invalidate();
    }
}
