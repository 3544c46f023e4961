/*
 * Draws a pannable, pinch-zoomable growth chart: reference curves from a table of half-month rows,
 * plus one person's measured values read from a database cursor, over a month grid with value
 * ticks. The setters for the data table, standard, chart type, units and conversion flags must run
 * before the first size change, because onSizeChanged derives the value range, plot rectangle and
 * titles from them. Touch input changes the shared pan offsets offsetX and offsetY and the zoom
 * factor. Each change is clamped, turned into a visible data range by updateVisibleRange, and
 * redrawn. onDraw rebuilds every path from that state on each frame, and flings feed the same
 * offsets through a Scroller driven by a ValueAnimator.
 */
package cz.ixvofen.babyfeed.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import cz.ixvofen.babyfeed.R;
import cz.ixvofen.babyfeed.utils.MeasureConverter;
import cz.ixvofen.babyfeed.utils.DisplayUtils;

import ib.GrowthPercentileSetA;
import ib.GrowthPercentileSetB;
import ib.GrowthPercentileSetC;
import ib.ChartType;

import ya.ChartStyleables;

/**
 * Plot coordinates run x to the right from plotLeft and y upward from plotBottom. A value drawn at
 * age m months sits at screen point (plotLeft + m * xStepPx + offsetX, plotBottom - ((value -
 * yMin) * yStepPx + offsetY)), and the draw and touch methods below all rely on this mapping.
 */
public class GrowthChart extends ViewGroup {

	private Context context;

	/**
	 * Mutable anchor for one curve label; buildPercentileCurve overwrites it on every frame and
	 * drawPercentileCurves reads it.
	 */
	private final class ChartPoint {
		public float posX, posY;

		public ChartPoint(float x, float y) {
			posX = x;
			posY = y;
		}
	}

	/**
	 * Draws the path that drawMeasuredData filled, so it must run after that method in the same
	 * frame; drawn afterwards, the line lies over the point circles.
	 */
	private void drawMeasuredPath(Canvas canvas) {
		canvas.drawPath(measuredPath, measuredPathPaint);
	}

	/**
	 * Draws the paths and labels prepared by buildAllPercentileCurves for the same growthStandard:
	 * nine curves with thick red outer lines for 1, thirteen thin curves for 0, seven curves for
	 * 2. Any other value draws nothing. Each label is pushed down by a few dp from its anchor, and
	 * the push differs per curve.
	 */
	private void drawPercentileCurves(Canvas canvas) {
		if (growthStandard == 1) {
			canvas.drawPath(percentile3rdPath, redThickPaint);
			canvas.drawPath(percentile5thPath, orangePaint);
			canvas.drawPath(percentile10thPath, orangePaint);
			canvas.drawPath(percentile25thPath, lightGreenPaint);
			canvas.drawPath(percentile50thPath, greenPaint);
			canvas.drawPath(percentile75thPath, lightGreenPaint);
			canvas.drawPath(percentile90thPath, orangePaint);
			canvas.drawPath(percentile95thPath, orangePaint);
			canvas.drawPath(percentile97thPath, redThickPaint);
			canvas.drawText("3%", label3rdPos.posX, label3rdPos.posY + dpToPx(3), redTextPaint);
			canvas.drawText("5%", label5thPos.posX, label5thPos.posY + dpToPx(3), orangeTextPaint);
			canvas.drawText("10%", label10thPos.posX, label10thPos.posY + dpToPx(3), orangeTextPaint);
			canvas.drawText("25%", label25thPos.posX, label25thPos.posY + dpToPx(3), lightGreenTextPaint);
			canvas.drawText("50%", label50thPos.posX, label50thPos.posY + dpToPx(3), greenTextPaint);
			canvas.drawText("75%", label75thPos.posX, label75thPos.posY + dpToPx(3), lightGreenTextPaint);
			canvas.drawText("90%", label90thPos.posX, label90thPos.posY + dpToPx(3), orangeTextPaint);
			canvas.drawText("95%", label95thPos.posX, label95thPos.posY + dpToPx(3), orangeTextPaint);
			canvas.drawText("97%", label97thPos.posX, label97thPos.posY + dpToPx(3), redTextPaint);
		} 
		if (growthStandard == 0) {
			canvas.drawPath(percentile1stPath, redPaint);
			canvas.drawPath(percentile3rdPath, redPaint);
			canvas.drawPath(percentile5thPath, redPaint);
			canvas.drawPath(percentile10thPath, orangePaint);
			canvas.drawPath(percentile15thPath, orangePaint);
			canvas.drawPath(percentile25thPath, lightGreenPaint);
			canvas.drawPath(percentile50thPath, greenPaint);
			canvas.drawPath(percentile75thPath, lightGreenPaint);
			canvas.drawPath(percentile85thPath, orangePaint);
			canvas.drawPath(percentile90thPath, orangePaint);
			canvas.drawPath(percentile95thPath, redPaint);
			canvas.drawPath(percentile97thPath, redPaint);
			canvas.drawPath(percentile99thPath, redPaint);
			canvas.drawText("1%", label1stPos.posX, label1stPos.posY + dpToPx(6), redTextPaint);
			canvas.drawText("3%", label3rdPos.posX, label3rdPos.posY + dpToPx(6), redTextPaint);
			canvas.drawText("5%", label5thPos.posX, label5thPos.posY + dpToPx(5), redTextPaint);
			canvas.drawText("10%", label10thPos.posX, label10thPos.posY + dpToPx(5), orangeTextPaint);
			canvas.drawText("15%", label15thPos.posX, label15thPos.posY + dpToPx(4), orangeTextPaint);
			canvas.drawText("25%", label25thPos.posX, label25thPos.posY + dpToPx(4), lightGreenTextPaint);
			canvas.drawText("50%", label50thPos.posX, label50thPos.posY + dpToPx(3), greenTextPaint);
			canvas.drawText("75%", label75thPos.posX, label75thPos.posY + dpToPx(2), lightGreenTextPaint);
			canvas.drawText("85%", label85thPos.posX, label85thPos.posY + dpToPx(2), orangeTextPaint);
			canvas.drawText("90%", label90thPos.posX, label90thPos.posY + dpToPx(1), orangeTextPaint);
			canvas.drawText("95%", label95thPos.posX, label95thPos.posY + dpToPx(1), redTextPaint);
			canvas.drawText("97%", label97thPos.posX, label97thPos.posY + dpToPx(0), redTextPaint);
			canvas.drawText("99%", label99thPos.posX, label99thPos.posY + dpToPx(0), redTextPaint);
		}
		// Standard 2 stores its standard-deviation curves in the percentile slots: -3SD in the
		// 1st, -2SD in the 10th, -1SD in the 25th, the mean in the 50th, +1SD in the 75th, +2SD in
		// the 90th and +3SD in the 99th, matching buildAllPercentileCurves.
		if (growthStandard == 2) {
			canvas.drawPath(percentile1stPath, redPaint);
			canvas.drawPath(percentile10thPath, orangeThickPaint);
			canvas.drawPath(percentile25thPath, lightGreenPaint);
			canvas.drawPath(percentile50thPath, greenPaint);
			canvas.drawPath(percentile75thPath, lightGreenPaint);
			canvas.drawPath(percentile90thPath, orangeThickPaint);
			canvas.drawPath(percentile99thPath, redPaint);
			canvas.drawText("-3SD", label1stPos.posX, label1stPos.posY + dpToPx(6), redTextPaint);		
			canvas.drawText("-2SD", label10thPos.posX, label10thPos.posY + dpToPx(5), orangeTextPaint);
			canvas.drawText("-1SD", label25thPos.posX, label25thPos.posY + dpToPx(4), lightGreenTextPaint);
			canvas.drawText("Mean", label50thPos.posX, label50thPos.posY + dpToPx(3), greenTextPaint);
			canvas.drawText("+1SD", label75thPos.posX, label75thPos.posY + dpToPx(2), lightGreenTextPaint);
			canvas.drawText("+2SD", label90thPos.posX, label90thPos.posY + dpToPx(1), orangeTextPaint);
			canvas.drawText("+3SD", label99thPos.posX, label99thPos.posY + dpToPx(0), redTextPaint);
		}
	}

