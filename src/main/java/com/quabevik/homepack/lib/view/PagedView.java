/*
 * A horizontally paging container that lays out each child as one full-size page and moves between
 * pages by drag, fling or programmatic snap. It can also wrap, so that the last page is followed
 * by the first. Touch input flows from onInterceptTouchEvent into onTouchEvent, which drags the
 * scroll position and, on release, picks a target page for snapToScreen. The shared Scroller then
 * drives computeScroll until the animation ends. Page width, current page, scroll state and the
 * wrap flags are shared between layout, touch handling and drawing, so pageWidth is only
 * meaningful after the first onLayout. Listeners and an optional PageIndicatorView hear of scroll
 * start, progress, end and page count changes, and a layout scale below one shrinks pages so
 * neighbours show at the sides.
 */
package com.quabevik.homepack.lib.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.quabevik.homepack.lib.R;

import java.util.ArrayList;
import java.util.List;

public class PagedView extends ViewGroup {
    private static final String TAG = PagedView.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_SCROLL = false;

    /**
     * touchState stays REST until a drag passes the horizontal slop or a touch lands on a running
     * animation; it is then SCROLLING until the gesture ends.
     */
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    /**
     * BASELINE_FLING_VELOCITY and FLING_VELOCITY_INFLUENCE scale the snap duration in
     * snapToScreen; the worked example is there.
     */
    private static final float BASELINE_FLING_VELOCITY = 2500.f;
    private static final float FLING_VELOCITY_INFLUENCE = 0.4f;
    /**
     * Base animation time in milliseconds for each page crossed by a snap, plus one.
     */
    private static final int FLINGANI_DURATION_PER_PAGE = 350;

    private static final int INVALID_PAGE = -1;
    private static final int INVALID_POINTER = -1;

    private static final float SCROLL_DECELLATE_INTERPOLATOR_FACTOR = 2.0f;

    /**
     * Velocity used by the public snapToScreen; it equals the baseline, so it adds 40% of the base
     * duration.
     */
    private static final int SNAP_VELOCITY = 2500;
    /**
     * Release speed in pixels per second beyond which onTouchEvent rounds toward the fling
     * direction instead of to the nearest page.
     */
    private static final int THRESHOLD_VELOCITY = 600;

    private int touchSlopX;
    private int touchSlopY;

    /**
     * Spacing between page origins in scroll coordinates. It equals the view width at scale 1 and
     * is zero until the first layout, so every division by it needs a laid-out view.
     */
    private int pageWidth;
    private int pageHeight;

    private Scroller scroller;
    private float maximumVelocity;

    private int touchState = TOUCH_STATE_REST;

    private float downMotionX;
    private float downMotionY;
    private float lastMotionX;
    /**
     * Starts at -1 (INVALID_PAGE) and goes back to -1 when the view has no children, because
     * setCurrentPage clamps to getChildCount() - 1.
     */
    private int currentPage = -1;
    private VelocityTracker velocityTracker;

    /**
     * Pointer whose X drives dragging. It is set on DOWN, handed over in onSecondaryPointerUp, and
     * reset to INVALID_POINTER when a gesture ends in onTouchEvent.
     */
    private int activePointerId;

    private float layoutScale = 1;
    /**
     * Set whenever scale, size or page count changes; onLayout then recomputes page size and child
     * transforms, re-scrolls to the current page, and clears it.
     */
    private boolean layoutScaleChanged = true;

    /**
     * Guards onScrollStart and onScrollEnd so listeners see one start and one end per scroll,
     * however often those methods are called.
     */
    private boolean isScrolling;
    private boolean isScrollingEnabled = true;

    private List<OnPageSwitchListener> pageChangeListeners;

    private PageIndicatorView pageIndicatorView;

    /**
     * One-shot flag set by setScrollQuickly; it amplifies drag distance by finger velocity and is
     * cleared on UP, CANCEL and POINTER_UP.
     */
    private boolean willScrollQuickly;
    private boolean isEnableCycleScrolling = false;

    public PagedView(Context context) {
        this(context, null);
    }

