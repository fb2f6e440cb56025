/*
 * Renders feed entries as list rows, each with a message, an optional time and extra text, and a
 * rounded user thumbnail that opens the user when tapped. A feed without a new-feed message shows
 * only its own HTML message. Otherwise the row shows the creation date and message text, and
 * builds a coloured HTML header from the message's action string, with user and object names
 * HTML-encoded. One Picasso instance over a CustomLruCache loads every thumbnail. FeedsWrapper
 * finds each row's child views once and caches them.
 */
package com.CalviTia.Adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.AsyncTasks.OpenUserTask;
import com.CalviTia.Entities.Feed;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.RoundedCornerTransformation;
import com.CalviTia.buddy.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedsListAdapter extends ArrayAdapter<Feed> {
	
	final Logger LOG = LoggerFactory.getLogger(FeedsListAdapter.class);
	
	private Context ctx;
	private List<Feed> feedsList;
	Picasso picasso;
	CustomLruCache lruCache;

	public FeedsListAdapter(Context ctx, List<Feed> feedsList) {
		super(ctx, R.layout.spacefeeds_list_row, feedsList);
		this.ctx = ctx;
		this.feedsList = feedsList;
		lruCache = new CustomLruCache(this.ctx);
		picasso = new Picasso.Builder(this.ctx).memoryCache(lruCache).build();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(ctx);

		// A new row is inflated on every call and convertView is never reused, so each row starts
		// from the layout's default visibility and line limits.
		View row = inflater.inflate(R.layout.spacefeeds_list_row, parent, false);

		FeedsWrapper myWrapper = new FeedsWrapper(row);

		if (feedsList.get(position).getNewFeedMsg() == null) {
			myWrapper.getFeedMsgTime().setVisibility(View.GONE);
			myWrapper.getFeedExtraText().setVisibility(View.GONE);
			// Double quotes are stripped before HTML parsing, so a stored message of "\"Hi\""
			// renders as Hi.
			String feedMsg = feedsList.get(position).getFeedMsg().replaceAll("\"", "");
			myWrapper.getFeedMsg().setText(Html.fromHtml(feedMsg));
		} else {
			LOG.debug(String.format("New feed msg: %s", feedsList.get(position).getNewFeedMsg().toString()));
			myWrapper.getFeedMsgTime().setVisibility(View.VISIBLE);
			myWrapper.getFeedExtraText().setVisibility(View.VISIBLE);
			myWrapper.getFeedMsgTime().setText(feedsList.get(position).getCreationDate());
			myWrapper.getFeedExtraText().setText(feedsList.get(position).getNewFeedMsg().getText());
			myWrapper.getFeedExtraText().setEllipsize(TextUtils.TruncateAt.END);
			myWrapper.getFeedExtraText().setMaxLines(2);
			// Stays empty for shared and created feeds and for any action matched by no branch,
			// which leaves the header blank.
			String text = "";
			// Actions are compared case-sensitively, so "Renamed" falls through to no header.
			// Green, orange, blue, brown and red font tags group the actions into item, post,
			// comment, quiz and announcement headers.
			if (feedsList.get(position).getNewFeedMsg().getAction().equals("renamed")) {
				text = htmlText(feedsList.get(position).getNewFeedMsg().getUsername()) + " <font color='#94c81b'>" + ctx.getResources().getString(R.string.actionRenamed) + " " + htmlText(feedsList.get(position).getNewFeedMsg().getObjectName()) + "</font>";
			} else if (feedsList.get(position).getNewFeedMsg().getAction()
					.equals("shared")
					|| feedsList.get(position).getNewFeedMsg().getAction()
					.equals("created")) {
				// Shared and created feeds get no header text
			} else if (feedsList.get(position).getNewFeedMsg().getAction()
					.equals("posted")) {
				// Example: user "Sam" posting on "Notes" produces Sam, then the orange
				// actionPosted string, then the on string and an orange Notes.
				text = htmlText(feedsList.get(position).getNewFeedMsg().getUsername())
						+ " <font color='#e99e32'>"
						+ ctx.getResources().getString(R.string.actionPosted)
						+ "</font> " + ctx.getResources().getString(R.string.on) + "  <font color='#e99e32'>" + htmlText(feedsList.get(position).getNewFeedMsg().getObjectName()) + "</font>";
			} else if (feedsList.get(position).getNewFeedMsg().getAction().equals("deleted post")) {
				text = htmlText(feedsList.get(position).getNewFeedMsg().getUsername()) + " <font color='#e99e32'>" + ctx.getResources().getString(R.string.actionDeletedPost) + "</font> "
						+ ctx.getResources().getString(R.string.on) + "  <font color='#e99e32'>" + htmlText(feedsList.get(position).getNewFeedMsg().getObjectName()) + "</font>";
			} else if (feedsList.get(position).getNewFeedMsg().getAction().equals("edited post")) {
				text = htmlText(feedsList.get(position).getNewFeedMsg().getUsername()) + " <font color='#e99e32'>" + ctx.getResources().getString(R.string.actionEditedPost) + "</font> "
						+ ctx.getResources().getString(R.string.on) + "  <font color='#e99e32'>" + htmlText(feedsList.get(position).getNewFeedMsg().getObjectName()) + "</font>";
			} else if (feedsList.get(position).getNewFeedMsg().getAction()
					.equals("commented")) {
				text = htmlText(feedsList.get(position).getNewFeedMsg().getUsername())
						+ " <font color='#4fb2f1'>"
						+ ctx.getResources().getString(R.string.actionCommented)
						+ "</font> "
						+ ctx.getResources().getString(R.string.on) + " " +
						" <font color='#4fb2f1'>"
						+ htmlText(feedsList.get(position).getNewFeedMsg().getObjectName()) + "</font>";
			} else if (feedsList.get(position).getNewFeedMsg().getAction().equals("deleted comment")) {
				text = htmlText(feedsList.get(position).getNewFeedMsg().getUsername()) + " <font color='#4fb2f1'>" + ctx.getResources().getString(R.string.actionDeletedComment) + "</font> "
						+ ctx.getResources().getString(R.string.on) + "  <font color='#4fb2f1'>" + htmlText(feedsList.get(position).getNewFeedMsg().getObjectName()) + "</font>";
			}  else if (feedsList.get(position).getNewFeedMsg().getAction()
					.equals("added")) {
				// Only here does the type change the wording: an assignment inserts the
				// typeAssignment label and a colon before the object name.
				if (feedsList.get(position).getNewFeedMsg().getType()
						.equalsIgnoreCase("assignment")) {
					text = htmlText(feedsList.get(position).getNewFeedMsg()
							.getUsername())
							+ " <font color='#94c81b'>"
							+ ctx.getResources().getString(R.string.actionAdded)
							+ " "
							+ ctx.getResources()
							.getString(R.string.typeAssignment)
							+ ": "
							+ htmlText(feedsList.get(position).getNewFeedMsg()
							.getObjectName()) + "</font>";
				} else {
					text = htmlText(feedsList.get(position).getNewFeedMsg()
							.getUsername())
							+ " <font color='#94c81b'>"
							+ ctx.getResources().getString(R.string.actionAdded)
							+ " "
							+ htmlText(feedsList.get(position).getNewFeedMsg()
							.getObjectName()) + "</font>";
				}
			}else if (feedsList.get(position).getNewFeedMsg().getAction()
					.equals("copied")) {
				// Plain "deleted" is split on the type: this branch handles every type except
				// quiz, and the quiz case is matched further down.
				text = htmlText(feedsList.get(position).getNewFeedMsg().getUsername()) + " <font color='#94c81b'>" + ctx.getResources().getString(R.string.actionCopied) + " " + htmlText(feedsList.get(position).getNewFeedMsg().getObjectName()) + "</font>";
			} else if (feedsList.get(position).getNewFeedMsg().getAction
					().equals("deleted") && !feedsList.get(position)
					.getNewFeedMsg().getType().equalsIgnoreCase("quiz")) {
				text = htmlText(feedsList.get(position).getNewFeedMsg().getUsername()) + " <font color='#94c81b'>" + ctx.getResources().getString(R.string.actionDeleted) + " " + htmlText(feedsList.get(position).getNewFeedMsg().getObjectName()) + "</font>";
			} else if (feedsList.get(position).getNewFeedMsg().getAction()
					.equals("created quiz")) {
				text = htmlText(feedsList.get(position).getNewFeedMsg().getUsername())
						+ " <font color='#69350b'>"
						+ ctx.getResources().getString(
								R.string.actionCreatedQuiz)
						+ " "
						+ htmlText(feedsList.get(position).getNewFeedMsg()
								.getObjectName()) + "</font>";
			} else if (feedsList.get(position).getNewFeedMsg().getAction()
					.equals("Answered Quiz")) {
				// Score and grade are appended as score/grade outside the font tag, so a score of
				// 7 out of 10 ends the header with 7/10.
				text = htmlText(feedsList.get(position).getNewFeedMsg().getUsername())
						+ " <font color='#69350b'>"
						+ ctx.getResources().getString(
								R.string.actionAnsweredQuiz)
						+ " "
						+ htmlText(feedsList.get(position).getNewFeedMsg()
								.getObjectName()) + "</font> "
						+ ctx.getString(R.string.andScored) + " "
						+ feedsList.get(position).getNewFeedMsg().getScore()
						+ "/"
						+ feedsList.get(position).getNewFeedMsg().getGrade();
			}else if (feedsList.get(position).getNewFeedMsg().getAction
					().equals("deleted")&&feedsList.get(position)
					.getNewFeedMsg().getType().equalsIgnoreCase("quiz")) {
				LOG.debug(String.format("username %s", feedsList.get(position).getNewFeedMsg().getUsername()));
				LOG.debug(String.format("objectname %s", feedsList.get(position).getNewFeedMsg().getObjectName()));

				text = htmlText(feedsList.get(position).getNewFeedMsg().getUsername())
				+ " <font color='#69350b'>"
				+ ctx.getResources().getString(R.string.actionDeletedQuiz)
				+ " "
				+ htmlText(feedsList.get(position).getNewFeedMsg().getObjectName())
				+ "</font>";
			} else if (feedsList.get(position).getNewFeedMsg().getAction()
					.equals("Grade Quiz")) {
				// Unlike the other branches, the quiz name leads and the user name follows the
				// graded text.
				text = "<font color='#69350b'>"
						+ ctx.getResources().getString(R.string.typeQuiz)
						+ " "
						+ htmlText(feedsList.get(position).getNewFeedMsg()
								.getObjectName())
						+ " "
						+ ctx.getResources().getString(R.string.wasGraded)
						+ " "
						+ "</font>"
						+ htmlText(feedsList.get(position).getNewFeedMsg()
								.getUsername()) + " "
						+ ctx.getResources().getString(R.string.scored) + " "
						+ feedsList.get(position).getNewFeedMsg().getScore()
						+ "/"
						+ feedsList.get(position).getNewFeedMsg().getGrade();
				// Graded-quiz rows let the extra text run to seven lines instead of the two set
				// above.
				myWrapper.getFeedExtraText().setEllipsize(TextUtils.TruncateAt.END);
				myWrapper.getFeedExtraText().setMaxLines(7);
			} else if (feedsList.get(position).getNewFeedMsg().getAction()
					.equals("announced")) {
				text = htmlText(feedsList.get(position).getNewFeedMsg().getUsername())
						+ " <font color='#e95b47'>"
						+ ctx.getResources().getString(R.string.announced)
						+ "</font> "
						+ ctx.getResources().getString(R.string.about) + " " +
						"<font color='#e95b47'>"
						+ htmlText(feedsList.get(position).getNewFeedMsg()
								.getObjectName()) + "</font>";
				// A score of zero clips both texts to two lines with an ellipsis, and any other
				// score lifts the limit to 1000 lines, which in practice shows the whole
				// announcement.
				if (feedsList.get(position).getNewFeedMsg().getScore() == 0.0) {
					myWrapper.getFeedExtraText().setEllipsize(TextUtils.TruncateAt.END);
					myWrapper.getFeedExtraText().setMaxLines(2);
					myWrapper.getFeedMsg().setEllipsize(TextUtils.TruncateAt.END);
					myWrapper.getFeedMsg().setMaxLines(2);
				} else {
					myWrapper.getFeedExtraText().setEllipsize(null);
					myWrapper.getFeedExtraText().setMaxLines(1000);
					myWrapper.getFeedMsg().setEllipsize(null);
					myWrapper.getFeedMsg().setMaxLines(1000);
				}
			}
			// BufferType.SPANNABLE keeps the coloured spans produced by Html.fromHtml editable
			// after they are set.
			myWrapper.getFeedMsg().setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
		}

		// Unlike CustomDynamicListAdapter, the user ID is neither null-checked nor trimmed here.
		String url = BuddyPreferences.getBaseURL().concat("api/users/DownloadUserThumbnail/").concat(feedsList.get(position).getUserID());
		// Invalidating before loading forces a fresh thumbnail fetch on every bind instead of
		// serving the cached bitmap.
		picasso.invalidate(url);
		picasso.load(url).transform(new RoundedCornerTransformation(10, 1))
				.placeholder(ctx.getResources().getDrawable(R.drawable.default_img_small))
				.into(myWrapper.getFeedImg());

		final int finalpos = position;
		myWrapper.getFeedImg().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OpenUserTask openusertask = new OpenUserTask();
				
				// The position captured when the row was built picks the user whose profile opens.
				openusertask.OpenUserTask(ctx, feedsList.get(finalpos).getUserID());
			}
		});
		return row;
	}

	/**
	 * HTML-encodes names so markup in a user or object name shows as plain text, for example a<b
	 * becomes a&lt;b. A null name stays null, and string concatenation then writes the word null
	 * into the header.
	 */
	private static String htmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	/**
	 * Holds one row's view and looks up each child view on first request only, reusing it for the
	 * rest of this getView call.
	 */
	class FeedsWrapper {
		private View view;
		private TextView feedMsg = null;
		private TextView feedMsgTime = null;
		private TextView feedExtraText = null;
		private ImageView feedImg = null;

		public FeedsWrapper(View v) {
			this.view = v;
		}

		public TextView getFeedMsg() {
			if (feedMsg == null) {
				feedMsg = (TextView) view.findViewById(R.id.feedslisttext);
			}
			return feedMsg;
		}

		public TextView getFeedMsgTime() {
			if (feedMsgTime == null) {
				feedMsgTime = ((TextView) view.findViewById(R.id.feedslistTime));
			}
			return feedMsgTime;
		}

		public TextView getFeedExtraText() {
			if (feedExtraText == null) {
				feedExtraText = ((TextView) view.findViewById(R.id.feedsExtraText));
			}
			return feedExtraText;
		}

		public ImageView getFeedImg() {
			if (feedImg == null) {
				feedImg = ((ImageView) view.findViewById(R.id.feedslistimage));
			}
			return feedImg;
		}
	}
}
