package com.fenranix.annotation;

import java.util.Date;

/**
 * What a shape carries besides its geometry: author, text, colour, stroke, type and the point where
 * its info bubble opens. rgb starts as black (a real int[3]), since every draw indexes it.
 */
public class AnnotaionInfo {

	private String content = "";
	private String subject;
	private String localID;
	private String userID;
	private String userName;
	private Date date;
	private int showX;
	private int showY;
	private int strokeThickness;
	private int type;
	private int[] rgb = new int[3];
	private boolean publicNote;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getLocalID() {
		return localID;
	}

	public void setLocalID(String localID) {
		this.localID = localID;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getShowX() {
		return showX;
	}

	public void setShowX(int showX) {
		this.showX = showX;
	}

	public int getShowY() {
		return showY;
	}

	public void setShowY(int showY) {
		this.showY = showY;
	}

	public int getStrokeThickness() {
		return strokeThickness;
	}

	public void setStrokeThickness(int strokeThickness) {
		this.strokeThickness = strokeThickness;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int[] getrgb() {
		return rgb;
	}

	public void setrgb(int red, int green, int blue) {
		this.rgb = new int[] { red, green, blue };
	}

	public boolean isPublicNote() {
		return publicNote;
	}

	public void setPublicNote(boolean publicNote) {
		this.publicNote = publicNote;
	}

	@Override
	public String toString() {
		return "AnnotaionInfo [localID=" + localID + ", type=" + type + ", subject=" + subject + ", userID=" + userID
				+ ", userName=" + userName + ", content=" + content + ", date=" + date + ", publicNote=" + publicNote
				+ ", strokeThickness=" + strokeThickness + ", rgb=" + rgb[0] + "," + rgb[1] + "," + rgb[2] + ", show="
				+ showX + "," + showY + "]";
	}
}
