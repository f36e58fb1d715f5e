/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each case builds the view from
 * the matchRatio, ratioParent (pointing at the id stop) and widthRatio attributes and gives it a
 * drawable of known intrinsic size. It then measures with one mode for both specs and checks the
 * measured width and height.
 */
package com.lanmeren.justinbiebersongoffline;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * A ShapeDrawable lets the intrinsic width and height be set directly, which fixes the aspect
	 * ratio the view is expected to keep.
	 */
	private static Drawable sized(int width, int height) {
		ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(width);
		d.setIntrinsicHeight(height);
		return d;
	}

	private static AspectRatioImageView view(String match, String widthRatio, Drawable d) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
		        .addAttribute(R.attr.matchRatio, match)
		        .addAttribute(R.attr.ratioParent, "@id/stop")
		        .addAttribute(R.attr.widthRatio, widthRatio)
		        .build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		view.setImageDrawable(d);
		return view;
	}

	private static void measure(AspectRatioImageView view, int mode, int width, int height,
	        int expectedWidth, int expectedHeight) {
		view.measure(MeasureSpec.makeMeasureSpec(width, mode), MeasureSpec.makeMeasureSpec(height, mode));
		assertEquals(expectedWidth, view.getMeasuredWidth());
		assertEquals(expectedHeight, view.getMeasuredHeight());
	}

	@Test
	public void widthAndHeightFitTheDrawableInside() {
		// The drawable is 2:1. With at most 300 by 200 allowed, a width of 300 gives a height of
		// 150, which fits under 200.
		measure(view("width|height", "1.0", sized(600, 300)), MeasureSpec.AT_MOST, 300, 200, 300, 150);
	}

	@Test
	public void widthAloneMakesTheHeightFollow() {
		// With only width matched, an exact width of 200 and a 4:3 drawable are expected to give a
		// height of 150, even though the height spec is exactly 500.
		measure(view("width", "1.0", sized(400, 300)), MeasureSpec.EXACTLY, 200, 500, 200, 150);
	}

	@Test
	public void ratioParentCapsTheWidth() {
		AspectRatioImageView view = view("width|height", "0.5", sized(600, 300));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// The parent carries the id stop that ratioParent names, and its layout width is 400.
		parent.setId(R.id.stop);
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		parent.addView(view);
		// A widthRatio of 0.5 of the parent's 400 caps the width at 200, below the 300 allowed.
		// The 2:1 drawable then makes the height 100.
		measure(view, MeasureSpec.AT_MOST, 300, 300, 200, 100);
	}

	@Test
	public void drawableWithoutIntrinsicSizeKeepsTheSpecs() {
		// A ColorDrawable reports no intrinsic size, so the exact specs are kept unchanged.
		measure(view("width|height", "1.0", new ColorDrawable()), MeasureSpec.EXACTLY, 300, 200, 300, 200);
	}
}
