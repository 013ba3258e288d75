/*
 * Shrinks a TextView's font until its wrapped text fits the view's content height. Before each
 * layout pass, refitText measures the text with a StaticLayout at the content width, using the
 * line spacing cached by setLineSpacing. It lowers the size one pixel at a time, down to a 10 px
 * floor.
 */
package com.quabevik.homepack.lib.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoFitTextView extends TextView {

	private final float minTextSize = 10;
    private float add = 0;
    private float mult = 1;
	
	public AutoFitTextView(Context context) {
		this(context ,null);
	}
	
	public AutoFitTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	
	/**
	 * Starts from the current size, so across passes the size only goes down, never back up; the
	 * fit is skipped when the measured text height is 0.
	 */
	private void refitText() {
		int textAreaHeight = getTextAreaSize();
		if(textAreaHeight > 0) {
			int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
			float originTextSize = getTextSize();
			
			float textSize = originTextSize;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			
			// shrink the text one pixel at a time until it fits, but not below minTextSize
			while(getTextAreaSize() > availableHeight) {
				textSize--;
				// With a 12 px start that still overflows, the loop tries 11, then reaches 10,
				// which is not above the floor, so it stops and 10 is set below.
				if(textSize > minTextSize) {
					setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				} else {
					textSize = minTextSize;
					break;
				}
			}
			setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		} 
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		refitText();
		super.onLayout(changed, left, top, right, bottom);
	}

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        this.add = add;
        this.mult = mult;
    }

    private int getTextAreaSize() {
        TextPaint textPaint = getPaint();
        int width = getWidth() - (getPaddingLeft() + getPaddingRight());

        StaticLayout layout = new StaticLayout(getText() , textPaint, width, Layout.Alignment.ALIGN_NORMAL, mult, add, false);
        return layout.getHeight();
    }
}
