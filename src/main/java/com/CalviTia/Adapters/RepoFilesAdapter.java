/*
 * Shows a flat list of content entries, one row each with name, type, size in KB, date, thumbnail
 * and a checkbox, and lets the caller search it by name prefix. getView builds each row from
 * contentsList and reads and writes the caller-supplied checkedFiles list, so selections are
 * shared with whoever created the adapter. getFilter's performFiltering picks matches from
 * allContent, the list given at construction, and publishResults swaps contentsList for the result
 * and refreshes the view. Because checkbox state is looked up with contains on each redraw, a
 * selection stays visible when the filter hides and later restores an entry.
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
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.Entities.Content;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.TextValidator;
import com.CalviTia.buddy.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RepoFilesAdapter extends BaseAdapter implements Filterable{
	
	/**
	 * List currently displayed; the filter replaces this reference, so positions passed to getView
	 * index the filtered list.
	 */
	List<Content> contentsList;
	Context ctx;
	/**
	 * Owned by the caller and changed in place by the row checkboxes; membership uses Content's
	 * equals through contains and remove.
	 */
	List<Content> checkedFiles;
	/**
	 * Unfiltered source for every filter pass; starts as the same reference as contentsList and is
	 * never reassigned.
	 */
	List<Content> allContent;
	
	public RepoFilesAdapter(Context ctx, List<Content> contentsList, List<Content> checkedFiles) {
		super();
		this.ctx = ctx;
		this.contentsList = contentsList;
		this.checkedFiles = checkedFiles;
		this.allContent = contentsList;
	}

	@Override
	public int getCount() {
		return contentsList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		// The id is just the position, so it changes when filtering moves an entry.
		return arg0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored, so a new row is inflated on every call.
		View row = inflater.inflate(R.layout.repo_content_list_item, parent,false);
		
		ImageView contentImage = (ImageView) row.findViewById(R.id.repoContentImage);
		TextView contentName = (TextView) row.findViewById(R.id.txtContentName);
		TextView contentType = (TextView) row.findViewById(R.id.txtContentType);
		TextView contentSize = (TextView) row.findViewById(R.id.txtContentSize);
		TextView contentDate = (TextView) row.findViewById(R.id.txtContentDate);
		CheckBox checkboxRepoFiles = (CheckBox) row.findViewById(R.id.checkboxRepoFiles);
		// Rows are rebuilt each time, so the checked state must be restored from the shared
		// selection list here.
		checkboxRepoFiles.setChecked(checkedFiles.contains(contentsList.get(pos)));
		
		contentName.setText(contentsList.get(pos).getName());

		// Arabic names are aligned to the left
		if(TextValidator.containsArabic((contentsList.get(pos).getName())) )
		{
			contentName.setGravity(Gravity.LEFT);
		}
		
		contentType.setText(contentsList.get(pos).getApplicationType().trim());
		// The size string is read as bytes and integer-divided, e.g. "2560" shows "2KB" and
		// anything under 1024 shows "0KB"; a non-numeric value throws NumberFormatException.
		contentSize.setText(String.valueOf((Long.parseLong(contentsList.get(pos).getFileSize().trim()))/1024) + "KB");
		
		SimpleDateFormat dateFormatter = new SimpleDateFormat("d/MM/yyyy");
		// The timestamp is read as epoch milliseconds; when it is empty the date view keeps
		// whatever text the layout gives it.
		if(!contentsList.get(pos).getContentTimeStamp().isEmpty())
		{
			Date date = new Date(Long.parseLong(contentsList.get(pos).getContentTimeStamp().trim()));
		
			contentDate.setText(dateFormatter.format(date));
		}
		
		// Thumbnail path is external storage/app name/user name/ContentImages/ followed by the
		// trimmed name and local id, e.g. name "Intro" with id 7 gives "Intro7.png".
		String MATCH_PATH = Environment.getExternalStorageDirectory() + "/".concat(ctx.getString(R.string.app_name)).concat("/").concat(BuddyPreferences.getUserName()).concat("/").concat("ContentImages/").concat(contentsList.get(pos).getName().trim()).concat(String.valueOf(contentsList.get(pos).getLocalContentId())).concat(".png");
		File file = new File(MATCH_PATH);

		if (file.exists()) {
			
			Bitmap thumbnail = BitmapFactory.decodeFile(file.getAbsolutePath());
			contentImage.setImageBitmap(thumbnail);
			
		} else {
			// Without a thumbnail file, an icon is picked by type, ignoring case and surrounding
			// spaces; a type not listed keeps the layout's default image.
			if(contentsList.get(pos).getApplicationType().trim().toLowerCase().equals("pdf"))
				contentImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_pdf_logo));
			else if(contentsList.get(pos).getApplicationType().trim().toLowerCase().equals("image"))
				contentImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_image_logo));
			else if(contentsList.get(pos).getApplicationType().trim().toLowerCase().equals("video"))
				contentImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_video_logo));
			else if(contentsList.get(pos).getApplicationType().trim().toLowerCase().equals("audio"))
				contentImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_audio_logo));
			else if(contentsList.get(pos).getApplicationType().trim().toLowerCase().equals("html"))
				contentImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_app_logo));
			else if(contentsList.get(pos).getApplicationType().trim().toLowerCase().equals("quiz"))
				contentImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_quiz_logo));
			else if(contentsList.get(pos).getApplicationType().trim().toLowerCase().equals("assignment"))
				contentImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_assignmnet_logo));
		}	
		
		
		// The listener captures pos from this getView call; the contains checks keep the selection
		// list free of duplicates.
		checkboxRepoFiles.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(((CheckBox) v).isChecked())
				{
					if(!checkedFiles.contains(contentsList.get(pos)))
						checkedFiles.add(contentsList.get(pos));
				}
				else
				{
					if(checkedFiles.contains(contentsList.get(pos)))
						checkedFiles.remove(contentsList.get(pos));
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
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Only the displayed list is swapped; allContent is untouched, so the next search
				// again starts from every entry.
				contentsList = (ArrayList<Content>) results.values;
				notifyDataSetChanged();
				
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<Content> filteredArrayContent = new ArrayList<Content>();
				
				// The query is lowercased but not trimmed, while names are trimmed and lowercased,
				// so "ma" matches " Maths" but "ma " matches only names that continue with a
				// space.
				constraint = constraint.toString().toLowerCase();
				
				if(!constraint.toString().trim().isEmpty())
				{
					for (int i = 0; i < allContent.size(); i++) 
					{    
		            	if(allContent.get(i).getName().trim().toLowerCase().startsWith(constraint.toString()))
		            	{
		            		filteredArrayContent.add(allContent.get(i));
		            	}
					}
				}
				else
				{
					// A blank or whitespace-only query shows the full list again, the very object
					// held in allContent.
					filteredArrayContent = (ArrayList<Content>) allContent;
				}
				
				results.count = filteredArrayContent.size();
	            results.values = filteredArrayContent;

				return results;
			}
		};
		
		return filter;
	}

}
