package tv.garvifen.streamer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Binds Order items to rows of the row layout, showing a thumbnail, the name and the description.
 * Thumbnails come from a static cache shared by every adapter, kept in insertion order and trimmed
 * from the head by total file size. A cache hit does not move its entry, so eviction takes the
 * first entry added, not the least recently shown.
 */
public class OrderAdapter extends ArrayAdapter<Order> {

	private List<Order> items;
	/**
	 * One cache entry; equality and hash use only the path, so a fresh key can find an entry
	 * already cached.
	 */
	private static class MenuImage {
		final String path;
		Drawable drawable;
		int filesize;
		MenuImage(String path) {
			this.path = path;
		}
		@Override
		public boolean equals(Object o) {
			return (o instanceof MenuImage) && (((MenuImage)o).path.equals(path));
		}
		@Override
		public int hashCode() {
			return path.hashCode();
		}
	}
	/**
	 * The cache is limited by the total file size on disk.
	 */
	private static final int CACHE_LIMIT = 100 * 1024;
	private static final LinkedList<MenuImage> imageCache = new LinkedList<MenuImage>();
	/**
	 * Sum of filesize over all entries in imageCache; clearCache resets both together.
	 */
	private static int cacheSize = 0;
	protected static void clearCache() {
		imageCache.clear();
		cacheSize = 0;
	}

	public OrderAdapter(int textViewResourceId, List<Order> items) {
		super(Garvifen.mContext, textViewResourceId, items);
		this.items = items;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		Log.d("Garvifen", "> OrderAdapter.getView");
		View view = v;
		if (view == null) {
			LayoutInflater vi;
			vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.row, null);
		}
		// A position past the end of the list gets the view back unchanged.
		if(items.size() <= position) {
			Log.d("Garvifen", "- OrderAdapter.getView");
			return view;
		}
		
		Order o = items.get(position);
		if (o != null) {
			ImageView iv = (ImageView) view.findViewById(R.id.icon);
			TextView tt = (TextView) view.findViewById(R.id.toptext);
			TextView bt = (TextView) view.findViewById(R.id.bottomtext);
			if(iv != null) {
				if(o.getImageDownloaded()) {
					final String path = o.getImagePath();
					MenuImage cacheKey = new MenuImage(path);
					// indexOf walks the whole list, comparing paths.
					int ind = imageCache.indexOf(cacheKey);
					if(ind != -1) {
						iv.setBackgroundDrawable(imageCache.get(ind).drawable);
					} else {
						File imgFile = new  File(path);
						// File.length is 0 for a missing file, so a missing thumbnail shows the
						// default icon.
						int filesize = (int)imgFile.length();
						if(filesize > 0) { // skip empty files
							// The new size is added before trimming. For example, with 90000 bytes
							// cached as 60000 and 30000, a 20000-byte file makes 110000, above the
							// 102400 limit; the 60000 entry is dropped, leaving 50000. A single
							// file larger than the limit empties the cache and is still added.
							cacheSize += filesize;
							// clear cache
							while(cacheSize > CACHE_LIMIT && !imageCache.isEmpty()) {
								MenuImage item = imageCache.remove(0); // oldest entries are at the list head
								cacheSize -= item.filesize;
							}
							cacheKey.drawable = Drawable.createFromPath(path);
							cacheKey.filesize = filesize;
							imageCache.add(cacheKey);
							iv.setBackgroundDrawable(cacheKey.drawable);
						} else {
							iv.setBackgroundResource(R.drawable.icon);
						}
					}
				} else {
					iv.setBackgroundResource(R.drawable.icon);
				}
				if(tt != null) {
					tt.setText(o.getOrderName());
				}
				if(bt != null) {
					bt.setText(o.getOrderDescription());
				}
			}
		}
		Log.d("Garvifen", "< OrderAdapter.getView");
		return view;
	}

}
