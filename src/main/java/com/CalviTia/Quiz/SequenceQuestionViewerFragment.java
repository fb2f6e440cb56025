/*
 * Shows one sequence question as a drag-sortable list and writes the user's order and score back
 * to the quiz JSON kept in BuddyPreferences. onCreateView reloads the quiz and chooses the display
 * order. That order is a reshuffle that differs from the stored one, the model order in
 * model-answer mode, or the user's saved order if one exists. It then builds the list, whose
 * ArrayAdapter is the single record of the current order. The drop listener reorders that adapter.
 * getAnswer reads positions from it, and getUserScore must run after getAnswer because it scores
 * the persisted user orders.
 */
package com.CalviTia.Quiz;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.CalviTia.Quiz.SequenceQuestion.SequenceAnswer;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.buddy.R;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SequenceQuestionViewerFragment extends Fragment {
	final Logger LOG = LoggerFactory.getLogger(SequenceQuestionViewerFragment.class);
	DragSortListView listViewSeqAnswers;
	LinearLayout layoutSequenceAnswers;
	ArrayAdapter<String> adapter;
	Context ctx;
	CurrentQuiz currentQuiz;
	private int questionPos;
	private int quizMode;
	private DragSortController mController;

	/**
	 * Answers in display order; in model or answered modes it becomes the question's own list,
	 * sorted in place.
	 */
	ArrayList<SequenceAnswer> shuffledAnswers;
	/**
	 * Drag settings are read only when buildController runs, so they must be set before the view
	 * is created.
	 */
	public int dragStartMode = 0;
	public boolean sortEnabled = true;
	public boolean dragEnabled = true;

	/**
	 * Moves the dragged text from index from to index to in the adapter, e.g. dropping item 0 at 2
	 * in [A,B,C] gives [B,C,A]; a drop on the same slot changes nothing.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				String item = adapter.getItem(from);
				adapter.remove(item);
				adapter.insert(item, to);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sequence_viewer_fragment, container, false);
		ctx = getActivity();

		shuffledAnswers = new ArrayList<>();


		try {
			// The quiz is parsed from the stored JSON on each call, so edits made elsewhere are
			// picked up.
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz((new JSONObject(BuddyPreferences.getCurrentQuiz())));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		shuffledAnswers.addAll(((SequenceQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getAnswers());
		// reshuffle until the order differs from the original one (impossible with fewer than two answers)
		do {
			Collections.shuffle(shuffledAnswers);
		} while (shuffledAnswers.size() > 1
				&& !shuffleWorked(shuffledAnswers, ((SequenceQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getAnswers()));

		LOG.debug(String.format("shuffled answers: %s", shuffledAnswers.toString()));
		// Any answer with a nonzero user order counts as an earlier attempt.
		boolean answeredBefore = false;
		for (int i = 0; i < ((SequenceQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getAnswers().size(); i++) {
			if (((SequenceQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getAnswers()
					.get(i).getUserOrder() != 0) {
				answeredBefore = true;
				break;
			}
		}
		LOG.debug(String.format("answeredBefore: %b", answeredBefore));
		// Model-answer mode wins over a saved attempt; with neither, the shuffled order stays.
		if (quizMode == QuizManager.MODE_SHOW_MODEL_ANSWERS) {
			shuffledAnswers = ((SequenceQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getAnswers();
			Collections.sort(shuffledAnswers, ((SequenceQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getAnswers().get(0).seqModelAnswerComparator);
		} else if (answeredBefore) {
			shuffledAnswers = ((SequenceQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getAnswers();
			Collections.sort(shuffledAnswers, ((SequenceQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getAnswers().get(0).seqAnswerComparator);
		}

		initializeView(v);
		QuizViewerActivity.fragCreated = true;
		return v;
	}

	private void initializeView(View v) {

		if (quizMode == QuizManager.MODE_SHOW_MODEL_ANSWERS) {
			dragEnabled = false;
		}

		layoutSequenceAnswers = (LinearLayout) v.findViewById(R.id.layoutSequenceAnswers);
		listViewSeqAnswers = (DragSortListView) v.findViewById(R.id.listViewSeqAnswers);

		mController = buildController(listViewSeqAnswers);
		// The controller serves as both float-view manager and touch listener, which the list
		// needs for handle dragging.
		listViewSeqAnswers.setFloatViewManager(mController);
		listViewSeqAnswers.setOnTouchListener(mController);
		listViewSeqAnswers.setDragEnabled(dragEnabled);
		listViewSeqAnswers.setDropListener(onDrop);
		setListAdapter();
	}

	public int getQuestionPos() {
		return questionPos;
	}

	public void setQuestionPos(int po) {
		questionPos = po;
	}

	public void setListAdapter() {
		ArrayList<String> IList = new ArrayList<String>();
		for (int i = 0; i < shuffledAnswers.size(); i++) {
			IList.add(shuffledAnswers.get(i).getText());
		}
		// Only answer texts go into the adapter, so getAnswer maps rows back to answers by
		// matching text.
		adapter = new ArrayAdapter<String>(getActivity(), R.layout.seq_answer_list_row, R.id.txtSeqAnswer, IList);
		listViewSeqAnswers.setAdapter(adapter);
	}
	public DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.btnSortList);
		controller.setSortEnabled(sortEnabled);
		controller.setDragInitMode(dragStartMode);
		return controller;
	}

	public DragSortController getController() {
		return mController;
	}

	/**
	 * Each answer's user order is the first adapter row whose trimmed, lower-cased text matches
	 * it. For example, with rows [B, A], answer "a" gets order 1. Answers with the same text all
	 * get the first match.
	 */
	public void getAnswer() {

		try {
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz((new JSONObject(BuddyPreferences.getCurrentQuiz())));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList<SequenceAnswer> allAnswers = ((SequenceQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getAnswers();

		for (int i = 0; i < allAnswers.size(); i++) {
			String userAnswer = adapter.getItem(i);
			LOG.debug("user answer: " + userAnswer);
			for (int j = 0; j < adapter.getCount(); j++) {
				if (allAnswers.get(i).getText().toLowerCase().trim().equals(adapter.getItem(j).toLowerCase().trim())) {
					allAnswers.get(i).setUserOrder(j);
					break;
				}
			}
		}
		((SequenceQuestion) currentQuiz.getQuestions().get(getQuestionPos())).setAnswers(allAnswers);
		BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());
	}

	/**
	 * The question's full grade is kept only if every answer's correct order equals its user
	 * order; one mismatch sets the score to 0.
	 */
	public void getUserScore() {
		try {
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz((new JSONObject(BuddyPreferences.getCurrentQuiz())));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayList<SequenceAnswer> answers = ((SequenceQuestion) currentQuiz.getQuestions().get(getQuestionPos())).getAnswers();
		int userScore = currentQuiz.getQuestions().get(getQuestionPos()).getGrade();

		for (int i = 0; i < answers.size(); i++) {
			if (answers.get(i).getCorrectOrder() !=
					answers.get(i).getUserOrder()) {
				userScore = 0;
				break;
			}
		}

		currentQuiz.getQuestions().get(getQuestionPos()).setUserScore(userScore);
		BuddyPreferences.setCurrentQuiz(CurrentQuizWrapper.wrapQuizToJSON(currentQuiz).toString());
	}

	private boolean shuffleWorked(ArrayList<SequenceAnswer> shuffledList,
								  ArrayList<SequenceAnswer> originalList) {

		// Returns true when the shuffled list differs from the original in order or content.
		boolean result = shuffledList.equals(originalList);
		LOG.error(String.format("ShuffleWorked with result: %b", !result));
		return (!result);
	}

	public int getQuizMode() {
		return this.quizMode;
	}

	public void setQuizMode(int qM) {
		this.quizMode = qM;
	}
}