	/**
	 * Passes weights to the weight conversion of MeasureConverter and heights and head sizes to
	 * its length conversion; NONE yields 0. Callers invoke it only when the matching conversion
	 * flag is set for the current type.
	 */
	private double convertValue(double value) {
		switch (chartType) {
		case WEIGHT:
			return MeasureConverter.toDisplayWeight(value);
		case HEIGHT:
		case HEAD:
			return MeasureConverter.toDisplayLength(value);
		default:
			break;
		}
		return 0.0d;
	}

	/**
	 * Decodes a new bitmap on every call; NONE and any unlisted type get the ic_nothing drawable.
	 * onDraw paints the result at the top-left of the plot.
	 */
	private Bitmap loadChartIcon(ChartType chartType) {
		int resource;
		switch (chartType) {
		case WEIGHT:
			resource = R.drawable.ic_weight;
			break;
		case HEIGHT:
			resource = R.drawable.ic_height;
			break;
		case HEAD:
			resource = R.drawable.ic_head;
			break;
		default:
			resource = R.drawable.ic_nothing;
		}
		return BitmapFactory.decodeResource(context.getResources(), resource);
	}

	/**
	 * Joins the type label with the unit string in parentheses, so labels W and U give "W (U)"; an
	 * empty unit string leaves the label bare. unitResId must already hold a valid string
	 * resource, since getString throws for an unknown id.
	 */
	private String buildChartTitle(ChartType chartType) {
		int label;
		switch (chartType) {
		case WEIGHT:
			label = R.string.weight;
			break;
		case HEIGHT:
			label = R.string.height;
			break;
		case HEAD:
			label = R.string.headSize;
			break;
		default:
			label = R.string.empty_str;
		}
		String str = context.getString(label);
		String units = context.getString(unitResId);
		if (units.length() > 0)
			str = str + " (" + units + ")";
		return str;
	}

	/**
	 * Plot bounds are in pixels; xDataSpan counts months and yDataSpan value units; xStepPx and
	 * yStepPx are pixels per month and per unit at the current zoom. offsetX and offsetY are pan
	 * distances in pixels, kept between plotSize - zoom * plotSize and 0. labelSize, labelTextSize
	 * and infoTextSize hold dp counts.
	 */
	private float contentWidth, contentHeight, maxDimension, minDimension, indicatorRadius, indicatorX,
			indicatorY, labelWidth, yTickSpacing, labelSize, yTitleWidth, yTitleY, yTitleX, xTitleWidth, xTitleY,
			xTitleX, yDataSpan, infoTextSize, xDataSpan, labelTextSize, plotWidth, plotHeight, plotLeft, plotTop,
			plotRight, plotBottom, xStepPx, yStepPx, gridOffsetX, gridOffsetY, maxVisibleX, minVisibleX, maxVisibleY,
			minVisibleY, yMin, yMax, offsetX = 0.0f, offsetY = 0.0f, zoom = 1.0f, lastTouchX = 0.0f,
			lastTouchY = 0.0f;
	/**
	 * atLeftEdge and atRightEdge are captured on ACTION_DOWN. scaling is true from onScaleBegin to
	 * onScaleEnd and blocks panning and flinging; showCurves gates all data drawing.
	 */
	private boolean landscape, scaling = false, atRightEdge = true, atLeftEdge = true, showCurves = false,
			convertLengths, convertWeight;
	private String xAxisTitle, yAxisTitle, infoText = "";
	/**
	 * Row i describes age i / 2 months; its columns are indexed by the ordinals of the
	 * GrowthPercentileSet enum for the active standard.
	 */
	private Double[][] growthData;
	/**
	 * Millisecond timestamp compared with the cursor's "start" values; for standards 0 and 1 it is
	 * month 0 of the axis.
	 */
	private long expectedBirthDay;
	private Paint infoPaint, greenPaint, lightGreenPaint, orangePaint, redPaint, greenTextPaint, lightGreenTextPaint,
			orangeTextPaint, redTextPaint, measuredPathPaint, redThickPaint, orangeThickPaint, measuredPointPaint,
			axisPaint, gridPaint, iconPaint, labelPaint, birthdayLabelPaint, tickLabelPaint, rightTickLabelPaint,
			indicatorPaint, birthdayLinePaint, fineGridPaint, mainGridPaint;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	/**
	 * Runs from 0 to 1 only as a frame source: each update advances the Scroller, which computes
	 * the actual fling positions.
	 */
	private ValueAnimator animator;
	private Scroller scroller;

	/**
	 * Label anchors, recomputed every frame; which ones are used depends on growthStandard.
	 */
	private ChartPoint label1stPos = new ChartPoint(0, 0);
	private ChartPoint label3rdPos = new ChartPoint(0, 0);
	private ChartPoint label5thPos = new ChartPoint(0, 0);
	private ChartPoint label10thPos = new ChartPoint(0, 0);
	private ChartPoint label15thPos = new ChartPoint(0, 0);
	private ChartPoint label25thPos = new ChartPoint(0, 0);
	private ChartPoint label50thPos = new ChartPoint(0, 0);
	private ChartPoint label75thPos = new ChartPoint(0, 0);
	private ChartPoint label85thPos = new ChartPoint(0, 0);
	private ChartPoint label90thPos = new ChartPoint(0, 0);
	private ChartPoint label95thPos = new ChartPoint(0, 0);
	private ChartPoint label97thPos = new ChartPoint(0, 0);
	private ChartPoint label99thPos = new ChartPoint(0, 0);

