/*
 * Adapter over a fixed array of size labels that can hide a leading run of them. Only the first
 * enabled index counts: length and itemAt, and through them getCount, getItem and getView, skip
 * every entry before it and show all entries after it, whatever their flags. reset turns all flags
 * on, and the constructor calls it.
 */
package fi.dalnovik.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Class to manage default values for storage sizes.
 *
 */
public class StorageDefaultSizes extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private String[] sizes = null;
	private boolean[] sizes_enabled = null;
	
	protected StorageDefaultSizes(Context context, String[] sizes) {
		this.mInflater = LayoutInflater.from(context);
		this.sizes = sizes;
		this.sizes_enabled = new boolean[sizes.length];
		this.reset();
	}
	
	/**
	 * With five sizes and flags 0 and 1 off, start is 2, so length is 3 and itemAt(0) is sizes[2].
	 * With all flags off, start stays 0 and all five are counted.
	 */
	public int length() {
		int start = 0;
		for (int i = 0; i < this.sizes.length; i++) {
			if (this.sizes_enabled[i]) {
				start = i;
				break;
			}
		}
		return this.sizes.length - start;
	}
	
	public String itemAt(int position) {
		int start = 0;
		for (int i = 0; i < this.sizes.length; i++) {
			if (this.sizes_enabled[i]) {
				start = i;
				break;
			}
		}
		return this.sizes[position + start];
	}
	
	public int getIntItemAt(int position) {
		String data = this.itemAt(position);
		// Drops the last three characters and parses the rest, so an item "25 GB" gives 25.
		return Integer.parseInt(data.substring(0, data.length() - 3));
	}
	
	public int getCount() {
		return this.length();
	}
	
	public Object getItem(int position) {
		return this.itemAt(position);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = this.mInflater.inflate(R.layout.listitem_resource, null);
		}
		String size = this.itemAt(position);
		((TextView)view.findViewById(R.id.listitem_resource_info)).setText(size);
		return view;
	}
	
	public void setSizeVisible(int position, boolean visible) {
		this.sizes_enabled[position] = visible;
		this.notifyDataSetChanged();
	}
	
	public void reset() {
		for (int i = 0; i < this.sizes.length; i++) {
			this.sizes_enabled[i] = true;
		}
		this.notifyDataSetChanged();
	}
}
