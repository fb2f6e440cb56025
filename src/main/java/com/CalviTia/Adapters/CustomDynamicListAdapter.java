/*
 * Shows a short list of Shape entries in custom_toast rows, each with the info's content text,
 * user name and a rounded user thumbnail. addData appends an entry only while fewer than three are
 * shown, then starts a background task that waits three seconds and removes that same entry on the
 * UI thread. Both the add and the removal call notifyDataSetChanged so the list redraws. One
 * Picasso instance, built over a CustomLruCache, serves every row.
 */
package com.CalviTia.Adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.buddy.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jalvovel.training.android.androidpaint.Shape;

public class CustomDynamicListAdapter extends BaseAdapter {
	private ArrayList<Shape> listData;

	private LayoutInflater layoutInflater;
	CustomLruCache lruCache;
	Picasso picasso;

	public CustomDynamicListAdapter(Context context, ArrayList<Shape> listData) {
		this.listData = listData;
		layoutInflater = LayoutInflater.from(context);
		lruCache = new CustomLruCache(context);
		picasso = new Picasso.Builder(context).memoryCache(lruCache).build();
	}

	public void setListData(ArrayList<Shape> listData2) {
		this.listData = listData2;
	}

	public synchronized void addData(final Shape data) {
		// Caps the list at three entries; a call made while three are already shown is dropped,
		// not queued.
		if (listData.size() < 3) {
			listData.add(data);
			notifyDataSetChanged();
			// Removes the item again after a few seconds
			new AsyncTask<Integer, Void, Integer>() {

				@Override
				protected Integer doInBackground(Integer... params) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					int index = params[0];
					return index;
				}

				@Override
				protected void onPostExecute(Integer result) {
					try {
						Log.e("customAdapter", "====listData.indexOf(data): "
								+ listData.indexOf(data));
						// The entry is looked up again by indexOf at this point, so earlier
						// removals that shifted positions do not matter; if the entry is already
						// gone, remove(-1) throws and the catch below swallows it.
						listData.remove(listData.indexOf(data));
						notifyDataSetChanged();
						Log.e("customAdapter", "onPostExecute");
					} catch (Exception e) {
						e.printStackTrace();
					}
					super.onPostExecute(result);
				}

			}.execute(listData.indexOf(data));
		}
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final Context ctx = parent.getContext();
		// Rows are recycled: a new view and ViewHolder are built only when no convertView is
		// given, otherwise the holder stored in the tag is reused.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.custom_toast, null);
			holder = new ViewHolder();
			holder.postText = (TextView) convertView.findViewById(R.id.text);
			holder.UserImage = (ImageView) convertView.findViewById(R.id.image);
			holder.username = (TextView) convertView.findViewById(R.id.textdoneby);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.postText.setText(listData.get(position).getInfo().getContent());

		if (listData.get(position).getInfo().getUserID() != null) {
			String url = BuddyPreferences.getBaseURL()
					.concat("api/users/DownloadUserThumbnail/")
					.concat(listData.get(position).getInfo().getUserID().trim());
			// Invalidating the URL first drops any cached copy, so the thumbnail is fetched again
			// on every bind; a row whose user ID is null keeps whatever image its recycled view
			// showed last.
			picasso.invalidate(url);
			picasso.load(url)
					.transform(new RoundedCornerTransformation(10, 1))
					.placeholder(ctx.getResources().getDrawable(R.drawable.profile_photo))
					.into(holder.UserImage);
		}

		holder.username.setText(listData.get(position).getInfo().getUserName());
		return convertView;

	}

	static class ViewHolder {
		TextView postText, username;

		ImageView UserImage;
	}
}
