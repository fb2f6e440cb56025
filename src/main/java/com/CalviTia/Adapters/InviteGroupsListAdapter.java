/*
 * Lists groups with a checkbox each and records the ticked ones in a caller-supplied list, with
 * name-prefix filtering. groupsList is the list currently shown, allGroups the full list, and
 * selectionList holds one flag per allGroups index, so checks survive filtering. Clicking a
 * checkbox updates both checkedGroups and the flag for that group. The filter swaps groupsList for
 * the matching groups and redraws.
 */
package com.CalviTia.Adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.Entities.Grade;
import com.CalviTia.Utils.TextValidator;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.List;

public class InviteGroupsListAdapter extends BaseAdapter implements Filterable {

	List<Grade> groupsList;
	List<Grade> allGroups; // For filter purpose
	List<Grade> checkedGroups;
	/**
	 * Parallel to allGroups by index, with a flag found through allGroups.indexOf, so equal groups
	 * share the flag of the first match. All flags start false, whatever selectedGrops already
	 * holds.
	 */
	ArrayList<Boolean> selectionList;

	Context ctx;

	public InviteGroupsListAdapter(Context ctx, List<Grade> groupsList,
			List<Grade> selectedGrops) {
		super();
		this.ctx = ctx;
		this.groupsList = groupsList;
		this.checkedGroups = selectedGrops;
		// Starts as the same list object as groupsList; only the filter later points groupsList
		// elsewhere.
		this.allGroups = groupsList;
		selectionList = new ArrayList<Boolean>();

		for (int i = 0; i < groupsList.size(); i++) {
			selectionList.add(false);
		}

	}

	@Override
	public int getCount() {
		return groupsList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View row = inflater.inflate(R.layout.invite_users_child_view, parent,
				false);

		ImageView groupIcon = (ImageView) row
				.findViewById(R.id.inviteUserAvatar);
		groupIcon.setImageDrawable(ctx.getResources().getDrawable(
				R.drawable.class_icon_without_frame));

		TextView groupName = (TextView) row.findViewById(R.id.txtInviteUserName);

		final CheckBox checkboxInviteUser = (CheckBox) row
				.findViewById(R.id.checkboxInviteUser);
		// A shown position is mapped back to its index in the full list, because positions change
		// as the filter narrows the list.
		checkboxInviteUser.setChecked(selectionList.get(allGroups.indexOf(groupsList.get(pos))));

		groupName.setText(groupsList.get(pos).getGroupName());

		// Names containing Arabic text are aligned left.
		if (TextValidator.containsArabic(groupsList.get(pos).getGroupName())) {
			groupName.setGravity(Gravity.LEFT);
		}

		checkboxInviteUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					// The contains checks keep checkedGroups free of duplicates and leave it
					// unchanged when the box already matched the recorded state.
					if (!checkedGroups.contains(groupsList.get(pos))) {
						checkedGroups.add(groupsList.get(pos));
						selectionList.set(allGroups.indexOf(groupsList.get(pos)), true);
					}
				} else {
					if (checkedGroups.contains(groupsList.get(pos))) {
						checkedGroups.remove(groupsList.get(pos));
						selectionList.set(allGroups.indexOf(groupsList.get(pos)), false);
					}
				}
			}
		});

		return row;
	}

	@Override
	public Filter getFilter() {

		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				groupsList = (List<Grade>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				List<Grade> filteredArrayGrps = new ArrayList<Grade>();
				// Matching is a case-insensitive prefix test: a constraint of "ma" keeps "Math 1"
				// but not "Grammar".
				constraint = constraint.toString().toLowerCase();

				if (!constraint.toString().trim().isEmpty()) {
					for (int i = 0; i < allGroups.size(); i++) {
						Grade grd = allGroups.get(i);
						if (grd.getGroupName().toLowerCase()
								.startsWith(constraint.toString())) {
							filteredArrayGrps.add(allGroups.get(i));
						}
					}
				} else {
					// A blank or whitespace-only constraint restores the full list itself, not a
					// copy.
					filteredArrayGrps = allGroups;
				}

				results.count = filteredArrayGrps.size();
				results.values = filteredArrayGrps;

				return results;
			}
		};

		return filter;
	}

}
