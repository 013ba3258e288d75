/*
 * Shows a scaled-down paged view above a bottom bar and page indicator inflated into this frame;
 * construction links the pages to the indicator and fixes their scale, and each layout pass moves
 * the vertical pivot so the scaled pages sit centred above the bottom bars.
 */
package com.quabevik.homepack.lib.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quabevik.homepack.lib.R;

public class PreviewView extends FrameLayout {
    public enum Mode {
        Preview,
        PanelSelect;
    }
    private static final float PAGES_SCALE_IN_NORMAL = 0.7f;
    private PagedView pages;
    private LinearLayout bottomLayout;
    private Paint eraserPaint;
    private View pageIndicator;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Inflating into this frame must come first, or the lookups below find nothing.
        LayoutInflater
                .from(getContext())
                .inflate(R.layout.preview_view, this, true);
        pages = (PagedView) findViewById(R.id.pages);
        pages.setLayoutScale(PAGES_SCALE_IN_NORMAL);
        pages.setPageIndicatorView((PageIndicatorView) findViewById(R.id.indicator));
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        pageIndicator = findViewById(R.id.indicator);

        eraserPaint = new Paint();
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public PagedView getPagedView() {
        return pages;
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                                     int bottom) {

        final int pagedViewTopPadding = getResources().getDimensionPixelSize(R.dimen.paged_view_top);
        final int totalHeight = bottom - top;
        int bottomBarsHeight = 0;

        if (bottomLayout.getVisibility() == View.VISIBLE) {
            bottomBarsHeight = bottomLayout.getMeasuredHeight() + pageIndicator.getMeasuredHeight();
        }

        final float scale = pages.getLayoutScale();
        float contentBottom = totalHeight - bottomBarsHeight;
        float scaledContentTop = pagedViewTopPadding - scale * totalHeight;
        float scaledContentBottom = contentBottom;

        float centerY = (scaledContentBottom + scaledContentTop ) / 2.0f;
        // Dividing by one minus the scale puts the scaled top at centerY, which centres
        // full-height pages between the padding and contentBottom: height 1000, bars 200, padding
        // 50 and scale 0.7 give top -650, centre 75 and pivot 250, so the pages span 75 to 775,
        // middle 425.
        float pivotY = centerY / (1.0f - scale);

        pages.setPivotY(pivotY);

        super.onLayout(changed, left, top, right, bottom);
    }

}
