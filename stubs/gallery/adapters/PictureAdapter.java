// Stand-in for the gallery library's picture adapter: one full-size item per URL and name, each
// a frame whose first child is a PictureItemView. The picture is fetched by posting the name to
// the URL, and the default image shows until it arrives.
package gallery.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;

import java.util.ArrayList;
import java.util.List;

import com.imagecache.loader.ImageLoader;
import gallery.views.PictureItemView;

public class PictureAdapter extends BaseAdapter {
	private final Context context;
	private final ImageLoader imageLoader;
	private List<String> urls = new ArrayList<String>();
	private List<String> names = new ArrayList<String>();
	private int defaultImage = 0;

	public PictureAdapter(Context context) {
		this.context = context;
		imageLoader = new ImageLoader(context.getApplicationContext());
	}

	public void setItems(List<String> urls, List<String> names) {
		this.urls = urls;
		this.names = names;
		notifyDataSetChanged();
	}

	public void setDefaultImage(int drawableId) {
		defaultImage = drawableId;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FrameLayout frame = (FrameLayout) convertView;
		PictureItemView item;
		if (frame == null) {
			frame = new FrameLayout(context);
			frame.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			item = new PictureItemView(context);
			frame.addView(item, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			item = (PictureItemView) frame.getChildAt(0);
		}
		if (defaultImage != 0) item.getView().setImageResource(defaultImage);
		imageLoader.displayImage(urls.get(position), names.get(position), item.getView());
		return frame;
	}
}
