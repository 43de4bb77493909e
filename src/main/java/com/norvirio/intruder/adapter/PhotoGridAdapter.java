/*
 * Feeds a grid of photo files. Each cell shows a thumbnail loaded asynchronously by the shared
 * ImageLoader, plus a name and a relative date parsed from the file name. Checked cells are kept
 * in a position-keyed SparseBooleanArray, while a SelectionState shared with the caller decides
 * whether checkboxes appear: toggleChecked switches it to mode 1 and clearSelection back to 0. The
 * caller pushes the row height in through setRowHeight, and refreshContent redraws and tells the
 * ContentListener whether any file is present.
 */
package com.norvirio.intruder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.norvirio.intruder.R;
import com.norvirio.intruder.util.DateUtils;
import com.norvirio.intruder.util.SelectionState;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Grid of photo files with checkbox selection by position. Whether checkboxes show comes from the
 * shared SelectionState, not from the column count.
 */
public class PhotoGridAdapter extends BaseAdapter {

	/**
	 * Called by refreshContent with whether the current file array holds at least one file.
	 */
	public interface ContentListener {

		void onFilesAvailable(boolean filesAvailable);

	}

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Every image falls back to empty_photo while loading, for an empty URI, and on failure.
	 * RGB_565 uses two bytes per pixel instead of four.
	 */
	protected DisplayImageOptions displayOptions;

	private final Context context;
	private File[] files;
	/**
	 * Only checked positions are stored, so size() equals the selected count. Keys are grid
	 * positions and are not remapped by setFiles.
	 */
	private SparseBooleanArray checkedItems;
	private SelectionState selectionState;

	private LayoutInflater inflater = null;

	private ContentListener contentListener;

	/**
	 * Stays zero until setRowHeight is called, so cells inflated before then use MATCH_PARENT
	 * height.
	 */
	private int rowHeight = 0;

	private AbsListView.LayoutParams itemLayoutParams;

	private int numColumns = 0;

	public PhotoGridAdapter(Context activity, SelectionState selectionState, File[] files) {
		this.context = activity;
		this.selectionState = selectionState;
		this.files = files;

		this.checkedItems = new SparseBooleanArray();

		itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.MATCH_PARENT);

		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this.context);
		imageLoader.init(config);

		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo)
				.showImageOnFail(R.drawable.empty_photo)
				.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

	}

	public int getNumColumns() {
		return this.numColumns;
	}

	public void setRowHeight(int rowHeight) {
		// Params are rebuilt and the grid redrawn only on a real change. getView then applies the
		// new params to recycled cells whose height differs.
		if (rowHeight != this.rowHeight) {
			this.rowHeight = rowHeight;
			itemLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					this.rowHeight);
			notifyDataSetChanged();
		}

	}

	public void setItemChecked(int pos, boolean isChecked) {

		if (isChecked) {
			// Unchecking deletes the key instead of storing false, which keeps getSelectedCount
			// equal to the number checked.
			this.checkedItems.put(pos, isChecked);
		} else {
			this.checkedItems.delete(pos);
		}
		
		notifyDataSetChanged();
	}

	public void setContentListener(ContentListener contentListener) {
		this.contentListener = contentListener;
	}

	public void setFiles(File[] files) {
		this.files = files;
	}

	public void clearSelection() {
		// A new array drops every checked position, and mode 0 hides the checkboxes on the next
		// redraw.
		this.checkedItems = new SparseBooleanArray();
		this.selectionState.setMode(0);

		notifyDataSetChanged();
	}

	public void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
	}

	public int getSelectedCount() {
		return this.checkedItems.size();
	}

	public void toggleChecked(int position) {
		// Entering mode 1 first makes the redraw done by setItemChecked show checkboxes. A missing
		// key reads as false, so the first toggle checks the item.
		selectionState.setMode(1);
		setItemChecked(position, !(this.checkedItems.get(position)));
	}

	public SparseBooleanArray getCheckedItems() {
		return this.checkedItems;
	}

	public void setSelectionState(int mode) {
		selectionState.setMode(mode);
	}

	/**
	 * Needs a content listener; a null or empty file array reports false.
	 */
	public void refreshContent() {
		notifyDataSetChanged();

		boolean hasFiles = this.files != null && this.files.length > 0;
		contentListener.onFilesAvailable(hasFiles);
	}

	@Override
	public int getCount() {

		return this.files == null ? 0 : this.files.length;
	}

	@Override
	public Object getItem(int position) {

		// Position must be below getCount(); there is no bounds check.
		return this.files[position];
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	static class ViewHolder {
		public RelativeLayout rootView;
		public ImageView image;
		public TextView nameView;
		public TextView dateView;
		public CheckBox checkBox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;
		// Inflates only when nothing is recycled. The holder stored in the tag spares findViewById
		// calls when a view is reused.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.fragment_dyi_gridview_password_items,
					null);
			holder = new ViewHolder();
			holder.rootView = (RelativeLayout) vi
					.findViewById(R.id.root_view);
			holder.rootView.setLayoutParams(itemLayoutParams);

			holder.image = (ImageView) vi.findViewById(R.id.imgMain);
			holder.nameView = (TextView) vi.findViewById(R.id.txtNameApp);
			holder.dateView = (TextView) vi.findViewById(R.id.txtDate);
			holder.checkBox = (CheckBox) vi.findViewById(R.id.cbx_items);

			vi.setTag(holder);
		} else
			holder = (ViewHolder) vi.getTag();

		ViewGroup.LayoutParams params = holder.rootView.getLayoutParams();
		// A recycled cell may carry params from an older row height, so they are replaced when the
		// height no longer matches rowHeight.
		if (params.height != this.rowHeight) {
			holder.rootView.setLayoutParams(itemLayoutParams);
		}

		holder.image
				.setScaleType(ImageView.ScaleType.CENTER_CROP);

		String absolutePath = "file:///" + files[position].getAbsolutePath();
		imageLoader.displayImage(absolutePath, holder.image,
				displayOptions, null);

		// File names have the form <name>_<yyyyMMddHHmmss>...
		String tempName = "abc";
		String tempDate = "abc";
		try {
			// A name with no underscore splits into one element, so result[1] throws after
			// tempName already holds the whole name. tempDate then keeps its initial value, which
			// does not parse, and the date text is cleared below.
			String[] result = files[position].getName().split("_");
			tempName = result[0];
			tempDate = result[1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.nameView.setText(tempName);

		// On a parse failure the date text is cleared, so a recycled cell shows no other photo's
		// date.
		DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			// parse(String) reads from the start and ignores trailing text such as an extension,
			// so only the leading fourteen digits must match the pattern.
			Date date = format.parse(tempDate);
			String dateStr = DateUtils.relativeTime(date);
			holder.dateView.setText(dateStr);
		} catch (Exception e) {
			holder.dateView.setText("");
		}

		// Mode 1 shows the checkbox with its stored state. Any other mode hides it, and GONE lets
		// the cell lay out without it.
		if (this.selectionState.getMode() == 1) {
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(this.checkedItems.get(position));
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}

		return vi;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

}