    public PagedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagedView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();

        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagedView);
            final int pageIndicatorViewId = a.getResourceId(R.styleable.PagedView_pageIndicatorView, 0);
            if (pageIndicatorViewId != 0)
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The lookup is posted so it runs after construction, when getParent can
                        // return the container; the indicator is found by id through the parent.
                        final View parent = (View) getParent();
                        final PageIndicatorView pageIndicatorView = (PageIndicatorView) parent.findViewById(pageIndicatorViewId);
                        setPageIndicatorView(pageIndicatorView);
                    }
                });
            a.recycle();
        }
    }

    private void init() {
        Context context = getContext();
        // The decelerating interpolator makes snaps slow down as they land on a page.
        scroller = new Scroller(context, new DecelerateInterpolator(SCROLL_DECELLATE_INTERPOLATOR_FACTOR));
        pageChangeListeners = new ArrayList<OnPageSwitchListener>();

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();

        touchSlopX = configuration.getScaledPagingTouchSlop();
        touchSlopY = configuration.getScaledPagingTouchSlop();

        setHorizontalScrollBarEnabled(true);
    }

    public void setPageIndicatorView(PageIndicatorView pageIndicatorView) {
        this.pageIndicatorView = pageIndicatorView;
        if (pageIndicatorView != null) {
            // The indicator is synced at once so it reflects pages that were added before it was
            // attached.
            pageIndicatorView.setPageCount(getChildCount());
            pageIndicatorView.setCurrentPage(currentPage);
            pageIndicatorView.setOnGestureListener(new PageIndicatorView.OnGestureListener() {
                @Override
                public void onScrollStart() {}

                @Override
                public void onScroll(float progressX) {}

                @Override
                public void onScrollEnd(int pageIndex) {}

                @Override
                public void onTapUp(int pageIndex) {
                    // Tapping the indicator snaps with zero velocity, which gives the base
                    // duration plus 100 ms.
                    snapToScreen(pageIndex, 0);
                }
            });
        }
    }

    public PageIndicatorView getPageIndicatorView() {
        return pageIndicatorView;
    }

    public void setLayoutScale(float scale) {
        // Only marks the change and requests layout; onLayout applies the new scale to page size
        // and to every child.
        layoutScale = scale;
        layoutScaleChanged = true;
        requestLayout();
    }

    public float getLayoutScale() {
        return layoutScale;
    }

    public Animator animateLayoutScaleTo(float toValue) {
        // ObjectAnimator resolves the layoutScale property through setLayoutScale and
        // getLayoutScale by name, so renaming them breaks this; the animator is returned
        // unstarted.
        return ObjectAnimator.ofFloat(this, "layoutScale", toValue);
    }

    protected void onScrollChanged() {
        // Reports the raw scroll position against the last page's origin so listeners can compute
        // progress. In cycle mode the position can exceed that maximum while the first page is
        // wrapped in on the right.
        int currentPageScrollPx = getScrollX();
        int maxPageScrollPx = getMaxScrollX();
        if (pageChangeListeners.size() > 0)
            for (OnPageSwitchListener listener : pageChangeListeners)
                listener.onScrollChanged(this, currentPageScrollPx, maxPageScrollPx);
        // The indicator follows the page nearest the viewport centre rather than currentPage, so
        // it updates in the middle of a drag.
        if (pageIndicatorView != null)
            pageIndicatorView.setCurrentPage(getVisibleCenterPage());
    }

    /**
     * Every add and remove override funnels into onPageCountChanged, so listeners, the indicator
     * and layout stay in step with the child count.
     */
    public void addView(View child, int index, LayoutParams params) {
        super.addView(child, index, params);
        onPageCountChanged();
    }

    public void removeView(View view) {
        super.removeView(view);
        onPageCountChanged();
    }

    public void removeViewAt(int index) {
        super.removeViewAt(index);
        onPageCountChanged();
    }

    public void removeViews(int start, int count) {
        super.removeViews(start, count);
        onPageCountChanged();
    }

    public void removeAllViews() {
        super.removeAllViews();
        onPageCountChanged();
    }

    protected void onPageCountChanged() {
        // Re-clamping through setCurrentPage keeps currentPage in range after removals; with no
        // children it becomes -1 and scroll resets to 0.
        setCurrentPage(currentPage);
        int pageCount = getChildCount();
        if (pageChangeListeners.size() > 0)
            for (OnPageSwitchListener listener : pageChangeListeners)
                listener.onPageCountChanged(this, pageCount);

        if (pageIndicatorView != null) {
            pageIndicatorView.setPageCount(pageCount);
            pageIndicatorView.setCurrentPage(currentPage);
        }

        // Child translations depend on the child's index, so a count change forces them to be
        // recomputed.
        layoutScaleChanged = true;
        requestLayout();
    }

    protected void onScrollStart() {
        if (!isScrolling) {
            isScrolling = true;
            if (pageChangeListeners.size() > 0)
                for (OnPageSwitchListener listener : pageChangeListeners)
                    listener.onScrollStart(this);
        }
    }

    protected void onScrollEnd() {
        if (isScrolling) {
            isScrolling = false;

            if (pageChangeListeners.size() > 0)
                for (OnPageSwitchListener listener : pageChangeListeners)
                    listener.onScrollEnd(this);
        }
    }

    private String getTouchLogMsg(MotionEvent event) {
        String msg = "";
        msg += getActionTextFromValue(event.getActionMasked());
        msg += " / " + event.getX() + ", " + event.getY();
        return msg;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With scrolling disabled every event passes to the children, while a disabled view
        // intercepts all of them and onTouchEvent swallows them.
        if (!isScrollingEnabled)
            return false;
        if (!isEnabled())
            return true;

        final int action = ev.getAction();
        acquireVelocityTrackerAndAddMovement(ev);
        // Once dragging, moves go straight to onTouchEvent without checking the slop again.
        if ((action == MotionEvent.ACTION_MOVE) && (touchState == TOUCH_STATE_SCROLLING))
            return true;

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                if (activePointerId != INVALID_POINTER)
                    return determineScrollingStart(ev);
                break;

            case MotionEvent.ACTION_DOWN:
                downMotionX = ev.getX();
                downMotionY = ev.getY();
                lastMotionX = downMotionX;
                activePointerId = ev.getPointerId(0);
                // A DOWN that lands on a running snap is treated as grabbing the moving page: it
                // intercepts at once instead of waiting for the slop.
                if (scroller.isFinished()) {
                    touchState = TOUCH_STATE_REST;
                    scroller.abortAnimation();
                } else {
                    touchState = TOUCH_STATE_SCROLLING;
                    onScrollStart();
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                releaseVelocityTracker();
                break;

            case MotionEvent.ACTION_UP:
                touchState = TOUCH_STATE_REST;
                releaseVelocityTracker();
                break;

            default:
                break;
        }

        // Returning true hands the rest of the gesture to onTouchEvent and cancels it for the
        // children.
        return touchState != TOUCH_STATE_REST;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled())
            return true;

        final int action = ev.getAction();
        acquireVelocityTrackerAndAddMovement(ev);

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Stopping the animation leaves the page where the finger caught it.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                downMotionX = ev.getX();
                downMotionY = ev.getY();
                lastMotionX = downMotionX;
                activePointerId = ev.getPointerId(0);
                break;

            case MotionEvent.ACTION_MOVE:
                // Before the slop is crossed, moves only test for it, and that result decides
                // whether further events are taken.
                if (touchState != TOUCH_STATE_SCROLLING)
                    return determineScrollingStart(ev);

                int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex == -1)
                    break;
                final float x = ev.getX(pointerIndex);
                // A positive deltaX means the finger moved left, so content scrolls toward higher
                // pages.
                float deltaX = lastMotionX - x;
                velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                // Quick mode adds a velocity term. pixelPerMs is total content width over maximum
                // velocity: width 1000, 5 pages and a maximum of 8000 give 0.625, and a velocity
                // of -1000 px/s then adds 312.5 px to this step.
                if (willScrollQuickly) {
                    int vx = (int) velocityTracker.getXVelocity();
                    float pixelPerMs = getMeasuredWidth() * getChildCount() / maximumVelocity;
                    if (Math.abs(vx) >= 1) {
                        deltaX += ( pixelPerMs / 2 ) * -vx;
                    }
                }

                // Sub-pixel moves are not applied and lastMotionX is kept, so small deltas add up
                // until they reach a whole pixel; meanwhile the scrollbars stay visible.
                if (Math.abs(deltaX) >= 1.0f) {
                    scrollTo((int) (getScrollX() + deltaX), 0);
                    lastMotionX = x;
                } else {
                    awakenScrollBars();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (touchState != TOUCH_STATE_SCROLLING)
                    break;

                final VelocityTracker velocityTracker = this.velocityTracker;
                velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                int initialVelocity = (int) velocityTracker.getXVelocity(activePointerId);
                final int scroll = getScrollX();

                // Rounds to the nearest page, then a fast release biases toward the swipe. With
                // pageWidth 100 and scroll 160 the nearest page is 2; a velocity of +800 (finger
                // moving right) takes the floor, 160/100 = 1, while -800 takes the ceiling,
                // (160+100)/100 = 2.
                int newPage = (scroll + pageWidth / 2) / pageWidth;
                if (initialVelocity > THRESHOLD_VELOCITY) {
                    int currentPage = scroll / pageWidth;
                    if (currentPage < newPage) newPage = currentPage;
                } else if (initialVelocity < -THRESHOLD_VELOCITY) {
                    int currentPage = (scroll + pageWidth) / pageWidth;
                    if (currentPage > newPage) newPage = currentPage;
                } else {
                    // A slow release snaps with zero velocity, so the duration gets the fixed
                    // extra 100 ms.
                    initialVelocity = 0;
                }

                // getValidScreenPage wraps the target in cycle mode and clamps it otherwise.
                snapToScreen(getValidScreenPage(newPage), initialVelocity);
                touchState = TOUCH_STATE_REST;
                activePointerId = INVALID_POINTER;
                releaseVelocityTracker();
                willScrollQuickly = false;
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag settles on whichever page is nearest the centre.
                if (touchState == TOUCH_STATE_SCROLLING)
                    snapToScreen(getVisibleCenterPage(), 0);

                touchState = TOUCH_STATE_REST;
                activePointerId = INVALID_POINTER;
                releaseVelocityTracker();
                willScrollQuickly = false;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                willScrollQuickly = false;
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Horizontal travel past touchSlopX from the DOWN point starts a drag. Vertical travel past
     * touchSlopY also returns true but leaves touchState at REST, so the gesture is taken without
     * scrolling. A missing active pointer yields false.
     */
    private boolean determineScrollingStart(MotionEvent ev) {
        final int pointerIndex = ev.findPointerIndex(activePointerId);
        if (pointerIndex == -1)
            return false;

        final float x = ev.getX(pointerIndex);
        final float y = ev.getY(pointerIndex);
        final float xDiff = Math.abs(x - downMotionX);
        final float yDiff = Math.abs(y - downMotionY);

        if (xDiff >= touchSlopX) {
            touchState = TOUCH_STATE_SCROLLING;
            onScrollStart();
        }

        return (touchState == TOUCH_STATE_SCROLLING) || (yDiff >= touchSlopY);
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        // The lifted pointer's index is packed into the action bits. If it was the active pointer,
        // the other of the first two pointers takes over, and the velocity history is cleared so
        // the switch does not read as a fling.
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
            lastMotionX = ev.getX(newPointerIndex);
            activePointerId = ev.getPointerId(newPointerIndex);
            if (velocityTracker != null)
                velocityTracker.clear();
        }
    }

    /**
     * Public snaps use SNAP_VELOCITY, which makes them shorter than a zero-velocity snap over the
     * same distance.
     */
    public void snapToScreen(int whichScreen) {
        snapToScreen(whichScreen, SNAP_VELOCITY);
    }

    private void snapToScreen(int whichScreen, int velocity) {
        // Clamped into range even in cycle mode; callers that want wrapping pass the page through
        // getValidScreenPage first.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        final int newX = whichScreen * pageWidth;
        // Skipping a snap that is already heading to the same X keeps repeated calls from
        // restarting the animation.
        if (!scroller.isFinished() && (scroller.getFinalX() == newX)) {
            return;
        }

        int originScrollPos = getScrollX();
        int startToOriginalPos = newX - getScrollX();
        int delta = startToOriginalPos;
        if (isUseCycleScrolling()) {
            // pick the shortest way around the cycle
            int allwidth = getChildCount() * pageWidth;
            // The shortest of three paths wins: the direct one, or one full loop to the left or
            // right. With 4 pages of 100 at scroll 300 and target page 0, direct is -300, left is
            // -700 and right is +100, so it scrolls forward 100 to 400, which wraps to 0.
            int left = newX - allwidth - originScrollPos;
            int right = newX + allwidth - originScrollPos;
            delta = Math.abs(left) <= Math.abs(right) ? left : right;
            delta = Math.abs(startToOriginalPos) <= Math.abs(delta) ? startToOriginalPos : delta;
        }

        if (delta != 0) {
            // Duration is 350 ms per page crossed, plus one page, and then shrinks as speed grows.
            // A delta of 300 over pageWidth 100 gives 1400 ms; at 2500 px/s it adds 1400 * 0.4 =
            // 560, at 5000 px/s only 280, and at zero speed a flat 100.
            int duration = ((Math.abs(delta) / pageWidth) + 1) * FLINGANI_DURATION_PER_PAGE;
            final int velocityX = Math.abs(velocity);
            if (velocityX > 0) {
                duration += (duration / (velocityX / BASELINE_FLING_VELOCITY)) * FLING_VELOCITY_INFLUENCE;
            } else {
                duration += 100;
            }

            awakenScrollBars(duration);
            scroller.startScroll(originScrollPos, 0, delta, 0, duration);
            onScrollStart();
        }
        // currentPage is updated at once, before the animation finishes, so getCurrentPage already
        // reports the target.
        invalidate();
        currentPage = whichScreen;
    }

    private void acquireVelocityTrackerAndAddMovement(MotionEvent ev) {
        // The tracker is created lazily on the first event of a gesture and recycled when the
        // gesture ends.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // While the scroller runs, its X is applied through setScrollX, which goes through the
        // scrollTo override and so is wrapped in cycle mode.
        if (scroller.computeScrollOffset()) {
            if (getScrollX() != scroller.getCurrX()) {
                setScrollX(scroller.getCurrX());
                onScrollChanged();
            }
            // Invalidating again keeps computeScroll running each frame until the animation ends.
            postInvalidate();
        } else {
            // After the animation, a finger that is still dragging only reports position;
            // otherwise the scroll is over, and the isScrolling guard makes onScrollEnd fire once.
            if (touchState == TOUCH_STATE_SCROLLING)
                onScrollChanged();
            else
                onScrollEnd();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // UNSPECIFIED sizes give no usable page width, so they are rejected.
        if ((widthMode == MeasureSpec.UNSPECIFIED) || (heightMode == MeasureSpec.UNSPECIFIED)) {
            throw new RuntimeException("PagedView does not support UNSPECIFIED mode.");
        }

        setMeasuredDimension(width, height);
        final int widthMeasure = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        final int heightMeasure = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            // Every page is measured to exactly the container's size, whatever its own layout
            // params say.
            getChildAt(i).measure(widthMeasure, heightMeasure);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change forces onLayout to recompute page dimensions and child transforms.
        layoutScaleChanged = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left;
        int h = bottom - top;

        final float scale = layoutScale;
        if (layoutScaleChanged) {
            if (scale == 1) {
                pageWidth = w;
                pageHeight = h;
            } else {
                // The scaled page spacing is a little wider than the scaled page, so a gap
                // remains. For scale 0.5, x = 0.5 * 0.5 / 3 + 0.5 ≈ 0.583, so a 1000 px wide view
                // gets pageWidth 583; pageHeight keeps the view's aspect ratio.
                float x = (1 - scale) * scale / 3 + scale;
                pageWidth = (int) (w * x);
                pageHeight = pageWidth * h / w;
            }
        }

        final int childCount = getChildCount();
        int l = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (layoutScaleChanged) {
                // The pivot sits at the child's horizontal centre, so scaling shrinks each page
                // toward its own middle.
                child.setPivotX(w / 2);
                child.setPivotY(getPivotY());
                child.setScaleX(scale);
                child.setScaleY(scale);
                // Children are laid out w apart, but this translation moves each one to i *
                // pageWidth. At scale 1 it is zero, and scroll math only ever needs pageWidth.
                child.setTranslationX(i * pageWidth - l);
            }
            child.layout(l, 0, l + w, h);
            l += w;
        }

        if (layoutScaleChanged) {
            // Scroll is re-anchored to the current page because page origins move whenever
            // pageWidth changes.
            scrollTo(currentPage * pageWidth, 0);
            layoutScaleChanged = false;
        }
    }

    public interface OnPageSwitchListener {
        public abstract void onScrollStart(PagedView view);
        public abstract void onScrollChanged(PagedView view, int currentPageScrollPx, int maxPageScrollPx);
        public abstract void onScrollEnd(PagedView view);
        public abstract void onPageCountChanged(PagedView view, int pageCount);
    }

    public void addOnPageChangeListener(OnPageSwitchListener listener) {
        pageChangeListeners.add(listener);
    }

    public void removeOnPageChangeListener(OnPageSwitchListener listener) {
        pageChangeListeners.remove(listener);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public View getCurrentPageView() {
        // Returns null when there are no pages, since currentPage is then -1.
        int currentPage = getCurrentPage();
        if (currentPage != INVALID_PAGE)
            return getChildAt(currentPage);
        else
            return null;
    }

    public int getVisibleCenterPage() {
        int scrollPx = getScrollX();
        // The nearest page to the scroll position, by rounding. Before layout pageWidth is zero,
        // so currentPage is returned instead of dividing.
        return pageWidth != 0 ? getValidScreenPage((scrollPx + pageWidth / 2) / pageWidth) : currentPage;
    }

    public void setCurrentPage(int currentPage) {
        // Jumps without animation: any running snap is stopped, and listeners still receive a
        // scroll end.
        if (!scroller.isFinished())
            scroller.abortAnimation();

        // The parameter shadows the field, which is only assigned below through this.currentPage.
        currentPage = Math.min(Math.max(currentPage, 0), getChildCount() - 1);
        int scrollX = Math.max(pageWidth * currentPage, 0);
        if (getScrollX() != scrollX) {
            scrollTo(scrollX, 0);
            onScrollChanged();
        }

        if (this.currentPage != currentPage)
            this.currentPage = currentPage;

        onScrollEnd();
    }

    public int getScrollXForPage(int whichPage) {
        return pageWidth * whichPage;
    }

    public int getMaxScrollX() {
        // The origin of the last page; it is -pageWidth when the view is empty.
        return pageWidth * (getChildCount() - 1);
    }

    public int getPageIndexByScrollPos(int scrollPos) {
        // Plain truncating division: it needs a laid-out view and does not wrap negative
        // positions.
        return scrollPos / pageWidth;
    }

    public static String getActionTextFromValue(int value) {
        if (value == MotionEvent.ACTION_DOWN)
            return "ACTION_DOWN";

        if (value == MotionEvent.ACTION_UP)
            return "ACTION_UP";

        if (value == MotionEvent.ACTION_CANCEL)
            return "ACTION_CANCEL";

        if (value == MotionEvent.ACTION_MOVE)
            return "ACTION_MOVE";

        // Other actions fall back to their numeric value.
        return value + "";
    }

    public void snapToLeftScreen() {
        // In cycle mode, left from page 0 wraps to the last page; otherwise it clamps and stays on
        // the first page.
        snapToScreen(getValidScreenPage(currentPage - 1));
    }

    public void snapToRightScreen() {
        snapToScreen(getValidScreenPage(currentPage + 1));
    }

    public void setScrollQuickly(boolean willScrollQuickly) {
        this.willScrollQuickly = willScrollQuickly;
    }

    public void setEnableCycleScrolling(boolean enable) {
        isEnableCycleScrolling = enable;
        // Turning wrap off folds the scroll position, or the end of a running snap, back into one
        // loop of total width; for example 350 with three 100-wide pages becomes 50.
        if (!isEnableCycleScrolling) {
            int scrollPos = getScrollX();
            if (!scroller.isFinished()) {
                scrollPos = scroller.getFinalX();
                scroller.abortAnimation();
            }
            // The total width is zero with no pages or before layout, and the modulo would then
            // divide by zero.
            if (getMaxScrollX() + pageWidth > 0) {
                scrollTo(scrollPos % (getMaxScrollX() + pageWidth), 0);
                onScrollChanged();
            }
        }
    }

    public boolean isEnabledCycleScrolling() {
        return isEnableCycleScrolling;
    }

    public boolean isUseCycleScrolling() {
        // A single page has nothing to wrap to, so cycle behaviour needs at least two.
        return isEnableCycleScrolling && getChildCount() > 1;
    }

    @Override
    public void scrollTo(int x, int y) {
        // Wrapping here covers every scroll path that goes through scrollTo.
        super.scrollTo(isUseCycleScrolling() ? getValidScrollPos(x) : x, y);
    }

    public int getValidScreenPage(int page) {
        if (isUseCycleScrolling()) {
            int count = getChildCount();
            if (count > 0) {
                // Negative pages add whole counts until non-negative, then take the remainder: -1
                // with 4 pages becomes 3, and 9 becomes 1.
                while (page < 0) {
                    page += count;
                }
                return page % count;
            }
            else {
                return 0;
            }
        }
        else
            return Math.max(0, Math.min(page, getChildCount() - 1));
    }

    // wraps the scroll position around the total width of all pages
    public int getValidScrollPos(int scrollPos) {
        // With three 100-wide pages the total is 300 and the maximum 200. A position of 250 is
        // kept, as the wrapped first page enters from the right; 350 becomes 50 and -30 becomes
        // 270.
        if (getChildCount() > 0) {
            int maxScrollPos = getMaxScrollX();
            int allwidth = (pageWidth * getChildCount());
            if (scrollPos > maxScrollPos) {
                scrollPos = scrollPos % allwidth;
            } else if (scrollPos < 0) {
                while (scrollPos < 0) {
                    scrollPos += allwidth;
                }
            }
        }
        return scrollPos;
    }

    /**
     * Set by dispatchDraw each frame and read by drawChild; firstItemWasSkipped marks that page 0
     * was held back to be drawn last.
     */
    boolean drawFirstItemOnRight = false;
    boolean drawLastItemOnLeft = false;
    boolean firstItemWasSkipped = false;
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (isUseCycleScrolling()) {
            int scrollPos = getScrollX();
            int maxScrollPos = getMaxScrollX();
            drawFirstItemOnRight = false;
            drawLastItemOnLeft = false;
            firstItemWasSkipped = false;

            int leftEdge = 0;
            int rightEdge = maxScrollPos;
            // Scaled-down pages leave their neighbours visible, so the wrapped copy is needed one
            // page earlier on each side.
            if (isEnableCycleScrolling && layoutScale < 1f) {
                rightEdge = maxScrollPos - pageWidth;
                leftEdge = 0 + pageWidth;
            }
            if (scrollPos >= rightEdge)
                drawFirstItemOnRight = true;
            else if (scrollPos <= leftEdge)
                drawLastItemOnLeft = true;
        }
        super.dispatchDraw(canvas);
    }

    protected boolean shouldDrawChild(View child) {
        return child.getAlpha() > 0.0f;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child.getVisibility() != View.VISIBLE) {
            return false;
        }

        int maxScrollX = getMaxScrollX();
        int page = indexOfChild(child);
        int childCount = getChildCount();
        boolean isUseCycle = isUseCycleScrolling();
        if (!isUseCycle)
            return drawChildWithTransitonEffect(page, getScrollX(), canvas, child, drawingTime);

        // the first page is drawn after the last one when it wraps to the right
        if (drawFirstItemOnRight && !firstItemWasSkipped && page == 0) {
            // Returning false here, and drawing page 0 after the last page, puts it on top, to the
            // right.
            firstItemWasSkipped = true;
            return false;
        }

        // Only the wrapped page is shifted by one full loop: page 0 to the right of the last page,
        // or the last page to the left of page 0.
        boolean translateCanvas =
                ((drawFirstItemOnRight && page == 0)
                        || (drawLastItemOnLeft && page == (childCount - 1)) && isUseCycle);
        if (translateCanvas) {
            int allwidth = maxScrollX + pageWidth;
            canvas.save();
            if (drawFirstItemOnRight)
                canvas.translate(allwidth, 0);
            else if (drawLastItemOnLeft)
                canvas.translate(-allwidth, 0);
        }

        boolean more = drawChildWithTransitonEffect(page, getScrollX(), canvas, child, drawingTime);

        // With scaled pages, each child is also drawn a second time, one full loop to the right.
        if (isEnableCycleScrolling && layoutScale < 1f) {
            canvas.save();
            canvas.translate(getMaxScrollX() + pageWidth, 0f);
            super.drawChild(canvas, child, drawingTime);
            canvas.restore();
        }

        if (translateCanvas)
            canvas.restore();

        // After the last page, the held-back first page goes through this method again. The skip
        // flag is now set, so it passes the check above and gets the rightward translation.
        if (page == (childCount - 1) && firstItemWasSkipped) {
            View firstItem = getChildAt(0);
            more |= drawChild(canvas, firstItem, drawingTime);
        }

        return more;
    }

    private boolean drawChildWithTransitonEffect(int page, int scrollPos, Canvas canvas, View child, long drawingTime) {
        int visibleCenterPage = getVisibleCenterPage();
        // Only the centre page and its two neighbours, wrapped in cycle mode, reach the effect
        // hooks.
        boolean applyEffect = page == visibleCenterPage
                || page == getValidScreenPage(visibleCenterPage - 1)
                || page == getValidScreenPage(visibleCenterPage + 1);

        boolean draw;
        if (applyEffect) {
            int pageX = pageWidth * page;
            float offset = getTransitionRatioOfPageByScrollXPos(page);
            float fr = layoutScale < 1f ? 1f : 0f;
            // Offsets beyond one page are clamped to ±1 when pages are scaled and to 0 otherwise,
            // and 0 switches the effect off.
            if (offset > 1f)
                offset = fr;
            else if (offset < -1f)
                offset = -fr;
            applyEffect = (offset != 0);
            if (applyEffect) {
                canvas.save();
                // The hooks receive the canvas translated to the page's left edge in scroll
                // coordinates.
                canvas.translate(pageX, 0f);
                onPreProcessForApplyChildEffect(canvas, offset, child, pageWidth, pageHeight);
                canvas.translate(-pageX, 0f);
            }

            draw = super.drawChild(canvas, child, drawingTime);

            if (applyEffect) {
                onPostProcessForApplyChildEffect(canvas, offset, child);
                canvas.restore();
            }
        } else {
            draw = super.drawChild(canvas, child, drawingTime);
        }
        return draw;
    }

    private void onPostProcessForApplyChildEffect(Canvas canvas, float offset, View child) {
    }

    private void onPreProcessForApplyChildEffect(Canvas canvas, float offset, View child, int pageWidth, int pageHeight) {
    }

    public void setTouchSlopX(int touchSlopX) {
        this.touchSlopX = touchSlopX;
    }

    public void setTouchSlopY(int touchSlopY) {
        this.touchSlopY = touchSlopY;
    }

    /**
     * The signed distance of a page from the scroll position, in page widths: pageWidth 100, page
     * 2 and scroll 150 give 0.5. Past either end the wrapped page is moved one loop, so with three
     * pages at scroll 250, page 0 counts as 300 and also gives 0.5.
     */
    public float getTransitionRatioOfPageByScrollXPos(int page) {
        int scrollPos = getScrollX();
        int pageXPos = pageWidth * page;
        int maxScrollXPos = getMaxScrollX();
        if (scrollPos > maxScrollXPos && page == 0)
            pageXPos += (maxScrollXPos + pageWidth);
        else if (scrollPos < 0 && page == (getChildCount() - 1))
            pageXPos -= (maxScrollXPos + pageWidth);

        return ((float) (pageXPos - scrollPos) / pageWidth);
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        isScrollingEnabled = scrollingEnabled;
    }
}
