package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Stand-in for the list view that animates rows as they scroll in. This one is a plain ListView
 * that holds the chosen effect and animates nothing.
 */
public class JazzyListView extends ListView {
	int transitionEffect;

	public JazzyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTransitionEffect(int transitionEffect) {
		this.transitionEffect = transitionEffect;
	}
}
