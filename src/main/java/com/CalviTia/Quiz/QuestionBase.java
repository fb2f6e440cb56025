/*
 * Plain holder of the fields shared by questions: grade, the user's score, title, order, a type
 * code, media details, an aim and an image string, each with a getter and setter that store any
 * value without checks.
 */
package com.CalviTia.Quiz;

public class QuestionBase {
	
	private int grade=0;
	/**
	 * A double, unlike grade; the multiple-choice viewer stores its int sum here.
	 */
	private double userScore=0;
	private String questionTitle="";
	private int order=0;
	private int type=0;
	private String mediaType="";
	private String mediaLink="";
	private String mediaThumb="";
	private String questionAim="";
	/**
	 * Unlike the other strings, this one starts as null rather than empty.
	 */
	private String questionImgAsString;
	private int downSamplingIterationsCount = 0;
	
	/**
	 * Codes 1 to 7 for the int type field, which starts at 0, a value none of these constants
	 * uses.
	 */
	public static final int TRUE_FALSE=1;
	public static final int MCQ=2;
	public static final int SINGLE_CHOICE=3;
	public static final int SEQUENCE=4;
	public static final int ESSAY=5;
	public static final int COMPLETE=6;
	public static final int MATCHING=7;
	
	public int getGrade() {
		return grade;
	}
	public void setGrade(int grade) {
		this.grade = grade;
	}
	public double getUserScore() {
		return userScore;
	}
	public void setUserScore(double userScore) {
		this.userScore = userScore;
	}
	public String getQuestionTitle() {
		return questionTitle;
	}
	public void setQuestionTitle(String questionTitle) {
		this.questionTitle = questionTitle;
	}
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getMediaType() {
		return mediaType;
	}
	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}
	public String getMediaThumb() {
		return mediaThumb;
	}
	public void setMediaThumb(String mediaThumb) {
		this.mediaThumb = mediaThumb;
	}
	public String getMediaLink() {
		return mediaLink;
	}
	public void setMediaLink(String mediaLink) {
		this.mediaLink = mediaLink;
	}
	public String getQuestionAim() {
		return questionAim;
	}
	public void setQuestionAim(String questionAim) {
		this.questionAim = questionAim;
	}
	public String getQuestionImgAsString() {
		return questionImgAsString;
	}
	public void setQuestionImgAsString(String questionImgAsString) {
		this.questionImgAsString = questionImgAsString;
	}
	public int getDownSamplingIterationsCount() {
		return downSamplingIterationsCount;
	}
	public void setDownSamplingIterationsCount(int downSamplingIterationsCount) {
		this.downSamplingIterationsCount = downSamplingIterationsCount;
	}

}
