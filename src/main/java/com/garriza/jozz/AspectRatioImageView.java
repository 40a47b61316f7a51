/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * adjustment flags, an ancestor id and two ratios from styled attributes. onMeasure starts from
 * the spec sizes minus padding and may cap them by a fraction of a matching ancestor's size. It
 * then hands exact specs derived from the drawable's width-to-height ratio to ImageView.onMeasure,
 * or the original specs when no adjustment applies.
 */
package com.garriza.jozz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidthToRatio;
	private final boolean adjustHeightToRatio;
	/**
	 * Id of an ancestor whose size caps the measured size; -1, the default, turns the cap off.
	 */
	private final int parentViewId;
	/**
	 * Fractions of that ancestor's width and height; both default to 1, and the cap is applied
	 * only when at least one differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				AppResources.Styleable.AspectRatioImageView, defStyle, 0);

		// Attribute indexes: 0 = flags, 1 = heightRatio, 2 = parentId, 3 = widthRatio
		int adjustFlags = a.getInt(R.styleable.AspectRatioImageView_flags, 0);
		// Bit 1 of flags sets adjustWidthToRatio and bit 2 sets adjustHeightToRatio, so a flags
		// value of 3 sets both and the drawable is scaled to fit inside the available box.
		adjustWidthToRatio = (adjustFlags & 1) == 1 ? true : false;
		adjustHeightToRatio = (adjustFlags & 2) == 2 ? true : false;
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		// The TypedArray goes back to its pool here, so every value must be read before this call.
		a.recycle();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Desired sizes are the content area, the spec size minus padding; padding is added back
		// when the final specs are built, and these go negative if padding exceeds the spec size.
		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {

			// Find parent and adjust desired width/height if larger than parent
			// dimensions

			View parentView = null;
			ViewParent parent = getParent();
			// Climbs the view tree and stops at the first ancestor whose id matches; at the root
			// the parent is not a View, so the loop ends with parentView null and no cap.
			while (parent instanceof View) {
				View view = (View) parent;
				if (view.getId() == parentViewId) {
					parentView = view;
					break;
				}
				parent = view.getParent();
			}

			if (parentView != null) {
				ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
				if (parentLayoutParams != null) {
					// A positive layout width is an explicit pixel size, while MATCH_PARENT and
					// WRAP_CONTENT are negative and fall back to the ancestor's latest measured
					// width. Example: width 1000, widthRatio 0.5 and padding 20 give a cap of 480.
					double parentWidth = parentLayoutParams.width > 0 ? parentLayoutParams.width
							: parentView.getMeasuredWidth();
					double adjustedWidth = parentWidth * widthRatio
							- horizontalPadding;
					double adjustedHeight;
					if (parentLayoutParams.height > 0) {
						adjustedHeight = parentLayoutParams.height * heightRatio
								- verticalPadding;
					} else {
						adjustedHeight = parentView.getMeasuredHeight()
								* heightRatio - verticalPadding;
					}
					// A non-positive cap, as when the ancestor's measured size is still 0, is
					// ignored, and a cap only ever shrinks the desired size.
					if (adjustedWidth > 0 && desiredWidth > adjustedWidth) {
						desiredWidth = adjustedWidth;
					}
					if (adjustedHeight > 0 && desiredHeight > adjustedHeight) {
						desiredHeight = adjustedHeight;
					}
				}
			}

		}

		Drawable d = getDrawable();

		if (d != null) {

			if (adjustWidthToRatio && adjustHeightToRatio) {

				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				// Drawables with no intrinsic size report -1, so they fall back to the default
				// measure.
				if (iw > 0 && ih > 0) {
					double widthScale = desiredWidth / iw;
					double heightScale = desiredHeight / ih;
					// The smaller scale makes the image fit both limits. Example: desired 300 by
					// 300 with a 200 by 100 drawable gives scales 1.5 and 3, so 1.5 and a 300 by
					// 150 content box. Math.abs keeps the factor non-negative when padding made a
					// desired size negative.
					double scaleFactor = Math
							.min(
									Math.abs(widthScale),
									Math.abs(heightScale));
					iw = iw * scaleFactor;
					ih = ih * scaleFactor;
					// Adding 0.5 before the int cast rounds a positive size to the nearest pixel,
					// and EXACTLY makes ImageView take these sizes as given.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(horizontalPadding
									+ (int) (iw + 0.5),
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(verticalPadding
									+ (int) (ih + 0.5),
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (adjustWidthToRatio) {

				double iw = d.getIntrinsicWidth();
				if (iw > 0) {
					// The width spec passes through unchanged and the height follows the
					// drawable's ratio. Example: desired width 300 and a 200 by 100 drawable give
					// h = 150, plus vertical padding.
					double w = desiredWidth;
					double ih = d.getIntrinsicHeight();
					double h = w * ih / iw;
					super
							.onMeasure(
									widthMeasureSpec,
									MeasureSpec.makeMeasureSpec(
											verticalPadding + (int) (h + 0.5),
											MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (adjustHeightToRatio) {

				double ih = d.getIntrinsicHeight();
				if (ih > 0) {
					// The mirror of the case above: the height spec passes through and the width
					// is h * iw / ih.
					double h = desiredHeight;
					double iw = d.getIntrinsicWidth();
					double w = h * iw / ih;
					super
							.onMeasure(
									MeasureSpec
											.makeMeasureSpec(
													horizontalPadding
															+ (int) (w + 0.5),
													MeasureSpec.EXACTLY),
									heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {

				// With neither flag set the view measures as a plain ImageView, so the ancestor
				// cap has no effect.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			}

		} else {

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		}

	}

}
