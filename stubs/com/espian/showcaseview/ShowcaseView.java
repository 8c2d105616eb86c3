// Stand-in for the hint overlay library's ShowcaseView: a title and a text shown over
// the whole screen, with a ring around the target point; a tap hides it and tells the listener.
package com.espian.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.espian.showcaseview.targets.PointTarget;

public class ShowcaseView extends LinearLayout {
	private final PointTarget target;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnShowcaseEventListener listener;

	private ShowcaseView(Context context, PointTarget target, String title, String text) {
		super(context);
		this.target = target;
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0xCC000000);
		setWillNotDraw(false);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(6);
		ringPaint.setColor(Color.WHITE);
		TextView titleView = new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(22);
		addView(titleView);
		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(Color.WHITE);
		textView.setPadding(24, 24, 24, 24);
		addView(textView);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
	}

	/** Shows the hint over the activity's window. */
	public static ShowcaseView insertShowcaseView(PointTarget target, Activity activity, String title, String text) {
		ShowcaseView hint = new ShowcaseView(activity, target, title, text);
		((ViewGroup) activity.getWindow().getDecorView()).addView(hint,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return hint;
	}

	public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
		this.listener = listener;
	}

	private void hide() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) parent.removeView(this);
		if (listener != null) listener.onShowcaseViewHide(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stub only strokes a white ring over the dimmed screen; the library's showcase
		// instead clears the backdrop around the target so the view beneath shows through.
		canvas.drawCircle(target.x, target.y, 80, ringPaint);
	}
}
