/*
 * Animates views open and closed by changing their layout height each frame, and slides views in
 * or out using animation resources picked by screen orientation. A view counts as expanded when
 * its height is WRAP_CONTENT and it is VISIBLE. expand ends in exactly that state and collapse
 * ends GONE, so smartExpander can toggle by checking isExpanded. Durations scale with the view's
 * height in dp.
 */
package com.twotoasters.hoot2tweet.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.twotoasters.hoot2tweet.R;

public class CustomAnimator {

	static final String TAG = CustomAnimator.class.getSimpleName();

	private Animation animationExpand;
	private Animation animationCollapse;
	private Animation detach;
	private Animation attach;

	public boolean isExpanded(View v) {

		return v.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
				&& v.getVisibility() == View.VISIBLE;

	}

	public void smartExpander(View viewToAnimate, int durationPerDIP) {
		smartExpander(viewToAnimate, durationPerDIP, null);
	}

	public void smartExpander(final View viewToAnimate, int durationPerDIP,
			Animation.AnimationListener listener) {
		if (!isExpanded(viewToAnimate)) {
			expand(viewToAnimate, durationPerDIP, listener);
		} else {
			collapse(viewToAnimate, durationPerDIP, listener);
		}
	}

	public void expand(View v, int durationPerDIP) {
		expand(v, durationPerDIP, null);
	}

	public void expand(final View v, int durationPerDIP,
			Animation.AnimationListener listener) {
		// Measures with the parent's width fixed and the height unbounded, which gives the height
		// the content needs; if the parent has not been laid out yet, its width is 0.
		v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();

		// Starting at height 1 keeps the first frame closed, and VISIBLE is set here so the
		// growing frames can be seen.
		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		animationExpand = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {

				// On the last frame the height becomes WRAP_CONTENT so the view can resize later
				// and isExpanded holds. Before that, a negative height such as a leftover
				// WRAP_CONTENT is reset to 1; otherwise the height is target times progress, e.g.
				// 200 px at 0.4 gives 80.
				v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
						: v.getLayoutParams().height < 1 ? v.getLayoutParams().height = 1
								: (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		if (listener != null) {
			animationExpand.setAnimationListener(listener);
		}

		animationExpand.setDuration(getExpanderDuration(v, durationPerDIP));
		v.startAnimation(animationExpand);
	}

	public void collapse(View v, int durationPerDIP) {
		collapse(v, durationPerDIP, null);
	}

	public void collapse(final View v, int durationPerDIP,
			Animation.AnimationListener listener) {
		final int initialHeight = v.getMeasuredHeight();

		animationCollapse = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				// The last frame hides the view instead of leaving it at height 0, so isExpanded
				// turns false.
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
					v.getLayoutParams().height = 1;
				} else {
					// Example: 200 px at 0.25 gives 200 - 50 = 150.
					v.getLayoutParams().height = initialHeight
							- (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		if (listener != null) {
			animationCollapse.setAnimationListener(listener);
		}

		animationCollapse.setDuration(getExpanderDuration(v, durationPerDIP));
		v.startAnimation(animationCollapse);
	}

	public int getExpanderDuration(View v, int durationPerDIP) {
		// The pixel height is turned into dp and truncated before multiplying: 300 px at density 2
		// is 150 dp, times 2 ms per dp gives 300 ms. expand calls this right after measuring, so
		// it uses the target height.
		return (int) (v.getMeasuredHeight() / v.getContext().getResources()
				.getDisplayMetrics().density)
				* durationPerDIP;
	}

	/**
	 * Only a visible view is hidden and animated, so repeat calls do nothing while the view stays
	 * INVISIBLE.
	 */
	public void detachAdapter(View v, Context context) {
		if (v.getVisibility() == View.VISIBLE) {
			loadDetach(context);
			v.setVisibility(View.INVISIBLE);
			v.startAnimation(detach);
		}
	}

	/**
	 * When orientation is neither portrait nor landscape, detach keeps whatever was loaded last.
	 */
	private void loadDetach(Context context) {
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			detach = AnimationUtils.loadAnimation(context,
					R.anim.slide_fade_out_bottom);
		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			detach = AnimationUtils.loadAnimation(context,
					R.anim.slide_fade_out_right);
		}
	}

	public long getDetachDuration(Context context) {
		loadDetach(context);
		return detach.getDuration();
	}

	public void attachAdapter(View v, Context context) {
		loadAttach(context);
		v.startAnimation(attach);
		v.setVisibility(View.VISIBLE);
	}

	private void loadAttach(Context context) {
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			attach = AnimationUtils.loadAnimation(context,
					R.anim.slide_fade_in_bottom);
		} else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			attach = AnimationUtils.loadAnimation(context,
					R.anim.slide_fade_in_right);
		}
	}
}
