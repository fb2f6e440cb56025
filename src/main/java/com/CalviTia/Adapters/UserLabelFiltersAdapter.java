/*
 * Backs a checkbox list that shows either users (filter 4) or labels (filter 5) and records which
 * entries are ticked. getView inflates a new row on every call. It fills in the avatar and text,
 * pre-ticks users named in previousFilteredUsers unless they were unticked here, and attaches a
 * click listener that keeps filteredUsers or filteredLabels in step with the checkbox. getFilter
 * narrows the shown list by a case-insensitive prefix taken from allUsers or allLabels, and
 * publishResults swaps the result in and notifies. The selections are exposed through
 * getFilteredUsers and getFilteredLabels.
 */
package com.CalviTia.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CalviTia.Entities.User;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.buddy.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserLabelFiltersAdapter extends BaseAdapter implements Filterable{

	private final Logger LOG = LoggerFactory.getLogger(UserLabelFiltersAdapter.class);
	Context ctx;
	List<User> users;
	List<String> labels;
	
	// 4 = filter by users, 5 = filter by labels
	int currentFilter;
	
	/**
	 * allLabels and allUsers keep the lists passed to the constructor, so filtering always starts
	 * from the full set even after labels or users have been replaced by a narrower result.
	 */
	List<String> allLabels;
	List<User> allUsers;
	/**
	 * Users ticked earlier; a user row starts checked when its name equals one of these names
	 * after trimming.
	 */
	private List<User> previousFilteredUsers;
	CustomLruCache lruCache;
	Picasso picasso;
	
	public List<String> filteredLabels;
	private List<User> filteredUsers ;
	/**
	 * Names unticked in this adapter; because getView rebuilds each row, without this list an
	 * unticked user would be re-ticked from previousFilteredUsers whenever its row is drawn again.
	 */
	private final List<String> uncheckedUserNames = new ArrayList<String>();
	
	public UserLabelFiltersAdapter(Context ctx, List<User> users, List<String> labels,
			int currentFilter,List<User> previousFilteredUsers) {
		this.ctx=ctx;
		this.users = users;
		this.currentFilter=currentFilter;
		this.labels=labels;
		this.setFilteredLabels(new ArrayList<String>());
		this.filteredUsers = new ArrayList<User>();
		allLabels=this.labels;
		allUsers=this.users;
		this.previousFilteredUsers=previousFilteredUsers;
		lruCache = new CustomLruCache(ctx);
		// Picasso instance backed by this adapter's own CustomLruCache as its memory cache.
		picasso = new Picasso.Builder(ctx).memoryCache(lruCache).build();

	}

	@Override
    public boolean isEnabled(final int position) {
        // Every row reports itself disabled, so only the checkbox inside a row reacts to touch.
        return false; // disable list onclick item
    }
	
	@Override
	public int getCount() {
		// Filter 4 counts users; any other filter value falls back to labels, and a null list
		// gives 0.
		if(currentFilter==4 && users!=null)
			return users.size();
		if(labels!=null)
		return labels.size();
		return 0;
	}

	@Override
	public Object getItem(int arg0) {
		if(currentFilter==4)
		return users.get(arg0);
		return labels.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int pos, View inView, ViewGroup parent) {
		View row = null;
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// inView is never reused, so the checkbox state is rebuilt from the lists on every call.
		row =inflater.inflate(R.layout.space_filter_list_item, parent, false);
		TextView txtItem = (TextView) row.findViewById(R.id.txtFilterItem);
		final CheckBox checkFilterItem = (CheckBox) row.findViewById(R.id.CheckBoxFilter);
		RelativeLayout userAvatarLayout = (RelativeLayout) row.findViewById(R.id.userAvatarLayout);
		
		if(currentFilter==4)
		{
			userAvatarLayout.setVisibility(View.VISIBLE);
			ImageView filterUserAvatar = (ImageView) row.findViewById(R.id.filterUserAvatar);
			String url=BuddyPreferences.getBaseURL().concat("api/users/DownloadUserThumbnail/").concat(users.get(pos).getUserID());
			
			// Dropping the cached entry before loading makes the avatar be fetched again each time
			// the row is drawn.
			picasso.invalidate(url);
			picasso
					.load(url).transform(new RoundedCornerTransformation(10,1))
					.placeholder(ctx.getResources().getDrawable(R.drawable.profile_photo))
					.into(filterUserAvatar);
		}else
		{
			userAvatarLayout.setVisibility(View.GONE);
		}
		
		
		if(currentFilter==4)
		{
			txtItem.setText(users.get(pos).getUserName());
			
			// The position stored as the tag lets the click listener find the same entry later.
			checkFilterItem.setTag(pos);	
				LOG.debug("previous filteredusers size: "+ previousFilteredUsers.size());
				// A match ticks the box, adds the user to filteredUsers once, and stops. Each
				// mismatch unticks the box. With an empty previous list, the checkbox keeps its
				// inflated default.
				for(int i=0;i<previousFilteredUsers.size();i++)
				{
									
						if (!uncheckedUserNames.contains(users.get(pos).getUserName())
								&& previousFilteredUsers.get(i).getUserName().trim().equals(users.get(pos).getUserName()))
						{
							checkFilterItem.setChecked(true);
							if (!filteredUsers.contains(users.get(pos))) {
								filteredUsers.add(users.get(pos));
							}
							LOG.trace("la2eitooooo username: "+previousFilteredUsers.get(i).getUserName());
							break;
						}else{ //equals false
							checkFilterItem.setChecked(false);
							LOG.error("===============mesh mawgoud");
						}
					
				}
		}
		else if(currentFilter==5){
			txtItem.setText(labels.get(pos));
			checkFilterItem.setTag(pos);
			// Label rows take their checked state straight from filteredLabels.
			checkFilterItem.setChecked(filteredLabels.contains(labels.get(pos)));
		}

		checkFilterItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The entry is found through the tag. Ticking removes the name from
				// uncheckedUserNames and adds the item if absent. Unticking records the name and
				// removes the item. The contains checks keep duplicates out.
				if (currentFilter == 4) {
					if (((CheckBox) v).isChecked()) {
						uncheckedUserNames.remove(users.get(Integer.parseInt(v.getTag().toString())).getUserName());
						if (!filteredUsers.contains(users.get(Integer.parseInt(v
								.getTag().toString())))) {
							getFilteredUsers().add(
									users.get(Integer.parseInt(v.getTag()
											.toString())));
						}
					} else {
						uncheckedUserNames.add(users.get(Integer.parseInt(v.getTag().toString())).getUserName());
						if (filteredUsers.contains(users.get(Integer.parseInt(v
								.getTag().toString())))) {
							getFilteredUsers().remove(
									users.get(Integer.parseInt(v.getTag()
											.toString())));
						}
					}
				} else if (currentFilter == 5) {

					if (((CheckBox) v).isChecked()) {
						if (!filteredLabels.contains(labels.get(Integer
								.parseInt(v.getTag().toString())))) {
							getFilteredLabels().add(
									labels.get(Integer.parseInt(v.getTag()
											.toString())));
						}
					} else {
						if (getFilteredLabels().contains(labels.get(Integer
								.parseInt(v.getTag().toString())))) {
							getFilteredLabels().remove(
									labels.get(Integer.parseInt(v.getTag()
											.toString())));
						}
					}
				}
			}
		});
		
		
		return row;
	}

	

	public List<String> getFilteredLabels() {
		return filteredLabels;
	}

	public void setFilteredLabels(List<String> filteredLabels) {
		this.filteredLabels = filteredLabels;
	}

	public List<User> getFilteredUsers() {
		return filteredUsers;
	}

	public void setFilteredUsers(List<User> filteredUsers) {
		this.filteredUsers = filteredUsers;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Replaces the list for the current filter. With a blank query this is the
				// allLabels or allUsers object itself.
				if(currentFilter==5)
				{
					labels=(List<String>) results.values;
				}else
				{
					users=(List<User>) results.values;
				}notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results=new FilterResults();
				
				ArrayList<String> filteredArrayLabels = new ArrayList<String>();
				ArrayList<User> filteredArrayUsers = new ArrayList<User>();
				
				// The query is lowercased and matched with startsWith against lowercased values,
				// so "jo" matches "John" but not "Ajo".
				constraint=constraint.toString().toLowerCase();
				
				if(currentFilter==5)
				{
				if(!constraint.toString().trim().isEmpty())
				{
				for(int i=0; i<allLabels.size(); ++i)
                {
                    String data = allLabels.get(i);
                    if(data.toLowerCase().startsWith(constraint.toString())){
                       
                        filteredArrayLabels.add(data);
                    }
                }
				}else
				{
					// A blank or whitespace-only query returns the full list object itself, cast
					// to ArrayList, rather than a copy.
					filteredArrayLabels=(ArrayList<String>) allLabels;
				}
				results.count = filteredArrayLabels.size();
                results.values = filteredArrayLabels;
				}
				else
				{
					if(!constraint.toString().trim().isEmpty())
					{
					for(int i=0; i<allUsers.size(); ++i)
                    {
                        User data = allUsers.get(i);
                        if(data.getUserName().toLowerCase().startsWith(constraint.toString())){
                           
                            filteredArrayUsers.add(data);
                        }
                    }
					}else
					{
						filteredArrayUsers = (ArrayList<User>) allUsers;
					}
					results.count = filteredArrayUsers.size();
	                results.values = filteredArrayUsers;
				}
                
				return results;
			}
			
		};
		return filter;
	}

}
