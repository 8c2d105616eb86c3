/*
 * A ScrollView that passes every change of its scroll position, with the new and old offsets, to a
 * single listener set through setScrollViewListener; until one is set, scrolling notifies nobody.
 */
package tv.dyndns.piet5211.rempotatoclient.ui;

import android.content.Context;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener each time it scrolls.
 */
public class ObservableScrollView extends ScrollView {

	public interface ScrollListener {
		void onScrolled(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	private ScrollListener scrollListener;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public void setScrollViewListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// The base class runs first, so the listener sees the view already at its new offsets.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollListener != null) {
			scrollListener.onScrolled(this, x, y, oldx, oldy);
		}
	}
}
