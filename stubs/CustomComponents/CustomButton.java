// Stand-in for the custom button component: a Button that draws its drawable over the whole
// button, and the drawable given to setDownDrawable while it is pressed.
package CustomComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.Button;

public class CustomButton extends Button {
	private final Drawable upDrawable;
	private Drawable downDrawable;

	/** The style is not used by the stand-in. */
	public CustomButton(Context context, int style, int drawableId) {
		super(context);
		upDrawable = context.getResources().getDrawable(drawableId);
	}

	public void setDownDrawable(int drawableId) {
		downDrawable = getResources().getDrawable(drawableId);
		invalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Drawable shown = isPressed() && downDrawable != null ? downDrawable : upDrawable;
		shown.setBounds(0, 0, getWidth(), getHeight());
		shown.draw(canvas);
	}
}
