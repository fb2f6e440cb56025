/*
 * Models a matching question: a first column of plain strings and a second column of
 * MatchingAnswer entries, each holding its text, its correct position and the user's chosen
 * position. Both columns start as empty lists.
 */
package com.CalviTia.Quiz;

import java.util.ArrayList;
import java.util.Comparator;

public class MatchingQuestion extends QuestionBase {
	
	private ArrayList<String> firstColumn;
	private ArrayList<MatchingAnswer> secondColumn;

	public MatchingQuestion() {
		this.setFirstColumn(new ArrayList<String>());
		this.secondColumn = new ArrayList<MatchingAnswer>();
	}

	/**
	 * An inner, non-static class, so each instance needs an enclosing MatchingQuestion, created as
	 * question.new MatchingAnswer().
	 */
	public class MatchingAnswer {
		
		private String text;
		private int correctOrder;
		private int userOrder;
		
		public MatchingAnswer() {
			this.text = "";
			this.correctOrder = 0;
			// A userOrder of -1 means the user has not placed this answer yet; correctOrder starts
			// at 0.
			this.userOrder = -1;
		}
		
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
		
		public int getCorrectOrder() {
			return correctOrder;
		}
		public void setCorrectOrder(int correctOrder) {
			this.correctOrder = correctOrder;
		}
		
		public int getUserOrder() {
			return userOrder;
		}
		public void setUserOrder(int userOrder) {
			this.userOrder = userOrder;
		}
		
		@Override
		public String toString() {
			return "text: " + this.text + ", userOrder: " + this.userOrder + ", correctOrder: " + this.correctOrder;
		}
		
		/**
		 * Orders answers by ascending userOrder, so unplaced ones (-1) come first: user orders 2,
		 * -1 and 0 sort as -1, 0, 2. Every answer carries its own copy, and any copy sorts the
		 * same way.
		 */
		public Comparator<MatchingAnswer> matchAnswerComparator = new Comparator<MatchingAnswer>() {
			
			@Override
			public int compare(MatchingAnswer c1, MatchingAnswer c2) {
				return Integer.valueOf(c1.getUserOrder()).compareTo(Integer.valueOf(c2.getUserOrder()));
			}
		}; 

	}

	public ArrayList<String> getFirstColumn() {
		return firstColumn;
	}

	public void setFirstColumn(ArrayList<String> firstColumn) {
		this.firstColumn = firstColumn;
	}

	public ArrayList<MatchingAnswer> getSecondColumn() {
		return secondColumn;
	}

	public void setSecondColumn(ArrayList<MatchingAnswer> secondColumn) {
		this.secondColumn = secondColumn;
	}

}
