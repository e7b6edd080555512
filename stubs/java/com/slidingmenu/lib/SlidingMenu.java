package com.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the sliding menu view: a left menu and a secondary (right) menu behind the content.
 * Its first child in the layout is the menu, its second the content. This one does not slide: the
 * content stays laid out and an open menu shows over it; the listeners are called at once. The width, offset,
 * shadow, fade and touch-mode setters only hold their values.
 */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	View menu, content, secondaryMenu;
	int mode = LEFT;
	boolean slidingEnabled = true;
	int shadowWidthRes, shadowDrawableRes, secondaryShadowDrawableRes, behindWidthRes, behindOffsetRes, touchModeAbove;
	float fadeDegree;
	OnOpenListener onOpenListener;
	OnOpenedListener onOpenedListener;
	OnClosedListener onClosedListener;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		menu = getChildAt(0);
		content = getChildAt(1);
		menu.setVisibility(GONE);
	}

	public View getContent() {
		return content;
	}

	public View getSecondaryMenu() {
		return secondaryMenu;
	}

	public void setSecondaryMenu(View view) {
		boolean showing = isSecondaryMenuShowing();
		if (secondaryMenu != null)
			removeView(secondaryMenu);
		view.setVisibility(showing ? VISIBLE : GONE);
		addView(view);
		secondaryMenu = view;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setSlidingEnabled(boolean slidingEnabled) {
		this.slidingEnabled = slidingEnabled;
	}

	public boolean isSlidingEnabled() {
		return slidingEnabled;
	}

	public boolean isMenuShowing() {
		return menu.getVisibility() == VISIBLE;
	}

	public boolean isSecondaryMenuShowing() {
		return secondaryMenu != null && secondaryMenu.getVisibility() == VISIBLE;
	}

	/** onOpen belongs to the left menu only; both menus call onOpened. */
	public void showMenu() {
		if (isMenuShowing())
			return;
		if (onOpenListener != null)
			onOpenListener.onOpen();
		show(menu);
		if (onOpenedListener != null)
			onOpenedListener.onOpened();
	}

	/** The right menu opens only in LEFT_RIGHT mode. */
	public void showSecondaryMenu() {
		if (mode != LEFT_RIGHT || isSecondaryMenuShowing())
			return;
		show(secondaryMenu);
		if (onOpenedListener != null)
			onOpenedListener.onOpened();
	}

	public void showContent() {
		if (!isMenuShowing() && !isSecondaryMenuShowing())
			return;
		show(content);
		if (onClosedListener != null)
			onClosedListener.onClosed();
	}

	private void show(View part) {
		menu.setVisibility(part == menu ? VISIBLE : GONE);
		if (secondaryMenu != null)
			secondaryMenu.setVisibility(part == secondaryMenu ? VISIBLE : GONE);
		if (part != content)
			part.bringToFront();
	}

	public void setOnOpenListener(OnOpenListener listener) {
		onOpenListener = listener;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		onOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		onClosedListener = listener;
	}

	public void setShadowWidthRes(int resId) {
		shadowWidthRes = resId;
	}

	public void setShadowDrawable(int resId) {
		shadowDrawableRes = resId;
	}

	public void setSecondaryShadowDrawable(int resId) {
		secondaryShadowDrawableRes = resId;
	}

	public void setBehindWidthRes(int resId) {
		behindWidthRes = resId;
	}

	public void setBehindOffsetRes(int resId) {
		behindOffsetRes = resId;
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}
}
