/*
 * Draws a small legend key for an axis chart: a line through the view's centre, broken around a
 * symbol drawn at the centre. configure and setLegendSymbol store the chart type, symbol shape,
 * line style and colour resource. updatePaints then turns these into paint colour and fill,
 * computeLayout builds sizes and the line path from the current width and height, and invalidate
 * asks for onDraw. onSizeChanged reruns computeLayout with the new size, so the geometry follows
 * the latest size while the styling follows the latest configuration.
 */
package cz.ixvofen.axischart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import xa.ChartType;
import xa.LegendSymbol;
import xa.LineStyle;
import xa.SymbolShape;

public final class AxisChartLegendSymbolView extends View
{
    /**
     * Kept so colorRes can be turned into a colour each time the paints are updated.
     */
    private Context context;

    /**
     * View size in pixels, copied from onSizeChanged; both stay 0 until the first layout, so
     * configuring earlier gives zero-sized geometry until onSizeChanged recomputes it.
     */
    private float width;
    private float height;

    private float startX;
    private float centerX;
    private float endX;
    private float startY;
    private float centerY;
    private float endY;

    /**
     * Outer symbol radius, the radius of an outlined symbol's stroke centre line, and the stroke
     * width, all set together in computeLayout.
     */
    private float radius;
    private float innerRadius;
    private float strokeWidth;
    /**
     * True when the view is wider than tall, so the line runs left to right; otherwise it runs top
     * to bottom.
     */
    private boolean horizontal = true;

    private ChartType chartType = ChartType.COLUMN;
    private SymbolShape symbolShape = SymbolShape.DOT;
    private LineStyle lineStyle = LineStyle.SOLID;
    /**
     * A colour resource id, not a colour value; it goes through ContextCompat.getColor before
     * reaching the paints.
     */
    private int colorRes = android.R.color.black;

    Paint linePaint;
    Paint symbolPaint;

    Path linePath;

    public AxisChartLegendSymbolView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    /**
     * Draws the symbol centred on cx, cy. Filled shapes use radius as their half-size. Outlined
     * shapes use radiusIn, the centre of their stroke, so the stroke stays within about radius
     * instead of spilling past it. A shape with no case here, such as NONE, draws nothing.
     */
    private void drawSymbol(Canvas canvas,
                            float cx,
                            float cy,
                            float radius,
                            float radiusIn,
                            Paint symbolPaint,
                            SymbolShape symbol)
    {
        // outlined variants adjust the radius and fall through to the filled shape
        switch (symbol) {
            case CIRCLE:
                // Example: radius 6 and stroke 2 give radiusIn 5, so the circle's centre line sits
                // at 4 and its stroke covers 3 to 5, one pixel inside the filled dot's edge.
                radius = radiusIn - 1;
            case DOT:
                canvas.drawCircle(cx, cy, radius, symbolPaint);
                break;
            case SQUARE_OUT:
                radius = radiusIn;
            case SQUARE:
                canvas.drawRect(cx-radius, cy-radius, cx+radius, cy+radius, symbolPaint);
                break;
            case DIAMOND_OUT:
                radius = radiusIn - 1;
            case DIAMOND:
                Path diamond = new Path();
                diamond.moveTo(cx, cy-radius); // top
                diamond.lineTo(cx+radius, cy); // right
                diamond.lineTo(cx, cy+radius); // bottom
                diamond.lineTo(cx-radius, cy); // left
                // Going over the top-to-right edge a second time makes the top corner a stroke
                // join rather than two open ends, which shows when the diamond is outlined.
                diamond.lineTo(cx, cy-radius); // top
                diamond.lineTo(cx+radius, cy); // right
                canvas.drawPath(diamond, symbolPaint);
                break;
            case TRIANGLE_UP_OUT:
                radius = radiusIn;
            case TRIANGLE_UP:
                Path triangleUp = new Path();
                triangleUp.moveTo(cx, cy-radius); // top
                triangleUp.lineTo(cx+radius, cy+radius); // bottom-right
                triangleUp.lineTo(cx-radius, cy+radius); // bottom-left
                triangleUp.lineTo(cx, cy-radius); // top
                canvas.drawPath(triangleUp, symbolPaint);
                break;
            case TRIANGLE_DOWN_OUT:
                radius = radiusIn;
            case TRIANGLE_DOWN:
                Path triangleDown = new Path();
                triangleDown.moveTo(cx, cy+radius); // bottom
                triangleDown.lineTo(cx+radius, cy-radius); // top-right
                triangleDown.lineTo(cx-radius, cy-radius); // top-left
                triangleDown.lineTo(cx, cy+radius); // bottom
                canvas.drawPath(triangleDown, symbolPaint);
                break;
            default:
                break;
        }
    }

