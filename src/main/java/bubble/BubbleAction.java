package bubble;

import android.graphics.drawable.Drawable;

/**
 * One choice in an InfoBubble: the id handed back on a tap, its text and its icon.
 */
public class BubbleAction {
	public final int actionId;
	public final String title;
	public final Drawable icon;

	public BubbleAction(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
