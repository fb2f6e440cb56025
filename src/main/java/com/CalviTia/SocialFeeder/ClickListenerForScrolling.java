/*
 * A slide-out annotation panel over a document, image or media viewer, opened and closed by a
 * click that scrolls a HorizontalScrollView and shows or hides a dimming layer. Its open state
 * lives in a static flag, so every instance of this listener sees and changes the same value. On
 * the first opening (no adapter on the fragment yet) it resets the panel to the notes tab with the
 * "me" filter and asks the fragment to fill it. GetAnnotations loads favourites in the background
 * and wires them to the favourites list, whose item click jumps the viewer to the chosen
 * annotation and then either draws it or seeks playback to it.
 */
package com.CalviTia.SocialFeeder;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.CalviTia.Activities.VideoActivity;
import com.CalviTia.Adapters.AllAnnotsListAdapter;
import com.CalviTia.Entities.AnnotationEntity;
import com.CalviTia.Factories.AnnotationsFactory;
import com.CalviTia.Factories.DrawingFactory;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;
import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.ReaderView;
import com.fenranix.annotation.AnnotationManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvovel.training.android.androidpaint.Shape;

public class ClickListenerForScrolling implements View.OnClickListener {
	SocialFeederFragment fragment;
	HorizontalScrollView scrollView;
	View menu, notes, references;
	ImageView btnFilterType;
	Button notesBTN, refBTN, allBTN, favBTN;
	Context ctx;
	String contentID;
	AdapterView.OnItemClickListener bmItemClickListener = null;
	ListView listView, favList;
	AllAnnotsListAdapter adapter;
	LinearLayout filterLayout, dimmedLayer;
	TextView txtUserFilter;
	ImageView btnFilterAll, btnFilterPage, btnUserFilter;
	ReaderView mDocView;
	MuPDFCore core;
	ImageView bookmarksButton, searchBTN;
	View myImageView;
	AnnotationsFactory annotsFactory;
	List<AnnotationEntity> slctedAnnotsClick;
	MediaPlayer mp;
	ImageButton btnPlay;
	Navigator nav;
	final Logger LOG = LoggerFactory.getLogger(ClickListenerForScrolling.class);
	/**
	 * Mode and filter codes; FAVS is passed to the adapter for the favourites list and FILTER_ME
	 * becomes the fragment's current filter on first opening.
	 */
	public static final int ALLANNOTS = 0;
	public static final int NOTES = 1;
	public static final int BOOKMARKS = 2;
	public static final int HIGHLIGHTS = 3;
	public static final int FAVS = 4;
	public static final int REFERENCES = 5;
	public static final int FILTER_ALL = 6;
	public static final int FILTER_PAGE = 7;
	public static final int FILTER_ME = 10;

	public ClickListenerForScrolling() {}	
	
	public ClickListenerForScrolling(HorizontalScrollView scrollView,
			View menu, View notes, View references, ListView favList, Button notesBTN,
			Button refBTN, Button allBTN, Context ctx, String contentID,
			AdapterView.OnItemClickListener bmItemClickListener,
			Button fav, ListView listView,
			AllAnnotsListAdapter adapter, LinearLayout filterLayout,
			TextView txtUserFilter, ImageView btnFilterAll,
			ImageView btnFilterPage, MuPDFCore core, ReaderView mDocView,
			ImageView btnUserFilter, LinearLayout dimmedLayer,
			ImageView bookmarksButton, ImageView searchBTN, View myImageView,
			MediaPlayer mp, ImageButton btnPlay, ImageView btnFilterType, SocialFeederFragment fragment) {
		this.scrollView = scrollView;
		this.menu = menu;
		this.notes = notes;
		this.references = references;
		this.favList = favList;
		this.listView = listView;
		this.core = core;
		this.notesBTN = notesBTN;
		this.refBTN = refBTN;
		this.allBTN = allBTN;
		this.bmItemClickListener = bmItemClickListener;		
		this.contentID = contentID;
		this.ctx = ctx;
		this.favBTN = fav;
		this.adapter = adapter;
		this.filterLayout = filterLayout;
		this.txtUserFilter = txtUserFilter;
		this.btnFilterAll = btnFilterAll;
		this.btnFilterPage = btnFilterPage;
		this.mDocView = mDocView;
		this.btnUserFilter = btnUserFilter;
		this.dimmedLayer = dimmedLayer;
		this.bookmarksButton = bookmarksButton;
		this.searchBTN = searchBTN;
		this.myImageView = myImageView;
		this.mp = mp;
		this.btnPlay = btnPlay;
		this.annotsFactory = new AnnotationsFactory(ctx);
		// Starts empty so the item listener's size log works before GetAnnotations swaps in the
		// loaded list.
		this.slctedAnnotsClick = new ArrayList<AnnotationEntity>();
		this.nav = Navigator.getInstance(ctx);
		this.btnFilterType = btnFilterType;
		this.fragment = fragment;
	}

