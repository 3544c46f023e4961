package cz.ixvofen.pagedotsview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dotsattrs.PageDotsStyleables;

/**
 * A row or column of ImageView dots, one per page. The selected dot uses selectedDrawable at full
 * scale; the others use normalDrawable at unselectedScale. Flings select the next or previous dot.
 */
public class PageDots extends LinearLayout {

    /**
     * Must come from the dots_count attribute, or construction throws.
     */
    private int dotsCount = 1; // the current number of indicator
    /**
     * 0 is centre, 1 is start (top when vertical), 2 is end (bottom when vertical).
     */
    private int dotsAlignment = 0; // the current alignment of indicator
    /**
     * 0 is horizontal, 1 is vertical.
     */
    private int dotsOrientation = 0; // the current orientation of indicator
    private float dotsMargin = 0f; // the current margin between each indicator
    /**
     * A value of 0 makes onLayout size the dots from the view's content area.
     */
    private float dotsSize = 0f; // the current size of indicator
    /**
     * Capped at 1 so unselected dots are never larger than the selected one. There is no lower
     * bound.
     */
    private float unselectedScale = 0.5f; // the scale of unselected indicator
    private int dotsColor = Color.parseColor("#FFFFFFFF"); // the current color of indicator
    private int dotsSelectedColor = Color.parseColor("#FFFFFFFF"); // the current selected color of indicator
    /**
     * 1 gives a square, any other value an oval.
     */
    private int dotsShape = 0; // the shape of indicator
    private int animationDuration = 300; // the duration of the animation
    private int selectedDotIndex = 0; // the current selected indicator

    private Drawable normalDrawable; // the drawable used for indicator for normal state
    private Drawable selectedDrawable; // the drawable used for indicator for selected state

    ShapeDrawable defaultDot; // the default shape drawable of normal indicator
    ShapeDrawable defaultSelectedDot; // the default shape drawable of selected indicator

    private boolean layoutPending = false;
    private boolean attached = false;

    GestureDetector gestureDetector;

    private int width;

    private int height;

    private int paddingTop;

    private int paddingBottom;

    private int paddingRight;

    private int paddingLeft;

    /**
     * This function is called to create a dot
     *
     * @param dotShape    the shape of indicator which is used to create a normal or selected dot
     * @param dotsColor   the color of indicator which is used to create a normal or selected dot
     * @return ShapeDrawable the corresponding dot
     */
    private ShapeDrawable createDot(int dotShape, int dotsColor) {
        // Reads dotsSize, so the size attribute must be loaded before any dot is created. Zero
        // padding lets the shape fill its bounds.
        ShapeDrawable shape;

        // create the shape according to the style
        switch (dotShape) {
            case 1:
                shape = new ShapeDrawable(new RectShape());
                break;
            default:
                shape = new ShapeDrawable(new OvalShape());
                break;
        }

        // set the color of this shape
        shape.getPaint().setColor(dotsColor);

        // set the size
        shape.setIntrinsicHeight((int) dotsSize);
        shape.setIntrinsicWidth((int) dotsSize);

        // set a default padding
        shape.setPadding(new Rect());

        return shape;
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, PageDotsStyleables.PAGE_DOTS_STYLEABLE, defStyle, 0);

        // initialize the number of indicator
        if (a.hasValue(PageDotsStyleables.DOTS_COUNT)) {
            dotsCount = a.getInteger(PageDotsStyleables.DOTS_COUNT, 1);
        } else {
            throw new RuntimeException(getContext().toString()
                    + " dots_count must be defined within PageDots view");
        }

        // initialize the alignment of indicator
        dotsAlignment = a.getInteger(PageDotsStyleables.DOTS_ALIGNMENT, 0);

        // initialize the orientation of indicator
        dotsOrientation = a.getInteger(PageDotsStyleables.DOTS_ORIENTATION, 0);

