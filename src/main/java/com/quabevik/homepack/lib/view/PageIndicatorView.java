/*
 * Draws a horizontal row of page dots and turns taps into page numbers. resetIndicator rebuilds
 * indicatorItemList from pageCount and currentPage. onMeasure, onDraw and getPageIndexByX all walk
 * that same list left to right with the same widths and spacing, so drawing and hit-testing line
 * up. With more than nine pages it shows a nine-page window framed by left and right "more"
 * markers; otherwise it shows one dot per page. Any drawable left unset falls back to a lazily
 * created oval that is then cached in its field.
 */
package com.quabevik.homepack.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.quabevik.homepack.lib.R;

import java.util.ArrayList;
import java.util.List;

public class PageIndicatorView extends View {

    /**
     * Most page dots shown at once; with more pages, a window of this many dots is framed by left
     * and right markers.
     */
    private static final int MAX_VISIBLE_COUNT = 9;

    private GestureDetector gestureDetector;
    private OnGestureListener onGestureListener;

    private int pageCount = 0;
    /**
     * -1 means no current page; with nine or fewer pages, no dot then gets the current drawable.
     */
    private int currentPage = -1;
    private int visiblePageCount;
    /**
     * Fixed middle window of pages, start inclusive and end exclusive, used while the current page
     * falls inside it.
     */
    private int visibleStartPoint;
    private int visibleEndPoint;
    /**
     * Pages left without a dot: pageCount minus nine, or 0; above 0 the marker layout is used.
     */
    private int overPage;

    private List<IndicatorItem> indicatorItemList = new ArrayList<IndicatorItem>();

    private Drawable normalPageDrawable;
    private Drawable currentPageDrawable;
    private Drawable moreLeftDrawable;
    private Drawable moreRightDrawable;

