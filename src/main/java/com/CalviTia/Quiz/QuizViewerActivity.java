/*
 * Shows a quiz one question at a time and, in take mode, times it and submits the answers.
 * onCreate loads the quiz JSON, stores it in BuddyPreferences as the current quiz and parses it
 * into CurrentQuiz. It may shuffle the questions, then initQuestion puts a fragment for the
 * question's type into layoutQuestionPreview. Next, previous and submit call saveAnswer on that
 * fragment before moving on. Submitting writes the preferences copy back to the quiz's text file
 * under a per-user "unzipped" folder on external storage, then asks QuizManager to submit.
 * Question media is loaded from the same folder, and a "finishQuiz" broadcast closes the screen.
 */
package com.CalviTia.Quiz;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.CalviTia.Entities.Content;
import com.CalviTia.Listners.KeyBoardRegisterLisnear;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.Conceal;
import com.CalviTia.Utils.CustomKeyboard;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.Utils.MathematicalUtils;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuizViewerActivity extends Activity implements KeyBoardRegisterLisnear {

	final Logger LOG = LoggerFactory.getLogger(QuizViewerActivity.class);
	/**
	 * Index into shuffledQuestions of the question on screen. It starts at 0, and only the next
	 * and previous handlers change it.
	 */
	int currentQuestion;
	Button btnInfo;
	private Button btnNextQ, btnPrevQ, btnSubmitAll, btnEditQuiz;
	String jsonFile;
	TextView quizViewerTitle, txtQuestionTitle, txtQuestionNo,
			quizViewerQuestionsNo;
	FragmentManager fragmentManager;
	/**
	 * Each field holds the last fragment created for its question type. saveAnswer picks the one
	 * that matches the current question's type, so it depends on initQuestion having built that
	 * fragment for the same index.
	 */
	SingleChoiceQuestionViewerFragment singleChoiceFrag;
	MultipleChoiceQuestionViewerFragment mcqFrag;
	TrueFalseQuestionViewerFragment trueFalseFragment;
	SequenceQuestionViewerFragment seqFrag;
	EssayQuestionViewerFragment essayFrag;
	CompleteQuestionViewerFragment completeFrag;
	MatchingQuestionViewerFragment matchFrag;
	Context ctx;
	TextView txtTimer;
	CountDownTimer countDownTimer;
	ImageView timerIcon;
	/**
	 * Rebuilt from jsonFile on every initQuestion call. Its question list can therefore differ
	 * from shuffledQuestions, which keeps the objects from the parse done in onCreate.
	 */
	CurrentQuiz currentQuiz;
	/**
	 * Read from the "quizMode" extra, defaulting to 0. It decides whether the timer, the submit
	 * button, analytics and answer saving are active, and whether close and back are allowed.
	 */
	int quizMode;
	QuizManager quizMngr;
	IntentFilter filter;
	WebView webRender;
	MathematicalUtils mathematicalUtils;
	ImageView imageQuestion;
	ImageView videoThumb;
	FrameLayout layout_thumb;
	/**
	 * Taken from the "contentID" extra and used only to load the quiz JSON and to pass on to the
	 * editor. localContentId, from the "localContentId" extra, is the id used to look up Content
	 * for titles, file paths and submission.
	 */
	private String quizLocalContentId;
	Navigator nav;
	Content quizContent;
	/**
	 * The same list object that currentQuiz returned in onCreate, shuffled in place when
	 * randomizing is on. The display order comes from it.
	 */
	ArrayList<QuestionBase> shuffledQuestions;
	String localContentId;
	private Content content;
	ImageView audioIcon;
	CustomKeyboard mCustomKeyboard;
	/**
	 * Player for the current question's audio. It is released and set to null whenever another
	 * question's media is set up, and again in onDestroy.
	 */
	private MediaPlayer audioPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ctx = this;
		mathematicalUtils = new MathematicalUtils(ctx);
		nav = Navigator.getInstance(ctx);
		quizMngr = new QuizManager(ctx);
		// Runs before setContentView so that the layout and its strings are inflated under the
		// chosen locale.
		DeviceManager.changeLocale(BuddyPreferences.getLocale(), ctx);
		setContentView(R.layout.quiz_viewer_layout);
		// Fragments that need the in-app keyboard reach it through registerEditText, which
		// forwards to this instance.
		mCustomKeyboard = new CustomKeyboard(this, R.id.keyboardview,
				R.xml.normal_kb);
		// Must come before the mode check below, because that check hides and moves views that
		// initUI looks up.
		initUI();

		// Placeholder object, so currentQuiz is not null if the JSON fails to parse.
		currentQuiz = new CurrentQuiz();
		fragmentManager = getFragmentManager();
		shuffledQuestions = new ArrayList<QuestionBase>();
		quizLocalContentId = getIntent().getStringExtra("contentID");
		jsonFile = quizMngr.getQuizJSON(quizLocalContentId);
		quizMode = getIntent().getIntExtra("quizMode", 0);
		localContentId = getIntent().getStringExtra("localContentId");
		// Seeds the shared current-quiz copy with the unanswered JSON. saveAnswerToFile later
		// writes whatever BuddyPreferences holds back to disk.
		BuddyPreferences.setCurrentQuiz(jsonFile);

		// Preview and model-answer modes cannot submit and have no clock. Next is moved to the
		// right edge to fill the space left by the hidden submit button.
		if (quizMode == QuizManager.MODE_PREVIEW_QUIZ || quizMode == QuizManager.MODE_SHOW_MODEL_ANSWERS) {
			btnSubmitAll.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnNextQ
					.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			btnNextQ.setLayoutParams(params);
			timerIcon.setVisibility(View.GONE);
			txtTimer.setVisibility(View.GONE);
		}
		// If parsing fails the error is only logged, and the screen runs on the empty placeholder
		// quiz.
		try {
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(
					jsonFile));
		} catch (JSONException e1) {
			LOG.error("Error parsing currentQuiz ", e1);
		}

		// Only take mode starts a timer. In every other mode countDownTimer stays null, which is
		// why onSubmitAnswersClick and onDestroy check it first.
		if (quizMode == QuizManager.MODE_TAKE_QUIZ) {
			initTimer();
		}

		quizViewerTitle.setText(currentQuiz.getQuizName());
		// When a content id is given, the content's own name replaces the quiz name set just
		// above.
		if (localContentId != null) {
			content = nav.getContentByLocalID(Integer.parseInt(localContentId));
			quizViewerTitle.setText(content.getName());
		}

		// Shuffling sorts this list in place. initQuestion makes up for the new order by passing
		// each fragment the question's getOrder value instead of its display index.
		shuffledQuestions = currentQuiz.getQuestions();
		if (currentQuiz.isRandomizeQuestions()) {
			Collections.shuffle(shuffledQuestions);
		}
		initQuestion(currentQuestion);

		// Registered here and unregistered in onDestroy, so the pair stays balanced for the
		// activity's lifetime.
		filter = new IntentFilter("finishQuiz");
		registerReceiver(myReceiver, filter);

		// currentQuestion is still 0 here, so previous always starts disabled.
		if (currentQuestion == 0) {
			btnPrevQ.setEnabled(false);
			btnPrevQ.setTextColor(Color.parseColor("#96a3b3"));
		}

		// With exactly one question, 0 equals size − 1, so next is disabled as well and neither
		// button can move.
		if (currentQuestion == currentQuiz.getQuestions().size() - 1) {
			btnNextQ.setEnabled(false);
			btnNextQ.setTextColor(Color.parseColor("#96a3b3"));
		}

		if (getIntent().getBooleanExtra("allowEditAfterPublish", false)) {
			btnEditQuiz.setVisibility(View.VISIBLE);
			btnEditQuiz.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (localContentId != null) {
						// Quizzes made with the quiz tool cannot be edited here; the user gets a
						// toast and nothing else happens.
						if (!quizMngr.isCreatedFromQuizTool(localContentId)) {
							if (content == null) {
								content = nav
										.getContentByLocalID(Integer
												.parseInt(localContentId));
							}
							// Opens the editor in copy mode with the parent space id, the label
							// and both ids. This viewer then finishes so it is not left behind the
							// editor.
							Intent i = new Intent(ctx, QuizEditorActivity.class);
							i.putExtra(
									"spaceID",
									String.valueOf(nav
											.getContentParentSpace(
													String.valueOf(content
															.getLocalContentId()))
											.getLocalSpaceId()));
							i.putExtra("quizLabel", content.getContentLabel());
							i.putExtra("quizMode", QuizManager.MODE_COPY_QUIZ);
							i.putExtra("contentID", quizLocalContentId);
							i.putExtra("localContentId",
									String.valueOf(content.getLocalContentId()));
							i.putExtra("editAfterPublish", true);
							startActivity(i);
							finish();
						} else {
							AlertBuilder.showLongToast(ctx,
									getString(R.string.quizToolNoEdit));
						}
					}

				}
			});
		}

	}

	/**
	 * getQuizTime is in minutes. For example, 30 minutes shows 1800 seconds at once and starts a
	 * 1,800,000 ms countdown that ticks every 1000 ms.
	 */
	private void initTimer() {
		setTimerText(currentQuiz.getQuizTime() * 60L);

		countDownTimer = new CountDownTimer(currentQuiz.getQuizTime() * 60L
				* 1000L, 1000L) {

			@Override
			public void onTick(long millisUntilFinished) {
				setTimerText(millisUntilFinished / 1000L);
			}

			@Override
			public void onFinish() {
				txtTimer.setText("00:00");
				AlertBuilder.showLongToast(ctx,
						getString(R.string.timeOutQuizSubmitted));
				// Submits without any user action when time runs out. The timer has already
				// finished, so it needs no cancel.
				onSubmitAnswers();
			}
		};
		countDownTimer.start();
	}

	/**
	 * The cast applies to timeInSec before the division, so values must fit in an int. The format
	 * gains seconds only in the last five minutes. For example, 1800 gives hours 0 and minutes 30,
	 * shown as "00:30"; 250 gives minutes 4, which is under 5, and seconds 10, shown as
	 * "00:04:10".
	 */
	private void setTimerText(long timeInSec) {
		final int hours = (int) timeInSec / 3600;
		final int minutes = (int) (timeInSec % 3600) / 60;
		if (minutes < 5 && hours == 0) {
			final int seconds = (int) (timeInSec % 3600) % 60;
			txtTimer.setText(String
					.format("%02d:%02d:%02d", hours, minutes, seconds));
		} else {
			txtTimer.setText(String.format("%02d:%02d", hours, minutes));
		}
	}

	private void initUI() {
		btnInfo = (Button) findViewById(R.id.btnInfo);
		txtQuestionNo = (TextView) findViewById(R.id.txtQuestionNo);
		txtQuestionTitle = (TextView) findViewById(R.id.txtQuestionTitle);
		quizViewerTitle = (TextView) findViewById(R.id.quizViewerTitle);
		quizViewerQuestionsNo = (TextView) findViewById(R.id.quizViewerQuestionsNo);
		txtTimer = (TextView) findViewById(R.id.txtTimer);
		timerIcon = (ImageView) findViewById(R.id.timerIcon);
		btnSubmitAll = (Button) findViewById(R.id.btnSubmitAnswers);
		btnNextQ = (Button) findViewById(R.id.btnNextQ);
		btnPrevQ = (Button) findViewById(R.id.btnPrevQ);
		btnEditQuiz = (Button) findViewById(R.id.btnEditQuiz);
		webRender = (WebView) findViewById(R.id.webRender);
		// Question titles are shown in this WebView as HTML built by
		// MathematicalUtils.finalTextEquation, loaded against the asset folder, with JavaScript
		// turned on.
		webRender.getSettings().setJavaScriptEnabled(true);

		imageQuestion = (ImageView) findViewById(R.id.imageQuestion);
		videoThumb = (ImageView) findViewById(R.id.videoThumb);
		layout_thumb = (FrameLayout) findViewById(R.id.layout_thumb);
		audioIcon = (ImageView) findViewById(R.id.imgAudioIcon);

		btnInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopUpInfo();
			}
		});

	}

	/**
	 * Fills a dialog with the quiz's settings; dates are shown day first, to the minute.
	 */
	private void showPopUpInfo() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		Dialog dialog = new Dialog(ctx);
		dialog.setContentView(R.layout.quiz_info_pop_up);
		dialog.setTitle(getResources().getString(R.string.quiz_info));
		TextView tv_pop_up_quiz_name = (TextView) dialog
				.findViewById(R.id.tv_pop_up_quiz_name);
		TextView tv_pop_up_quiz_time = (TextView) dialog
				.findViewById(R.id.tv_pop_up_quiz_time);
		TextView textViewQuizStartDate = (TextView) dialog
				.findViewById(R.id.textViewQuizStartDate);
		TextView tv_pop_up_quiz_deadLine = (TextView) dialog
				.findViewById(R.id.tv_pop_up_quiz_deadLine);
		TextView tv_pop_up_quiz_passing_score = (TextView) dialog
				.findViewById(R.id.tv_pop_up_quiz_passing_score);
		TextView tv_pop_up_quiz_display_result_auto = (TextView) dialog
				.findViewById(R.id.tv_pop_up_quiz_display_result_auto);
		TextView tv_pop_up_quiz_show_model_answer = (TextView) dialog
				.findViewById(R.id.tv_pop_up_quiz_show_model_answer);

		String deadline = sdf.format(new Date(currentQuiz.getQuizDeadline()));

		tv_pop_up_quiz_name.setText(currentQuiz.getQuizName());
		tv_pop_up_quiz_time.setText(String.valueOf(currentQuiz.getQuizTime())
				+ " " + getResources().getString(R.string.min));

		// A start date of 0 means the quiz has none, so the whole row is hidden instead of showing
		// a formatted date.
		if (currentQuiz.getQuizStartDate() == 0) {
			View tblStartDate = dialog
					.findViewById(R.id.tableRowStartDate);
			tblStartDate.setVisibility(View.GONE);
		} else {
			String startDate = sdf
					.format(new Date(currentQuiz.getQuizStartDate()));
			textViewQuizStartDate.setText(startDate);
		}

		tv_pop_up_quiz_deadLine.setText(deadline);
		tv_pop_up_quiz_passing_score.setText(String.valueOf(currentQuiz
				.getQuizPassingScore()));

		if (currentQuiz.isDisplayResults()) {
			tv_pop_up_quiz_display_result_auto.setText(getResources()
					.getString(R.string.yes));
		} else {
			tv_pop_up_quiz_display_result_auto.setText(getResources()
					.getString(R.string.no));
		}

		if (currentQuiz.isViewModelAnswers()) {
			tv_pop_up_quiz_show_model_answer.setText(getResources().getString(
					R.string.yes));
		} else {
			tv_pop_up_quiz_show_model_answer.setText(getResources().getString(
					R.string.no));
		}

		dialog.show();
	}

	/**
	 * Only the read-only modes may leave this way. In any other mode the user gets a toast and the
	 * activity stays open.
	 */
	public void onCloseClick(View v) {
		if (quizMode == QuizManager.MODE_PREVIEW_QUIZ || quizMode == QuizManager.MODE_SHOW_MODEL_ANSWERS) {
			finish();
		} else {
			AlertBuilder.showToast(ctx, getString(R.string.quizCloseAlert));
		}
	}

	/**
	 * Must run while currentQuestion still points at the question being left. The return values of
	 * getAnswer and getUserScore are ignored, so whatever they record is handled inside the
	 * fragments. An unknown type falls through the switch and saves nothing.
	 */
	private void saveAnswer() {
		LOG.debug(String.format(
				"saveAnswer started with currentQuestionPos: %d",
				currentQuestion));
		LOG.debug(String.format(
				"questionType: %s",
				shuffledQuestions.get(currentQuestion).getType()));

		switch (shuffledQuestions.get(currentQuestion).getType()) {
		case QuestionBase.SINGLE_CHOICE:
			singleChoiceFrag.getAnswer();
			singleChoiceFrag.getUserScore();
			break;
		case QuestionBase.TRUE_FALSE:
			trueFalseFragment.getAnswer();
			trueFalseFragment.getUserScore();
			break;
		case QuestionBase.MCQ:
			mcqFrag.getAnswer();
			mcqFrag.getUserScore();
			break;
		case QuestionBase.SEQUENCE:
			seqFrag.getAnswer();
			seqFrag.getUserScore();
			break;
		case QuestionBase.ESSAY:
			essayFrag.getAnswer();
			essayFrag.getUserScore();
			break;
		case QuestionBase.COMPLETE:
			completeFrag.getAnswer();
			completeFrag.getUserScore();
			break;
		case QuestionBase.MATCHING:
			matchFrag.getAnswer();
			matchFrag.getUserScore();
			break;
		}
		LOG.debug("currentQuiz: " + BuddyPreferences.getCurrentQuiz());
	}

	/**
	 * Static, so it is shared by every instance of this activity. Each next or previous click
	 * clears it, and while it is false further clicks are ignored. This class never sets it back
	 * to true.
	 */
	static boolean fragCreated = true;

	/**
	 * Hides the soft keyboard and saves the current answer in take mode before moving. For
	 * example, with 5 questions at index 3, the index moves to 4 and previous turns on. Because 4
	 * equals size − 1, next is then disabled.
	 */
	public synchronized void onNextQuestionClick(View v) {
		if (fragCreated) {
			fragCreated = false;
			View view = this.getCurrentFocus();
			if (view != null) {
				InputMethodManager in = (InputMethodManager) ctx
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			if (quizMode == QuizManager.MODE_TAKE_QUIZ) {
				saveAnswer();
			}
			if (currentQuestion != currentQuiz.getQuestions().size() - 1) {
				currentQuestion++;
				initQuestion(currentQuestion);
				btnPrevQ.setEnabled(true);
				btnPrevQ.setTextColor(Color.parseColor("#ffffff"));
			}

			if (currentQuestion == currentQuiz.getQuestions().size() - 1) {
				btnNextQ.setEnabled(false);
				btnNextQ.setTextColor(Color.parseColor("#96a3b3"));
			}
		}

	}

	/**
	 * Works like onNextQuestionClick in the other direction. Reaching index 0 disables previous,
	 * and any move back re-enables next.
	 */
	public synchronized void onPrevQuestionClick(View v) {
		if (fragCreated) {
			fragCreated = false;
			View view = this.getCurrentFocus();
			if (view != null) {
				InputMethodManager in = (InputMethodManager) ctx
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			if (quizMode == QuizManager.MODE_TAKE_QUIZ) {
				saveAnswer();
			}
			if (currentQuestion != 0) {
				currentQuestion--;
				initQuestion(currentQuestion);
				btnNextQ.setEnabled(true);
				btnNextQ.setTextColor(Color.parseColor("#ffffff"));
			}

			if (currentQuestion == 0) {
				btnPrevQ.setEnabled(false);
				btnPrevQ.setTextColor(Color.parseColor("#96a3b3"));
			}
		}
	}

	/**
	 * Cancelling first stops onFinish from submitting the same quiz a second time after a manual
	 * submit.
	 */
	public void onSubmitAnswersClick(View v) {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		onSubmitAnswers();

	}

	/**
	 * Saves the answer on screen, writes the answers to disk, and then submits. When results are
	 * not displayed the viewer closes; otherwise the results page is started on top of it.
	 */
	private void onSubmitAnswers() {

		saveAnswer();
		saveAnswerToFile();
		LOG.debug(String.format("Student Answers: %s",
				BuddyPreferences.getCurrentQuiz()));
		if (currentQuiz != null) {
			// Send data to Analytics
			EasyTracker.getInstance(ctx).send(
					MapBuilder
							.createEvent("Submitting Quiz", "Submitting Quiz",
									"QuizName: " + currentQuiz.getQuizName(),
									null).build());
		}

		// A local QuizManager that hides the field of the same name; it is used only for this
		// submission.
		QuizManager quizMngr = new QuizManager(ctx);

		quizMngr.submitQuizAnswers(localContentId);

		if (currentQuiz.isDisplayResults() == false) {
			finish();
		} else {
			Intent resultsIntent = new Intent(this, QuizResultsPage.class);
			startActivity(resultsIntent);
		}
	}

	/**
	 * localContentId must not be null here, because it is parsed as an int. The folder is built as
	 * name plus id plus "unzipped/"; for example, a quiz named "Quiz" with id 12 gives
	 * ".../Quiz12unzipped/".
	 */
	private void saveAnswerToFile() {
		Navigator nav = Navigator.getInstance(ctx);
		Content quizContent = nav.getContentByLocalID(Integer
				.parseInt(localContentId));
		String jsonFilePath = Environment.getExternalStorageDirectory()
				.toString()
				.concat("/")
				.concat(ctx.getString(R.string.app_name))
				.concat("/")
				.concat(BuddyPreferences.getUserName())
				.concat("/")
				.concat(quizContent.getName())
				.concat(String.valueOf(quizContent.getLocalContentId()))
				.concat("unzipped/");

		File dir = new File(jsonFilePath);
		String[] files = dir.list();
		// Takes the first ".txt" file whose name does not contain "_meta". If none matches,
		// jsonFilePath is still the folder itself.
		for (int i = 0; i < files.length; i++) {
			if (files[i].endsWith(".txt") && !files[i].contains("_meta")) {
				jsonFilePath = jsonFilePath + files[i];
				break;
			}
		}
		try {
			// Opened with append set to false, so the file is overwritten with the whole
			// current-quiz JSON rather than added to.
			FileOutputStream fileOutputStream = new FileOutputStream(new File(
					jsonFilePath), false);
			PrintStream printStream = new PrintStream(fileOutputStream);
			printStream.println(BuddyPreferences.getCurrentQuiz());
			printStream.close();
			fileOutputStream.close();
			// Encrypted again, as saveQuiz and the download leave it, since getQuizJSON decrypts it.
			Conceal.encryptFilesRecursive(new File(jsonFilePath), ctx);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses jsonFile again on every call, so currentQuiz always starts from the JSON loaded in
	 * onCreate. The display order still comes from shuffledQuestions.
	 */
	private void initQuestion(int currentQ) {
		LOG.debug(String.format(
				"initQuestions started with currentQuestionPos: %d", currentQ));

		try {
			currentQuiz = CurrentQuizWrapper.wrapCurrentQuiz(new JSONObject(
					jsonFile));
		} catch (JSONException e1) {
			LOG.error("Error parsing currentQuiz ", e1);
		}
		// For an empty quiz nothing is shown and no fragment is added.
		if (currentQuiz.getQuestions().size() != 0) {
			// The counter is 1-based; index 2 of 5 reads "3/5".
			quizViewerQuestionsNo.setText(currentQ + 1 + "/"
					+ currentQuiz.getQuestions().size());
			txtQuestionNo.setText(getString(R.string.question) + "."
					+ (currentQ + 1));
			txtQuestionTitle.setText(shuffledQuestions.get(currentQ)
					.getQuestionTitle());
			webRender
					.loadDataWithBaseURL(
							"file:///android_asset/",
							mathematicalUtils
									.finalTextEquation(shuffledQuestions
											.get(currentQ).getQuestionTitle()),
							"text/html", "UTF-8", null);

			// Runs before the embedded image check below. initQuestionTitleMedia first hides
			// imageQuestion, so an embedded picture must be able to show it again afterwards.
			initQuestionTitleMedia(currentQ);

			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			// Fragments get the question's own order value when questions are shuffled, and the
			// display index otherwise.
			int correctPos = currentQ;
			if (currentQuiz.isRandomizeQuestions()) {
				correctPos = shuffledQuestions.get(currentQ).getOrder();
			}

			// Questions with type value 6 use the plain TextView for their title; all other types
			// use the WebView.
			if (shuffledQuestions.get(currentQ).getType() == 6) {
				txtQuestionTitle.setVisibility(View.VISIBLE);
				webRender.setVisibility(View.GONE);
			} else {
				webRender.setVisibility(View.VISIBLE);
				txtQuestionTitle.setVisibility(View.GONE);
			}

			// An embedded image string takes priority over the media view. Tapping it opens a
			// borderless dialog that decodes the same string using the question's down-sampling
			// count.
			if (shuffledQuestions.get(currentQ).getQuestionImgAsString() != null) {
				imageQuestion
						.setImageBitmap(QuestionPicture
								.getBitmapFromString(shuffledQuestions.get(
										currentQ).getQuestionImgAsString()));
				imageQuestion.setVisibility(View.VISIBLE);
				imageQuestion.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Dialog dialog = new Dialog(QuizViewerActivity.this);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.quiz_image_dialog_layout);
						ImageView image = (ImageView) dialog
								.findViewById(R.id.image_view_quiz);
						image.setImageBitmap(QuestionPicture
								.getBitmapFromString(
										shuffledQuestions.get(currentQ)
												.getQuestionImgAsString(),
										shuffledQuestions.get(currentQ)
												.getDownSamplingIterationsCount()));

						dialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(Color.TRANSPARENT));
						dialog.show();
					}
				});
			}

			// replace swaps out the previous question's fragment. Each case also keeps the new
			// fragment in its field so that saveAnswer can reach it.
			switch (shuffledQuestions.get(currentQ).getType()) {
			case QuestionBase.TRUE_FALSE:
				trueFalseFragment = new TrueFalseQuestionViewerFragment();
				trueFalseFragment.setQuestionPos(correctPos);
				trueFalseFragment.setQuizMode(quizMode);
				fragmentTransaction.replace(R.id.layoutQuestionPreview,
						trueFalseFragment).commit();
				break;

			case QuestionBase.SINGLE_CHOICE:
				singleChoiceFrag = new SingleChoiceQuestionViewerFragment(ctx);
				singleChoiceFrag.setQuestionPos(correctPos);
				singleChoiceFrag.setQuizMode(quizMode);
				fragmentTransaction.replace(R.id.layoutQuestionPreview,
						singleChoiceFrag).commit();
				break;
			case QuestionBase.MCQ:
				mcqFrag = new MultipleChoiceQuestionViewerFragment(ctx);
				mcqFrag.setQuestionPos(correctPos);
				mcqFrag.setQuizMode(quizMode);
				fragmentTransaction.replace(R.id.layoutQuestionPreview, mcqFrag)
						.commit();
				break;
			case QuestionBase.SEQUENCE:
				seqFrag = new SequenceQuestionViewerFragment();
				seqFrag.setQuestionPos(correctPos);
				seqFrag.setQuizMode(quizMode);
				fragmentTransaction.replace(R.id.layoutQuestionPreview, seqFrag)
						.commit();
				break;
			case QuestionBase.ESSAY:
				essayFrag = new EssayQuestionViewerFragment();
				essayFrag.setQuestionPos(correctPos);
				essayFrag.setQuizMode(quizMode);
				fragmentTransaction.replace(R.id.layoutQuestionPreview,
						essayFrag).commit();
				break;
			case QuestionBase.COMPLETE:
				// Styles the blanks in the title text. The title comes from the unshuffled list at
				// correctPos, while the displayed text came from shuffledQuestions at currentQ.
				setSpans(currentQuiz.getQuestions().get(correctPos)
						.getQuestionTitle(), txtQuestionTitle);
				completeFrag = new CompleteQuestionViewerFragment();
				completeFrag.setQuestionPos(correctPos);
				completeFrag.setQuizMode(quizMode);
				fragmentTransaction.replace(R.id.layoutQuestionPreview,
						completeFrag).commit();
				break;
			case QuestionBase.MATCHING:
				matchFrag = new MatchingQuestionViewerFragment();
				matchFrag.setQuestionPos(correctPos);
				matchFrag.setQuizMode(quizMode);
				fragmentTransaction.replace(R.id.layoutQuestionPreview,
						matchFrag).commit();
				break;
			}

		}

	}

	@Override
	public void onBackPressed() {
		// An open custom keyboard takes the first back press. Only after that does the mode decide
		// whether back leaves the screen.
		if(mCustomKeyboard.isCustomKeyboardVisible()){
			mCustomKeyboard.hideCustomKeyboard();
		}else if (quizMode == QuizManager.MODE_PREVIEW_QUIZ || quizMode == QuizManager.MODE_SHOW_MODEL_ANSWERS) {
			super.onBackPressed();
		} else {
			AlertBuilder.showToast(ctx, getString(R.string.quizCloseAlert));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		LOG.trace("onResume started");
	} // end onResume

	@Override
	protected void onDestroy() {
		// Cancels the timer so onFinish cannot submit after the screen is gone. Releases audio and
		// unregisters the receiver registered in onCreate.
		super.onDestroy();
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		releaseAudioPlayer();
		unregisterReceiver(myReceiver);
	} // end onDestroy

	/**
	 * Setting the field to null after release makes a second call do nothing.
	 */
	private void releaseAudioPlayer() {
		if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}
	}

	// Closes the viewer when a "finishQuiz" broadcast arrives
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.trace("myReceiver finish quiz viewer :onReceive started");
			finish();
		}
	};

	/**
	 * Looks for markers made of "__", the R.string.field text, one or more digits, and "__". Each
	 * match is colored and italicized. Each pass copies the TextView's current text with its
	 * existing spans, so earlier matches stay styled. The offsets come from modifiedText, so the
	 * TextView must show that same text.
	 */
	private void setSpans(String modifiedText, TextView txtQTitle) {

		Pattern pattern = Pattern.compile("__" + getString(R.string.field)
				+ "\\d+__");
		final Matcher matcher = pattern.matcher(modifiedText);

		while (matcher.find()) {
			Spannable wordtoSpan = new SpannableString(txtQTitle.getText());
			wordtoSpan
					.setSpan(new ForegroundColorSpan(Color.parseColor("#81929a")),
							matcher.start(), matcher.end(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			wordtoSpan.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC),
					matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			txtQTitle.setText(wordtoSpan);
		}
	}

	/**
	 * Frees the previous question's audio and hides all three media views, so the previous
	 * question's media never carries over. Media is shown only when a content id exists and the
	 * media type is neither empty nor the text "null".
	 */
	private void initQuestionTitleMedia(int currentQ) {
		releaseAudioPlayer();
		imageQuestion.setVisibility(View.GONE);
		layout_thumb.setVisibility(View.GONE);
		audioIcon.setVisibility(View.GONE);
		if (localContentId != null) {
			quizContent = nav.getContentByLocalID(Integer
					.parseInt(localContentId));

			QuestionBase question = shuffledQuestions.get(currentQ);
			if (question.getMediaType() != null
					&& !question.getMediaType().isEmpty()
					&& !question.getMediaType().equals("null")) {
				if (question.getMediaType().equalsIgnoreCase("image")) {
					initImageView(question);
				} else if (question.getMediaType().equalsIgnoreCase("video")) {
					initVideoView(question);
				} else if (question.getMediaType().equalsIgnoreCase("audio")) {
					initAudio(question);
				}

			}
		}
	}

	private void initImageView(QuestionBase question) {
		imageQuestion.setVisibility(View.VISIBLE);

		// With no usable thumbnail, the full media file is used as the thumbnail.
		if (question.getMediaThumb() == null
				|| question.getMediaThumb().equals("null")
				|| question.getMediaThumb().isEmpty()) {
			question.setMediaThumb(question.getMediaLink());
		}

		// No separator is added after "unzipped", so the stored media path must begin with one.
		String thumbnailPath = Environment
				.getExternalStorageDirectory()
				.toString()
				.concat("/")
				.concat(ctx.getString(R.string.app_name))
				.concat("/")
				.concat(BuddyPreferences.getUserName())
				.concat("/")
				.concat(quizContent.getName())
				.concat(String.valueOf(quizContent.getLocalContentId()))
				.concat("unzipped").concat(question.getMediaThumb());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeFile(thumbnailPath);
		imageQuestion.setImageBitmap(bitmap);

		final QuestionBase finalQuestion = question;
		// A tap opens ImageDialog, which decodes the full-size file from the media link instead of
		// the thumbnail.
		imageQuestion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog alert = new ImageDialog(ctx,
						android.R.style.Theme_Holo_Light_Panel, finalQuestion);
				alert.show();
			}
		});
	}

	private void initVideoView(QuestionBase question) {
		// Builds a small thumbnail straight from the video file on external storage.
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(Environment
				.getExternalStorageDirectory().toString().concat("/")
				.concat(ctx.getString(R.string.app_name)).concat("/")
				.concat(BuddyPreferences.getUserName()).concat("/")
				.concat(quizContent.getName())
				.concat(String.valueOf(quizContent.getLocalContentId()))
				.concat("unzipped").concat(question.getMediaLink()),
				MediaStore.Video.Thumbnails.MINI_KIND);

		videoThumb.setImageBitmap(thumb);
		layout_thumb.setVisibility(View.VISIBLE);

		final QuestionBase finalQuestion = question;
		// Any touch on the thumbnail opens QuizVideoNewActivity with the content id and media
		// link. Returning false leaves the touch event unconsumed.
		videoThumb.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				Intent i = new Intent(ctx, QuizVideoNewActivity.class);
				i.putExtra("localContentId", localContentId);
				i.putExtra("mediaLink", finalQuestion.getMediaLink());
				startActivity(i);
				return false;
			}
		});
	}

	/**
	 * Only the data source is set here; the player is prepared on the first tap. Keeping it in
	 * audioPlayer lets the next question or onDestroy release it.
	 */
	private void initAudio(QuestionBase question) {
		final String audiPath = Environment.getExternalStorageDirectory()
				.toString().concat("/").concat(ctx.getString(R.string.app_name))
				.concat("/").concat(BuddyPreferences.getUserName()).concat("/")
				.concat(quizContent.getName())
				.concat(String.valueOf(quizContent.getLocalContentId()))
				.concat("unzipped").concat(question.getMediaLink());

		audioIcon.setVisibility(View.VISIBLE);
		final MediaPlayer mediaPlayer = new MediaPlayer();
		audioPlayer = mediaPlayer;
		try {
			mediaPlayer.setDataSource(audiPath);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		audioIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// When the player is not playing, a tap prepares it and starts playback; while it
				// is playing, a tap pauses it.
				if (!mediaPlayer.isPlaying()) {
					try {
						mediaPlayer.prepare();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mediaPlayer.start();
				} else {
					mediaPlayer.pause();
				}
			}
		});
	}

	/**
	 * Full-size image popup that dims what is behind it to half strength and closes when touched
	 * outside.
	 */
	public class ImageDialog extends Dialog {
		protected ImageDialog(Context context, int theme,
				QuestionBase question) {
			super(context, theme);
			View view = LayoutInflater.from(context).inflate(
					R.layout.quiz_question_image, null);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.dimAmount = 0.5f;
			lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
					| WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			setContentView(view, lp);
			setCanceledOnTouchOutside(true);
			ImageView img = (ImageView) view.findViewById(R.id.quizImageView);

			String imgPath = Environment.getExternalStorageDirectory()
					.toString()
					.concat("/")
					.concat(ctx.getString(R.string.app_name))
					.concat("/")
					.concat(BuddyPreferences.getUserName())
					.concat("/")
					.concat(quizContent.getName())
					.concat(String.valueOf(quizContent.getLocalContentId()))
					.concat("unzipped").concat(question.getMediaLink());
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);
			img.setImageBitmap(bitmap);

		}

	}

	/**
	 * Fixes the anchor once in the constructor. The empty override below turns any later
	 * setAnchorView call into a no-op, including the one VideoDialog makes.
	 */
	public class ConstantAnchorMediaController extends MediaController {
		public ConstantAnchorMediaController(Context context, View anchor) {
			super(context);
			super.setAnchorView(anchor);
		}

		// Keeps the anchor given in the constructor
		@Override
		public void setAnchorView(View view) {

		}
	}

	/**
	 * Video popup with the same dimming and outside-tap closing as ImageDialog. Playback starts
	 * once prepared, the dialog dismisses when playback completes, and touching the video toggles
	 * between play and pause.
	 */
	public class VideoDialog extends Dialog {
		protected VideoDialog(Context context, int theme,
				QuestionBase question) {

			super(context, theme);
			View view = LayoutInflater.from(context).inflate(
					R.layout.quiz_question_video, null);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.dimAmount = 0.5f;
			lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
					| WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			setContentView(view, lp);
			setCanceledOnTouchOutside(true);
			final VideoView video = (VideoView) view
					.findViewById(R.id.quizVideoView);

			String videoPath = Environment.getExternalStorageDirectory()
					.toString().concat("/").concat(ctx.getString(R.string.app_name)).concat("/")
					.concat(BuddyPreferences.getUserName()).concat("/")
					.concat(quizContent.getName())
					.concat(String.valueOf(quizContent.getLocalContentId()))
					.concat("unzipped").concat(question.getMediaLink());

			MediaController mediaController = new ConstantAnchorMediaController(
					ctx, video);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			mediaController.setLayoutParams(params);

			mediaController.setAnchorView(video);
			mediaController.setMediaPlayer(video);
			video.setMediaController(mediaController);

			Uri videoUri = Uri.parse(videoPath);
			video.setVideoURI(videoUri);
			// Draws the video surface above the window, so it shows over the dimmed dialog.
			video.setZOrderOnTop(true);

			video.requestFocus();
			video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					video.start();
				}
			});

			video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mediaPlayer, int i, int j) {
					// Returning false leaves the error unhandled, so VideoView's default error
					// handling runs.
					LOG.error("onError");
					return false;
				}
			});

			video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					LOG.debug("onCompletion");
					dismiss();
				}
			});
			video.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					((VideoView) view).requestFocus();
					if (((VideoView) view).isPlaying()) {
						((VideoView) view).pause();
					} else {
						((VideoView) view).start();
					}
					return false;
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics session tracking covers only real quiz attempts; onStop mirrors this check.
		if (quizMode == QuizManager.MODE_TAKE_QUIZ) {
			EasyTracker.getInstance(ctx).activityStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (quizMode == QuizManager.MODE_TAKE_QUIZ) {
			EasyTracker.getInstance(ctx).activityStop(this);
		}
	}

	@Override
	public void registerEditText(EditText edittext, ImageButton addEqBtn) {
		mCustomKeyboard.registerEditText(edittext, addEqBtn);

	}
}
