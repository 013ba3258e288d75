/*
 * Exercises a PagedView holding three empty children at a fixed size. It checks that page numbers
 * are clamped to the children, that the scroll offset follows the page width after a resize, and
 * that the page chosen on release depends on how far and how fast the drag went.
 */
package com.quabevik.homepack.lib.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagedViewTest {
    private PagedView view;

    @Before
    public void setUp() {
        view = new PagedView(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 3; i++) {
            view.addView(new View(RuntimeEnvironment.getApplication()));
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        // Page n therefore sits at scrollX n × 1000: 0, 1000 and 2000.
        view.layout(0, 0, 1000, 500); // layout scale 1: pages are 1000 px apart
    }

    @Test
    public void pagesAreClampedToTheChildren() {
        // 7 is past the last index, 2, so the view goes to page 2 at scrollX 2000; -4 likewise
        // becomes page 0.
        view.setCurrentPage(7);
        assertEquals(2, view.getCurrentPage());
        assertEquals(2000, view.getScrollX());
        view.setCurrentPage(-4);
        assertEquals(0, view.getCurrentPage());
        assertEquals(0, view.getScrollX());
        // snapToScreen clamps the same way: 9 ends on page 2.
        view.snapToScreen(9);
        assertEquals(2, view.getCurrentPage());
    }

    @Test
    public void aNewSizeSetsThePagesApartByTheNewWidth() {
        view.setCurrentPage(1);
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 400); // e.g. after a rotation
        // Page 1 now sits at 1 × 800 = 800, not at the old 1000.
        assertEquals(800, view.getScrollX());
        view.snapToScreen(2);
        assertEquals(2, view.getCurrentPage());
    }

    @Test
    public void releaseSnapsToNearestPageUnlessFlung() {
        // Over 1000 ms, 400 px is under half of the 1000 px page and snaps back, while 600 px is
        // over half and moves on. 200 px in 20 ms is 10 px per ms, fast enough to count as a
        // fling.
        assertEquals(0, drag(400, 1000));  // slow, under half a page: back
        assertEquals(1, drag(600, 1000));  // slow, over half a page: next
        assertEquals(1, drag(200, 20));    // fast fling to the left: next
    }

    /** Drags left by dx within ms, starting on page 0, and returns the page it snaps to. */
    private int drag(int dx, long ms) {
        // Each drag starts from page 0, so the three results do not depend on one another.
        view.setCurrentPage(0);
        long t = 1000;
        touch(t, t, MotionEvent.ACTION_DOWN, 800);
        // The midpoint move at half time gives the view a steady speed to measure.
        touch(t, t + ms / 2, MotionEvent.ACTION_MOVE, 800 - dx / 2f);
        touch(t, t + ms, MotionEvent.ACTION_MOVE, 800 - dx);
        // UP lands where the last move ended, so the release adds no more distance.
        touch(t, t + ms, MotionEvent.ACTION_UP, 800 - dx);
        return view.getCurrentPage();
    }

    private void touch(long down, long time, int action, float x) {
        MotionEvent e = MotionEvent.obtain(down, time, action, x, 250, 0);
        view.dispatchTouchEvent(e);
        // Recycling returns the event to the platform's pool after dispatch.
        e.recycle();
    }
}