        // initialize the margin between each indicator
        dotsMargin = a.getDimension(PageDotsStyleables.DOTS_MARGIN, dotsMargin);

        // initialize the size of indicator
        dotsSize = a.getDimension(PageDotsStyleables.DOTS_SIZE, dotsSize);

        // initialize the scale of unselected indicator
        unselectedScale = a.getFloat(PageDotsStyleables.UNSELECTED_SCALE, unselectedScale);
        if (unselectedScale > 1f) {
            unselectedScale = 1f;
        }

        // initialize the color of indicator
        dotsColor = a.getColor(PageDotsStyleables.DOTS_COLOR, dotsColor);

        // initialize the selected color of indicator
        dotsSelectedColor = a.getColor(PageDotsStyleables.DOTS_SELECTED_COLOR, dotsColor);

        // initialize the shape of indicator
        dotsShape = a.getInteger(PageDotsStyleables.DOTS_SHAPE, dotsShape);

        // initialize the drawable of indicator
        if (a.hasValue(PageDotsStyleables.DOTS_DRAWABLE)) {
            this.normalDrawable = a.getDrawable(PageDotsStyleables.DOTS_DRAWABLE);
            this.selectedDrawable = a.getDrawable(PageDotsStyleables.DOTS_DRAWABLE);
        } else {
            this.normalDrawable = defaultDot = createDot(dotsShape, dotsColor);
            this.selectedDrawable = defaultSelectedDot = createDot(dotsShape, dotsSelectedColor);
        }

        // initialize the drawable of selected indicator
        if (a.hasValue(PageDotsStyleables.DOTS_SELECTED_DRAWABLE)) {
            // A custom dots_drawable alone changes only unselected dots. Without
            // dots_selected_drawable, the selected dot is always the generated shape.
            this.selectedDrawable = a.getDrawable(PageDotsStyleables.DOTS_SELECTED_DRAWABLE);
        } else {
            this.selectedDrawable = defaultSelectedDot = createDot(dotsShape, dotsSelectedColor);
        }
        // Lets drawable invalidations and animations reach this view.
        normalDrawable.setCallback(this);
        selectedDrawable.setCallback(this);

        animationDuration = a.getInteger(
                PageDotsStyleables.ANIMATION_DURATION, animationDuration);

        a.recycle();

        // create a gesture detector to detect a swipe on indicator
        gestureDetector = new GestureDetector(getContext(), new GestureListener());

