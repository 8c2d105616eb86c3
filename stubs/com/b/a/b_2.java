// Stand-in for the hint overlay library (called as com.b.a.b_2): a title and a text shown over
// the whole screen, with a ring around the target point; a tap hides it and tells the listener.
package com.b.a;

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

public class b_2 extends LinearLayout {
	private final com.b.a.c.a_2 target;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private a_2 listener;

	private b_2(Context context, com.b.a.c.a_2 target, String title, String text) {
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
	public static b_2 a(com.b.a.c.a_2 target, Activity activity, String title, String text) {
		b_2 hint = new b_2(activity, target, title, text);
		((ViewGroup) activity.getWindow().getDecorView()).addView(hint,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return hint;
	}

	public void setOnShowcaseEventListener(a_2 listener) {
		this.listener = listener;
	}

	private void hide() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) parent.removeView(this);
		if (listener != null) listener.a(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(target.x, target.y, 80, ringPaint);
	}
}