    private int spacingWidth;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.pageIndicatorStyle);
    }

    /**
     * Each attribute setter rebuilds the items; a missing attribute gives null, and the lazy
     * getters then supply the default oval.
     */
    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicatorView, defStyle, 0);
        setNormalPageDrawable(a.getDrawable(R.styleable.PageIndicatorView_normalPageDrawable));
        setCurrentPageDrawable(a.getDrawable(R.styleable.PageIndicatorView_currentPageDrawable));
        setMoreLeftDrawable(a.getDrawable(R.styleable.PageIndicatorView_moreLeftDrawable));
        setMoreRightDrawable(a.getDrawable(R.styleable.PageIndicatorView_moreRightDrawable));
        spacingWidth = a.getDimensionPixelSize(R.styleable.PageIndicatorView_spacingWidth, 0);
        a.recycle();
    }

    private void init() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if(onGestureListener != null) {
                    int x = (int) e.getX();
                    int page = getPageIndexByX(x);
                    onGestureListener.onTapUp(page);
                }

                return true;
            }
        });
        // With long press off, a press held past the long-press timeout still ends in
        // onSingleTapUp, so slow taps select a page too.
        gestureDetector.setIsLongpressEnabled(false);
    }

    /**
     * Content width depends on the page count and the drawables, so these setters request a new
     * measure as well as a redraw.
     */
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        resetIndicator();
        requestLayout();
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        resetIndicator();

        invalidate();
    }

    public void setNormalPageDrawable(Drawable normalPageDrawable) {
        this.normalPageDrawable = normalPageDrawable;
        resetIndicator();
        requestLayout();
        invalidate();
    }

    public void setCurrentPageDrawable(Drawable currentPageDrawable) {
        this.currentPageDrawable = currentPageDrawable;
        resetIndicator();
        requestLayout();
        invalidate();
    }

    private void setMoreRightDrawable(Drawable pageIndicatorMoreImage) {
        this.moreRightDrawable = pageIndicatorMoreImage;
        resetIndicator();
        requestLayout();
        invalidate();
    }

    private void setMoreLeftDrawable(Drawable pageIndicatorMoreImage) {
        this.moreLeftDrawable = pageIndicatorMoreImage;
        resetIndicator();
        requestLayout();
        invalidate();
    }

    /**
     * Spacing is applied when measuring, drawing and hit-testing, not stored in the items, so no
     * rebuild is needed.
     */
    public void setSpacingWidth(int spacingWidth) {
        this.spacingWidth = spacingWidth;
        requestLayout();
    }

    public void setOnGestureListener(OnGestureListener onGestureListener) {
        this.onGestureListener = onGestureListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every event, ACTION_DOWN included, lets the detector see the whole gesture and
        // report the tap up.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Walks the items in the order onDraw lays them out; each item's hit range ends half a spacing
     * past its right edge. With 20 px items, 4 px spacing and no padding, x below 22 hits the left
     * marker and gives the previous page, and x from 22 to 45 gives the first page dot. Reaching
     * the right marker returns the next page for any remaining x, capped at the last page; past
     * every item without markers, the last page is returned.
     */
    private int getPageIndexByX(int x) {
        int offset = getPaddingLeft();
        for(int i=0; i<indicatorItemList.size(); i++) {
            IndicatorItem item = indicatorItemList.get(i);
            int w = item.drawable.getIntrinsicWidth();
            offset += w;

            int spacingWidthHalf = spacingWidth / 2;
            int rangeX = offset + spacingWidthHalf;
            if(item.index == IndicatorItem.RIGHT_DRAWABLE_INDEX) {
                return Math.min(currentPage + 1, pageCount - 1);
            } else if(x < rangeX) {
                if(item.index == IndicatorItem.LEFT_DRAWABLE_INDEX) {
                    return Math.max(currentPage - 1, 0);
                } else {
                    return item.index;
                }
            }
            offset += spacingWidth;
        }
        return pageCount - 1;
    }

    /**
     * Without a set drawable, this builds a gray 30 px oval inset by 5 px and caches it, so it is
     * made once until a setter replaces it.
     */
    private Drawable getNormalPageDrawable() {
        if(normalPageDrawable != null) {
            return normalPageDrawable;
        }

        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(Color.GRAY);
        drawable.setIntrinsicWidth(30);
        drawable.setIntrinsicHeight(30);
        normalPageDrawable = new InsetDrawable(drawable, 5);
        return normalPageDrawable;
    }


    /**
     * Same fallback as the normal dot, in yellow.
     */
    private Drawable getCurrentPageDrawable() {
        if(currentPageDrawable != null) {
            return currentPageDrawable;
        }

        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(Color.YELLOW);
        drawable.setIntrinsicWidth(30);
        drawable.setIntrinsicHeight(30);
        currentPageDrawable = new InsetDrawable(drawable, 5);
        return currentPageDrawable;
    }

    /**
     * EXACTLY takes the given size, AT_MOST caps the content size plus padding at it, and
     * UNSPECIFIED uses the content size plus padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desireWidth;
        int desireHeight;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if(widthMode != MeasureSpec.EXACTLY) {
            desireWidth = measureContentWidth() + getPaddingLeft() + getPaddingRight();

            if(widthMode == MeasureSpec.AT_MOST) {
                desireWidth = Math.min(desireWidth, widthSize);
            }
        } else {
            desireWidth = widthSize;
        }

        if(heightMode != MeasureSpec.EXACTLY) {
            desireHeight = measureContentHeight() + getPaddingTop() + getPaddingBottom();

            if(heightMode == MeasureSpec.AT_MOST) {
                desireHeight = Math.min(desireHeight, heightSize);
            }
        } else {
            desireHeight = heightSize;
        }

        setMeasuredDimension(desireWidth, desireHeight);
    }

    /**
     * Sums item widths and gaps to match resetIndicator's list. For 15 pages with page 7 current,
     * 20 px drawables and 4 px spacing: overPage is 6, so 8 plain dots, 1 current dot and 2
     * markers make 220 px, and 10 gaps add 40 px, giving 260 in all.
     */
    private int measureContentWidth() {
        int width = 0;
        Drawable normalPageDrawable = getNormalPageDrawable();
        Drawable currentPageDrawable = getCurrentPageDrawable();

        int currentPageDrawableCount = 0;
        if(currentPage != -1) {
            currentPageDrawableCount = 1;
        }

        int moreDrawableCount = 0;
        // Both markers are counted at the left marker's width.
        Drawable moreLeftDrawable = getMoreLeftDrawable();
        if(overPage > 0) {
            moreDrawableCount = 2;
        }

        // Counts the plain dots; the markers are added by their own width below.
        int normalCount = pageCount - overPage - currentPageDrawableCount;

        width = normalPageDrawable.getIntrinsicWidth() * normalCount + currentPageDrawable.getIntrinsicWidth() * currentPageDrawableCount + moreLeftDrawable.getIntrinsicWidth() * moreDrawableCount;
        // There is one gap fewer than items; the max keeps the gap count at 0 for zero pages.
        width += (Math.max(pageCount - overPage - 1 + moreDrawableCount, 0)) * spacingWidth;

        return width;
    }

    /**
     * Markers are not included in the height.
     */
    private int measureContentHeight() {
        int height = 0;

        Drawable normalPageDrawable = getNormalPageDrawable();
        Drawable currentPageDrawable = getCurrentPageDrawable();

        height = Math.max(normalPageDrawable.getIntrinsicHeight(), currentPageDrawable.getIntrinsicHeight());

        return height;
    }

    /**
     * Centers each drawable vertically in the content height. Hidden markers still advance dx, so
     * dots keep their place when a marker disappears and stay aligned with getPageIndexByX.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int dx = getPaddingLeft();
        int dy = getPaddingTop();
        int contentHeight = getHeight() - dy - getPaddingBottom();

        for(int i=0; i< indicatorItemList.size(); i++) {
            IndicatorItem item = indicatorItemList.get(i);
            final Drawable d = item.drawable;
            final int w = d.getIntrinsicWidth();
            final int h = d.getIntrinsicHeight();

            final int top = dy + (contentHeight - h) / 2;
            if(item.visible) {
                d.setBounds(dx, top, dx + w, top + h);
                d.draw(canvas);
            }
            dx += w + spacingWidth;
        }
    }

    private Drawable getMoreRightDrawable() {
        if(moreRightDrawable != null) {
            return moreRightDrawable;
        }

        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(Color.RED);
        drawable.setIntrinsicWidth(30);
        drawable.setIntrinsicHeight(30);
        this.moreRightDrawable = new InsetDrawable(drawable, 5);
        return this.moreRightDrawable;
    }

    private Drawable getMoreLeftDrawable() {
        if(moreLeftDrawable != null) {
            return moreLeftDrawable;
        }

        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(Color.RED);
        drawable.setIntrinsicWidth(30);
        drawable.setIntrinsicHeight(30);
        this.moreLeftDrawable = new InsetDrawable(drawable, 5);
        return this.moreLeftDrawable;
    }

    /**
     * Rebuilds the items from pageCount and currentPage. Up to nine pages give one dot per page.
     * Beyond that, the list is a left marker, nine page dots and a right marker. For 15 pages,
     * overPage is 6 and the window is 3 to 11; the dots follow the current page only when it lies
     * outside that window.
     */
    public void resetIndicator() {
        overPage = Math.max(pageCount - MAX_VISIBLE_COUNT, 0);
        visiblePageCount = pageCount - overPage;
        visibleStartPoint = Math.max((pageCount - MAX_VISIBLE_COUNT) / 2, 0);
        visibleEndPoint = Math.min(visibleStartPoint + MAX_VISIBLE_COUNT, pageCount);

        indicatorItemList.clear();
        Drawable currentDrawable = getCurrentPageDrawable();
        Drawable normalDrawable = getNormalPageDrawable();

        if(overPage>0) {
            IndicatorItem item = new IndicatorItem();
            item.index = IndicatorItem.LEFT_DRAWABLE_INDEX;
            item.drawable = getMoreLeftDrawable();
            indicatorItemList.add(item);
            // The left marker is hidden on the first page and the right marker on the last, yet
            // both keep their slot.
            if(currentPage != 0) {
                item.visible = true;
            } else {
                item.visible = false;
            }

            int count = visiblePageCount;

            int startIndex = currentPage;
            // At or before the window start, the dots begin at the current page, which is drawn
            // first; with 15 pages and page 2 current, they cover 2 to 10.
            if(currentPage <= visibleStartPoint) {
                startIndex = currentPage;
                for (int i = 0; i < count; i++) {
                    item = new IndicatorItem();
                    if (i == 0) {
                        item.drawable = currentDrawable;
                    } else {
                        item.drawable = normalDrawable;
                    }
                    item.index = startIndex;
                    indicatorItemList.add(item);

                    startIndex++;
                }
            } else if(currentPage >= visibleEndPoint) {
                // At or past the window end, the dots end at the current page, drawn last; with 15
                // pages and page 14 current, they cover 6 to 14.
                startIndex = currentPage - visiblePageCount + 1;
                for (int i = 0; i < count; i++) {
                    item = new IndicatorItem();
                    if (i == visiblePageCount - 1) {
                        item.drawable = currentDrawable;
                    } else {
                        item.drawable = normalDrawable;
                    }
                    item.index = startIndex;
                    indicatorItemList.add(item);
                    startIndex++;
                }
            } else {
                // Inside the window, the dots stay at its fixed pages and only the current one
                // changes drawable; page 7 of 15 shows 3 to 11.
                startIndex = visibleStartPoint;
                for (int i = 0; i < count; i++) {
                    item = new IndicatorItem();
                    if (visibleStartPoint + i == currentPage) {
                        item.drawable = currentDrawable;
                    } else {
                        item.drawable = normalDrawable;
                    }
                    item.index = startIndex;
                    indicatorItemList.add(item);
                    startIndex++;
                }
            }

            item = new IndicatorItem();
            item.index = IndicatorItem.RIGHT_DRAWABLE_INDEX;
            item.drawable = getMoreRightDrawable();
            indicatorItemList.add(item);
            if(currentPage + 1 != pageCount) {
                item.visible = true;
            } else {
                item.visible = false;
            }
        } else {
            int count = pageCount;
            for (int i = 0; i < count; i++) {
                IndicatorItem item = new IndicatorItem();
                if (i == currentPage) {
                    item.drawable = currentDrawable;
                } else {
                    item.drawable = normalDrawable;
                }
                item.index = i;
                indicatorItemList.add(item);
            }
        }
    }

    /**
     * index holds a page number, or -1 and -2 for the left and right markers, which
     * getPageIndexByX turns into the previous and next page; visible false skips drawing but keeps
     * the slot.
     */
    private class IndicatorItem {
        private static final int LEFT_DRAWABLE_INDEX = -1;
        private static final int RIGHT_DRAWABLE_INDEX = -2;

        private int index;
        private Drawable drawable;
        private boolean visible = true;
    }

    /**
     * This view calls only onTapUp, with the page from getPageIndexByX.
     */
    public interface OnGestureListener {
        public void onTapUp(int page);
        public void onScrollStart();
        public void onScroll(float diff);
        public void onScrollEnd(int page);
    }
}
