/*
 * Lists filter labels with a checkbox each and tracks which labels the user has checked, while a
 * prefix filter narrows the visible labels. labels holds what is shown, allLabels holds the full
 * list from the constructor, and filteredLabels holds the checked labels. The Filter swaps labels
 * and notifies the list, and each row reads its checkbox state from filteredLabels when bound, so
 * checks survive filtering and rebinding. When currentFilter is 5, each row also shows a logo
 * chosen by matching its label against localized content type names.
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
import android.widget.TextView;

import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.List;

public class ContentFilterAdapter extends BaseAdapter implements Filterable
{

	Context ctx;
    int currentFilter;
    List<String> labels; 
    List<String> allLabels; 
    private List<String> filteredLabels;//this keeps track of the Labels that the user clicked that includes from screen, mean they will be filtered
    
	public ContentFilterAdapter (Context ctx,List<String> labels, int currentFilter)
	{
		this.ctx = ctx;
		this.currentFilter = currentFilter;
		this.labels = labels;
		setFilteredLabels(new ArrayList<String>());
		// allLabels and labels start as the same list object. Filtering later points labels at a
		// new list, while allLabels stays as the source that every query searches.
		allLabels = labels;
	}

	@Override
	public int getCount() 
	{
		return labels.size();
	}

	@Override
	public Object getItem(int pos) 
	{
		return labels.get(pos);
	}

	@Override
	public long getItemId(int pos) 
	{
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) 
	{
		View row 	= null;
		
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and the passed view is not reused, so the listener
		// below is attached again on each bind.
		row = inflater.inflate(R.layout.space_filter_list_item, parent, false);
		
		TextView txtItem = (TextView)row.findViewById(R.id.txtFilterItem);
		CheckBox checkFilterItem = (CheckBox) row.findViewById(R.id.CheckBoxFilter);
		ImageView imgLogo = (ImageView)row.findViewById(R.id.imgTypeLogo);
		
		// filter 5 lists content types, each shown with its logo
    	if(currentFilter == 5)
    	{
    		// A label that matches none of the type names keeps the logo view visible, showing
    		// whatever image the layout gives it.
    		imgLogo.setVisibility(View.VISIBLE);
    		
			if(labels.get(pos).trim().equals(ctx.getString(R.string.typePDF)))
			{
       			imgLogo.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_pdf_logo));
			}
			else if(labels.get(pos).trim().equals(ctx.getString(R.string.typeImage)))
			{
       			imgLogo.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_image_logo));
			}
			else if(labels.get(pos).trim().equals(ctx.getString(R.string.typeVideo)))
			{
       			imgLogo.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_video_logo));
			}
			else if(labels.get(pos).trim().equals(ctx.getString(R.string.typeAudio)))
			{
       			imgLogo.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_audio_logo));
			}
			else if(labels.get(pos).trim().equals(ctx.getString(R.string.typeHTML)))
			{
       			imgLogo.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_app_logo));
			}
			else if(labels.get(pos).trim().equals(ctx.getString(R.string.typeQuiz)))
			{
       			imgLogo.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_quiz_logo));
			}
			else if(labels.get(pos).trim().equals(ctx.getString(R.string.typeAssignment)))
			{
       			imgLogo.setImageDrawable(ctx.getResources().getDrawable(R.drawable.new_assignmnet_logo));
			}
			

		}
		
    		
    	
		txtItem.setText(labels.get(pos));
		// The position is kept in the tag so the click handler can find this row's label; it
		// indexes labels as they were when the row was bound.
		checkFilterItem.setTag(pos);
		checkFilterItem.setChecked(getFilteredLabels().contains(labels.get(pos)));
		
		
		checkFilterItem.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// By the time onClick runs the checkbox has already toggled, so isChecked is the
				// new state. Checking adds the label and unchecking removes it, and the contains
				// checks keep the label from being added twice.
				if(((CheckBox) v).isChecked())
				{
					
					if(!getFilteredLabels().contains(labels.get(Integer.parseInt(v.getTag().toString()))))
					getFilteredLabels().add(labels.get(Integer.parseInt(v.getTag().toString())));
				}
				else
				{
					
					if(getFilteredLabels().contains(labels.get(Integer.parseInt(v.getTag().toString()))))
						getFilteredLabels().remove(labels.get(Integer.parseInt(v.getTag().toString())));
				}

			}
		});


		return row;
	}

	public List<String> getFilteredLabels() 
	{
		return filteredLabels;
	}

	public void setFilteredLabels(List<String> filteredLabels) 
	{
		this.filteredLabels = filteredLabels;
	}
	
	@Override
    public Filter getFilter()
    {
		Filter filter = new Filter() 
		{
			@Override
			protected void publishResults(CharSequence arg0, FilterResults results)
			{
				labels = (List)results.values;
	            notifyDataSetChanged();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				FilterResults results = new FilterResults();
	            ArrayList<String> filteredArrayLabels = new ArrayList<String>();
	            
	            // Matching is case-insensitive and by prefix: the query im matches Image but not
	            // Quiz. A blank or whitespace-only query restores the full allLabels list object
	            // itself, cast to ArrayList.
	            CharSequence sequence = constraint.toString().toLowerCase();
	            
	            if(!sequence.toString().trim().isEmpty())
	            {
	                for (int i = 0; i < allLabels.size(); i++) 
	                {
	                    if(allLabels.get(i).toLowerCase().startsWith(sequence.toString()))  
	                    {
	                   	     filteredArrayLabels.add(allLabels.get(i));
	                   	     
	                    }
	                }
	            }
	            else
	            {
	            	filteredArrayLabels = (ArrayList<String>) allLabels;
	            }
	            
	            results.count = filteredArrayLabels.size();
	            results.values = filteredArrayLabels;
	            
	            return results;
			}
		};
		
		return filter;
	}

}
