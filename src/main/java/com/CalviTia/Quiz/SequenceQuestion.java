/*
 * Holds an ordering question as a list of answers, each with its text, the position it belongs in
 * and the position the user gave it. SequenceAnswer is an inner class, so answers are created
 * through a question instance. Each answer carries two comparators that sort a list of answers
 * ascending by user order or by correct order.
 */
package com.CalviTia.Quiz;

import java.util.ArrayList;
import java.util.Comparator;

public class SequenceQuestion extends QuestionBase{

	private ArrayList<SequenceAnswer> answers;
	public ArrayList<SequenceAnswer> getAnswers() {
		return answers;
	}
	public void setAnswers(ArrayList<SequenceAnswer> answers) {
		this.answers = answers;
	}

	public class SequenceAnswer{
		private String text="";
		/**
		 * Both positions start at 0 until set.
		 */
		private int correctOrder=0;
		private int userOrder=0;
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}
		public int getUserOrder() {
			return userOrder;
		}
		public void setUserOrder(int userOrder) {
			this.userOrder = userOrder;
		}
		public int getCorrectOrder() {
			return correctOrder;
		}
		public void setCorrectOrder(int correctOrder) {
			this.correctOrder = correctOrder;
		}
		@Override
		public String toString() {
			
			// The user's order is left out of this text.
			return "text: "+getText()+", correctOrder: "+getCorrectOrder();
		}
		
		/**
		 * Reads only its two arguments, so any answer's comparator can sort the whole list: user
		 * orders 2, 0, 1 sort to 0, 1, 2.
		 */
		public Comparator<SequenceAnswer> seqAnswerComparator = new Comparator<SequenceAnswer>() {

			@Override
			public int compare(SequenceAnswer innerCls1, SequenceAnswer innerCls2) {

				int sec1 = innerCls1.getUserOrder();
				int sec2 = innerCls2.getUserOrder();

				Integer order1 = sec1;
				Integer order2 = sec2;

				//Ascending order
				return order1.compareTo(order2);

			}

		};
		/**
		 * Same ascending sort, keyed on the correct position.
		 */
		public Comparator<SequenceAnswer> seqModelAnswerComparator= new Comparator<SequenceAnswer>() {

			@Override
			public int compare(SequenceAnswer innerCls1, SequenceAnswer innerCls2) {

				int secMod1 = innerCls1.getCorrectOrder();
				int secMod2 = innerCls2.getCorrectOrder();

				Integer orderMod1 = secMod1;
				Integer orderMod2 = secMod2;

				//Ascending order
				return orderMod1.compareTo(orderMod2);

			}

	};
	}
	
}