	/**
	 * Reset and refilled on every frame, so they hold nothing between draws.
	 */
	private Path measuredPath, percentile1stPath, percentile3rdPath, percentile5thPath, percentile10thPath,
			percentile15thPath, percentile25thPath, percentile50thPath, percentile75thPath, percentile85thPath,
			percentile90thPath, percentile95thPath, percentile97thPath, percentile99thPath;

	private ChartType chartType;
	private Bitmap iconBitmap;
	/**
	 * Repositioned on every draw, starting from its last row and stepping backwards.
	 */
	private Cursor dataCursor;

	/**
	 * growthStandard chooses among three curve sets (0, 1, 2). unitResId is a string resource used
	 * for the unit part of the y title.
	 */
	private int growthStandard, labelColor, unitResId, primaryColor, secondaryColor, curveColor;

	
	/**
	 * Reads the primary, secondary and curve colours from the styled attributes at indexes 0, 1
	 * and 2, each falling back to one default colour. initPaints must come after this, since every
	 * paint reads those colours.
	 */
	public GrowthChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		// a ViewGroup draws itself only when told so
		setWillNotDraw(false);
		this.context = context;
		chartType = ChartType.NONE;
		TypedArray attrsArr = context.getTheme().obtainStyledAttributes(attrs, ChartStyleables.growthChart, 0, 0);
		int defaultColor = context.getResources().getColor(R.color.text_color_default_green);
		primaryColor = attrsArr.getInteger(0, defaultColor);
		secondaryColor = attrsArr.getInteger(1, defaultColor);
		curveColor = attrsArr.getInteger(2, defaultColor);
		attrsArr.recycle();