	/**
	 * Static, so the open or closed state is shared across all instances and survives a new
	 * listener being built; the item click listener also writes it.
	 */
	private static boolean menuOut;

	@Override
	public void onClick(View v) {
		// The menu is made visible on every click, including the one that closes the panel.
		this.menu.setVisibility(View.VISIBLE);
		// Any playback is paused whenever the panel is toggled, and the button is switched back to
		// its play image.
		if (this.mp != null && this.btnPlay != null) {
			mp.pause();
			btnPlay.setImageResource(R.drawable.play_btn);
		}
		if (this.fragment.slctedAnnots != null) {
			LOG.debug("slctedAnnots size 1: "+fragment.slctedAnnots.size());
		}
		LOG.debug("isMenuOut: "+this.isMenuOut());
		if(this.isMenuOut()){
			// Scrolling back to offset 0 closes the panel; bookmarks and search become clickable
			// again.
			int maxRight = 0;
			scrollView.smoothScrollTo(maxRight, 0);
			this.dimmedLayer.setVisibility(View.GONE);
			if(this.bookmarksButton != null && this.searchBTN != null){
				this.bookmarksButton.setClickable(true);
				this.searchBTN.setClickable(true);
			}
			// Because the branch runs only when the flag is true, this always stores false.
			this.setMenuOut(this.isMenuOut() ? false
					: true);
		}else{
			// The open offset is the panel width dimension, rounded to whole pixels, so the scroll
			// view slides just far enough to reveal it.
			int maxRight = Math.round(ctx.getResources().getDimension(
					R.dimen.socialFeederWidth));
			if(this.bookmarksButton != null && this.searchBTN != null){
				this.bookmarksButton.setClickable(false);
				this.searchBTN.setClickable(false);
			}
			this.dimmedLayer.setVisibility(View.VISIBLE);
			scrollView.smoothScrollTo(maxRight, 0);

			// Here the flag was false, so this always stores true.
			this.setMenuOut(this.isMenuOut() ? false
					: true); // this is done to toggle the
					// menu.
			if(ClickListenerForScrolling.this.fragment.adapter == null){
				LOG.debug("First time to open doc");
				ClickListenerForScrolling.this.fragment.currentFilter = FILTER_ME;
				ClickListenerForScrolling.this.fragment.btnFilterMe.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.
						radio_selected));
				ClickListenerForScrolling.this.btnFilterAll.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.
						radio_unselected));
				ClickListenerForScrolling.this.btnFilterPage.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.
						radio_unselected));
				ClickListenerForScrolling.this.btnUserFilter.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.
						radio_unselected));
				ClickListenerForScrolling.this.btnFilterType.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.
						radio_unselected));
				ClickListenerForScrolling.this.filterLayout.setVisibility(View.VISIBLE);
				
				this.notes.setVisibility(View.VISIBLE);
				this.references.setVisibility(View.GONE);
				this.notesBTN.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.
						tab_notebook_active));
				this.notesBTN.setTextColor(Color.parseColor("#65768b"));
				this.refBTN.setTextColor(Color
						.parseColor("#b5c4d0"));
				this.refBTN
						.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.
								tab_reference_inactive));
				this.allBTN
						.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.
								all_pressed_new));
				this.favBTN
						.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.
								favorites_unpressed_new));
				// The active "all" tab is disabled so only the favourites tab can be tapped to
				// switch.
				this.allBTN.setEnabled(false);
				this.favBTN.setEnabled(true);
				this.listView.setVisibility(View.VISIBLE);
				this.favList.setVisibility(View.GONE);
				this.fragment.showMe();
			}
		}
	}

	public boolean isMenuOut() {
		return menuOut;
	}

	public void toggleMenuOut() {
	}

	public void setMenuOut(boolean menuOut) {
		ClickListenerForScrolling.menuOut = menuOut;
	}



	/**
	 * doInBackground loads the favourites off the UI thread. slctedAnnotsClick is replaced and the
	 * adapter built only in onPostExecute, so the item click listener always indexes the same list
	 * the adapter shows.
	 */
	public class GetAnnotations extends AsyncTask<String, String, String> {
		/**
		 * Holds the background result until onPostExecute publishes it on the UI thread.
		 */
		private List<AnnotationEntity> loaded;

		@Override
		protected String doInBackground(String... params) {
			LOG.info("Getting annotations");
			loaded = nav.getAllAnnotationsFromFavsForContent(contentID);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
					slctedAnnotsClick = loaded;
					adapter = new AllAnnotsListAdapter(
							ctx, slctedAnnotsClick, FAVS, txtUserFilter,
							btnFilterAll, btnFilterPage, btnUserFilter,btnFilterType);
					// A 9-pixel left inset is applied to the favourites list.
					favList.setPadding(9, 0, 0, 0);
					favList.setAdapter(adapter);
					favList.setOnItemClickListener(allAnnotsItemClickListener);
					LOG.info("finished getting annotations");
		}

	}

	AdapterView.OnItemClickListener allAnnotsItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {
			// Selecting an item closes the panel the same way a closing click does, resetting the
			// shared flag to false.
			menu.setVisibility(View.VISIBLE);
			scrollView.smoothScrollTo(0,0);
			setMenuOut(false);
			if(bookmarksButton != null && searchBTN != null){
				bookmarksButton.setClickable(true);
				searchBTN.setClickable(true);
			}
			LOG.trace(String.format("slctedAnnots size: %d",slctedAnnotsClick.size()));
			// The annotation's page number is trimmed and parsed, then used both to move the core
			// and to set the reader's displayed view, so both point at the same page.
			if(mDocView != null && core != null){
				core.gotoPage(Integer.parseInt(slctedAnnotsClick.get(position).getPageNum().trim()));
				mDocView.setDisplayedViewIndex(Integer.parseInt(slctedAnnotsClick.get(position).getPageNum().trim()));
			}
			dimmedLayer.setVisibility(View.GONE);
			// Bookmarks only navigate; no shapes are hidden, drawn or played for them.
			if(slctedAnnotsClick.get(position).getType().equals("Bookmark")){
				// do nothing
			}else{
				// Every shape on that page is hidden and its local ID recorded as "undrawn", so
				// afterwards only the selected annotation is drawn.
				LinkedList<Shape>annots = AnnotationManager.getInstance(ctx).getAnnotationsByPage(Integer.parseInt(slctedAnnotsClick.get(position).getPageNum().trim()));
				if (mDocView != null){
					// Reader scrolling is turned off while the annotation is shown.
					mDocView.setScrolling(false);
				}
				if (annots != null ) {
					for(int i=0;i<annots.size();i++){
						nav.updateAnnotationVisiblityStatus(String.valueOf(annots.get(i).getInfo()
								.getLocalID()), "undrawn");
						annots.get(i).setVisiable(false);
					}
				}
				// With neither a player nor a play button, the annotation is drawn on the reader
				// if present, otherwise on the image view.
				if(mp == null && btnPlay == null){
					new AnnotationsFactory(ctx);
					if (mDocView != null){
						DrawingFactory.DrawAnnotation(ctx, mDocView ,
								slctedAnnotsClick.get(position));
					}else if (myImageView != null){
						DrawingFactory.DrawAnnotation(ctx, myImageView ,
								slctedAnnotsClick.get(position));
					}
					
				}else{
					LOG.trace(String.format("Annot current position : %s",slctedAnnotsClick.get(position).getPageNum()));
					// For media the page number holds a second count starting at 1, so "5" seeks
					// to (5 - 1) * 1000 = 4000 ms.
					mp.seekTo((Integer.parseInt(slctedAnnotsClick.get(position).getPageNum()) - 1) * 1000);
					LOG.trace(String.format("Seek To: : %d",((Integer.parseInt(slctedAnnotsClick.get(position).getPageNum()) - 1) * 1000)));
					mp.start();
					btnPlay.setImageResource(R.drawable.pause_btn);
					LOG.debug(String.format("userID: %s",slctedAnnotsClick.get(position).getUserID()));
					// A toast with the author's ID, name and description appears only when the
					// author differs from the current user, compared after trimming; this branch
					// needs the context to be a VideoActivity.
					if(!slctedAnnotsClick.get(position).getUserID().trim().equals(BuddyPreferences.getUserID().trim())){
						((VideoActivity) ctx).showToast(slctedAnnotsClick.get(position).getUserID(), slctedAnnotsClick.get(position).getUserName(), slctedAnnotsClick.get(position).getDescription());
					}					
				}
			
			}
		}
	};

}
