package com.lanmeren.justinbiebersongoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that can size itself from its drawable's intrinsic aspect ratio, with the space it
 * may use optionally capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final int ratioParentId;
	private final boolean useHeightRatio;
	private final boolean useWidthRatio;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray attrsArray = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// The match flags: 1 = width, 2 = height.
		this.useWidthRatio = (attrsArray.getInt(
				R.styleable.AspectRatioImageView_matchRatio, 0) & 1) == 1;
		this.useHeightRatio = (attrsArray.getInt(
				R.styleable.AspectRatioImageView_matchRatio, 0) & 2) == 2;
		// NO_ID means no ancestor is looked up.
		this.ratioParentId = attrsArray.getResourceId(
				R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		// Both ratios default to 1.0, and when both are 1.0 the ancestor is ignored.
		this.widthRatio = attrsArray.getFloat(
				R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		this.heightRatio = attrsArray.getFloat(
				R.styleable.AspectRatioImageView_heightRatio, 1.0F);

		// All reads must happen before this; the TypedArray must not be used afterwards.
		attrsArray.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		// Available space is the spec size minus padding. It can be zero or negative, for example
		// with a 0 size in UNSPECIFIED mode.
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		// We check in what size frame we have to fit our output.
		double expectedWidth = MeasureSpec.getSize(widthMeasureSpec)
				- horizontalPadding; // Get specified max width available
		double expectedHeight = MeasureSpec.getSize(heightMeasureSpec)
				- verticalPadding; // Get specified max height available

		// We check if the user has specified a view that we should get the size
		// (opcional) and
		// We check if the user has specified any ratio (opcional)
		if ((ratioParentId != View.NO_ID)
				&& (widthRatio != 1.0
				|| heightRatio != 1.0)) {

			// We navigate to all the parents until we find the specified
			// parentId
			View parentView = (View) getParent();
			// Walks up to the first ancestor with the id. If none matches, the expected sizes stay
			// as they were.
			while (parentView != null) {
				if (parentView.getId() == ratioParentId) {

					// We calculate the ratio requested by the user
					final ViewGroup.LayoutParams lp = parentView.getLayoutParams();

					if (lp != null) {

						// We check if the parent has width layout params
						// specified (not WRAP or MATCH).
						// In afirmative case we get the specified width size,
						// otherwise we get the rendered size.
						final double parentWidth = (lp.width > 0) ? lp.width
								: parentView.getMeasuredWidth();

						// We do the same with the height layout params
						final double parentHeight = (lp.height > 0) ? lp.height
								: parentView.getMeasuredHeight();

						// Example: ancestor width 400, widthRatio 0.5 and padding 20 give 180.
						final double newExpectedWidth = parentWidth
								* widthRatio - horizontalPadding;
						final double newExpectedHeight = parentHeight
								* heightRatio - verticalPadding;

						// The ancestor can only shrink the available space, never enlarge it. A
						// non-positive result is ignored.
						if (newExpectedWidth > 0 && expectedWidth > newExpectedWidth) {
							expectedWidth = newExpectedWidth;
						}

						if (newExpectedHeight > 0 && expectedHeight > newExpectedHeight) {
							expectedHeight = newExpectedHeight;
						}
					}
					// Only the first matching ancestor is used, even when it has no layout params.
					break;

				}
				parentView = (View) parentView.getParent();
			}
		}

		final Drawable d = getDrawable();
		if (d != null) {
			if (useWidthRatio && useHeightRatio) { // We use the maximum size for
				// new width and height
				// (if they are not exceeded
				// the size specified on the XML layout)
				final double srcWidth = d.getIntrinsicWidth();
				final double srcHeight = d.getIntrinsicHeight();

				// A drawable without an intrinsic size reports -1, so no ratio can be taken and
				// the incoming specs are used.
				if (srcWidth > 0 && srcHeight > 0) {
					// Fits inside both bounds. With 300x200 available and a 600x300 image the
					// factors are 0.5 and 0.667, so 0.5 is used and the image becomes 300x150.
					final double factor = Math.min(Math.abs(expectedWidth / srcWidth),
							Math.abs(expectedHeight / srcHeight));

					// The image does not have padding so round to the nearest
					// int.
					final int finalWidth = (int) (srcWidth * factor + 0.5)
							+ horizontalPadding;
					// Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added
					// back so the exact spec covers the whole view.
					final int finalHeight = (int) (srcHeight * factor + 0.5)
							+ verticalPadding;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(finalWidth,
									MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(finalHeight,
											MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) { // We calculate the new width maintaining
				// the maximum range allowed by the
				// parent and calculating the height
				// using the width ratio (if they are
				// not exceeded the size specified on
				// the XML layout)
				double srcWidth = d.getIntrinsicWidth();

				// Width keeps the incoming spec and only height is forced exact. For example, 200
				// px available for a 400x300 image gives a height of 150 plus padding.
				if (srcWidth > 0) {
					final double srcHeight = d.getIntrinsicHeight();
					final double finalWidth = expectedWidth;

					// The image does not have padding so round to the nearest
					// int.
					final int finalHeight = (int) (0.5 + finalWidth * srcHeight / srcWidth)
							+ verticalPadding;

					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(finalHeight,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) { // We calculate the new width maintaining
				// the maximum range allowed by the
				// parent and calculating the width
				// using the height ratio (if they
				// are not exceeded the size
				// specified on the XML layout)
				double srcHeight = d.getIntrinsicHeight();

				// Height keeps the incoming spec and only width is forced exact, computed from the
				// height the same way.
				if (srcHeight > 0) {
					final double srcWidth = d.getIntrinsicWidth();
					final double finalHeight = expectedHeight;

					// The image does not have padding so round to the nearest
					// int.
					final int finalWidth = (int) (0.5 + finalHeight * srcWidth / srcHeight)
							+ horizontalPadding;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(finalWidth,
									MeasureSpec.EXACTLY),
									heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// If the user does not have any request we maintain the
				// specified dimensions on the XML layout
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else { // If the Drawable not yet is ready we simply render with the
			// specifications specified in the XML layout
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
