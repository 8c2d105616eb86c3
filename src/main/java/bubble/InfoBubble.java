package bubble;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A hint popup shown under a view, with a row of BubbleActions; a tap on one is reported to the
 * listener with its position and action id.
 */
public class InfoBubble {

	public interface OnActionItemClickListener {
		void onItemClick(InfoBubble bubble, int position, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Context context;
	private final LinearLayout row;
	private final PopupWindow window;
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;

	public InfoBubble(Context context) {
		this.context = context;
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		window = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		window.setOutsideTouchable(true);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
	}

	public void addActionItem(final BubbleAction action) {
		final int position = row.getChildCount();
		TextView item = new TextView(context);
		item.setText(action.title);
		item.setTextColor(Color.WHITE);
		item.setPadding(12, 12, 12, 12);
		item.setCompoundDrawablesWithIntrinsicBounds(action.icon, null, null, null);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(InfoBubble.this, position, action.actionId);
				}
			}
		});
		row.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	/**
	 * Closes the bubble after the item at position was chosen.
	 */
	public void hide(int position) {
		window.dismiss();
	}

	/**
	 * Sets how the bubble opens and closes: 0 without animation, any other style with the
	 * system's dialog animation.
	 */
	public void setStyle(int style) {
		window.setAnimationStyle(style == 0 ? 0 : android.R.style.Animation_Dialog);
		window.update();
	}
}
