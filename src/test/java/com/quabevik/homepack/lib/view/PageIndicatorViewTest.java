package com.quabevik.homepack.lib.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageIndicatorViewTest {
    private final PageIndicatorView view = new PageIndicatorView(RuntimeEnvironment.getApplication());
    private int tapped;
    private long clock;

    @Test
    public void fifteenPagesShowNineBetweenMarkers() {
        view.setOnGestureListener(new PageIndicatorView.OnGestureListener() {
            @Override public void onTapUp(int page) { tapped = page; }
            @Override public void onScrollStart() {}
            @Override public void onScroll(float diff) {}
            @Override public void onScrollEnd(int page) {}
        });
        // Fifteen pages exceed the nine slots, so the markers and a page window are used.
        view.setPageCount(15);
        // items, 40 px each without spacing: [left marker, nine pages, right marker]
        view.setCurrentPage(0);
        // Item 0 is the left marker, so item 1 is the first page slot.
        assertEquals(0, tap(1));
        assertEquals(8, tap(9));
        assertEquals(1, tap(10)); // right marker: next page
        view.setCurrentPage(7);   // inside the fixed window 3..11
        assertEquals(3, tap(1));
        assertEquals(11, tap(9));
        view.setCurrentPage(13);  // past the window: it ends at the current page
        // The nine-page window ending at 13 starts at 13 - 8 = 5.
        assertEquals(5, tap(1));
        assertEquals(13, tap(9));
        assertEquals(12, tap(0)); // left marker: previous page
    }

    private int tap(int item) {
        // Aims at the item's centre: item 9 is at 9 * 40 + 20 = 380 px.
        float x = item * 40 + 20;
        long t = clock += 1000; // far apart, so no two taps make a double tap
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, 10, 0);
        // Sentinel value, so a tap that fires no onTapUp fails instead of returning the previous
        // page.
        tapped = -99;
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        return tapped;
    }
}
