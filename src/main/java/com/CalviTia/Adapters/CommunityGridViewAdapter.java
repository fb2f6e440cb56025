/*
 * Fills a grid of community members for a space, one cell per UserAchievements entry, showing
 * school, class, display name, localized role, a score and a rounded thumbnail. The viewer's
 * permission on the space is passed in once and decides whether scores and the separator appear
 * and whether cells are enabled. Thumbnails are loaded through a Picasso instance built over the
 * adapter's own CustomLruCache.
 */
package com.CalviTia.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.Entities.UserAchievements;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.buddy.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunityGridViewAdapter extends ArrayAdapter<Object> {

	final Logger LOG = LoggerFactory.getLogger(CommunityGridViewAdapter.class);
    Context ctx;
    List<UserAchievements> usersAchievemnets;
    ImageView userImage; 
    Long spacePermission;
    CustomLruCache lruCache;
    Picasso picasso;
    
    public CommunityGridViewAdapter(Context context, List<UserAchievements> usersAchievemnets, Long spacePermission)
    {
        // Passes no items to the ArrayAdapter superclass; the overridden getCount and getItem read
        // usersAchievemnets directly instead.
        super(context, 0);
        ctx = context;
        this.usersAchievemnets = usersAchievemnets;
        this.spacePermission = spacePermission;
        lruCache = new CustomLruCache(ctx);
		picasso = new Picasso.Builder(ctx).memoryCache(lruCache).build();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Each call inflates a fresh cell and ignores convertView, so no views are reused between
        // positions. userImage is a field, but it is reassigned for each cell before Picasso
        // targets it.
        View view = ((Activity) ctx).getLayoutInflater().inflate(R.layout.gird_view_row, null);

        userImage = (ImageView)view.findViewById(R.id.userimagegrid);
        TextView userName = (TextView) view.findViewById(R.id.usernamegrid);
        TextView userScore = (TextView)view.findViewById(R.id.userPercentage);
        TextView txtUserSchool = (TextView)view.findViewById(R.id.gridItemSchool);
        TextView txtUserClass = (TextView)view.findViewById(R.id.gridItemClass);
        TextView txtUserPermission = (TextView)view.findViewById(R.id.userPermission);
        ImageView communitySeparator = (ImageView)view.findViewById(R.id.communitySeparator);
        
        txtUserSchool.setText(usersAchievemnets.get(position).getSchool());
        txtUserClass.setText(usersAchievemnets.get(position).getUserClass());
        userName.setText(usersAchievemnets.get(position).getDisplayName());
        // Keeps the first character as it is and lowercases the rest, so OWNER becomes Owner. The
        // checks below compare trimmed, lowercased text: viewer, collaborator and owner are
        // replaced with localized strings, and any other role is shown in this capitalized form.
        String role = usersAchievemnets.get(position).getRole().substring(0, 1) + usersAchievemnets.get(position).getRole().substring(1).toLowerCase();
        if (role.trim().toLowerCase().equals("viewer")){
        	role = ctx.getString(R.string.viewer);
        }else if (role.trim().toLowerCase().equals("collaborator")) {
        	role = ctx.getString(R.string.collaborator);
		}else if (role.trim().toLowerCase().equals("owner")) {
			role = ctx.getString(R.string.owner);
		}
        txtUserPermission.setText(role.trim());
        
 
        // Only an owner sees scores. The achievement string is parsed as a double and truncated by
        // intValue, so 87.9 shows as 87%. For other viewers the score and its separator are
        // removed with GONE.
        if (spacePermission == Permissions.OWNER)
        {
        		Double score = Double.parseDouble(usersAchievemnets.get(position).getUserAchievement());
	        	userScore.setText(score.intValue()+ "%");
	            LOG.trace(String.format("double score: %f", score));
        }else
        {
        	userScore.setVisibility(View.GONE);
        	communitySeparator.setVisibility(View.GONE);
        }
        
        String url = BuddyPreferences.getBaseURL().concat("api/users/DownloadUserThumbnail/").concat(usersAchievemnets.get(position).getUserID());
        // Invalidating first drops the URL from Picasso's memory cache, so each bind downloads the
        // thumbnail again instead of showing a cached copy; the placeholder shows until the
        // download arrives.
        picasso.invalidate(url);
        picasso.load(url)
        .transform(new RoundedCornerTransformation(10, 1))
        .placeholder(ctx.getResources().getDrawable(R.drawable.student_img))
        .into(userImage);
        
         return view;
    }

    @Override
    public int getCount() {
        return usersAchievemnets.size();
    }

    @Override
    public UserAchievements getItem(int position) {
        return usersAchievemnets.get(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }
    
    @Override
    public boolean isEnabled(int position) {
    	
    	if(spacePermission == Permissions.OWNER)
			return true;
		else
			return false;
    	
     }
    
}
