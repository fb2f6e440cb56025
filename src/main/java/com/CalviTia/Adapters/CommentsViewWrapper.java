/*
 * Holds one comment row's view and hands out its text, image and delete-button children. Each
 * getter calls findViewById only while its field is still null and then keeps the result, so
 * repeated binds of a recycled row skip the lookup.
 */
package com.CalviTia.Adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.buddy.R;

/**
 * This class keeps tracking of all sub views in a comment row
 *
 */
class CommentsViewWrapper {

	private View view;
	private TextView commentText = null;
	private ImageView imgView = null;
	private ImageView border = null;
	private ImageView deleteBtn = null;
	private TextView deleteBtnText = null;
	private TextView borderTxt = null;
	/**
	 * The wrapper only stores the row; no child is looked up until its getter is first called.
	 */
	CommentsViewWrapper(View v) {
		view = v;
	}
	
	public TextView getCommentText() {
		if (commentText == null) {
			commentText = (TextView) view.findViewById(R.id.commentsRowTxt);
		}
		return commentText;
	}
	public ImageView getAvatar() {
		if (imgView == null) {
			imgView = (ImageView) view.findViewById(R.id.avatar);
		}
		return imgView;
	}
	public ImageView getBorder() {
		if (border == null) {
			border = (ImageView) view.findViewById(R.id.contentOwnerComments);
		}
		return border;
	}
	
	public ImageView getDeleteBtn() {
		if (deleteBtn == null) {
			deleteBtn = (ImageView) view.findViewById(R.id.deleteCommentBtn);
		}
		return deleteBtn;
	}
	
	public TextView getDeleteBtnText() {
		if (deleteBtnText == null) {
			deleteBtnText = (TextView) view.findViewById(R.id.deleteCommentTxtBtn);
		}
		return deleteBtnText;
	}
	
	public TextView getBorderTxt() {
		if (borderTxt == null) {
			borderTxt = (TextView) view.findViewById(R.id.contentOwnerCommentsTxt);
		}
		return borderTxt;
	}
	
}
