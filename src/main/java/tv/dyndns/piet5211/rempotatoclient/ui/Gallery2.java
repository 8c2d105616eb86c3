package tv.dyndns.piet5211.rempotatoclient.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The picture viewer's swipe gallery, placed in the layout as R.id.gallery; ShowPicture also calls
 * onFling to move on during a slideshow.
 */
public class Gallery2 extends Gallery {

	public Gallery2(Context context) {
		super(context);
	}

	public Gallery2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
