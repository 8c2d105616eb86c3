// Stand-in for the Cast Companion Library's MiniController view: an empty bar that the cast
// manager shows while media is being cast.
package com.google.sample.castcompanionlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MiniController extends FrameLayout implements IMiniController {
	public MiniController(Context context) {
		super(context);
	}

	public MiniController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
