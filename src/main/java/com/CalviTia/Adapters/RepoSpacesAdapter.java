/*
 * Shows content entries grouped under Space headers in an expandable list, with the same row
 * layout, thumbnail lookup and checkbox selection as the flat repository list. contentsList and
 * headers are parallel by index: group i's children are contentsList.get(i) and its title is
 * headers.get(i). getFilter runs a name-prefix search over allContent, keeps only groups with at
 * least one match, and collects the matching headers in the same order; publishResults then swaps
 * in both lists together so the indices stay aligned. The checkedFiles list is supplied by the
 * caller and edited in place by the child checkboxes.
 */
package com.CalviTia.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.TextValidator;
import com.CalviTia.buddy.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RepoSpacesAdapter extends BaseExpandableListAdapter implements Filterable{
	
	/**
	 * Children per group, indexed [group][child]; replaced by each filter result.
	 */
	List<ArrayList<Content>> contentsList;
	Context ctx;
	/**
	 * Group titles, parallel to contentsList by index.
	 */
	List<Space> headers;
	List<Content> checkedFiles;
	/**
	 * Unfiltered groups and headers; they start as the same references as the displayed lists and
	 * serve as the source for every search.
	 */
	List<ArrayList<Content>> allContent;
	List<Space> allHeaders;
	
	public RepoSpacesAdapter(Context ctx, List<ArrayList<Content>> contentsList, List<Space> headers, List<Content> checkedFiles) {
		super();
		this.ctx = ctx;
		this.contentsList = contentsList;
		this.headers = headers;
		this.checkedFiles = checkedFiles;
		this.allContent = contentsList;
		this.allHeaders = headers;
	}

	@Override
	public Object getChild(int groupPos, int childPos) {
		
		return null;
	}

	@Override
	public long getChildId(int groupPos, int childPos) {
		
		// Every child and group id is 0; hasStableIds returns false, so the list does not rely on
		// them.
		return 0;
	}

	@Override
	public View getChildView(final int groupPos, final int childPos, boolean isLastChild,
							 View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored; each child row is inflated fresh.
		View row = inflater.inflate(R.layout.repo_content_list_item, parent,false);
		
		ImageView contentImage = (ImageView) row.findViewById(R.id.repoContentImage);
		TextView contentName = (TextView) row.findViewById(R.id.txtContentName);
		TextView contentType = (TextView) row.findViewById(R.id.txtContentType);
		TextView contentSize = (TextView) row.findViewById(R.id.txtContentSize);
		TextView contentDate = (TextView) row.findViewById(R.id.txtContentDate);
		CheckBox checkboxRepoFiles = (CheckBox) row.findViewById(R.id.checkboxRepoFiles);
		// Checked state is restored from the shared selection list because rows are rebuilt on
		// every call.
		checkboxRepoFiles.setChecked(checkedFiles.contains(contentsList.get(groupPos).get(childPos)));
		
		contentName.setText(contentsList.get(groupPos).get(childPos).getName());

		// Arabic names are aligned to the left
        if(TextValidator.containsArabic((contentsList.get(groupPos).get(childPos).getName())) )
		{
			contentName.setGravity(Gravity.LEFT);
		}

		contentType.setText(contentsList.get(groupPos).get(childPos).getApplicationType().trim());
		// Bytes integer-divided by 1024, e.g. "5000" shows "4KB"; a non-numeric size throws
		// NumberFormatException.
		contentSize.setText(String.valueOf((Long.parseLong(contentsList.get(groupPos).get(childPos).getFileSize().trim()))/1024) + "KB");

		SimpleDateFormat dateFormatter = new SimpleDateFormat("d/MM/yyyy");
		// Epoch milliseconds; an empty timestamp leaves the date view unset.
		if(!contentsList.get(groupPos).get(childPos).getContentTimeStamp().isEmpty())
		{
			Date date = new Date(Long.parseLong(contentsList.get(groupPos).get(childPos).getContentTimeStamp().trim()));

			contentDate.setText(dateFormatter.format(date));
		}

		// Thumbnail file is external storage/app name/user name/ContentImages/ plus trimmed name
		// and local id, e.g. "Lesson" with id 12 gives "Lesson12.png".
		String MATCH_PATH = Environment.getExternalStorageDirectory() + "/".concat(ctx.getString(R.string.app_name)).concat("/").concat(BuddyPreferences.getUserName()).concat("/").concat("ContentImages/").concat(contentsList.get(groupPos).get(childPos).getName().trim()).concat(String.valueOf(contentsList.get(groupPos).get(childPos).getLocalContentId())).concat(".png");
		File file = new File(MATCH_PATH);

		if (file.exists()) {

			Bitmap thumbnail = BitmapFactory.decodeFile(file.getAbsolutePath());
			contentImage.setImageBitmap(thumbnail);

		} else {
			// Fallback icon by type, case-insensitive after trimming; unlisted types keep the
			// layout's default image.
			if(contentsList.get(groupPos).get(childPos).getApplicationType().trim().toLowerCase().equals("pdf"))
				contentImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_pdf_logo));
			else if(contentsList.get(groupPos).get(childPos).getApplicationType().trim().toLowerCase().equals("image"))
				contentImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_image_logo));
			else if(contentsList.get(groupPos).get(childPos).getApplicationType().trim().toLowerCase().equals("video"))
				contentImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_video_logo));
			else if(contentsList.get(groupPos).get(childPos).getApplicationType().trim().toLowerCase().equals("audio"))
				contentImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_audio_logo));
			else if(contentsList.get(groupPos).get(childPos).getApplicationType().trim().toLowerCase().equals("html"))
				contentImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_app_logo));
			else if(contentsList.get(groupPos).get(childPos).getApplicationType().trim().toLowerCase().equals("quiz"))
				contentImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_quiz_logo));
			else if(contentsList.get(groupPos).get(childPos).getApplicationType().trim().toLowerCase().equals("assignment"))
				contentImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_assignmnet_logo));
		}


		// groupPos and childPos are captured here and resolved against contentsList at click time;
		// the contains checks prevent duplicate selections.
		checkboxRepoFiles.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(((CheckBox) v).isChecked())
				{
					if(!checkedFiles.contains(contentsList.get(groupPos).get(childPos)))
						checkedFiles.add(contentsList.get(groupPos).get(childPos));
				}
				else
				{
					if(checkedFiles.contains(contentsList.get(groupPos).get(childPos)))
						checkedFiles.remove(contentsList.get(groupPos).get(childPos));
				}

			}
		});

		return row;

	}

	@Override
	public int getChildrenCount(int groupPos) {
		
		return contentsList.get(groupPos).size();
	}

	@Override
	public Object getGroup(int groupPos) {
		
		return null;
	}

	@Override
	public int getGroupCount() {
		
		// Group count comes from contentsList, not headers, so the two lists must be the same
		// length for every group to get a title.
		return contentsList.size();
	}

	@Override
	public long getGroupId(int groupPos) {
		
		return 0;
	}

	@Override
	public View getGroupView(int groupPos, boolean isExpanded, View convertView, ViewGroup parent) {

		final Context context = parent.getContext();

		// Inflated without a parent, so the layout root's parameters are not applied from the
		// list.
		View row = LayoutInflater.from(context).inflate(R.layout.repo_exp_group_view, null);

		TextView txtGroupTitle = (TextView) row.findViewById(R.id.txtRepoGroup);
		// A group with no matching header is shown without a title instead of failing.
		if(groupPos<headers.size()) {
			txtGroupTitle.setText(headers.get(groupPos).getName());

			if (TextValidator.containsArabic((headers.get(groupPos).getName()))) {
				txtGroupTitle.setGravity(Gravity.LEFT);

			}
		}
		return row;
	}

	@Override
	public boolean hasStableIds() {
		
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPos, int childPos) {
		
		return false;
	}

	@Override
	public Filter getFilter() {
		
		Filter filter = new Filter() {

			// Headers for the groups kept by performFiltering, built up while matching and
			// installed by publishResults.
			List<Space> newHeaders = new ArrayList<Space>();

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				contentsList = (ArrayList<ArrayList<Content>>) results.values;
				// Headers are swapped together with the children so that group i's title still
				// belongs to group i's children.
				headers = newHeaders;
				notifyDataSetChanged();

			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<ArrayList<Content>> filteredArrayContent = new ArrayList<ArrayList<Content>>();

				// Lowercased but not trimmed; names are trimmed and lowercased before the prefix
				// test.
				constraint = constraint.toString().toLowerCase();

				if(!constraint.toString().trim().isEmpty())
				{
					List<Content> cnt = new ArrayList<Content>();


					for (int i = 0; i < allContent.size(); i++)
					{
						ArrayList<Content> list = new ArrayList<>();
						for (int j = 0; j < allContent.get(i).size(); j++)
						{

							if(allContent.get(i).get(j).getName().trim().toLowerCase().startsWith(constraint.toString()))
							{
								list.add(allContent.get(i).get(j));
							}

						}
						// Empty groups are dropped, and header i is added at the same time, so the
						// new lists stay parallel. E.g. groups A{"math","art"}, B{"music"},
						// C{"history"} with query "m" give [[math],[music]] and headers [A,B].
						if(list.size() > 0)
						{
							filteredArrayContent.add(list);

							newHeaders.add(allHeaders.get(i));
						}
					}
				}
				else
				{
					// A blank query restores the original group and header lists.
					filteredArrayContent = (ArrayList<ArrayList<Content>>) allContent;

					newHeaders = allHeaders;
				}

				results.count = filteredArrayContent.size();
				results.values = filteredArrayContent;


				return results;
			}
		};

		return filter;
	}

}
