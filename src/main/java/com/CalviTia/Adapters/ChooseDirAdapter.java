package com.CalviTia.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.Entities.ChooseListtem;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the folder browser: the way up, the folders, then the files, each with its icon and
 * name, in the order they are added.
 */
public class ChooseDirAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final List<ChooseListtem> items = new ArrayList<ChooseListtem>();

	public ChooseDirAdapter(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	public void add(ChooseListtem item) {
		items.add(item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = inflater.inflate(R.layout.choose_dir_row, parent, false);
		ChooseListtem item = items.get(position);
		((TextView) row.findViewById(R.id.chooseDirName)).setText(item.name);
		((ImageView) row.findViewById(R.id.chooseDirIcon)).setImageResource(iconFor(item.type));
		return row;
	}

	private static int iconFor(ChooseListtem.Type type) {
		switch (type) {
			case PARENT:
				return android.R.drawable.ic_menu_revert;
			case DIR:
				return android.R.drawable.ic_menu_agenda;
			default:
				return android.R.drawable.ic_menu_edit;
		}
	}
}
