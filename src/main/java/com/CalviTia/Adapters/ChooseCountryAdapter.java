/*
 * Binds a list of Country entries to rows of a country picker, each row showing the country name
 * and its flag drawable. getView inflates choose_country_row only when the list offers no recycled
 * row, and it keeps a ViewHolder in the row's tag so recycled rows reuse child views already
 * looked up. getCount, getItem and getItemId all read the list passed to the constructor, and the
 * position doubles as the id.
 */
package com.CalviTia.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.Entities.Country;
import com.CalviTia.buddy.R;

import java.util.ArrayList;

public class ChooseCountryAdapter extends ArrayAdapter<Country>
{
	private Context ctx;
	private ArrayList<Country> _countries; 
	
	public ChooseCountryAdapter(Context context, int resource,ArrayList<Country> countries)
	{
		super(context, resource, countries);
		ctx = context;
		_countries = countries;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		ViewHolder holder = null;
		
		// A null convertView means there is no recycled row. Only then is a layout inflated and a
		// holder attached; otherwise the holder stored by the earlier inflation is read back from
		// the tag.
		if (row == null)
		{
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.choose_country_row, parent, false);
			holder = new ViewHolder(row);
			row.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) row.getTag();
		}
		
		holder.getTxtCountryName().setText(_countries.get(position).getCountryName());
		holder.getImgCountryFlag().setImageDrawable(_countries.get(position).getCountryFlag());
		return row;
	}
	
    /**
     * Looks up each child view on its first request and caches it, so a recycled row pays for
     * findViewById once per child.
     */
    private class ViewHolder 
    {
        private View view;
        private TextView txtCountryName;
        private ImageView imgCountryFlag;

        ViewHolder(View v)
        {
            view = v;
        }

        TextView getTxtCountryName()
        {
	        if (txtCountryName == null) 
	        {
	        	txtCountryName = (TextView) view.findViewById(R.id.chooseCountry_txtCountryName);
	        }
	        return txtCountryName;
        }
        
        ImageView getImgCountryFlag()
        {
	        if (imgCountryFlag == null)
	        {
	        	imgCountryFlag = (ImageView) view.findViewById(R.id.chooseCountry_imgCountryFlag);
	        }
	        return imgCountryFlag;
        }
    }
    
	@Override
	public int getCount() 
	{
		return _countries.size();
	}

	@Override
	public Country getItem(int pos) 
	{
		return _countries.get(pos);
	}

	@Override
	public long getItemId(int pos) 
	{
		return pos;
	}
    
}