    private void initPaints()
    {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        symbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        updatePaints();
    }

    private void updatePaints()
    {
        linePaint.setColor(ContextCompat.getColor(context, colorRes));
        linePaint.setStyle(Paint.Style.STROKE);

        symbolPaint.setColor(ContextCompat.getColor(context, colorRes));
        symbolPaint.setStyle(Paint.Style.STROKE);

        // Column charts and the filled shapes get FILL; CIRCLE and the _OUT shapes keep STROKE and
        // draw as outlines.
        if (chartType == ChartType.COLUMN || symbolShape == SymbolShape.DOT || symbolShape == SymbolShape.SQUARE || symbolShape == SymbolShape.DIAMOND || symbolShape == SymbolShape.TRIANGLE_UP || symbolShape == SymbolShape.TRIANGLE_DOWN) {
            symbolPaint.setStyle(Paint.Style.FILL);
        }

        // A column legend always shows a filled square with no line, whatever shape and style were
        // configured; the fill check above already covers COLUMN.
        if (chartType == ChartType.COLUMN) {
            symbolShape = SymbolShape.SQUARE;
            lineStyle = LineStyle.NONE;
        }
    }

    private void computeLayout()
    {
        // Example: a 30 by 12 view gives radius 6, strokeWidth 2 and innerRadius 5, so an outlined
        // stroke's outer edge reaches 6, matching a filled shape.
        radius = Math.min(width, height) / 2;
        strokeWidth = radius / 3;
        innerRadius = radius - strokeWidth / 2;

        linePaint.setStrokeWidth(strokeWidth);
        // The line paint follows the configured style, while the symbol outline is always set to
        // SOLID so it does not take on the line's style.
        PaintHelper.applyLineStyle(linePaint, lineStyle);

        symbolPaint.setStrokeWidth(strokeWidth);
        PaintHelper.applyLineStyle(symbolPaint, LineStyle.SOLID);

        startX = 0;
        // Centres use size minus one: for width 30, centerX is 14.5 and endX is 29.
        centerX = (width-1) / 2;
        endX = width-1;

        startY = 0;
        centerY = (height-1) / 2;
        endY = height-1;

        horizontal = height < width;

        // A fresh path each time, so no segments from an earlier size or shape remain.
        linePath = new Path();

        // The line stops radius short of the centre on each side, leaving a gap as wide as the
        // symbol; in the 30 by 12 example it runs 0 to 8.5 and 20.5 to 29 at y 5.5.
        if (horizontal) {
            linePath.moveTo(startX, centerY);
            linePath.lineTo(centerX-radius, centerY);
            // With no symbol the moveTo is skipped, so the next lineTo continues from the gap's
            // near edge and the line runs unbroken across the centre.
            if (symbolShape != SymbolShape.NONE) {
                linePath.moveTo(centerX+radius, centerY);
            }
            linePath.lineTo(endX, centerY);
        } else {
            linePath.moveTo(centerX, startY);
            linePath.lineTo(centerX, centerY-radius);
            if (symbolShape != SymbolShape.NONE) {
                linePath.moveTo(centerX, centerY+radius);
            }
            linePath.lineTo(centerX, endY);
        }
    }

    public void configure(ChartType chartType,
                          SymbolShape symbol,
                          LineStyle lineStyle,
                          int colorRes)
    {
        this.chartType = chartType;
        this.symbolShape = symbol;
        this.lineStyle = lineStyle;
        this.colorRes = colorRes;
        // updatePaints must come before computeLayout because a COLUMN chart type rewrites
        // symbolShape and lineStyle, which computeLayout uses for the line style and the gap.
        updatePaints();
        computeLayout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawPath(linePath, linePaint);
        // The line is drawn first so the symbol paints over it.
        drawSymbol(canvas, centerX, centerY, radius, innerRadius, symbolPaint, symbolShape);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stored as floats so the layout maths, such as (width-1)/2, keeps its fraction.
        width = w;
        height = h;
        computeLayout();
    }

    /**
     * Same steps as configure, with the values read from a LegendSymbol.
     */
    public void setLegendSymbol(LegendSymbol symbol)
    {
        this.chartType = symbol.chartType;
        this.symbolShape = symbol.symbolShape;
        this.lineStyle = symbol.lineStyle;
        this.colorRes = symbol.colorRes;
        updatePaints();
        computeLayout();
        invalidate();
    }
}
