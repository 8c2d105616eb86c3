// Stand-in for the hint overlay library's OnShowcaseEventListener.
package com.espian.showcaseview;

public interface OnShowcaseEventListener {
	/** The hint was hidden. */
	void onShowcaseViewHide(ShowcaseView hint);

	/** The hint was shown. */
	void onShowcaseViewShow(ShowcaseView hint);
}