		initPaints();
	}

	/**
	 * Creates the paths, gesture detectors, scroller, frame animator and all paints once; none of
	 * them are reallocated while drawing.
	 */
	private void initPaints() {
		percentile1stPath = new Path();
		percentile3rdPath = new Path();
		percentile5thPath = new Path();
		percentile10thPath = new Path();
		percentile15thPath = new Path();
		percentile25thPath = new Path();
		percentile50thPath = new Path();
		percentile75thPath = new Path();
		percentile85thPath = new Path();
		percentile90thPath = new Path();
		percentile95thPath = new Path();
		percentile97thPath = new Path();
		percentile99thPath = new Path();
		measuredPath = new Path();
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		gestureDetector = new GestureDetector(context, new GestureListener());
		// The third argument turns on flywheel mode, so a new fling made during a running one adds
		// to its speed.
		scroller = new Scroller(getContext(), null, true);
		animator = ValueAnimator.ofFloat(0.0f, 1.0f);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				onScrollFrame();
			}
		});

		chartType = ChartType.NONE;
		dataCursor = null;

		// graphics
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(secondaryColor);
		labelSize = 12.0f;
		labelPaint.setTextSize(dpToPx((int) labelSize));
		labelPaint.setTextAlign(Align.LEFT);
		labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		axisPaint.setColor(primaryColor);
		axisPaint.setStrokeWidth(dpToPx(2));
		axisPaint.setStyle(Paint.Style.STROKE);

		// Copies axisPaint, so minor tick marks keep the 2 dp stroke and are only fainter.
		gridPaint = new Paint(axisPaint);
		gridPaint.setColor(secondaryColor);
		gridPaint.setAlpha(75);

		// Fill style with the default zero stroke width, so grid lines are drawn as hairlines.
		mainGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mainGridPaint.setColor(primaryColor);
		mainGridPaint.setAlpha(50);

		fineGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fineGridPaint.setColor(secondaryColor);
		fineGridPaint.setAlpha(25);

		birthdayLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		birthdayLinePaint.setStrokeWidth(dpToPx(2));
		birthdayLinePaint.setStyle(Paint.Style.STROKE);
		birthdayLinePaint.setColor(secondaryColor);
		birthdayLinePaint.setAlpha(70);

		tickLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tickLabelPaint.setColor(labelColor = secondaryColor);
		labelTextSize = 12.0f;
		tickLabelPaint.setTextSize(dpToPx((int) labelTextSize));
		tickLabelPaint.setTextAlign(Align.CENTER);

		rightTickLabelPaint = new Paint(tickLabelPaint);
		rightTickLabelPaint.setTextAlign(Align.RIGHT);

		indicatorPaint = new Paint();
		indicatorPaint.setStyle(Paint.Style.FILL);
		// Fully transparent, so the corner indicator stays invisible until setPersonColor is
		// called.
		indicatorPaint.setColor(Color.parseColor("#00000000"));

		iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_nothing);
		iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		iconPaint.setAlpha(70);

		birthdayLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		birthdayLabelPaint.setColor(secondaryColor);
		birthdayLabelPaint.setTextSize(dpToPx(12));
		birthdayLabelPaint.setAlpha(85);

		infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		infoPaint.setColor(secondaryColor);
		infoTextSize = 12.0f;
		infoPaint.setTextAlign(Align.RIGHT);
		infoPaint.setTextSize(dpToPx((int) infoTextSize));

		greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		greenPaint.setColor(Color.parseColor("#229900"));
		greenPaint.setStrokeWidth(dpToPx(1));
		greenPaint.setStyle(Paint.Style.STROKE);

		// Copied while greenPaint still has a 1 dp stroke, so light green, orange and red curves
		// stay thin.
		lightGreenPaint = new Paint(greenPaint);
		lightGreenPaint.setColor(Color.parseColor("#669900"));

		orangePaint = new Paint(greenPaint);
		orangePaint.setColor(Color.parseColor("#aa6600"));

		redPaint = new Paint(greenPaint);
		redPaint.setColor(Color.parseColor("#990000"));

		// Widened only after the thin copies were made; the green median line and the two thick
		// paints copied next get 2 dp.
		greenPaint.setStrokeWidth(dpToPx(2));
		redThickPaint = new Paint(greenPaint);
		redThickPaint.setColor(Color.parseColor("#990000"));

		orangeThickPaint = new Paint(greenPaint);
		orangeThickPaint.setColor(Color.parseColor("#aa6600"));

		greenTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		greenTextPaint.setTextSize(dpToPx(8));
		greenTextPaint.setTextAlign(Align.LEFT);
		greenTextPaint.setColor(Color.parseColor("#229900"));

		lightGreenTextPaint = new Paint(greenTextPaint);
		lightGreenTextPaint.setColor(Color.parseColor("#669900"));

		orangeTextPaint = new Paint(greenTextPaint);
		orangeTextPaint.setColor(Color.parseColor("#aa6600"));

		redTextPaint = new Paint(greenTextPaint);
		redTextPaint.setColor(Color.parseColor("#990000"));

		measuredPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		measuredPathPaint.setColor(curveColor);
		// dpToPx returns whole pixels, so the 1.5 dp width is half of the rounded 3 dp value; at a
		// density of 2 that gives 6 / 2 = 3 px.
		measuredPathPaint.setStrokeWidth(dpToPx(3) / 2.0f);
		measuredPathPaint.setStyle(Paint.Style.STROKE);

		// Inherits STROKE style, so measured points are drawn as rings 2 dp thick.
		measuredPointPaint = new Paint(measuredPathPaint);
		measuredPointPaint.setStrokeWidth(dpToPx(2));
	}

	/**
	 * Stops a running fling.
	 */
	private void stopScroll() {
		// The animator keeps running until its next frame, when onScrollFrame sees the finished
		// scroller and cancels it; onScrollFinished switches the layer back to software.
		scroller.forceFinished(true);
		onScrollFinished();
	}

	private void onScrollFinished() {
		useSoftwareLayer();
	}

	/**
	 * Called once per animator frame. The scroller position is clamped again against the current
	 * zoom before the visible range is recomputed and a redraw is posted.
	 */
	private void onScrollFrame() {
		if (!scroller.isFinished()) {
			scroller.computeScrollOffset();
			offsetX = scroller.getCurrX();
			offsetY = scroller.getCurrY();
			clampOffset();
			updateVisibleRange();
			postInvalidate();
		}
		if (scroller.isFinished()) {
			// The scroller has finished, on this frame or before, so the frame source is stopped
			// and the layer reverted.
			animator.cancel();
			onScrollFinished();
		}
	}

	/**
	 * Skipped while the view is shown in a layout editor preview; the layer is always set on this
	 * view, whatever v is.
	 */
	private void setLayerToHW(View v) {
		if (!v.isInEditMode()) {
			setLayerType(LAYER_TYPE_HARDWARE, null);
		}
	}

	private void setLayerToSW(View v) {
		if (!v.isInEditMode()) {
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}
	}

	/*
	 * Make sure to call updateVisibleRange after this method to update the
	 * visible area of the plotting window
	 */
	private void clampOffset() {
		if (offsetX > 0)
			offsetX = 0;
		if (offsetY > 0)
			offsetY = 0;
		// The lower bound follows the zoomed plot width: with plotWidth 300 and zoom 2 it is 300 -
		// 600 = -300, so offsetX stays within [-300, 0]; at zoom 1 the bound is 0 and panning is
		// pinned.
		if (plotWidth - (zoom * plotWidth) > offsetX)
			offsetX = plotWidth - (zoom * plotWidth);
		if (plotHeight - (zoom * plotHeight) > offsetY)
			offsetY = plotHeight - (zoom * plotHeight);
	}

	/**
	 * Inverts the pixel mapping at the plot edges. Example: xDataSpan 24, plotWidth 300, zoom 2,
	 * offsetX -150 gives minVisibleX = 24 / 600 * 150 = 6 and maxVisibleX = 24 / 600 * 450 = 18
	 * months. The y bounds add yMin because the value axis starts there.
	 */
	private void updateVisibleRange() {
		minVisibleX = ((xDataSpan / (plotWidth * zoom)) * -1) * offsetX;
		maxVisibleX = (xDataSpan / (plotWidth * zoom)) * (plotWidth - offsetX);
		minVisibleY = ((yDataSpan / (plotHeight * zoom)) * -1) * offsetY + yMin;
		maxVisibleY = (yDataSpan / (plotHeight * zoom)) * (plotHeight - offsetY) + yMin;
	}

	private int dpToPx(int dp) {
		return DisplayUtils.toPixels(context, dp);
	}

	/**
	 * Walks the cursor rows from last to first and keeps those inside the chart's time window that
	 * have a positive value. It builds measuredPath through them, clipped to the plot rectangle,
	 * and draws a circle at each visible point. When a line start lies outside the plot, or a
	 * segment leaves it, the method returns at once and skips the remaining rows.
	 */
	private void drawMeasuredData(Canvas canvas) {
		measuredPath.reset();
		if (dataCursor != null && dataCursor.getCount() > 0) {
			boolean firstmove = true;
			dataCursor.moveToLast();
			long birthday = expectedBirthDay;
			// the axis of this standard starts four 30.4-day months before the expected birthday
			if (growthStandard == 2)
				birthday -= 10506240000L;
			float prevX = 0, prevY = 0;
			while (!dataCursor.isBeforeFirst()) {
				long dataTimeStamp = dataCursor.getLong(dataCursor.getColumnIndex("start"));
				// The window opens after the axis origin and spans xDataSpan + 1 months of 30.4
				// days, plus 30 ms. With xDataSpan 24 that is 25 * 30.4 = 760 days.
				if (dataTimeStamp > birthday
						&& dataTimeStamp < birthday + (xDataSpan + 1) * 30.4f * 24.0f * 60.0f * 60.0f * 1000.0f + 30) {
					// The long divisions truncate to whole days before the division by 30.4: a
					// reading 45 days and 20 hours after the origin counts as 45 / 30.4 ≈ 1.48
					// months.
					float months = (dataTimeStamp - birthday) / 1000l / 60l / 60l / 24l / 30.4f;
					// before the expected birthday the axis counts 28-day units from 112 days earlier
					if (growthStandard == 2 && dataTimeStamp <= expectedBirthDay)
						months = (dataTimeStamp - (expectedBirthDay - 9676800000L)) / 1000l / 60l
								/ 60l / 24l / 28.0f;
					double dataValue = 0d;
					switch (chartType) {
					case WEIGHT:
						// The weight column is divided by 1000 before the optional unit
						// conversion.
						dataValue = dataCursor.getDouble(dataCursor.getColumnIndex("weight")) / 1000.0;
						break;
					case HEIGHT:
						dataValue = dataCursor.getDouble(dataCursor.getColumnIndex("height"));
						break;
					case HEAD:
						dataValue = dataCursor.getDouble(dataCursor.getColumnIndex("head"));
						break;
					default:
						break;
					}
					// Uses the same conversion rule as buildPercentileCurve so points and curves
					// share units; the result passes through a float cast.
					if (convertWeight && chartType == ChartType.WEIGHT) {
						dataValue = (float) convertValue(dataValue);
					} else if (convertLengths && (chartType == ChartType.HEIGHT || chartType == ChartType.HEAD)) {
						dataValue = (float) convertValue(dataValue);
					}

					// Non-positive values are skipped completely and leave prevX and prevY
					// unchanged.
					if (dataValue > 0) {
						float xPos = months * xStepPx + offsetX;
						float yPos = (float) (yStepPx * dataValue - yStepPx * yMin + offsetY);

						// points left of or below the view area are not drawn
						if (months >= minVisibleX && dataValue >= minVisibleY) {
							boolean forceBreak = false;
							if (firstmove) {
								// A non-zero previous position means an earlier reading was passed
								// over for lying left of or below the view, so the line is started
								// from where that segment enters the plot.
								if (prevX != 0 && prevY != 0) {
									// the line comes from a skipped point: start it on the chart border
									float tempStartX = plotLeft;
									float tempStartY = plotBottom;
									// edgeY is the screen y at which the segment from the previous
									// point to this one crosses the plot's left edge. If that
									// falls below plotBottom, the start moves along the bottom
									// edge to where the segment crosses it instead.
									float edgeY = plotBottom - yPos + (prevY - yPos) / (prevX - xPos) * xPos;
									if (edgeY > plotBottom)
										tempStartX -= (tempStartX - (tempStartX + xPos)) / (edgeY - (plotBottom - yPos))
												* (edgeY - plotBottom);
									else
										tempStartY = edgeY;
									// The entry point lies beyond the right or top border, so
									// nothing from here on can be visible.
									if (tempStartX > plotRight || tempStartY < plotTop)
										return;
									measuredPath.moveTo(tempStartX, tempStartY);
									float tempEndX = plotLeft + xPos;
									float tempEndY = plotBottom - yPos;
									// The end lies right of the plot: y is interpolated at
									// plotRight, and forceBreak stops the walk after this segment.
									if (tempEndX > plotRight) {
										tempEndY = (plotBottom - yPos - (plotBottom - prevY))
												/ (plotLeft + xPos - (plotLeft + prevX)) * (plotRight - (plotLeft + prevX))
												+ (plotBottom - prevY);
										tempEndX = plotRight;
										forceBreak = true;
									}
									// The end lies above the plot: x is interpolated at plotTop,
									// again ending the walk.
									if (tempEndY < plotTop) {
										tempEndX = plotLeft + prevX + (plotLeft + xPos - (plotLeft + prevX))
												/ (plotBottom - yPos - (plotBottom - prevY)) * (plotTop - (plotBottom - prevY));
										tempEndY = plotTop;
										forceBreak = true;
									}
									measuredPath.lineTo(tempEndX, tempEndY);
								} else {
									// The first point with no predecessor starts the path only if
									// it lies inside the right and top borders.
									if (plotLeft + xPos > plotRight)
										return;
									if (plotBottom - yPos < plotTop)
										return;
									measuredPath.moveTo(plotLeft + xPos, plotBottom - yPos);
								}
								firstmove = false;
							} else {
								// Later points extend the path, with the same right and top
								// clipping as the first segment.
								float tempEndX = plotLeft + xPos;
								float tempEndY = plotBottom - yPos;
								if (tempEndX > plotRight) {
									tempEndY = plotBottom - prevY + (plotBottom - yPos - (plotBottom - prevY))
											/ (plotLeft + xPos - (plotLeft + prevX)) * (plotRight - (plotLeft + prevX));
									tempEndX = plotRight;
									forceBreak = true;
								}
								if (tempEndY < plotTop) {
									tempEndX = (plotLeft + xPos - (plotLeft + prevX))
											/ (plotBottom - yPos - (plotBottom - prevY)) * (plotTop - (plotBottom - prevY))
											+ (plotLeft + prevX);
									tempEndY = plotTop;
									forceBreak = true;
								}
								measuredPath.lineTo(tempEndX, tempEndY);
							}
							// the line has left the view area
							if (forceBreak)
								return;
							// The radius equals zoom in pixels, 1 at normal scale up to 5 at full
							// zoom; a point whose segment was clipped gets no circle because of
							// the return above.
							canvas.drawCircle(plotLeft + xPos, plotBottom - yPos, zoom, measuredPointPaint);
						}
						// Updated for every positive reading in the time window, visible or not,
						// so the first visible point can be joined back to the one before it.
						prevY = yPos;
						prevX = xPos;
					}
				}
				dataCursor.moveToPrevious();
			}
		}

	}

	/**
	 * Row i is placed at i / 2 months, so row 5 is 2.5 months. Rows outside the visible x or y
	 * range are skipped, and the path joins the remaining rows with straight lines. The label
	 * anchor follows the last visible point. posY starts at -200, above the view, so a curve with
	 * no visible row puts its label off-screen.
	 */
	private void buildPercentileCurve(Path percentilePath, ChartPoint percentilePosition, int percentileChartColumn) {
		percentilePath.reset();
		boolean firstCurve = true;
		percentilePosition.posY = -200;
		for (int ageMonths = 0; ageMonths < growthData.length; ageMonths++) {
			float months = ageMonths / 2.0f;
			if (months < minVisibleX)
				continue;
			if (months > maxVisibleX)
				continue;
			// only the part of the curve inside the view area is built
			double dataValue = growthData[ageMonths][percentileChartColumn];
			if (convertWeight && chartType == ChartType.WEIGHT) {
				dataValue = convertValue(dataValue);
			} else if (convertLengths && (chartType == ChartType.HEIGHT || chartType == ChartType.HEAD)) {
				dataValue = convertValue(dataValue);
			}
			if (dataValue < minVisibleY)
				continue;
			if (dataValue > maxVisibleY)
				continue;
			float xPos = months * xStepPx + offsetX;
			float yPos = (float) (yStepPx * dataValue - yStepPx * yMin + offsetY);
			if (firstCurve) {
				percentilePath.moveTo(plotLeft + xPos, plotBottom - yPos);
				firstCurve = false;
			} else {
				percentilePath.lineTo(plotLeft + xPos, plotBottom - yPos);
			}
			percentilePosition.posY = plotBottom - yPos;
			percentilePosition.posX = plotLeft + xPos;
			// Near the right border, within one month step, the label sits 5 dp right of the plot
			// at the curve's height; otherwise it stays at the point's x, 6 dp above plotTop.
			if (percentilePosition.posX >= plotRight - xStepPx)
				percentilePosition.posX = plotRight + dpToPx(5);
			else
				percentilePosition.posY = plotTop - dpToPx(6);
		}
	}

	/**
	 * Fills the slots that drawPercentileCurves draws for the same standard, taking each column
	 * from the ordinal of the matching enum constant. Slots a standard does not use keep old
	 * contents but are never drawn for it.
	 */
	private void buildAllPercentileCurves() {
		if (growthStandard == 1) {
			buildPercentileCurve(percentile3rdPath, label3rdPos,
					GrowthPercentileSetA.GrowthPercentile3rd.ordinal());
			buildPercentileCurve(percentile5thPath, label5thPos,
					GrowthPercentileSetA.GrowthPercentile5th.ordinal());
			buildPercentileCurve(percentile10thPath, label10thPos,
					GrowthPercentileSetA.GrowthPercentile10th.ordinal());
			buildPercentileCurve(percentile25thPath, label25thPos,
					GrowthPercentileSetA.GrowthPercentile25th.ordinal());
			buildPercentileCurve(percentile50thPath, label50thPos,
					GrowthPercentileSetA.GrowthPercentile50th.ordinal());
			buildPercentileCurve(percentile75thPath, label75thPos,
					GrowthPercentileSetA.GrowthPercentile75th.ordinal());
			buildPercentileCurve(percentile90thPath, label90thPos,
					GrowthPercentileSetA.GrowthPercentile90th.ordinal());
			buildPercentileCurve(percentile95thPath, label95thPos,
					GrowthPercentileSetA.GrowthPercentile95th.ordinal());
			buildPercentileCurve(percentile97thPath, label97thPos,
					GrowthPercentileSetA.GrowthPercentile97th.ordinal());
		}
		if (growthStandard == 2) {
			buildPercentileCurve(percentile1stPath, label1stPos,
					GrowthPercentileSetB.GrowthPercentile1st.ordinal());
			buildPercentileCurve(percentile10thPath, label10thPos,
					GrowthPercentileSetB.GrowthPercentile10th.ordinal());
			buildPercentileCurve(percentile25thPath, label25thPos,
					GrowthPercentileSetB.GrowthPercentile25th.ordinal());
			buildPercentileCurve(percentile50thPath, label50thPos,
					GrowthPercentileSetB.GrowthPercentile50th.ordinal());
			buildPercentileCurve(percentile75thPath, label75thPos,
					GrowthPercentileSetB.GrowthPercentile75th.ordinal());
			buildPercentileCurve(percentile90thPath, label90thPos,
					GrowthPercentileSetB.GrowthPercentile90th.ordinal());
			buildPercentileCurve(percentile99thPath, label99thPos,
					GrowthPercentileSetB.GrowthPercentile99th.ordinal());
		}
		if (growthStandard == 0) {
			buildPercentileCurve(percentile1stPath, label1stPos,
					GrowthPercentileSetC.GrowthPercentile1st.ordinal());
			buildPercentileCurve(percentile3rdPath, label3rdPos,
					GrowthPercentileSetC.GrowthPercentile3rd.ordinal());
			buildPercentileCurve(percentile5thPath, label5thPos,
					GrowthPercentileSetC.GrowthPercentile5th.ordinal());
			buildPercentileCurve(percentile10thPath, label10thPos,
					GrowthPercentileSetC.GrowthPercentile10th.ordinal());
			buildPercentileCurve(percentile15thPath, label15thPos,
					GrowthPercentileSetC.GrowthPercentile15th.ordinal());
			buildPercentileCurve(percentile25thPath, label25thPos,
					GrowthPercentileSetC.GrowthPercentile25th.ordinal());
			buildPercentileCurve(percentile50thPath, label50thPos,
					GrowthPercentileSetC.GrowthPercentile50th.ordinal());
			buildPercentileCurve(percentile75thPath, label75thPos,
					GrowthPercentileSetC.GrowthPercentile75th.ordinal());
			buildPercentileCurve(percentile85thPath, label85thPos,
					GrowthPercentileSetC.GrowthPercentile85th.ordinal());
			buildPercentileCurve(percentile90thPath, label90thPos,
					GrowthPercentileSetC.GrowthPercentile90th.ordinal());
			buildPercentileCurve(percentile95thPath, label95thPos,
					GrowthPercentileSetC.GrowthPercentile95th.ordinal());
			buildPercentileCurve(percentile97thPath, label97thPos,
					GrowthPercentileSetC.GrowthPercentile97th.ordinal());
			buildPercentileCurve(percentile99thPath, label99thPos,
					GrowthPercentileSetC.GrowthPercentile99th.ordinal());
		}

	}

	/**
	 * Circle in the corner square left of the y axis and below the x axis, in the colour set by
	 * setPersonColor.
	 */
	private void drawIndicator(Canvas canvas) {
		canvas.drawCircle(indicatorX, indicatorY, indicatorRadius, indicatorPaint);
	}

	/**
	 * Rebuilds both axis titles and redraws; title widths and positions keep the values measured
	 * in onSizeChanged.
	 */
	public void updateLabels() {
		yAxisTitle = buildChartTitle(chartType);
		xAxisTitle = context.getString(R.string.age) + " (" + context.getString(R.string.months) + ")";
		invalidate();
	}

	/**
	 * None of these setters trigger a redraw. Conversion flags reach yMin and yMax only at the
	 * next onSizeChanged, but they reach curves and points at the next draw.
	 */
	public void setShowCurves(boolean showCurves) {
		this.showCurves = showCurves;
	}

	public void setConvertLengths(boolean convertLengths) {
		this.convertLengths = convertLengths;
	}

	public void setConvertWeight(boolean convertWeight) {
		this.convertWeight = convertWeight;
	}

	public void useHardwareLayer() {
		setLayerToHW(this);
	}

	/**
	 * Order per frame: step sizes, titles, horizontal grid, icon and info text, then curves and
	 * data, then the axes drawn over them, then the vertical grid.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Pixels per month and per unit at the current zoom: plotWidth 300, xDataSpan 24, zoom 2
		// gives 25 px per month.
		xStepPx = plotWidth / xDataSpan * zoom;
		yStepPx = plotHeight / yDataSpan * zoom;
		// offsetX is never positive, so the remainder lies in (-step, 0] and the result in [0,
		// step). With step 25 and offsetX -60: -10 + 25 = 15, so the first vertical line sits 15
		// px right of plotLeft.
		gridOffsetX = offsetX % xStepPx + xStepPx;
		if (gridOffsetX >= xStepPx)
			gridOffsetX -= xStepPx;
		gridOffsetY = offsetY % yStepPx + yStepPx;
		if (gridOffsetY >= yStepPx)
			gridOffsetY -= yStepPx;

		canvas.save();
		// The pivot puts rotated point (x, y) at screen (y, (W + H) / 2 - x). With W 400, H 600
		// and a 100 px title, x = 150 lands at screen y 350, so the title runs upward, centred on
		// the content height.
		canvas.rotate(-90, (maxDimension + minDimension) / 4, (maxDimension + minDimension) / 4);
		canvas.drawText(yAxisTitle, yTitleX, yTitleY, labelPaint);
		canvas.restore();

		canvas.drawText(xAxisTitle, xTitleX, xTitleY, labelPaint);
		// tickLimit is the value of the first horizontal line. With yMin 2, yStepPx 20 and offsetY
		// -50 it is 2 + 2 + 1 = 5; that line sits 10 px above plotBottom, where 20 * (5 - 2) - 50
		// = 10.
		int tickLimit = 0;
		if (offsetY == 0)
			tickLimit = (int) yMin;
		else
			tickLimit = (int) yMin + (int) Math.abs(offsetY / yStepPx) + 1;

		// Only every n-th line is labelled, so labels stay at least labelTextSize dp apart: 36 px
		// spacing over a 20 px step gives 2, labelling even values only.
		int yTicks = (int) Math.ceil(yTickSpacing / yStepPx);

		// Each horizontal line is one whole value unit above the previous one.
		for (float yPos = plotBottom - gridOffsetY; yPos >= plotTop; yPos -= yStepPx) {
			if (tickLimit % yTicks == 0) {
				canvas.drawText(Integer.toString(tickLimit), plotLeft - dpToPx(6), yPos + dpToPx(4), rightTickLabelPaint);
				canvas.drawLine(plotLeft, yPos, plotLeft - dpToPx(4), yPos, axisPaint);
				canvas.drawLine(plotLeft, yPos, plotRight, yPos, mainGridPaint);
			} else {
				canvas.drawLine(plotLeft, yPos, plotLeft - dpToPx(4), yPos, gridPaint);
				canvas.drawLine(plotLeft, yPos, plotRight, yPos, fineGridPaint);
			}
			tickLimit++;
		}

		canvas.drawBitmap(iconBitmap, plotLeft + dpToPx(6), plotTop + dpToPx(6), iconPaint);
		canvas.drawText(infoText, plotRight, plotBottom - dpToPx(6), infoPaint);
		if (showCurves) {
			drawIndicator(canvas);
			buildAllPercentileCurves();
			drawPercentileCurves(canvas);
			drawMeasuredData(canvas);
			drawMeasuredPath(canvas);
		}
		canvas.drawLine(plotLeft, plotBottom, plotLeft, plotTop, axisPaint);
		canvas.drawLine(plotLeft, plotBottom, plotRight, plotBottom, axisPaint);

		if (offsetX == 0)
			tickLimit = 0;
		else
			tickLimit = (int) Math.abs(offsetX / xStepPx) + 1;

		// Labels every n-th month so that two-digit labels, measured as the width of "00", do not
		// overlap.
		int labelWidthTicks = (int) Math.ceil(labelWidth / xStepPx);
		// The extra pixel lets a line falling on or just past plotRight still be drawn.
		for (float xPos = plotLeft + gridOffsetX; xPos <= plotRight + 1; xPos += xStepPx) {
			if (tickLimit % labelWidthTicks == 0) {
				canvas.drawLine(xPos, plotBottom, xPos, plotBottom + dpToPx(4), axisPaint);
				if (growthStandard == 2 && tickLimit == 4) { // expected birthday gets a separate line
					canvas.drawLine(xPos, plotBottom, xPos, plotTop, birthdayLinePaint);
					canvas.drawText(context.getString(R.string.expbirthday), xPos + dpToPx(12), plotTop + dpToPx(14),
							birthdayLabelPaint);
				} else {
					canvas.drawLine(xPos, plotBottom, xPos, plotTop, mainGridPaint);
				}
				if (growthStandard == 2) { // expected birthday is the 0th tick
					canvas.drawText(Integer.toString(tickLimit - 4), xPos, plotBottom + dpToPx(14),
							tickLabelPaint);
				} else {
					canvas.drawText(Integer.toString(tickLimit), xPos, plotBottom + dpToPx(14), tickLabelPaint);
				}
			} else {
				canvas.drawLine(xPos, plotBottom, xPos, plotBottom + dpToPx(4), gridPaint);
				canvas.drawLine(xPos, plotBottom, xPos, plotTop, fineGridPaint);
			}
			tickLimit++;
		}
	}

	/**
	 * Computes the plot rectangle, value range, titles and indicator. It reads growthData,
	 * growthStandard, chartType, the conversion flags, unitResId and infoText, so later changes to
	 * them need a new size change.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float hPadding = getPaddingLeft() + getPaddingRight();
		float vPadding = getPaddingTop() + getPaddingBottom();
		contentWidth = w - (hPadding);
		contentHeight = h - (vPadding);
		minDimension = Math.min(contentWidth, contentHeight);
		maxDimension = Math.max(contentWidth, contentHeight);
		landscape = (contentWidth > contentHeight);

		// drawing area inset by 36 dp from left and bottom and 24 from top and
		// right
		plotLeft = dpToPx(36);
		plotBottom = contentHeight - dpToPx(36);
		plotTop = dpToPx(24);
		plotRight = contentWidth - dpToPx(24);
		plotWidth = Math.abs(plotRight - plotLeft);
		plotHeight = Math.abs(plotTop - plotBottom);

		// value range from the outermost percentile curves
		xDataSpan = growthData.length / 2;
		// Range from the outermost curves: a lowest first-row value of 2.5 gives rint(2.25) = 2,
		// and a highest last-row value of 17.0 gives rint(17.85) = 18, a span of 16. Any standard
		// other than 1 or 2 uses the SetC columns.
		if (growthStandard == 1) {
			yMax = (float) Math.rint(growthData[growthData.length - 1][GrowthPercentileSetA.GrowthPercentile97th
					.ordinal()] * 1.05);
			yMin = (float) Math.rint(growthData[0][GrowthPercentileSetA.GrowthPercentile3rd.ordinal()] * 0.9);
			yDataSpan = yMax - yMin;
		} else if (growthStandard == 2) {
			yMax = (float) Math.rint(growthData[growthData.length - 1][GrowthPercentileSetB.GrowthPercentile99th
					.ordinal()] * 1.05);
			yMin = (float) Math.rint(growthData[0][GrowthPercentileSetB.GrowthPercentile1st.ordinal()] * 0.9);
			yDataSpan = yMax - yMin;
		} else {
			yMax = (float) Math.rint(growthData[growthData.length - 1][GrowthPercentileSetC.GrowthPercentile99th
					.ordinal()] * 1.05);
			yMin = (float) Math.rint(growthData[0][GrowthPercentileSetC.GrowthPercentile1st.ordinal()] * 0.9);
			yDataSpan = yMax - yMin;
		}

		// Converted bounds are rounded to whole numbers, so the one-unit grid starts on an
		// integer.
		if (convertWeight && chartType == ChartType.WEIGHT) {
			yMin = Math.round(convertValue(yMin));
			yMax = Math.round(convertValue(yMax));
			yDataSpan = yMax - yMin;
		} else if (convertLengths && (chartType == ChartType.HEIGHT || chartType == ChartType.HEAD)) {
			yMin = Math.round(convertValue(yMin));
			yMax = Math.round(convertValue(yMax));
			yDataSpan = yMax - yMin;
		}
		labelWidth = tickLabelPaint.measureText("00");
		yTickSpacing = dpToPx((int) labelTextSize);

		yAxisTitle = buildChartTitle(chartType);
		yTitleWidth = labelPaint.measureText(yAxisTitle);
		yTitleY = dpToPx((int) labelSize + 2);
		yTitleX = (contentWidth - yTitleWidth) / 2;

		xAxisTitle = context.getString(R.string.age) + " (" + context.getString(R.string.months) + ")";
		xTitleWidth = labelPaint.measureText(xAxisTitle);
		xTitleY = contentHeight - dpToPx(8);
		xTitleX = (contentWidth - xTitleWidth) / 2;

		updateVisibleRange();
		// Shrinks an info text that is too wide: if it measures 960 px at size 48 and plotWidth is
		// 250, the new size is 48 * 240 / 960 = 12.
		if (infoPaint.measureText(infoText) >= plotWidth) {
			infoPaint.setTextSize(48.0f);
			Rect bounds = new Rect();
			infoPaint.getTextBounds(infoText, 0, infoText.length(), bounds);
			float newSize = (48.0f * (plotWidth - 10) / bounds.width());
			infoPaint.setTextSize(newSize);
		}

		// left-bottom indicator
		float indicatorSize = plotLeft;
		indicatorRadius = indicatorSize / 5;
		indicatorX = indicatorSize / 2;
		indicatorY = plotBottom + indicatorX;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// unused
	}

	/**
	 * Claims any event headed for a child, so all touches end up in onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	/**
	 * Both detectors see every event before panning is handled. Every event is consumed, and each
	 * one also decides whether the parent may intercept the rest of the gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		float dX = 0, dY = 0;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// not scaling
			if (scaling)
				break;
			float x = event.getX();
			float y = event.getY();

			lastTouchX = x;
			lastTouchY = y;

			// Captured at the start of a gesture, so later moves know whether the pan began at a
			// border.
			if (offsetX >= 0) {
				atLeftEdge = true;
			} else
				atLeftEdge = false;

			// Rounded up so a float offset that has just reached the lower bound still counts as
			// the right edge.
			if (offsetX <= Math.ceil(plotWidth - (zoom * plotWidth)))
				atRightEdge = true;
			else
				atRightEdge = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (scaling) {
				break;
			}

			x = event.getX();
			y = event.getY();
			dX = x - lastTouchX;
			dY = y - lastTouchY;
			offsetX += dX;
			// yPos grows upward while screen y grows downward, so dragging the finger down lowers
			// offsetY and moves the data down with it.
			offsetY -= dY;
			clampOffset();
			updateVisibleRange();
			lastTouchX = x;
			lastTouchY = y;
			invalidate();
			break;
		}

		// && binds tighter than ||: the parent may take the gesture at zoom 1 at all times, or
		// when a rightward drag continues past the left edge.
		if (zoom <= 1 || atLeftEdge && offsetX >= 0 && dX > 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
			getParent().requestDisallowInterceptTouchEvent(false);
			return true;
		}

		if (atRightEdge) {
			if (offsetX <= (plotWidth - (zoom * plotWidth)) && dX < 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
				getParent().requestDisallowInterceptTouchEvent(false);
				return true;
			}
		}

		// In every other case the chart keeps the gesture.
		getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Switches to a hardware layer on each touch down; if a fling was running, stopScroll
			// then switches back to software.
			useHardwareLayer();
			if (!scroller.isFinished()) {
				stopScroll();
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!scaling) {
				// Fling bounds match clampOffset. The y velocity is negated for the same reason as
				// in panning, and the animator runs as long as the fling so its frames cover it.
				scroller.fling((int) offsetX, (int) offsetY, (int) velocityX, -(int) velocityY, (int) Math.rint(plotWidth - (zoom * plotWidth)), 0,
						(int) (plotHeight - (zoom * plotHeight)), 0);
				animator.setDuration(scroller.getDuration());
				animator.start();
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Consumes scroll gestures without acting, because panning is done in onTouchEvent.
			return true;
		}
	}

	/**
	 * Keeps the data point at the view centre fixed while zooming.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private float focusDataX, focusDataY;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// limit zoom to x5 and no zoom under original scale
			zoom *= detector.getScaleFactor();
			zoom = Math.max(1.0f, Math.min(zoom, 5.0f));
			// Example: plotWidth 300, xDataSpan 24, zoom 1 and offset 0 give focusDataX 12; at
			// zoom 2 offsetX = 300 * (0.5 - 1) = -150, showing months 6 to 18 around 12.
			// focusDataY is measured from yMin.
			offsetX = (float) (plotWidth * (0.5f - ((zoom * focusDataX) / xDataSpan)));
			offsetY = (float) (plotHeight * (0.5f - ((zoom * focusDataY) / yDataSpan)));
			clampOffset();
			updateVisibleRange();

			invalidate();
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// data coordinates of the view centre before zooming
			focusDataX = xDataSpan / (plotWidth * zoom) * (plotWidth / 2 - offsetX);
			focusDataY = yDataSpan / (plotHeight * zoom) * (plotHeight / 2 - offsetY);
			scaling = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			scaling = false;
			clampOffset();
			updateVisibleRange();
		}
	}

	/**
	 * Also reloads the corner icon. The y range and title change only at the next onSizeChanged,
	 * or through updateLabels for the title.
	 */
	public void setChartType(ChartType chartType) {
		this.chartType = chartType;
		iconBitmap = loadChartIcon(chartType);
	}

	/**
	 * Read on every draw that has showCurves set; it needs "start", "weight", "height" and "head"
	 * columns.
	 */
	public void setCursor(Cursor cursor) {
		dataCursor = cursor;
	}

	public void setExpectedBirthDay(long expectedBirthDay) {
		this.expectedBirthDay = expectedBirthDay;
	}

	/**
	 * Must be set before the first size change, because onSizeChanged reads its length and end
	 * rows.
	 */
	public void setGrowthData(Double[][] growthData) {
		this.growthData = growthData;
	}

	public void setGrowthStandard(int growthStandard) {
		this.growthStandard = growthStandard;
	}

	/**
	 * Shrinking to fit happens only in onSizeChanged.
	 */
	public void setInfoText(String infoText) {
		this.infoText = infoText;
	}

	/**
	 * Colours the corner indicator, which is drawn only when showCurves is set.
	 */
	public void setPersonColor(int color) {
		indicatorPaint.setColor(color);
	}

	public void setUnitText(int unitResId) {
		this.unitResId = unitResId;
	}

	public void useSoftwareLayer() {
		setLayerToSW(this);
	}
}
