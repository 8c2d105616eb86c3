// Stand-in for the gallery library's picture item: a view holding the ImageView of one picture.
// With multitouch on, the picture is placed by its image matrix; otherwise it is fitted to the view.
package gallery.views;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PictureItemView extends FrameLayout {
	private final ImageView imageView;

	public PictureItemView(Context context) {
		super(context);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public ImageView getView() {
		return imageView;
	}

	public void setMultitouch(Activity activity, boolean enabled) {
		imageView.setScaleType(enabled ? ImageView.ScaleType.MATRIX : ImageView.ScaleType.FIT_CENTER);
	}
}
