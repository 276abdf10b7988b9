package common.app.core.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.base.model.ImageFile;
import app.model.AlarmMode;
import common.app.core.listener.ItemSelectorListener;

import com.spcprocloudhd.eyehd.R;
import com.taltalia.eyehd.image.ImageLoader;
import com.taltalia.eyehd.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails of the saved pictures and videos, a video marked with a play badge. The first file
 * of each day shows the day above it. In Edit mode a tap on a file selects or deselects it, and
 * the listener hears the count and the selected paths.
 */
public class FileAdapter extends BaseAdapter {
	/** Set once the files are listed; release() clears it, so late thumbnails are dropped. */
	public boolean loaded;

	private Context context;
	private List<ImageFile> files;
	private StickyGridHeadersGridView gridView;
	private AlarmMode mode;
	private ItemSelectorListener listener;
	private final List<String> selectedPaths = new ArrayList<String>();
	private final BitmapFactory.Options thumbOptions = new BitmapFactory.Options();

	public FileAdapter(Context context, List<ImageFile> files, StickyGridHeadersGridView gridView, AlarmMode mode) {
		this.context = context;
		this.files = files;
		this.gridView = gridView;
		this.mode = mode;
		thumbOptions.inSampleSize = 4;
	}

	public void setData(List<ImageFile> files) {
		this.files = files;
	}

	public void setMode(AlarmMode mode) {
		this.mode = mode;
		notifyDataSetChanged();
	}

	public void setOnItemSelectorListener(ItemSelectorListener listener) {
		this.listener = listener;
	}

	public void selectItem(int position) {
		String path = files.get(position).getPath();
		if (!selectedPaths.remove(path)) {
			selectedPaths.add(path);
		}
		selectionChanged();
	}

	/**
	 * Deselects every file when all were selected before, else selects them all.
	 */
	public void toggleSelectAll(boolean allSelectedBefore) {
		selectedPaths.clear();
		if (!allSelectedBefore) {
			for (ImageFile file : files) {
				selectedPaths.add(file.getPath());
			}
		}
		selectionChanged();
	}

	public void clearSelection() {
		selectedPaths.clear();
		selectionChanged();
	}

	public void release() {
		loaded = false;
	}

	private void selectionChanged() {
		if (listener != null) {
			listener.onSelectionChanged(selectedPaths.size(), new ArrayList<String>(selectedPaths));
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_file, parent, false);
		}
		ImageFile file = files.get(position);
		TextView section = (TextView) convertView.findViewById(R.id.tv_file_section);
		section.setText(file.getTime());
		// Kept in place but hidden after the first file of a day, so the cells of a row align.
		boolean first = position == 0 || files.get(position - 1).getSection() != file.getSection();
		section.setVisibility(first ? View.VISIBLE : View.INVISIBLE);

		final ImageView thumb = (ImageView) convertView.findViewById(R.id.iv_file_thumb);
		// Square cells, as wide as the grid's columns.
		if (gridView.getColumnWidth() > 0) {
			thumb.getLayoutParams().height = gridView.getColumnWidth();
		}
		thumb.setTag(file.getPath());
		Bitmap bitmap = ImageLoader.getInstance(context).loadBitmap(file.getType(), file.getPath(), thumbOptions,
				new ImageLoader.LoadCallback() {
					@Override
					public void onLoaded(Bitmap bitmap, String path) {
						// The cell may have been reused for another file meanwhile.
						if (loaded && path.equals(thumb.getTag())) {
							thumb.setImageBitmap(bitmap);
						}
					}
				});
		thumb.setImageBitmap(bitmap);
		convertView.findViewById(R.id.iv_file_video).setVisibility(file.getType() == 1 ? View.VISIBLE : View.GONE);

		ImageView check = (ImageView) convertView.findViewById(R.id.iv_file_check);
		if (mode == AlarmMode.Edit) {
			check.setVisibility(View.VISIBLE);
			check.setImageResource(selectedPaths.contains(file.getPath())
					? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
			check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectItem(position);
				}
			});
		} else {
			// Gone, so taps reach the grid's own item click.
			check.setVisibility(View.GONE);
		}
		return convertView;
	}
}
