/*
 * Backs a searchable dropdown of users and groups that can be shared into a space, fetching
 * results from the server three at a time. The Filter runs the search for the typed text and
 * replaces the list, then appends an empty CommunityEntity as the last entry, which getView draws
 * as a see-more button. Tapping that button runs SearchForUsersTask, which fetches the next page
 * for the stored query, inserts it before the trailing entry and advances pageNo. Every other row
 * shows its entity with add or remove buttons, and both start a ManageSpaceSharingTask.
 */
package com.CalviTia.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.CalviTia.AsyncTasks.ManageSpaceSharingTask;
import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Entities.CommunityEntity;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.buddy.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunitySearchAdapter extends ArrayAdapter<CommunityEntity> implements Filterable
{
	final Logger LOG = LoggerFactory.getLogger(CommunitySearchAdapter.class);
	Context ctx;	
	List <CommunityEntity>data;
	ServerRequests sr;
	String serverSpaceId;
	private int pageNo;
	String searchQuery;
	AutoCompleteTextView txtSearch;
	CustomLruCache lruCache;
	Picasso picasso;
	
	/**
	 * Starts with an empty list at page 0.
	 */
	public CommunitySearchAdapter(Context context, int resource,String serverSpaceId,AutoCompleteTextView txtSearch ) 
	{
		super(context, resource);
		ctx = context;
		data = new ArrayList<CommunityEntity>();
		sr = new ServerRequests(context);
		this.serverSpaceId = serverSpaceId;
		setPageNo(0);
		this.txtSearch = txtSearch;
		lruCache = new CustomLruCache(ctx);
		picasso = new Picasso.Builder(ctx).memoryCache(lruCache).build();

	}
	
	@Override
    public Filter getFilter()
    {
		Filter myFilter = new Filter() 
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint) 
			{
				FilterResults filterResults		= new FilterResults();
				
				// A null constraint returns empty FilterResults with count 0, so publishResults
				// keeps the current data and invalidates the list without a toast.
				if(constraint != null)
				{
					searchQuery = constraint.toString();
					LOG.debug(String.format("Community search, PageNo: %d", getPageNo()));
					
					// The first results for the query, three per page, replace data in publishResults.
					List <CommunityEntity>found =  sr.getUserOrGroupByNameQuery(constraint.toString(), getPageNo(), 3,  serverSpaceId);

					// A non-null result gets the empty sentinel appended, so three found items
					// make four rows. A null from the server request becomes null results, which
					// publishResults reports with the no-internet toast.
					if(found != null){
						found.add(new CommunityEntity());
	                    filterResults.values	= found;
	                    filterResults.count		= found.size();
					}else {
						filterResults = null;
					}
				}

				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence contraint, FilterResults results) 
			{
				// Null results clear data, and getCount then reports 0. When results are null or
				// have count 0 the list is invalidated instead of refreshed, and only the null
				// case shows the toast.
				if(results == null)
					data = null;
				else if(results.values != null)
					data = (List<CommunityEntity>) results.values;
				if(results != null && results.count > 0)
				{
                    notifyDataSetChanged();
				}
				else 
				{
					notifyDataSetInvalidated();
					
					if(results == null)
						AlertBuilder.showToast(ctx,  ctx.getString(R.string.noInternetPlsCheck));
				}
			}
		};
	    
		return myFilter;
		
	}
	@Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
    	View view	= null; 
    	LayoutInflater inflater	= LayoutInflater.from(getContext());
    	
    	// The last position holds the sentinel appended after each successful fetch, so it is
    	// drawn as the see-more row instead of as an entity.
    	if (position == (data.size() - 1))
    	{
    		view = inflater.inflate(R.layout.community_search_layout, null);
    		
    		final ImageView btnSeeMore							= (ImageView) view.findViewById(R.id.btnCommSearchSeeMore);
    		final ProgressBar progressCommunitySeeMore= (ProgressBar) view.findViewById(R.id.progressCommunitySeeMore);
    		
    		btnSeeMore.setOnClickListener(new View.OnClickListener() 
    		{
				@Override
				public void onClick(View v) 
				{
					// hide keypad
					InputMethodManager in = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
					  in.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
		    		// Page 0 is normally already shown by the filter, so the first tap moves to
		    		// page 1 before fetching. Later taps use the value onPostExecute left behind:
		    		// after page 1 arrives, pageNo is 2.
		    		if(getPageNo() == 0)
		    		{
		    			pageNo++;
		    		}

					LOG.debug(String.format("Community search, PageNo: %d", getPageNo()));

		    		// hide this button
		    		v.setVisibility(View.GONE);
		    		// Show progress
		    		progressCommunitySeeMore.setVisibility(View.VISIBLE);
		    		
		    		// The button stays hidden and the progress bar stays visible until
		    		// onPostExecute restores them.
		    		SearchForUsersTask myTask = new SearchForUsersTask(btnSeeMore, progressCommunitySeeMore);
					myTask.execute();

				}
			});
    		
    	}
    	else
    	{
    		view = inflater.inflate(R.layout.share_list_item, null);
    		
    		TextView textTitle	= (TextView)view.findViewById(R.id.txtTitleShareList);
    		TextView txtUserName	= (TextView)view.findViewById(R.id.txtUserName);
    		TextView txtClass	= (TextView)view.findViewById(R.id.txtClass);

    		ImageView userImage = (ImageView)view.findViewById(R.id.shareUserImage);
    		ImageView classIcon = (ImageView)view.findViewById(R.id.classIcon);

    		// Type 0 rows are users and show the user name and class. Any other type shows the
    		// school and member count instead; for example, a school with 24 members reads school
    		// - 24 members.
    		if (data.get(position).getType() == 0) 
    		{
    			txtUserName.setVisibility(View.VISIBLE);
        		txtUserName.setText((data.get(position).getUserName() + " - "));
        		txtClass.setText(data.get(position).getUserClass());
			}
    		else
    		{
    			txtUserName.setVisibility(View.GONE);
    			txtClass.setText(data.get(position).getSchool().concat(" - ").concat(data.get(position).getMembersNo()).concat(" ").concat(ctx.getString(R.string.members)));
			}
    		
    		Button btnAddToSpace = (Button)view.findViewById(R.id.btnAddShare);
    		Button btnRemoveFromSpace = (Button)view.findViewById(R.id.btnRemoveShare);
    		
    		// Shared entities offer only removal and unshared ones only adding. Both buttons start
    		// the same ManageSpaceSharingTask for the entity at this captured position.
    		if(data.get(position).isShared())
    		{
    			 btnAddToSpace.setVisibility(View.GONE);
    			 btnRemoveFromSpace.setVisibility(View.VISIBLE);
    		}
    		else
    		{    			
    			btnAddToSpace.setVisibility(View.VISIBLE);
    			btnRemoveFromSpace.setVisibility(View.GONE);
    		}
    		
    		btnAddToSpace.setOnClickListener(new View.OnClickListener() 
    		{				
				@Override
				public void onClick(View v) 
				{
					// Adding is refused with a long toast while DeviceControl reports space
					// sharing as locked; the remove button below has no such check.
					if(DeviceControl.isSpace_Sharing_Locked())
					{
						AlertBuilder.showLongToast(ctx, ctx.getString(R.string.spaceSharing_NotAllowed));
	    		
					}
					else
					{
					ManageSpaceSharingTask task = new ManageSpaceSharingTask(ctx, serverSpaceId, data.get(position));
					task.execute();
	    			}
				}
			});
    		
    		btnRemoveFromSpace.setOnClickListener(new View.OnClickListener() 
			{				
				@Override
				public void onClick(View v) 
				{  		   					
	    			ManageSpaceSharingTask task = new ManageSpaceSharingTask(ctx, serverSpaceId, data.get(position));					
	    			task.execute();
				}
			});
    		
    		textTitle.setText(data.get(position).getName());
    		
    		// User thumbnails are fetched by entity id, and invalidate drops any memory-cached
    		// copy first. Type 1 gets the bundled class icon and makes the class marker visible,
    		// and other types keep the layout's default image.
    		if (data.get(position).getType() == 0) 
    		{
    			String url = BuddyPreferences.getBaseURL().concat("api/users/DownloadUserThumbnail/").concat(String.valueOf(data.get(position).getId()));
    			
    			picasso.invalidate(url);
    			picasso.load(url)
    			.transform(new RoundedCornerTransformation(10, 1))
    			.placeholder(ctx.getResources().getDrawable(R.drawable.student_icon))
    			.into(userImage);
			}
    		else if (data.get(position).getType() == 1)
    		{
    			Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(),
    					R.drawable.class_icon);
    			userImage.setImageBitmap(icon);
    			classIcon.setVisibility(View.VISIBLE);
    		}
    		
    	}
		return view;

    }
	@Override
	public int getCount() {
		// data becomes null after a failed search, and the count reads that as zero rows.
		return data == null ? 0 : data.size();
	}
	@Override
	public boolean isEnabled(int position) {
		 // Both branches return false, so no row can be selected through the list; interaction
		 // goes through the buttons each row sets up.
		 if(position == data.size()-1)
		 {
		  return false;
		 }
		 return false;
	}
	@Override
	public CommunityEntity getItem(int position) {
		return data.get(position);
	}
	
	/**
	 * Fetches the next page for the query the filter last stored in searchQuery, using pageNo as
	 * it stands when the task runs.
	 */
	public class SearchForUsersTask extends AsyncTask<String, String, String> 
	{
		ImageView btnSeeMore;
		ProgressBar progressCommunitySeeMore;
		List <CommunityEntity>pagedData;
		
		public SearchForUsersTask(ImageView btnSeeMore, ProgressBar progressCommunitySeeMore) 
		{
			super();
			this.btnSeeMore = btnSeeMore;
			this.progressCommunitySeeMore = progressCommunitySeeMore;
		}

		@Override
		protected String doInBackground(String... params)
		{			
			// Runs off the main thread; the result is kept in pagedData for onPostExecute instead
			// of being returned.
			pagedData = sr.getUserOrGroupByNameQuery(searchQuery, getPageNo(), 3, serverSpaceId);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// On a non-empty page, the sentinel is removed, the new entities are added, a fresh
			// sentinel is put back last and pageNo advances. A null or empty page leaves data and
			// pageNo unchanged. The button comes back in either case.
			if(pagedData != null && pagedData.size() > 0)
			{
				data.remove(data.size() - 1); // last dummy element
				
				data.addAll(pagedData);
				
				data.add(new CommunityEntity());

				/* Increment page no */
				pageNo++;
			}
			notifyDataSetChanged();
			
			btnSeeMore.setVisibility(View.VISIBLE);
			progressCommunitySeeMore.setVisibility(View.GONE);
		}
		
	}

	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
}