        // Needs every drawable and setting above, so it runs last.
        rebuildDots();
    }

    /**
     * This method is called to build the indicator
     */
    private void rebuildDots() {
        // set the alignment of indicator
        switch(dotsAlignment) {
            case 1:
                if(dotsOrientation == 0) {
                    setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                } else {
                    setGravity(Gravity.CENTER | Gravity.TOP);
                }
                break;
            case 2:
                if(dotsOrientation == 0) {
                    setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                } else {
                    setGravity(Gravity.CENTER | Gravity.BOTTOM);
                }
                break;
            default:
                setGravity(Gravity.CENTER);
                break;
        }

        // set the orientation of indicator
        if (dotsOrientation == 1) {
            setOrientation(LinearLayout.VERTICAL);
        } else {
            setOrientation(LinearLayout.HORIZONTAL);
        }

        // Sizes set in onLayout live in the first child's LayoutParams. That one object is reused
        // for all rebuilt dots so they keep their size. On the first build there are no children,
        // and addView supplies defaults.
        LayoutParams dotParams = null;

        if (getChildAt(0) != null) {
            dotParams = (LayoutParams) getChildAt(0).getLayoutParams();
        }

        // remove all indicator
        removeAllViews();

        // add indicators
        for (int position = 0; position < dotsCount; position++) {
            ImageView dot = new ImageView(getContext());

            // set drawable and scale
            if (selectedDotIndex == position) {
                dot.setScaleX(1f);
                dot.setScaleY(1f);
                dot.setImageDrawable(selectedDrawable);
            } else {
                dot.setScaleX(unselectedScale);
                dot.setScaleY(unselectedScale);
                dot.setImageDrawable(normalDrawable);
            }

            // compute margin
            if (dotParams != null) {
                if (dotsOrientation == 0) {
                    dotParams.leftMargin = (int) dotsMargin;
                    dotParams.rightMargin = (int) dotsMargin;
                    dotParams.topMargin = dotParams.bottomMargin = 0;
                } else {
                    dotParams.topMargin = (int) dotsMargin;
                    dotParams.bottomMargin = (int) dotsMargin;
                    dotParams.leftMargin = dotParams.rightMargin = 0;
                }
                dot.setLayoutParams(dotParams);
            }

            addView(dot);
        }
    }

    /**
     * This method is called to rebuild all the indicators
     */
    private void refreshDots() {
        // Rebuilt dots start transparent and fade to full opacity over animationDuration.
        rebuildDots();
        // set a new alpha to each indicator
        for (int i = 0; i < this.getChildCount(); i++) {
            ImageView dot = (ImageView) this.getChildAt(i);
            if (dot != null) {
                dot.setAlpha(0f);
            }
        }
        // animate
        Runnable alphaAnimation = new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < PageDots.this.getChildCount(); i++) {
                    PageDots.this.getChildAt(i).animate()
                            .setDuration(PageDots.this.animationDuration)
                            .setInterpolator(new AccelerateInterpolator()).alpha(1);
                }
            }
        };
        // Runs at once on the calling thread.
        alphaAnimation.run();
    }

    public int getDotsAlignment() {
        return dotsAlignment;
    }

    public int getDotsColor() {
        return dotsColor;
    }

    public int getDotsCount() {
        return dotsCount;
    }

    public Drawable getDotsDrawable() {
        return normalDrawable;
    }

    public float getDotsMargin() {
        return dotsMargin;
    }

    public int getDotsSelectedColor() {
        return dotsSelectedColor;
    }

    public int getSelectedDotIndex() {
        return selectedDotIndex;
    }

    public void selectDot(int position) {
        // Clamps to 0..dotsCount-1; a dotsCount of 0 or less yields 0.
        if (position > dotsCount - 1) {
            position = dotsCount - 1;
        }
        if (position < 0) {
            position = 0;
        }

        // Selecting the current dot does nothing, so no animation restarts.
        if(selectedDotIndex != position) {
            selectedDotIndex = position;
            Runnable scale = new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < PageDots.this.getChildCount(); i++) {
                        // The drawable swap is immediate; only the scale change animates over
                        // animationDuration.
                        if (PageDots.this.selectedDotIndex == i) {
                            ((ImageView) PageDots.this.getChildAt(i)).setImageDrawable(selectedDrawable);
                            PageDots.this.getChildAt(i).animate()
                                    .setDuration(PageDots.this.animationDuration)
                                    .setInterpolator(new LinearInterpolator()).scaleX(1f).scaleY(1f);
                        } else {
                            ((ImageView) PageDots.this.getChildAt(i)).setImageDrawable(normalDrawable);
                            PageDots.this.getChildAt(i).animate()
                                    .setDuration(PageDots.this.animationDuration)
                                    .setInterpolator(new LinearInterpolator()).scaleX(unselectedScale).scaleY(unselectedScale);
                        }
                    }
                }
            };
            scale.run();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d("PPP", "onLayout");
        super.onLayout(changed, l, t, r, b);
        // build indicators if there was a changes
        if (changed) {
            paddingTop = this.getPaddingTop();
            paddingBottom = this.getPaddingBottom();
            paddingRight = this.getPaddingRight();
            paddingLeft = this.getPaddingLeft();

            // With dotsSize 0, the size comes from the padded bounds. A horizontal 200×40 px view
            // with 4 px padding on each side gives 32 px dots.
            int height = (int) this.dotsSize;
            int width = (int) this.dotsSize;
            if(this.dotsSize == 0) {
                // compute the size of each indicator from the view bounds if no dot size was defined
                height = Math.abs(t - b) - paddingTop - paddingBottom;
                width = Math.abs(l - r) - paddingRight - paddingLeft;
            }

            // set the size of each indicator
            for(int i = 0; i < dotsCount; i++) {
                // Assumes at least dotsCount children, as built by rebuildDots.
                ImageView indicator = (ImageView)this.getChildAt(i);
                LayoutParams indicatorParams = ((LayoutParams)indicator.getLayoutParams());
                // Horizontal dots use the content height for both sides, so they stay square and
                // fit the row. Vertical dots use the width.
                if(dotsOrientation == 0) {
                    indicatorParams.width = height;
                    indicatorParams.height = height;
                    indicatorParams.leftMargin = (int)this.dotsMargin;
                    indicatorParams.rightMargin = (int)this.dotsMargin;
                } else {
                    indicatorParams.width = width;
                    indicatorParams.height = width;
                    indicatorParams.topMargin = (int)this.dotsMargin;
                    indicatorParams.bottomMargin = (int)this.dotsMargin;
                }
                // Applied on the next layout pass. The bounds are unchanged then, so this block
                // doesn't run again.
                indicator.setLayoutParams(indicatorParams);

            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.height = h;
        this.width = w;
    }

    public void setDotsAlignment(int dotsAlignment) {
        this.dotsAlignment = dotsAlignment;
        refreshDots();
    }

    public void setDotsColor(int dotsColor) {
        this.dotsColor = dotsColor;
        // Recolours the generated dot in place; a custom drawable is not affected.
        if (this.defaultDot != null) {
            this.defaultDot.getPaint().setColor(this.dotsColor);
        }
        refreshDots();
    }

    public void setDotsCount(int dotsCount) {
        // selectedDotIndex is kept. If it now lies past the end, no dot shows as selected until
        // selectDot is called.
        this.dotsCount = dotsCount;
        refreshDots();
    }

    public void setDotsDrawable(Drawable dotsDrawable) {
        // Only unselected dots change; the selected dot keeps its drawable.
        this.normalDrawable = dotsDrawable;
        refreshDots();
    }

    public void setDotsMargin(float dotsMargin) {
        this.dotsMargin = dotsMargin;
        refreshDots();
    }

    public void setDotsOrientation(int dotsOrientation) {
        this.dotsOrientation = dotsOrientation;
        refreshDots();
    }

    public void setDotsSelectedColor(int dotsSelectedColor) {
        this.dotsSelectedColor = dotsSelectedColor;
        if (this.defaultSelectedDot != null) {
            this.defaultSelectedDot.getPaint().setColor(this.dotsSelectedColor);
        }
        refreshDots();
    }

    public void setDotsShape(int dotsShape) {
        this.dotsShape = dotsShape;
        // Replaces both drawables with generated shapes, discarding any custom drawable.
        this.normalDrawable = this.defaultDot = createDot(dotsShape, dotsColor);
        this.selectedDrawable = this.defaultSelectedDot = createDot(this.dotsShape, this.dotsSelectedColor);
        refreshDots();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Listen only fling event
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * onDown must return true for GestureDetector to report the fling that follows.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Positive velocity (right or down) moves to the next dot; zero or negative moves
            // back. selectDot clamps at both ends.
            float velocity = dotsOrientation == 0 ? velocityX : velocityY; // check orientation
            if (velocity > 0) { // fling forward
                selectDot(getSelectedDotIndex() + 1);
            } else { // fling backward
                selectDot(getSelectedDotIndex() - 1);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }
    }

    /**
     * Only the XML constructor exists, so the view must be inflated with attributes that include
     * dots_count.
     */
    public PageDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }
}
