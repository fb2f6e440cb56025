/*
 * Lets a user add one kind of content to a local space: they tap a type icon, pick a file, a
 * folder or several documents, or type a link, then choose a label and press upload. Icon
 * listeners set selectedType, reset the form through handleClick and open a picker through
 * browseFiles. onActivityResult, or the list dialogs' Done button, then records the pick in
 * pathSlcted or pathSlctedArr and sets uploadType, which every later step switches on. The upload
 * button checks the label and input, then starts UploadFileLocally for one file or link (a link
 * only after CheckURL confirms the address) or MultiUploadLocally for a batch of documents. Both
 * tasks save a Content record through nav, copy or unzip the file into a per-content folder, then
 * broadcast updateUI and finishAddContentPopup.
 */
package com.CalviTia.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.CalviTia.Activities.ChooseAssignmentActivity;
import com.CalviTia.Activities.ChooseDirActivity;
import com.CalviTia.Activities.InsideSpaceMainActivity;
import com.CalviTia.Activities.SpaceBrowseExpandableActivity;
import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Entities.Content;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Managers.UserImagesManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Quiz.QuizManager;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.GenerateHtmlFixFile;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.Utils.TextValidator;
import com.CalviTia.Utils.Unzipper;
import com.CalviTia.buddy.R;
import com.artifex.mupdf.AsyncTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadFragment extends Fragment implements TextWatcher {

	/**
	 * Sentinel that both upload tasks' doInBackground return when copying fails; onPostExecute
	 * compares the trimmed result with it to show the low-memory alert, while a null result means
	 * success.
	 */
	private final static String ERROR = "18";

	Navigator nav;
	
	final Logger LOG = LoggerFactory.getLogger(UploadFragment.class);
	
	/**
	 * Request codes passed to startActivityForResult in browseFiles and matched again in
	 * onActivityResult; their range 1 to 6 does not overlap the TYPE_ values 10 to 19.
	 */
	private static final int IMAGE_PICK_FROM_FILE = 1;
	private static final int VIEDO_PICK_FROM_FILE = 2;
	private static final int AUDIO_PICK_FROM_FILE = 3;
	private static final int HTML_PICK_FROM_FILE = 4;
	private static final int ASSIGNMENT_PICK_FROM_FILE = 5;
	private static final int QUIZ_PICK_FROM_FILE = 6;

	/**
	 * Content kinds. selectedType records which icon was tapped. uploadType is set only once a
	 * pick, a list dialog or the link choice succeeds, and it decides which branch the upload
	 * button, the text watchers and the upload tasks take.
	 */
	private static final int TYPE_IMAGE = 10;
	private static final int TYPE_PDF = 11;
	private static final int TYPE_VIDEO = 12;
	private static final int TYPE_LINK = 13;
	private static final int TYPE_AUDIO = 14;
	private static final int TYPE_WORD = 15;
	private static final int TYPE_HTML = 16;
	private static final int TYPE_PPT = 17;
	private static final int TYPE_ASSIGNMENT = 18;
	private static final int TYPE_QUIZ = 19;
	int uploadType;
	int selectedType;
	Context ctx;
	ServerRequests serverReq;
	String url;
	/**
	 * Path of the single picked file, the picked folder for HTML, or the URL text for links. The
	 * empty string means nothing is picked, and the upload button checks for that before reading
	 * the path.
	 */
	public String pathSlcted = "";
	byte[] bytedata = null;
	/**
	 * Lowercase kind string set on a successful pick; it is only logged here, because the upload
	 * tasks compute their own local type from uploadType.
	 */
	String type = "";
    /**
     * Name carried into UploadFileLocally. CheckURL sets it from the title field for links, and
     * doInBackground overwrites it with the derived content name, or with the quiz's JSON name, so
     * onPostExecute can put it on the Word task.
     */
    private String name = "";
	private Uri mImageCaptureUri;
	ImageView typeImage, typePDF, typeVid, typeLink, typeAudio, typeWord, typeQuiz , typeHtml, typePpt, typeAssignment;
	AutoCompleteTextView labelsText;
	EditText etLinnkName;
	public EditText etLinnkNameTitle;
	Button btnUpload, btnUploadQuizFromSD;
	ImageView btnCreateQuiz;
	FrameLayout createQuizBtnLayout;
	/**
	 * Label the content is filed under. It is read from the label box at upload time and replaced
	 * by an existing label's exact casing when one matches case-insensitively.
	 */
	private String slctedLabel;
	List<String> contentLabels;
	private String localSpaceId;
	Space localSpace;
	/**
	 * Filled by walkdir with .pptx files; allPdfFiles and allwordfiles play the same role for .pdf
	 * and .docx. Each list must be reset to a new list before walkdir runs, because walkdir adds
	 * to it directly.
	 */
	List<File> allpptfiles;
	/**
	 * Absolute paths ticked in the PDF, Word or PowerPoint list dialog. Each list method replaces
	 * this list with a new one, and MultiUploadLocally walks it in order.
	 */
	ArrayList<String> pathSlctedArr;
	List<File> allPdfFiles;
	TextView txt_type_quiz, txtFileNamesMarquee, txtCreateQuiz;
	List<File> allwordfiles;
	FileManager fileMngr;

	/**
	 * Inflates the layout and binds the views only. Wiring that depends on data waits for
	 * onActivityCreated, which needs localSpaceId.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The hosting activity is cached in ctx and used for resources, dialogs and broadcasts
		// throughout, including from the background tasks' UI callbacks.
		ctx=getActivity();
		View view = inflater.inflate(R.layout.upload_fragment_layout_new,
				container, false);
		serverReq = new ServerRequests(ctx);
		nav = Navigator.getInstance(ctx);
		fileMngr = FileManager.getInstance(nav,ctx);
		pathSlctedArr = new ArrayList<String>();
		
		typeImage= (ImageView) view.findViewById(R.id.type_img);
		typePDF= (ImageView) view.findViewById(R.id.type_pdf);
		typeVid= (ImageView) view.findViewById(R.id.type_vid);
		typeLink= (ImageView) view.findViewById(R.id.type_link);
		typeAudio= (ImageView) view.findViewById(R.id.type_audio);
		typeWord = (ImageView) view.findViewById(R.id.type_word);
		typeQuiz = (ImageView) view.findViewById(R.id.type_quiz);
		typeHtml = (ImageView) view.findViewById(R.id.type_html);
		typePpt = (ImageView) view.findViewById(R.id.type_ppt);
		typeAssignment = (ImageView) view.findViewById(R.id.type_assignment);
		txt_type_quiz = (TextView) view.findViewById(R.id.txt_type_quiz);
		labelsText= (AutoCompleteTextView) view.findViewById(R.id.autoCompleteTextViewLabelAddContent);
		etLinnkName= (EditText) view.findViewById(R.id.linkName);
		etLinnkNameTitle= (EditText) view.findViewById(R.id.linkNameTitle);
		btnUpload=(Button) view.findViewById(R.id.uploadBTN);
		btnCreateQuiz=(ImageView) view.findViewById(R.id.createQuizBtnNew);
		txtCreateQuiz=(TextView)view.findViewById(R.id.txtCreateQuiz);
		createQuizBtnLayout=(FrameLayout) view.findViewById(R.id.createQuizBtnNewLayout);
		txtFileNamesMarquee=(TextView) view.findViewById(R.id.txtFileNamesMarquee);
		btnUploadQuizFromSD = (Button) view.findViewById(R.id.uploadQuizFromSDCard);
		contentLabels=new ArrayList<>();
		
		// Image is the selected kind until an icon is tapped. The title field stays disabled
		// because for files it only shows the picked name. The fragment watches both text fields
		// itself, through afterTextChanged, to dim or light the upload button.
		selectedType = TYPE_IMAGE;
		etLinnkNameTitle.setEnabled(false);
		etLinnkName.addTextChangedListener(this);
		etLinnkNameTitle.addTextChangedListener(this);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// localSpaceId must be set through setLocalSpaceId before this runs, since
		// Integer.parseInt throws on null or non-numeric text. The space and its existing labels
		// load here; the labels feed the dropdown and are used later to match the label's casing.
		LOG.debug(String.format("localSpaceId: %s", localSpaceId));
		localSpace=nav.getSpaceByLocalID(Integer.parseInt(localSpaceId));
		contentLabels= nav.getContentLabelsByLocalSpaceId(Integer.parseInt(localSpaceId));
		ArrayAdapter<String> adapter= new ArrayAdapter<>(ctx, android.R.layout.simple_dropdown_item_1line, contentLabels);
		labelsText.setAdapter(adapter);
		// previousText starts as the box's text when the watcher is attached and is updated after
		// every change, so the length test below can tell forward typing from deleting.
		labelsText.addTextChangedListener(new TextWatcher() {
			String previousText = labelsText.getText().toString().trim();
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				LOG.debug(String.format("cs.length() %d", cs.length()));
				LOG.debug(String.format("previousText %d", previousText.length()));
				// Applies only after a quiz file is picked, because onActivityResult sets
				// uploadType to TYPE_QUIZ. The quiz upload button lights when the title holds the
				// file name and this edit inserted characters (arg3 is the count of new
				// characters). It dims otherwise, for example when text is deleted.
				if(uploadType==TYPE_QUIZ){
					if(!etLinnkNameTitle.getText().toString().isEmpty() && arg3>0){
						btnUploadQuizFromSD.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
						btnUploadQuizFromSD.setEnabled(true);
						btnUploadQuizFromSD.setTextColor(Color.parseColor("#ffffff"));
					}else{
						btnUploadQuizFromSD.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn_dimmed));
						btnUploadQuizFromSD.setEnabled(false);
						btnUploadQuizFromSD.setTextColor(Color.parseColor("#edf7dc"));
					}
				}
				// On every even length reached by forward typing, the text is tested as a prefix
				// of the labels. Labels are lowercased but the typed text is not. With a label
				// "Math", typing "ma" (length 2, not shorter than before) matches and hides the
				// soft keyboard; "Ma" does not match, and a lone "m" is not tested.
				if((cs.length()>=previousText.length())&&(cs.length()%2==0)){
					boolean found = false;
					for (String label : contentLabels) {
						if(label.trim().toLowerCase().startsWith(cs.toString())){
							found = true;
							break;
						}
					}	
					if(found){
						LOG.debug("popup showing HIDE KEYBOARD");
						InputMethodManager in = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
						in.hideSoftInputFromWindow(labelsText.getWindowToken(), 0);
					}
				}
				previousText = cs.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {}

			@Override
			public void afterTextChanged(Editable arg0) {}});

		// The permission string is trimmed, parsed as a long and compared with Permissions.OWNER.
		// Only owners get the quiz icon and its caption made visible here; other users keep the
		// layout's own visibility. Non-numeric text throws NumberFormatException.
		if(Long.parseLong(localSpace.getSpacePermission().trim()) == Permissions.OWNER){
			typeQuiz.setVisibility(View.VISIBLE);
			txt_type_quiz.setVisibility(View.VISIBLE);
		}
				// Listeners are attached only after localSpace and contentLabels are loaded,
				// because the upload and quiz handlers read both.
				btnUpload.setOnClickListener(uploadClickListener);
				typeAudio.setOnClickListener(audioClickListener);
				typeImage.setOnClickListener(imgClickListener);
				typeVid.setOnClickListener(vidClickListener);
				typePDF.setOnClickListener(pdfClickListener);
				typeHtml.setOnClickListener(htmlClickListener);
				typeLink.setOnClickListener(linkClickListener);
				typeWord.setOnClickListener(wordClickListener);
				typeQuiz.setOnClickListener(quizClickListener);
				typePpt.setOnClickListener(pptClickListener);
				typeAssignment.setOnClickListener(assignmentClickListener);
				btnCreateQuiz.setOnClickListener(createQuizClickListener);
	}
	
	/**
	 * The id is kept as a string and parsed in onActivityCreated.
	 */
	public String getLocalSpaceId() {
		return localSpaceId;
	}

	/**
	 * Must be called by the host before the fragment's activity is created.
	 */
	public void setLocalSpaceId(String localSpaceId) {
		this.localSpaceId = localSpaceId;
	}
	
	/**
	 * The button is dimmed and disabled first so a second tap cannot start another upload. The
	 * no-label, no-file, unreadable-file and cancelled-warning paths turn it back on.
	 */
	public View.OnClickListener uploadClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			LOG.trace(String.format("onUploadClick started with type: %s", type));
			btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn_dimmed));
			btnUpload.setEnabled(false);
			btnUpload.setTextColor(Color.parseColor("#edf7dc"));
			// Typed "  math " is trimmed to "math". If a label "Math" exists, the text is replaced
			// with "Math", so the content joins that label instead of adding a differently cased
			// one. Text that matches no label is kept as typed.
			slctedLabel= labelsText.getText().toString().trim();
			for (String label : contentLabels) {
				if(slctedLabel.trim().equalsIgnoreCase(label)){
					slctedLabel= label;
					break;}
			}
			LOG.debug(String.format("slctedLabel: %s", slctedLabel));
			// An empty label stops the upload with a toast. Otherwise uploadType picks the route.
			// Java matches cases by value, not by position, so TYPE_HTML, TYPE_LINK, TYPE_PDF,
			// TYPE_WORD and TYPE_PPT reach their own cases even though they follow default. Every
			// other value, TYPE_QUIZ included, lands in the first group.
			if(!slctedLabel.isEmpty()){
				switch (uploadType) {
				case TYPE_IMAGE:
				case TYPE_AUDIO:
				case TYPE_ASSIGNMENT:
				case TYPE_VIDEO:
				default:
					try {
						// This break leaves the whole switch, not just the if, so nothing further
						// runs when no file is picked.
						if(pathSlcted.isEmpty()) {
								AlertBuilder.showToast(ctx, ctx.getString(R.string.pleaseSelectFile));
								btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
								btnUpload.setEnabled(true);
								btnUpload.setTextColor(Color.parseColor("#ffffff"));
								break;
						} else {
							// The file is opened only to prove that it exists and can be read
							// before the background task starts. A FileNotFoundException or
							// IOException here is reported as a corrupted file, and the task never
							// runs; available() is only logged.
							InputStream is = new FileInputStream(pathSlcted);
							LOG.debug(String.format("Upload: is.available(): %d", is.available()));
							new UploadFileLocally().execute();
							is.close();
						}
					} catch (FileNotFoundException e) {
						LOG.warn("Corrupted file",e);
						AlertBuilder.showToast(ctx, ctx.getString(R.string.fileCorrupted));
						btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
						btnUpload.setEnabled(true);
						btnUpload.setTextColor(Color.parseColor("#ffffff"));
					} catch (IOException e) {
						LOG.warn("Corrupted file", e);
						AlertBuilder.showToast(ctx, ctx.getString(R.string.fileCorrupted));
						btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
						btnUpload.setEnabled(true);
						btnUpload.setTextColor(Color.parseColor("#ffffff"));
					}
					
					break;
				// HTML needs an entry-point file name in the title field. The HTML icon prefills
				// it with "index.html", and so does a successful folder pick. UploadFileLocally
				// then copies the picked folder in pathSlcted as a whole.
				case TYPE_HTML:
					if(etLinnkNameTitle.getText().toString().trim().isEmpty()) {
						AlertBuilder.showToast(ctx, ctx.getString(R.string.enterEntryPoint));
						break;
					}
					new UploadFileLocally().execute();
					break;
				// setLink checks the two text fields. Only when it returns true does CheckURL
				// probe the address, and CheckURL itself starts the upload if the server answers
				// 200.
				case TYPE_LINK:
					if (setLink()) {
						new CheckURL(etLinnkName.getText().toString().trim()).execute();
					}
					break;

				// Each ticked PDF is opened and closed once to confirm it can be read. The first
				// failure aborts the whole batch before MultiUploadLocally starts, so no records
				// are written.
				case TYPE_PDF:
					try {
						if(pathSlctedArr.size() == 0) {
							AlertBuilder.showToast(ctx, ctx.getString(R.string.pleaseSelectFile));
							btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
							btnUpload.setEnabled(true);
							btnUpload.setTextColor(Color.parseColor("#ffffff"));
						} else {
							InputStream is = null;
							for(int i = 0 ; i < pathSlctedArr.size(); i++) {
								is = new FileInputStream(pathSlctedArr.get(i));
								LOG.debug(String.format("Upload: is.available(): %d", is.available()));
								is.close();
							}
							new MultiUploadLocally().execute();
						}
					} catch (IOException e) {
						LOG.warn("Corrupted file", e);
						AlertBuilder.showToast(ctx, ctx.getString(R.string.fileCorrupted));
						btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
						btnUpload.setEnabled(true);
						btnUpload.setTextColor(Color.parseColor("#ffffff"));
					}
					break;
				// Word and PowerPoint items are queued as tasks after saving, so a space with a
				// null or empty server id is refused as offline. Otherwise the user confirms a
				// warning showing the size from calculateTotalFileSize. OK starts
				// MultiUploadLocally and Cancel lights the button again. setCancelable(false)
				// stops back or outside taps from closing the dialog while the button is still
				// dimmed.
				case TYPE_WORD:
				case TYPE_PPT:
					if(localSpace.getServerSpaceId() == null || localSpace.getServerSpaceId().isEmpty()) {
						AlertBuilder.displayAlert(ctx.getString(R.string.error),ctx.getString(R.string.spaceOffline), ctx);
						break;
					}
					String fileSize = calculateTotalFileSize(pathSlctedArr);
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle(ctx.getString(R.string.warning));
					builder.setMessage(String.format(ctx.getString(R.string.uploadSure), fileSize));
					builder.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new MultiUploadLocally().execute();
						}
					});
					builder.setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
							btnUpload.setEnabled(true);
							btnUpload.setTextColor(Color.parseColor("#ffffff"));
						}
					});
					builder.setCancelable(false);
					builder.show();
					break;
				}}
			else{
				AlertBuilder.showToast(ctx, ctx.getString(R.string.labelMandatory));
				btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
				btnUpload.setEnabled(true);
				btnUpload.setTextColor(Color.parseColor("#ffffff"));
			}
			}};
			
			
			
			/**
			 * Creating a quiz needs a label but no file. QuizManager builds the intent for a new
			 * quiz (null first argument) in this space and label. The button is disabled against a
			 * second launch, and the finishAddContentPopup broadcast asks listeners to close the
			 * add-content popup.
			 */
			public OnClickListener createQuizClickListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					slctedLabel= labelsText.getText().toString().trim();
					if(!slctedLabel.isEmpty()){
						btnCreateQuiz.setEnabled(false);
						QuizManager quizMngr = new QuizManager(ctx);
						Intent i = quizMngr.openQuiz(null, localSpaceId, slctedLabel);
						IntentsController.startMintActivity(ctx, i);
						Intent in = new Intent();
						in.setAction("finishAddContentPopup");
						ctx.sendBroadcast(in);
					 }else{
						 AlertBuilder.showToast(ctx, ctx.getString(R.string.labelMandatory));
					 }
					
				}
			};
			private boolean quizImported= false;
			/**
			 * The image, video and audio icons are blocked with a toast in device-control mode and
			 * then change nothing. Otherwise each type icon follows the same order: set
			 * selectedType, reset the form with handleClick, open the picker with browseFiles,
			 * then mark only its own icon as selected.
			 */
			public OnClickListener imgClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (DeviceControl.isDeviceControlMode()) {
						AlertBuilder.showToast(ctx, getString(R.string.dc_MultiMediaFileBlock));
					} else {
						selectedType = TYPE_IMAGE;
						handleClick();
						browseFiles();
						typeImage.setImageDrawable(getResources().getDrawable(
								R.drawable.img_selected_new));
						typePDF.setImageDrawable(getResources().getDrawable(
								R.drawable.pdf_not_selected_new));
						typeVid.setImageDrawable(getResources().getDrawable(
								R.drawable.video_not_selected_new));
						typeLink.setImageDrawable(getResources().getDrawable(
								R.drawable.link_not_selected_new));
						typeAudio.setImageDrawable(getResources().getDrawable(
								R.drawable.audio_not_selected_new));
						typeWord.setImageDrawable(getResources().getDrawable(
								R.drawable.word_not_selected_new));
						typeQuiz.setImageDrawable(getResources().getDrawable(
								R.drawable.quiz_not_selected_new));
						typeHtml.setImageDrawable(getResources().getDrawable(
								R.drawable.html_not_selected_new));
						typePpt.setImageDrawable(getResources().getDrawable(
								R.drawable.pp_not_selected_new));
						typeAssignment.setImageDrawable(getResources().getDrawable(
								R.drawable.upload_assignment_not_selected));
						quizImported = false;
					}
				}
			};

			/**
			 * PDF has no device-control check. browseFiles shows the in-app list dialog from
			 * getPDFList here instead of a system picker.
			 */
			public  OnClickListener pdfClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedType = TYPE_PDF;
					handleClick();
					browseFiles();
					typePDF.setImageDrawable(getResources().getDrawable( R.drawable.pdf_selected_new));
					typeImage.setImageDrawable(getResources().getDrawable( R.drawable.img_not_selected_new));
					typeVid.setImageDrawable(getResources().getDrawable( R.drawable.video_not_selected_new));
					typeLink.setImageDrawable(getResources().getDrawable( R.drawable.link_not_selected_new));
					typeAudio.setImageDrawable(getResources().getDrawable( R.drawable.audio_not_selected_new));
					typeWord.setImageDrawable(getResources().getDrawable( R.drawable.word_not_selected_new));
					typeQuiz.setImageDrawable(getResources().getDrawable( R.drawable.quiz_not_selected_new));
					typeHtml.setImageDrawable(getResources().getDrawable( R.drawable.html_not_selected_new));
					typePpt.setImageDrawable(getResources().getDrawable( R.drawable.pp_not_selected_new));
					typeAssignment.setImageDrawable(getResources().getDrawable( R.drawable.upload_assignment_not_selected));
					quizImported = false;
				}
			};

			public  OnClickListener vidClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (DeviceControl.isDeviceControlMode()) {
						AlertBuilder.showToast(ctx, getString(R.string.dc_MultiMediaFileBlock));
					} else {
						selectedType = TYPE_VIDEO;
						handleClick();
						browseFiles();
						typeVid.setImageDrawable(getResources().getDrawable( R.drawable.video_selected_new));
						typePDF.setImageDrawable(getResources().getDrawable( R.drawable.pdf_not_selected_new));
						typeImage.setImageDrawable(getResources().getDrawable( R.drawable.img_not_selected_new));
						typeLink.setImageDrawable(getResources().getDrawable( R.drawable.link_not_selected_new));
						typeAudio.setImageDrawable(getResources().getDrawable( R.drawable.audio_not_selected_new));
						typeWord.setImageDrawable(getResources().getDrawable( R.drawable.word_not_selected_new));
						typeQuiz.setImageDrawable(getResources().getDrawable( R.drawable.quiz_not_selected_new));
						typeHtml.setImageDrawable(getResources().getDrawable( R.drawable.html_not_selected_new));
						typePpt.setImageDrawable(getResources().getDrawable( R.drawable.pp_not_selected_new));
						typeAssignment.setImageDrawable(getResources().getDrawable( R.drawable.upload_assignment_not_selected));
						quizImported = false;
					}
				}
			};

			public  OnClickListener audioClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (DeviceControl.isDeviceControlMode()) {
						AlertBuilder.showToast(ctx, getString(R.string.dc_MultiMediaFileBlock));
					} else {
						selectedType = TYPE_AUDIO;
						handleClick();
						browseFiles();
						typeAudio.setImageDrawable(getResources().getDrawable( R.drawable.audio_selected_new));
						typeVid.setImageDrawable(getResources().getDrawable( R.drawable.video_not_selected_new));
						typePDF.setImageDrawable(getResources().getDrawable(  R.drawable.pdf_not_selected_new));
						typeImage.setImageDrawable(getResources().getDrawable( R.drawable.img_not_selected_new));
						typeLink.setImageDrawable(getResources().getDrawable(  R.drawable.link_not_selected_new));
						typeWord.setImageDrawable(getResources().getDrawable(  R.drawable.word_not_selected_new));
						typeQuiz.setImageDrawable(getResources().getDrawable(  R.drawable.quiz_not_selected_new));
						typeHtml.setImageDrawable(getResources().getDrawable(  R.drawable.html_not_selected_new));
						typePpt.setImageDrawable(getResources().getDrawable(  R.drawable.pp_not_selected_new));
						typeAssignment.setImageDrawable(getResources().getDrawable(  R.drawable.upload_assignment_not_selected));
						quizImported = false;
					}
				}
			};

			/**
			 * The entry point is set to "index.html" after handleClick has cleared the title and
			 * before the folder picker opens. onActivityResult sets it again once a folder is
			 * chosen.
			 */
			public  OnClickListener htmlClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedType = TYPE_HTML;
					handleClick();
					etLinnkNameTitle.setHint(ctx.getString(R.string.entryPoint));
					etLinnkNameTitle.setText("index.html");
					browseFiles();
					typeHtml.setImageDrawable(getResources().getDrawable( R.drawable.html_selected_new));
					typeVid.setImageDrawable(getResources().getDrawable( R.drawable.video_not_selected_new));
					typePDF.setImageDrawable(getResources().getDrawable( R.drawable.pdf_not_selected_new));
					typeImage.setImageDrawable(getResources().getDrawable( R.drawable.img_not_selected_new));
					typeLink.setImageDrawable(getResources().getDrawable( R.drawable.link_not_selected_new));
					typeAudio.setImageDrawable(getResources().getDrawable( R.drawable.audio_not_selected_new));
					typeWord.setImageDrawable(getResources().getDrawable( R.drawable.word_not_selected_new));
					typeQuiz.setImageDrawable(getResources().getDrawable( R.drawable.quiz_not_selected_new));
					typePpt.setImageDrawable(getResources().getDrawable( R.drawable.pp_not_selected_new));
					typeAssignment.setImageDrawable(getResources().getDrawable( R.drawable.upload_assignment_not_selected));
					quizImported = false;
				}
			};

			/**
			 * Links need no picker, so uploadType is set at once. Both text fields are shown and
			 * the title is enabled. pathSlcted is cleared, and the URL becomes the path only after
			 * CheckURL succeeds. Clearing both fields fires afterTextChanged, which keeps the
			 * upload button dimmed until both are filled.
			 */
			public  OnClickListener linkClickListener = new OnClickListener() {
				@Override
				public void onClick(View view) {
					selectedType = TYPE_LINK;
					uploadType = TYPE_LINK;
					txtFileNamesMarquee.setVisibility(View.GONE);
					btnUpload.setVisibility(View.VISIBLE);
					etLinnkNameTitle.setVisibility(View.VISIBLE);
					btnCreateQuiz.setVisibility(View.GONE);
					txtCreateQuiz.setVisibility(View.GONE);
					createQuizBtnLayout.setVisibility(View.GONE);
					btnUploadQuizFromSD.setVisibility(View.GONE);
					btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn_dimmed));
					btnUpload.setEnabled(false);
					btnUpload.setTextColor(Color.parseColor("#edf7dc"));
					etLinnkName.setVisibility(View.VISIBLE);
					etLinnkNameTitle.setEnabled(true);
					pathSlcted = "";
					etLinnkNameTitle.setText("");
					etLinnkName.setText("");
					etLinnkName.setHint("http://www.example.com/");
					etLinnkNameTitle.setHint(ctx.getString(R.string.linkName));
					typePpt.setImageDrawable(getResources().getDrawable( R.drawable.pp_not_selected_new));
					typeHtml.setImageDrawable(getResources().getDrawable( R.drawable.html_not_selected_new));
					typeLink.setImageDrawable(getResources().getDrawable( R.drawable.link_selected_new));
					typeImage.setImageDrawable(getResources().getDrawable( R.drawable.img_not_selected_new));
					typePDF.setImageDrawable(getResources().getDrawable( R.drawable.pdf_not_selected_new));
					typeVid.setImageDrawable(getResources().getDrawable( R.drawable.video_not_selected_new));
					typeAudio.setImageDrawable(getResources().getDrawable( R.drawable.audio_not_selected_new));
					typeWord.setImageDrawable(getResources().getDrawable( R.drawable.word_not_selected_new));
					typeQuiz.setImageDrawable(getResources().getDrawable( R.drawable.quiz_not_selected_new));
					typeAssignment.setImageDrawable(getResources().getDrawable( R.drawable.upload_assignment_not_selected));
					quizImported = false;
				}
			};

			/**
			 * Quiz mode hides the normal upload button and both text fields and shows the create
			 * and import controls instead. uploadType is left unchanged here; it becomes TYPE_QUIZ
			 * only when a quiz file is picked.
			 */
			public  View.OnClickListener quizClickListener = new OnClickListener() {
				@Override
				public void onClick(View view) {
					selectedType = TYPE_QUIZ;
					btnUpload.setVisibility(View.GONE);
					txtFileNamesMarquee.setVisibility(View.GONE);
					etLinnkName.setVisibility(View.GONE);
					etLinnkNameTitle.setVisibility(View.GONE);
					pathSlcted = "";
					etLinnkNameTitle.setText("");
					etLinnkNameTitle.setHint(ctx.getString(R.string.fileName));
					btnCreateQuiz.setVisibility(View.VISIBLE);
					txtCreateQuiz.setVisibility(View.VISIBLE);
					btnCreateQuiz.setEnabled(true);
					createQuizBtnLayout.setVisibility(View.VISIBLE);
					btnUploadQuizFromSD.setVisibility(View.VISIBLE);
					// The import button depends on quizImported. The first tap opens the quiz
					// picker through browseFiles. After onActivityResult sets the flag, the next
					// tap dims the button, matches the label the same way as the upload button,
					// runs UploadFileLocally with quizFromTool true and clears the flag. This
					// listener never checks the label for emptiness; onActivityResult and the
					// label watcher dim the button instead.
					btnUploadQuizFromSD.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(selectedType == TYPE_QUIZ){
								if(quizImported){
									btnUploadQuizFromSD.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn_dimmed));
									btnUploadQuizFromSD.setEnabled(false);
									btnUploadQuizFromSD.setTextColor(Color.parseColor("#edf7dc"));
									slctedLabel= labelsText.getText().toString().trim();
									for (String label : contentLabels) {
										if(slctedLabel.trim().equalsIgnoreCase(label)){
											slctedLabel= label;
											break;}
									}
									LOG.debug(String.format("slctedLabel: %s", slctedLabel));
									new UploadFileLocally(true).execute();
									quizImported = false;
								}else
									browseFiles();
							}

						}
					});
					typePpt.setImageDrawable(getResources().getDrawable( R.drawable.pp_not_selected_new));
					typeQuiz.setImageDrawable(getResources().getDrawable( R.drawable.quiz_selected_new));
					typeAudio.setImageDrawable(getResources().getDrawable( R.drawable.audio_not_selected_new));
					typeVid.setImageDrawable(getResources().getDrawable( R.drawable.video_not_selected_new));
					typePDF.setImageDrawable(getResources().getDrawable(  R.drawable.pdf_not_selected_new));
					typeImage.setImageDrawable(getResources().getDrawable( R.drawable.img_not_selected_new));
					typeLink.setImageDrawable(getResources().getDrawable(  R.drawable.link_not_selected_new));
					typeWord.setImageDrawable(getResources().getDrawable(  R.drawable.word_not_selected_new));
					typeHtml.setImageDrawable(getResources().getDrawable(  R.drawable.html_not_selected_new));
					typeAssignment.setImageDrawable(getResources().getDrawable( R.drawable.upload_assignment_not_selected));
				}
			};

			/**
			 * Word uses the in-app .docx list dialog from getDocxList, and its Done button sets
			 * uploadType to TYPE_WORD.
			 */
			public  View.OnClickListener wordClickListener = new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					selectedType = TYPE_WORD;
					handleClick();
					browseFiles();
					typeWord.setImageDrawable(getResources().getDrawable( R.drawable.word_selected_new));
					typeAudio.setImageDrawable(getResources().getDrawable( R.drawable.audio_not_selected_new));
					typeVid.setImageDrawable(getResources().getDrawable(  R.drawable.video_not_selected_new));
					typePDF.setImageDrawable(getResources().getDrawable(  R.drawable.pdf_not_selected_new));
					typeImage.setImageDrawable(getResources().getDrawable( R.drawable.img_not_selected_new));
					typeLink.setImageDrawable(getResources().getDrawable(  R.drawable.link_not_selected_new));
					typeQuiz.setImageDrawable(getResources().getDrawable(  R.drawable.quiz_not_selected_new));
					typeHtml.setImageDrawable(getResources().getDrawable(  R.drawable.html_not_selected_new));
					typePpt.setImageDrawable(getResources().getDrawable(  R.drawable.pp_not_selected_new));
					typeAssignment.setImageDrawable(getResources().getDrawable( R.drawable.upload_assignment_not_selected));
					quizImported = false;
				}
			};

			/**
			 * PowerPoint uses the in-app .pptx list dialog from getPptList, and its Done button
			 * sets uploadType to TYPE_PPT.
			 */
			public  View.OnClickListener pptClickListener = new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					selectedType = TYPE_PPT;
					handleClick();
					browseFiles();
					typePpt.setImageDrawable(getResources().getDrawable( R.drawable.pp_selected_new));
					typeWord.setImageDrawable(getResources().getDrawable(  R.drawable.word_not_selected_new));
					typeAudio.setImageDrawable(getResources().getDrawable( R.drawable.audio_not_selected_new));
					typeVid.setImageDrawable(getResources().getDrawable(  R.drawable.video_not_selected_new));
					typePDF.setImageDrawable(getResources().getDrawable(  R.drawable.pdf_not_selected_new));
					typeImage.setImageDrawable(getResources().getDrawable( R.drawable.img_not_selected_new));
					typeLink.setImageDrawable(getResources().getDrawable(  R.drawable.link_not_selected_new));
					typeQuiz.setImageDrawable(getResources().getDrawable(  R.drawable.quiz_not_selected_new));
					typeHtml.setImageDrawable(getResources().getDrawable(  R.drawable.html_not_selected_new));
					typeAssignment.setImageDrawable(getResources().getDrawable( R.drawable.upload_assignment_not_selected));
					quizImported = false;
				}
			};

			/**
			 * Assignment opens ChooseAssignmentActivity, which returns the picked path in an
			 * extra.
			 */
			public  View.OnClickListener assignmentClickListener = new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					selectedType = TYPE_ASSIGNMENT;
					handleClick();
					browseFiles();
					typeAssignment.setImageDrawable(getResources().getDrawable( R.drawable.upload_assignment_selected));
					typeWord.setImageDrawable(getResources().getDrawable(  R.drawable.word_not_selected_new));
					typeAudio.setImageDrawable(getResources().getDrawable( R.drawable.audio_not_selected_new));
					typeVid.setImageDrawable(getResources().getDrawable(  R.drawable.video_not_selected_new));
					typePDF.setImageDrawable(getResources().getDrawable(  R.drawable.pdf_not_selected_new));
					typeImage.setImageDrawable(getResources().getDrawable( R.drawable.img_not_selected_new));
					typeLink.setImageDrawable(getResources().getDrawable(  R.drawable.link_not_selected_new));
					typeQuiz.setImageDrawable(getResources().getDrawable(  R.drawable.quiz_not_selected_new));
					typeHtml.setImageDrawable(getResources().getDrawable( R.drawable.html_not_selected_new));
					quizImported = false;
				}
			};

			/**
			 * Fires for both etLinnkName and etLinnkNameTitle, including on setText calls made in
			 * code. For HTML only the entry point must be non-empty; for every other type both
			 * fields must be. For file types etLinnkName is hidden and empty, so any setText on
			 * the title dims the button. That is why onActivityResult writes the file name first
			 * and lights the button afterwards; the reverse order would leave it dimmed.
			 */
			@Override
			public void afterTextChanged(Editable arg0) {
				if(uploadType == TYPE_HTML){
					if(!etLinnkNameTitle.getText().toString().isEmpty()){
						btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
						btnUpload.setEnabled(true);
						btnUpload.setTextColor(Color.parseColor("#ffffff"));
					}else{
						btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn_dimmed));
						btnUpload.setEnabled(false);
						btnUpload.setTextColor(Color.parseColor("#edf7dc"));
					}
				}else{
					if(etLinnkName.getText().toString().isEmpty()||etLinnkNameTitle.getText().toString().isEmpty()){
						btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn_dimmed));
						btnUpload.setEnabled(false);
						btnUpload.setTextColor(Color.parseColor("#edf7dc"));
					}else{
						btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
						btnUpload.setEnabled(true);
						btnUpload.setTextColor(Color.parseColor("#ffffff"));
					}}
			}


			/**
			 * Only afterTextChanged is used from the TextWatcher interface.
			 */
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {}
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,	int arg3) {}
			/**
			 * Scans all of external storage on the calling UI thread through walkdir and drops
			 * files under the app's own folder. The rest are offered in a multi-choice dialog.
			 * Ticks are mirrored into pathSlctedArr and names, and nothing is committed until
			 * Done, which sets uploadType only if at least one file is ticked.
			 */
			public void getPDFList(){
				type = "pdf";
				allPdfFiles = new ArrayList<File>();
				walkdir(Environment.getExternalStorageDirectory(), ".pdf");
				LOG.debug(String.format("allpdffiles count: %d", allPdfFiles.size()));
				
		    	ArrayList<File> filteredFiles = new ArrayList<File>();
		    	for (File pdfFile : allPdfFiles) {
		    		// A path beginning with the storage root plus "/" plus the app_name string is
		    		// skipped, which keeps content this app has already stored out of the list.
		    		if(!pdfFile.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ctx.getString(R.string.app_name)))
		    			filteredFiles.add(pdfFile);
		    	}
				allPdfFiles= new ArrayList<File>();
				allPdfFiles = filteredFiles;
				String[] items = new String[allPdfFiles.size()];
				final String[] itemsLinks = new String[allPdfFiles.size()] ;
				final String[] itemsNames = new String[allPdfFiles.size()] ;

				// The three arrays share an index with the dialog rows. items holds the shown
				// "parent/file" text, itemsLinks the absolute path stored on selection, and
				// itemsNames the plain file name used in the marquee.
				for (int i=0;i<allPdfFiles.size();i++)
				{
					items[i]=(allPdfFiles.get(i).getParentFile().getName()+"/"+allPdfFiles.get(i).getName());
					itemsLinks[i]=allPdfFiles.get(i).getAbsolutePath();
					itemsNames[i] = allPdfFiles.get(i).getName();
				}
				pathSlctedArr = new ArrayList<String>();
				final ArrayList<String> names = new ArrayList<String>();
				AlertDialog.Builder builder   = new AlertDialog.Builder(ctx);
				builder.setTitle(ctx.getString(R.string.makeYourSelection));

				// Checking a row adds its path and name once, since contains guards against
				// duplicates. Unchecking removes them by value.
				builder.setMultiChoiceItems(items, new boolean[items.length],new android.content.DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if(isChecked){
							if(!pathSlctedArr.contains(itemsLinks[which])){
								pathSlctedArr.add(itemsLinks[which]);
								names.add(itemsNames[which]);
							}
						}else{
							if(pathSlctedArr.contains(itemsLinks[which])){
								pathSlctedArr.remove(itemsLinks[which]);
								names.remove(itemsNames[which]);
							}}
						}
					});
	
				builder.setPositiveButton(ctx.getString(R.string.done), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						 LOG.debug(String.format("Paths array: %s", pathSlctedArr.toString()));
						// Done with nothing ticked leaves uploadType and the button as they were.
						// With ticks, the names are joined with ", ", so "a.pdf" and "b.pdf" give
						// "a.pdf, b.pdf". The result is shown in the marquee, and
						// setSelected(true) starts its scrolling.
						if (names.size() != 0) {
							String filesNames = "";
							for (int i = 0; i < names.size(); i++) {
								filesNames += names.get(i);
								if (i != names.size() - 1) {
									filesNames += ", ";
								}
							}
							type = "pdf";
							LOG.debug(String.format("type: %s", type));
							uploadType = TYPE_PDF;
							LOG.debug(String.format("uploadType: %d", uploadType));
							txtFileNamesMarquee.setVisibility(View.VISIBLE);
							txtFileNamesMarquee.setText(filesNames);
							etLinnkNameTitle.setHint("");

							txtFileNamesMarquee.setSelected(true);
							btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
							btnUpload.setEnabled(true);
							btnUpload.setTextColor(Color.parseColor("#ffffff"));
						}
					}
				});
	
				AlertDialog alert = builder.create();
				// Either the list or a no-files notice is shown. Both re-enable the browse icons
				// that browseFiles disabled, through the OK button or the dismiss listener.
				if(allPdfFiles.size()>0) {
					alert.show();
				} else {
					AlertDialog.Builder builder2   = new AlertDialog.Builder(ctx);
					builder2.setTitle(ctx.getString(R.string.noPdfFiles));
					builder2.setMessage(ctx.getString(R.string.noPdfFilesAvailable));
					builder2.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
							enableBrowseButtons();
						}
					});
					builder2.setCancelable(false);
					AlertDialog alert2 = builder2.create();
					alert2.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {enableBrowseButtons();}});
					alert2.show();
				}  
				// These settings apply to the list dialog even after it is shown. Its dismiss
				// listener, fired by Done, by back or by an outside tap, is what re-enables the
				// browse icons.
				alert.setCanceledOnTouchOutside(true);
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						enableBrowseButtons();
					}
				});
			}

			/**
			 * Same flow as getPDFList, for .docx files: filter out the app's folder, offer a
			 * multi-choice list, and on Done show the names and set uploadType to TYPE_WORD.
			 */
			public void getDocxList(){
				type = "docx";
				allwordfiles = new ArrayList<File>();
				walkdir(Environment.getExternalStorageDirectory(), ".docx");
				LOG.debug(String.format("allWordFiles count: %d", allwordfiles.size()));
		    	ArrayList<File> filteredFiles = new ArrayList<File>();
		   		for (File wordFile : allwordfiles) {
		    		if(!wordFile.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ctx.getString(R.string.app_name)))
		    			filteredFiles.add(wordFile);
		    	}
				allwordfiles= new ArrayList<File>();
				allwordfiles = filteredFiles;
				pathSlctedArr = new ArrayList<String>();
				final ArrayList<String> names = new ArrayList<String>();
				String[] items = new String[allwordfiles.size()];
				final String[] itemsLinks = new String[allwordfiles.size()] ;
				final String[] itemsNames = new String[allwordfiles.size()] ;

				for (int i=0;i<allwordfiles.size();i++)
				{
					items[i]=(allwordfiles.get(i).getParentFile().getName()+"/"+allwordfiles.get(i).getName());
					itemsLinks[i]=allwordfiles.get(i).getAbsolutePath();
					itemsNames[i] = allwordfiles.get(i).getName();
				}
				AlertDialog.Builder builder   = new AlertDialog.Builder(ctx);
				builder.setTitle(ctx.getString(R.string.makeYourSelection));

				builder.setMultiChoiceItems(items, new boolean[items.length],new android.content.DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						if(isChecked){
							if(!pathSlctedArr.contains(itemsLinks[which])){
								pathSlctedArr.add(itemsLinks[which]);
								names.add(itemsNames[which]);
							}
						}else{
							if(pathSlctedArr.contains(itemsLinks[which])){
								pathSlctedArr.remove(itemsLinks[which]);
								names.remove(itemsNames[which]);
							}}
						}
					});
				builder.setPositiveButton(ctx.getString(R.string.done), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						 LOG.debug(String.format("Paths array: %s", pathSlctedArr.toString()));
						if (names.size() != 0) {
							String filesNames = "";
							for (int i = 0; i < names.size(); i++) {
								filesNames += names.get(i);
								if (i != names.size() - 1) {
									filesNames += ", ";
								}
							}
							type = "docx";
							uploadType = TYPE_WORD;
							txtFileNamesMarquee.setVisibility(View.VISIBLE);
							txtFileNamesMarquee.setText(filesNames);
							etLinnkNameTitle.setHint("");
							txtFileNamesMarquee.setSelected(true);
							btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
							btnUpload.setEnabled(true);
							btnUpload.setTextColor(Color.parseColor("#ffffff"));
						}
					}
				});
				AlertDialog alert = builder.create();
				if(allwordfiles.size()>0) {
					alert.show();
				} else {
					AlertDialog.Builder builder2   = new AlertDialog.Builder(ctx);
					builder2.setTitle(ctx.getString(R.string.noWordFiles));
					builder2.setMessage(ctx.getString(R.string.noWordFilesAvailable));
					builder2.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						enableBrowseButtons();
					}
					});
					builder2.setCancelable(false);
					AlertDialog alert2 = builder2.create();
					alert2.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {enableBrowseButtons();}});
					alert2.show();
				}
				alert.setCanceledOnTouchOutside(true);
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						enableBrowseButtons();
					}
				});
			}

			/**
			 * Same flow as getPDFList, for .pptx files; Done sets uploadType to TYPE_PPT.
			 */
			public void getPptList(){
				type = "pptx";
				allpptfiles = new ArrayList<File>();
				walkdir(Environment.getExternalStorageDirectory(), ".pptx");
				LOG.debug(String.format("allpptfiles count: %d", allpptfiles.size()));
		    	ArrayList<File> filteredFiles = new ArrayList<File>();
		    	for (File pptFile : allpptfiles) {
		    		if(!pptFile.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ctx.getString(R.string.app_name)))
		    			filteredFiles.add(pptFile);
		    	}
				allpptfiles= new ArrayList<File>();
				allpptfiles = filteredFiles;
				pathSlctedArr = new ArrayList<String>();
				final ArrayList<String> names = new ArrayList<String>();
				String[] items = new String[allpptfiles.size()];
				final String[] itemsLinks = new String[allpptfiles.size()] ;
				final String[] itemsNames = new String[allpptfiles.size()] ;
				for (int i=0;i<allpptfiles.size();i++)
				{
					items[i]=(allpptfiles.get(i).getParentFile().getName()+"/"+allpptfiles.get(i).getName());
					itemsLinks[i]=allpptfiles.get(i).getAbsolutePath();
					itemsNames[i] = allpptfiles.get(i).getName();
				}
				AlertDialog.Builder builder   = new AlertDialog.Builder(ctx);
				builder.setTitle(ctx.getString(R.string.makeYourSelection));

				builder.setMultiChoiceItems(items, new boolean[items.length],new android.content.DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						if(isChecked){
							if(!pathSlctedArr.contains(itemsLinks[which])){
								pathSlctedArr.add(itemsLinks[which]);
								names.add(itemsNames[which]);
							}
						}else{
							if(pathSlctedArr.contains(itemsLinks[which])){
								pathSlctedArr.remove(itemsLinks[which]);
								names.remove(itemsNames[which]);
							}}
						}
					});
				builder.setPositiveButton(ctx.getString(R.string.done), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						 LOG.debug(String.format("Paths array: %s", pathSlctedArr.toString()));
						if (names.size() != 0) {
							String filesNames = "";
							for (int i = 0; i < names.size(); i++) {
								filesNames += names.get(i);
								if (i != names.size() - 1) {
									filesNames += ", ";
								}
							}	
							type = "pptx";
							uploadType = TYPE_PPT;
							txtFileNamesMarquee.setVisibility(View.VISIBLE);
							txtFileNamesMarquee.setText(filesNames);
							etLinnkNameTitle.setHint("");
							txtFileNamesMarquee.setSelected(true);
							btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
							btnUpload.setEnabled(true);
							btnUpload.setTextColor(Color.parseColor("#ffffff"));}
					}
				});
				AlertDialog alert = builder.create();
				if(allpptfiles.size()>0) {
					alert.show();
				} else {
					AlertDialog.Builder builder2   = new AlertDialog.Builder(ctx);
					builder2.setTitle(ctx.getString(R.string.noPptFiles));
					builder2.setMessage(ctx.getString(R.string.noPptFilesAvailable));
					builder2.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						enableBrowseButtons();
					}
					});
					builder2.setCancelable(false);
					AlertDialog alert2 = builder2.create();
					alert2.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {enableBrowseButtons();}});
					alert2.show();
				}
				alert.setCanceledOnTouchOutside(true);
				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						enableBrowseButtons();
					}
				});
			}
			/**
			 * Depth-first recursion over dir. listFiles returns null for a directory it cannot
			 * read, and that directory is skipped. A file counts only when its name ends exactly
			 * with pattern, so the match is case-sensitive: "Report.PDF" is not found by ".pdf".
			 * It goes into the list tied to that pattern, and any other pattern adds nothing.
			 */
			public void walkdir(File dir, String pattern) {
		        File[] listFile = dir.listFiles();
		        if (listFile != null) {
		            for (int i = 0; i < listFile.length; i++) {
		                if (listFile[i].isDirectory()) {
		                    walkdir(listFile[i], pattern);
		                } else {
		                    if (listFile[i].getName().endsWith(pattern)){
		                    	if(pattern.trim().equals(".docx")){
		                    		allwordfiles.add(listFile[i]);
		                    	}else if(pattern.trim().equals(".pdf")){
		                    		allPdfFiles.add(listFile[i]);
		                    	}else if(pattern.trim().equals(".pptx")){
		                    		allpptfiles.add(listFile[i]);
		                    	}
		                    }
		                }
		            }
		        }
		    }

			/**
			 * Sums File.length for every path, where a missing file adds 0, and reports whole
			 * kilobytes by integer division. For example, 1,500 + 2,600 = 4,100 bytes gives "4KB",
			 * and any total under 1,024 bytes gives "0KB".
			 */
			private String calculateTotalFileSize(ArrayList<String> pathSlctedArr) {
		    	long totalFileSize = 0;
		    	for (int i = 0; i < pathSlctedArr.size(); i++) {
					totalFileSize += new File(pathSlctedArr.get(i)).length();
				}
				String fileSize = (totalFileSize/1024)+"KB";
				LOG.trace(String.format("calculateTotalFileSize ended with totalFileSize: %s", fileSize));
				return fileSize;
			}

			/**
			 * Collects the names of the empty fields, URL first. One empty field gives the
			 * pleaseInsert text plus that field; two give both fields joined by the andA text.
			 * With both filled, Arabic text in either field is refused with a toast; only
			 * otherwise does it return true.
			 */
			public boolean setLink(){
				LOG.debug("Setting Link");
				ArrayList<String> emptyFields= new ArrayList<>();
				if(etLinnkName.getText().toString().trim().isEmpty())
					emptyFields.add(ctx.getString(R.string.url));
				if(etLinnkNameTitle.getText().toString().trim().isEmpty())
					emptyFields.add(ctx.getString(R.string.linkName));
				switch (emptyFields.size()) {
				case 1:	AlertBuilder.showToast(ctx, ctx.getString(R.string.pleaseInsert)+emptyFields.get(0));
				return false;
				case 2:	AlertBuilder.showToast(ctx, ctx.getString(R.string.pleaseInsert)+emptyFields.get(0)+ctx.getString(R.string.andA)+emptyFields.get(1));
				return false;
				case 0:
					if(TextValidator.containsArabic(etLinnkName.getText().toString().trim())||TextValidator.containsArabic(etLinnkNameTitle.getText().toString().trim())){
						AlertBuilder.showToast(ctx, ctx.getString(R.string.linkEnglishOnly));
						return false;
					}else return true;
				default:
					break;
				}
				return false;
			}

			
			
			/**
			 * Browse icons are re-enabled first so they come back even when the picker was
			 * cancelled. Nothing else happens unless resultCode is RESULT_OK. The local ctx
			 * shadows the field with the same activity cast to Activity.
			 */
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				LOG.trace("onActivityResult started in uploadFragment");
				LOG.debug(String.format("result code: %d", resultCode));
				enableBrowseButtons();
				Activity ctx = (Activity) this.ctx;
				if ( resultCode==ctx.RESULT_OK ) {
				String fileName = null;

				// The system pickers for image, video and audio return a content URI.
				// UserImagesManager resolves it to a file path, falling back to the URI's own
				// path. fileName is the part after the last "/", so "/sdcard/DCIM/cat.jpg" gives
				// "cat.jpg". The HTML, assignment and quiz pickers return a path in the
				// "pathSlcted" extra instead.
				if(requestCode!=HTML_PICK_FROM_FILE&&requestCode!=ASSIGNMENT_PICK_FROM_FILE && requestCode!=QUIZ_PICK_FROM_FILE){
						mImageCaptureUri = data.getData();
						pathSlcted = UserImagesManager.getRealPathFromURI(mImageCaptureUri, ctx);
						if(pathSlcted == null) {
							pathSlcted = mImageCaptureUri.getPath();
						}
						if (pathSlcted != null) {
							LOG.debug(String.format("path: %s", pathSlcted));
						}
						fileName = pathSlcted.substring(pathSlcted.lastIndexOf("/")+1);
					}
					switch (requestCode) {
					case IMAGE_PICK_FROM_FILE:
						// The extension is searched for anywhere in the lowercased name, so
						// "Cat.JPG" passes. On success the title is set before the button is lit
						// (see afterTextChanged).
						if(fileName.toLowerCase().contains(".jpg") || fileName.toLowerCase().contains(".gif") || fileName.toLowerCase().contains(".png") || fileName.toLowerCase().contains(".bmp") || fileName.toLowerCase().contains(".webp") || fileName.toLowerCase().contains(".jpeg")){
							etLinnkNameTitle.setText(fileName);
							btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
							btnUpload.setEnabled(true);
							btnUpload.setTextColor(Color.parseColor("#ffffff"));
							type = "image";
							uploadType = TYPE_IMAGE;
						}
						else {
							AlertBuilder.showToast(ctx, ctx.getString(R.string.invalidFileImage));
						}
						break;

					// The folder path arrives in the "pathSlcted" extra. The title is cleared,
					// enabled for editing and set to "index.html" as the entry point. Since
					// uploadType becomes TYPE_HTML only afterwards, the watcher dims the button
					// during setText, and the button is lit explicitly after it.
					case HTML_PICK_FROM_FILE:
						pathSlcted= data.getExtras().getString("pathSlcted");
						LOG.debug(String.format("HTML selected Path: %s", pathSlcted));
						etLinnkNameTitle.setText("");
						etLinnkNameTitle.setEnabled(true);
						etLinnkNameTitle.setText("index.html");
						btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
						btnUpload.setEnabled(true);
						btnUpload.setTextColor(Color.parseColor("#ffffff"));
						type = "html";
						uploadType = TYPE_HTML;
						break;
					// The title shows the picked file name and is locked, because the assignment
					// upload takes both its entry point and its name from that field.
					case ASSIGNMENT_PICK_FROM_FILE:
						pathSlcted= data.getExtras().getString("pathSlcted");
						LOG.debug(String.format("Assignment selected Path: %s", pathSlcted));
						fileName = pathSlcted.substring(pathSlcted.lastIndexOf("/")+1);
						etLinnkNameTitle.setText(fileName);
						etLinnkNameTitle.setEnabled(false);
						btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
						btnUpload.setEnabled(true);
						btnUpload.setTextColor(Color.parseColor("#ffffff"));
						type = "assignment";
						uploadType = TYPE_ASSIGNMENT;
						break;
					// The file name goes into the title, the create-quiz controls are hidden, and
					// the import button is dimmed if no label has been typed yet. quizImported
					// makes the next tap on the import button upload instead of browse.
					case QUIZ_PICK_FROM_FILE:
						pathSlcted= data.getExtras().getString("pathSlcted");
						LOG.debug(String.format("Quiz selected Path: %s", pathSlcted));
						LOG.debug(String.format("Quiz selected file size: %s", new File(pathSlcted).length()));
						fileName = pathSlcted.substring(pathSlcted.lastIndexOf("/")+1);
						etLinnkNameTitle.setText(fileName);
						etLinnkNameTitle.setEnabled(false);
						etLinnkNameTitle.setVisibility(View.VISIBLE);
						btnCreateQuiz.setVisibility(View.GONE);
						createQuizBtnLayout.setVisibility(View.GONE);
						if (labelsText.getText().toString().trim().isEmpty()) {
							btnUploadQuizFromSD.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn_dimmed));
							btnUploadQuizFromSD.setEnabled(false);
							btnUploadQuizFromSD.setTextColor(Color.parseColor("#edf7dc"));
						}
						type = "quiz";
						uploadType = TYPE_QUIZ;
						quizImported = true;
						break;
					// The retriever gets a data source only when the extension is in the audio
					// list. The second condition tests the same list first and short-circuits, so
					// extractMetadata runs only after setDataSource. A file counts as audio only
					// if it has no video track (HAS_VIDEO is null), so an .mp4 or .mkv with
					// picture is rejected here.
					case AUDIO_PICK_FROM_FILE:
						String pathLowerAudio = fileName;
						MediaMetadataRetriever metaRetrieverAudio = new MediaMetadataRetriever();
						if (pathLowerAudio.toLowerCase().contains(".mp4")
								|| pathLowerAudio.toLowerCase().contains(".3gp")
								|| pathLowerAudio.toLowerCase().contains(".aac")
								|| pathLowerAudio.toLowerCase().contains(".wav")
								|| pathLowerAudio.toLowerCase().contains(".m4a")
								|| pathLowerAudio.toLowerCase().contains(".flac")
								|| pathLowerAudio.toLowerCase().contains(".mp3")
								|| pathLowerAudio.toLowerCase().contains(".mid")
								|| pathLowerAudio.toLowerCase().contains(".xmf")
								|| pathLowerAudio.toLowerCase().contains(".mxmf")
								|| pathLowerAudio.toLowerCase().contains(".rtttl")
								|| pathLowerAudio.toLowerCase().contains(".rtx")
								|| pathLowerAudio.toLowerCase().contains(".ota")
								|| pathLowerAudio.toLowerCase().contains(".imy")
								|| pathLowerAudio.toLowerCase().contains(".ogg")
								|| pathLowerAudio.toLowerCase().contains(".mkv")) {
							metaRetrieverAudio.setDataSource(pathSlcted);
							LOG.trace(String.format("Has audio: %s",metaRetrieverAudio.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)));
							LOG.trace(String.format("Has video: %s",metaRetrieverAudio.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)));
						}
						if ((pathLowerAudio.toLowerCase().contains(".mp4")
								|| pathLowerAudio.toLowerCase().contains(".3gp")
								|| pathLowerAudio.toLowerCase().contains(".aac")
								|| pathLowerAudio.toLowerCase().contains(".wav")
								|| pathLowerAudio.toLowerCase().contains(".m4a")
								|| pathLowerAudio.toLowerCase().contains(".flac")
								|| pathLowerAudio.toLowerCase().contains(".mp3")
								|| pathLowerAudio.toLowerCase().contains(".mid")
								|| pathLowerAudio.toLowerCase().contains(".xmf")
								|| pathLowerAudio.toLowerCase().contains(".mxmf")
								|| pathLowerAudio.toLowerCase().contains(".rtttl")
								|| pathLowerAudio.toLowerCase().contains(".rtx")
								|| pathLowerAudio.toLowerCase().contains(".ota")
								|| pathLowerAudio.toLowerCase().contains(".imy")
								|| pathLowerAudio.toLowerCase().contains(".ogg")
								|| pathLowerAudio.toLowerCase().contains(".mkv"))
								&& metaRetrieverAudio.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == null) {
						type = "audio";
						uploadType = TYPE_AUDIO;
						etLinnkNameTitle.setText(fileName);
						btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
						btnUpload.setEnabled(true);
						btnUpload.setTextColor(Color.parseColor("#ffffff"));
						}else
							AlertBuilder.showToast(ctx, ctx.getString(R.string.invalidFileAudio));
						// release is wrapped so that a failure while freeing the retriever is only
						// logged and does not abort the result handling.
						try {
							metaRetrieverAudio.release();
						} catch (Exception e) {
							LOG.warn("Error releasing retriever", e);
						}
						break;
					// Video needs one of four extensions and a video track (HAS_VIDEO not null),
					// so an .mp4 holding only audio is rejected. The retriever is released the
					// same guarded way as for audio.
					case VIEDO_PICK_FROM_FILE:
						String pathLower = fileName;
						MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
						if (pathLower.toLowerCase().contains(".mp4")
								|| pathLower.toLowerCase().contains(".3gp")
								|| pathLower.toLowerCase().contains(".avi")
								|| pathLower.toLowerCase().contains(".wmv")) {
							metaRetriever.setDataSource(pathSlcted);
							LOG.trace(String.format("Has audio: %s",metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)));			
							LOG.trace(String.format("Has video: %s",metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)));
						}
						if((pathLower.toLowerCase().contains(".mp4")
								|| pathLower.toLowerCase().contains(".3gp")
								|| pathLower.toLowerCase().contains(".avi")
								|| pathLower.toLowerCase().contains(".wmv")) 
								&& metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)!= null){
								type = "video";
								uploadType = TYPE_VIDEO;
								etLinnkNameTitle.setText(fileName);
								btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn));
								btnUpload.setEnabled(true);
								btnUpload.setTextColor(Color.parseColor("#ffffff"));
						}else
							AlertBuilder.showToast(ctx, ctx.getString(R.string.invalidFileVideo));
						try {
							metaRetriever.release();
						} catch (Exception e) {
							LOG.warn("Error releasing retriever", e);
						}
						break;
					default:
						break;
					}
				}
			}

			/**
			 * Resets the form for a file type. It hides the link and quiz controls and the URL
			 * field, shows the upload button dimmed, and clears pathSlcted and the title. Clearing
			 * the title also fires afterTextChanged, which dims the button again.
			 */
			public void handleClick() {
				txtFileNamesMarquee.setVisibility(View.GONE);
				btnUpload.setVisibility(View.VISIBLE);
				etLinnkNameTitle.setVisibility(View.VISIBLE);
				btnCreateQuiz.setVisibility(View.GONE);
				txtCreateQuiz.setVisibility(View.GONE);
				createQuizBtnLayout.setVisibility(View.GONE);
				btnUploadQuizFromSD.setVisibility(View.GONE);
				btnUpload.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.upload_btn_dimmed));
				btnUpload.setEnabled(false);
				btnUpload.setTextColor(Color.parseColor("#edf7dc"));
				etLinnkName.setVisibility(View.GONE);
				etLinnkNameTitle.setEnabled(false);
				pathSlcted = "";
				etLinnkNameTitle.setText("");
				etLinnkNameTitle.setHint(ctx.getString(R.string.fileName));
			}

			/**
			 * Disables the browse icons before dispatching on selectedType, so a second tap cannot
			 * open another picker. They come back in onActivityResult or when a list dialog is
			 * dismissed. PDF, Word and PowerPoint use in-app list dialogs; image, audio and video
			 * go through a system chooser. HTML, assignment and quiz open app activities, and the
			 * quiz one carries the extra "type" = 3.
			 */
			public void browseFiles() {
				// Ask the media scanner to rescan external storage
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) { 
					// KITKAT and later send ACTION_MEDIA_SCANNER_SCAN_FILE for the storage root;
					// earlier versions broadcast ACTION_MEDIA_MOUNTED.
					ctx.sendBroadcast(new  Intent (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse ("file://" + Environment.getExternalStorageDirectory ())));
				}else{ 
					ctx.sendBroadcast(new  Intent (Intent.ACTION_MEDIA_MOUNTED, Uri.parse ("file://" + Environment.getExternalStorageDirectory ())));
				}
				disableBrowseButtons();
				Intent intent;
				switch (selectedType) {
				case TYPE_PDF:
					getPDFList();	
					break;
				case TYPE_IMAGE:
					intent = new Intent(Intent.ACTION_PICK, null);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, ctx.getString(R.string.completeUsing)),IMAGE_PICK_FROM_FILE);
					break;
				case TYPE_WORD:
					getDocxList();
					break;
				case TYPE_AUDIO:
					intent = new Intent(Intent.ACTION_GET_CONTENT, null);
					intent.setType("audio/*");
					startActivityForResult(Intent.createChooser(intent, ctx.getString(R.string.completeUsing)),AUDIO_PICK_FROM_FILE);
					break;
				case TYPE_PPT:
					getPptList();
					break;
				case TYPE_HTML:
					startActivityForResult(new Intent(ctx, ChooseDirActivity.class), HTML_PICK_FROM_FILE);
					break;
				case TYPE_VIDEO:
					intent = new Intent(Intent.ACTION_PICK, null);
					intent.setType("video/*");
					startActivityForResult(Intent.createChooser(intent, ctx.getString(R.string.completeUsing)),VIEDO_PICK_FROM_FILE);
					break;
				case TYPE_ASSIGNMENT:
					startActivityForResult(new Intent(ctx, ChooseAssignmentActivity.class), ASSIGNMENT_PICK_FROM_FILE);
					break;
				case TYPE_QUIZ:
					Intent pickQuizIntent = new Intent(ctx, ChooseAssignmentActivity.class);
					pickQuizIntent.putExtra("type", 3);
					startActivityForResult(pickQuizIntent, QUIZ_PICK_FROM_FILE);
					break;

				default:
					break;
				}
			}

			/**
			 * Toggles six icons: audio, video, image, PDF, Word and HTML. The link, quiz,
			 * PowerPoint and assignment icons are left as they are.
			 */
			public void enableBrowseButtons() {
				typeAudio.setEnabled(true);
				typeVid.setEnabled(true);
				typeImage.setEnabled(true);
				typePDF.setEnabled(true);
				typeWord.setEnabled(true);
				typeHtml.setEnabled(true);
			}

			/**
			 * Mirror of enableBrowseButtons, covering the same six icons.
			 */
			public void disableBrowseButtons() {
				typeAudio.setEnabled(false);
				typeVid.setEnabled(false);
				typeImage.setEnabled(false);
				typePDF.setEnabled(false);
				typeWord.setEnabled(false);
				typeHtml.setEnabled(false);
			}

			private void showLinkDetailsDialog(){
				AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
				View v=((Activity) ctx).getLayoutInflater().inflate(R.layout.link_details_dialog, null);
				Button btnConfirm =(Button) v.findViewById(R.id.btnLinkOk);
				Button btnCancel=(Button) v.findViewById(R.id.btnLinkCancel);
				final EditText etLinkName = (EditText) v.findViewById(R.id.linkNameTitleDialog);
				final AutoCompleteTextView etLinkLabel = (AutoCompleteTextView) v.findViewById(R.id.autoLabelDialog);
				final AlertDialog dialog = alert.create();
				dialog.setView(v);
				dialog.setTitle(ctx.getString(R.string.enter_Link));
				dialog.setCanceledOnTouchOutside(true);
				ArrayAdapter<String> adapter= new ArrayAdapter<>(ctx, android.R.layout.simple_dropdown_item_1line, contentLabels);
				etLinkLabel.setAdapter(adapter);
				btnConfirm.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
					if(!etLinkName.getText().toString().trim().isEmpty()){

					}
					}
					});

				btnCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();

			}

			// Uploading content from disk
			private class UploadFileLocally extends AsyncTask<String, String, String>{
				/**
				 * pd is a non-cancelable progress dialog shown in onPreExecute and dismissed in
				 * onPostExecute. localcontentID is the row id returned by nav.saveContent.
				 * initalType is the kind string stored as the description and sent to analytics.
				 */
				ProgressDialog pd;
				long localcontentID;
				String initalType = "";
                /**
                 * True only when the task is started from the quiz import button. It makes
                 * doInBackground read the quiz name from the unzipped info file.
                 */
                private boolean quizFromTool = false;
				
				public UploadFileLocally(){
					LOG.info("Uploading file");
				}	
				
				public UploadFileLocally(boolean quizFromTool){
					this.quizFromTool = quizFromTool;
					LOG.info("Uploading file");
				}


				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					pd = ProgressDialog.show(ctx, ctx.getString(R.string.uploadingContent), ctx.getString(R.string.pleaseWait), true, false);	
				}


				/**
				 * Reads pathSlcted, uploadType, slctedLabel and the title field from the fragment,
				 * so these must stay unchanged while it runs. The switch derives a content name
				 * and an entry point from the path. For example, "/sdcard/DCIM/cat.photo.jpg"
				 * gives entry point "cat.photo.jpg" and name "cat", because the split on dots
				 * keeps only the first piece.
				 */
				@Override
				protected String doInBackground(String... result) { 
					String contentName="", contentEntryPoint="", type="";
					String contentStatus = "true";
					LOG.debug(String.format("uploadType: %d", uploadType));

					switch (uploadType) {
					case TYPE_IMAGE:
						type = "image";
						contentEntryPoint=pathSlcted.substring(pathSlcted.lastIndexOf("/") + 1);
						contentName=(contentEntryPoint.split("\\."))[0];
						initalType = "image";
						break;
					case TYPE_AUDIO:
						type = "audio";
						contentEntryPoint=pathSlcted.substring(pathSlcted.lastIndexOf("/") + 1);
						contentName=(contentEntryPoint.split("\\."))[0];
						initalType = "audio";
						break;
					// A Word file is stored under its own name with a ".pdf" entry point and
					// status "waiting", so "notes.docx" gives name "notes" and entry "notes.pdf".
					// The file itself is not copied; onPostExecute queues an uploadDocx task with
					// its path.
					case TYPE_WORD:
						type = "pdf";
						String entryPoint=pathSlcted.substring(pathSlcted.lastIndexOf("/") + 1);
						String[] names = entryPoint.split("\\.");
						contentName=names[0];
						contentEntryPoint=names[0] + ".pdf";
						contentStatus = "waiting";
						initalType = "docx";
						break;
					case TYPE_VIDEO:
						type = "video";
						contentEntryPoint=pathSlcted.substring(pathSlcted.lastIndexOf("/") + 1);
						contentName=(contentEntryPoint.split("\\."))[0];
						initalType = "video";
						break;
					case TYPE_PDF:
						type = "pdf";
						contentEntryPoint=pathSlcted.substring(pathSlcted.lastIndexOf("/") + 1);
						String[] names2 = contentEntryPoint.split("\\.");
						contentName=names2[0];
						LOG.debug(String.format("contentEntryPoint: %s", contentEntryPoint));
						LOG.debug(String.format("contentName: %s", names2[0]));
						initalType = "pdf";
						break;
					// For links, the name comes from the name field set by CheckURL, and the entry
					// point is the URL text itself.
					case TYPE_LINK:
						type = "Link";
						contentName=name;
						contentEntryPoint=pathSlcted;
						contentStatus = "true";
						initalType = "Link";
						LOG.debug(String.format("contentEntryPoint: %s", contentEntryPoint));
						break;
					// The entry point is the typed file name, and the content name is the picked
					// folder's last path element. For example, folder "/sdcard/site" with
					// "index.html" gives name "site".
					case TYPE_HTML:
						type= "html";
						contentEntryPoint=etLinnkNameTitle.getText().toString().trim();
						LOG.debug(String.format("Content EntryPoint: %s", contentEntryPoint));
						contentName=pathSlcted.substring(pathSlcted.lastIndexOf("/") + 1);
						LOG.debug(String.format("HTML Content path selected: %s", pathSlcted));
						LOG.debug(String.format("HTML Content name: %s", contentName));
						initalType = "html";
						break;
					// Assignments and quizzes take their entry point from the locked title field
					// and their name from the part before its first dot, so "hw1.pdf" gives "hw1".
					case TYPE_ASSIGNMENT:
						type= "assignment";
						contentEntryPoint=etLinnkNameTitle.getText().toString().trim();
						LOG.debug(String.format("Content EntryPoint: %s", contentEntryPoint));
						contentName=contentEntryPoint.split("\\.")[0];
						initalType = "assignment";
						break;
					case TYPE_QUIZ:
						type= "quiz";
						contentEntryPoint=etLinnkNameTitle.getText().toString().trim();
						LOG.debug(String.format("Content EntryPoint: %s", contentEntryPoint));
						contentName=contentEntryPoint.split("\\.")[0];
						initalType = "quiz";
						break;


					// Any other uploadType leaves the name and entry point empty and stores the
					// type "unknowntype".
					default:
						type= "unknowntype";
						break;
					}

					// The record is built from the derived values. setCurrentVersion keeps the
					// source path, and the size is the source file's length. For an HTML folder
					// the size is replaced by the recursive dirSize, because File.length of a
					// directory does not give its contents' size.
					Content content = new Content();
					content.setName(contentName);
					content.setAppType(type);
					content.setContentLabel(slctedLabel);
					content.setOreStringaion("3");
					content.setEntryPoString(contentEntryPoint);
					content.setContentTimeStamp("");
					content.setContentOwner(BuddyPreferences.getUserID().trim());
					content.setContentPermission("1");
					content.setIsNewContent("true");
					content.setDescription(initalType);
					content.setCurrentVersion(pathSlcted);
					content.setContentOwnerUserName(BuddyPreferences.getUserName());
					content.setFileSize(String.valueOf(new File(pathSlcted).length()));
					if(uploadType == TYPE_HTML){
						long fileSize = fileMngr.dirSize(new File(pathSlcted));
						content.setFileSize(String.valueOf(fileSize));
					}
					LOG.error("================ FILE SIZEEEE ========= " +content.getFileSize());
					// The name field is updated so onPostExecute can name the Word task; for links
					// it stays the same.
					name = contentName;
					// saveContent returns the new local id. That id keys the space relation, the
					// status update and the storage folder. The status is "true" except "waiting"
					// for Word.
					localcontentID=nav.saveContent(content);         
					content.setLocalContentId(Integer.parseInt(String.valueOf(localcontentID)));
					LOG.debug(String.format("localcontentID: %d",localcontentID));
					LOG.debug(String.format("localSpaceID: %s",localSpaceId));
					nav.saveRelationsByLocalIDs(String.valueOf(localcontentID),localSpaceId);
					nav.updateContentStatusWithLocalID(Integer.parseInt(String.valueOf(localcontentID)), contentStatus);

					// The folder is the storage root, then app_name, then the user name, then the
					// content name, the local id and "unzipped/". For example, name "cat" with id
					// 42 gives ".../cat42unzipped/", and the id suffix keeps two uploads with the
					// same name apart.
					String    destDirectory = Environment.getExternalStorageDirectory().toString()+"/"+ctx.getString(R.string.app_name)+"/"+BuddyPreferences.getUserName()+"/"+content.getName()+String.valueOf(localcontentID)+"unzipped/";
					content.setFilePath(destDirectory);
					nav.updateContentFilePathByLocalId(content.getLocalContentId(),destDirectory);
					// Links, Word files and quizzes skip this copy: links have no file, Word files
					// stay in place for the queued task, and quizzes are unzipped in the next
					// branch. HTML copies the whole folder into destDirectory and then calls
					// generateHtmlFile with the content record. Other files are copied to
					// destDirectory under their entry-point name.
					if(uploadType != TYPE_LINK && uploadType != TYPE_WORD && uploadType != TYPE_QUIZ){
						try {
							
							LOG.debug(String.format("FM destDirectory: %s",destDirectory));
							File  oldF = new File(pathSlcted);
							new File(destDirectory).mkdirs();
							File destination = new File(Environment.getExternalStorageDirectory().toString()+"/"+ctx.getString(R.string.app_name)+"/"+BuddyPreferences.getUserName()+"/"+content.getName().trim()+String.valueOf(localcontentID)+"unzipped/"+content.getEntryPoString());
							
							if(uploadType == TYPE_HTML){
								fileMngr.copyDirectory(oldF,new File(destDirectory));
								GenerateHtmlFixFile genHtmlFile = new GenerateHtmlFixFile();
								genHtmlFile.generateHtmlFile(content);
							}
							else
							fileMngr.copyDirectory(oldF,destination);
							nav.updateContentFilePathByLocalId(Integer.parseInt(String.valueOf(localcontentID)),destDirectory);
						} catch (IOException e) {
							LOG.warn("Error copying",e);
							nav.deleteContentByLocalId(Integer.parseInt(String.valueOf(localcontentID)));
							nav.deleteRelationByContentId(Integer.parseInt(String.valueOf(localcontentID)));
							nav.deleteAnnotationsForContent(String.valueOf(localcontentID));
							nav.deleteFavAnnotationsForContent(String.valueOf(localcontentID));
							return ERROR;
						}

						LOG.debug("finished copying file");
					}else if (uploadType == TYPE_QUIZ) {
						Unzipper unzipper = new Unzipper();
						unzipper.unzip(pathSlcted, destDirectory);
					if (quizFromTool) {
						String infoTextFile = "";
						String[] files = new File(destDirectory).list();
						for (int i = 0; i < files.length; i++) {
							if (!files[i].contains("_meta") && files[i].endsWith(".txt")) {
								infoTextFile = files[i];
								break;
							}
						}
						String quizString = fileMngr.getStringFromFile(destDirectory + infoTextFile);
						LOG.debug(infoTextFile + ".txt containes: " + quizString);
						JSONObject quizJson;
						try {
							quizJson = new JSONObject(quizString);
							name = quizJson.getString("QuizName").toString();
							if (!name.equals(content.getName())) {
								LOG.debug("Quiz is renamed from SdCard");
								nav.updateContentNameByLocalID((int) localcontentID, name);
								File oldName = new File(destDirectory);
								String newFile = Environment.getExternalStorageDirectory()
										.toString()+"/"+ctx.getString(R.string.app_name)+"/"+BuddyPreferences.getUserName()+"/"+name+String.valueOf(localcontentID)+"unzipped/";
								File newName = new File(newFile);
								boolean renamed = oldName.renameTo(newName);
								LOG.debug(String.format("is folder renamed %b", renamed));
								if (renamed) nav.updateContentFilePathByLocalId((int) localcontentID, newFile);
								}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						}				
					}
					// Only images, PDFs and videos get a thumbnail, extracted from the record
					// after its file is in place.
					if(uploadType == TYPE_IMAGE || uploadType == TYPE_PDF || uploadType == TYPE_VIDEO)
						nav.extractContentThumbnail(content);

					// null is the success signal that onPostExecute tests for.
					return null;
				}

				/**
				 * On ERROR the low-memory alert is shown. On success the upload is reported to
				 * analytics under initalType, and for Word an uploadDocx task is queued with the
				 * source path, the name, a time-based priority and the ids. The task is queued
				 * only when the download service is bound. updateUI and finishAddContentPopup are
				 * broadcast either way.
				 */
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					pd.dismiss();
					if(result!= null){
						if (result.trim().equals(ERROR))
							AlertBuilder.displayAlert(ctx.getString(R.string.error),ctx.getString(R.string.deviceMemoryLow), ctx);
					}
					else{
						EasyTracker easyTracker = EasyTracker.getInstance(ctx);
						easyTracker.send(MapBuilder.createEvent("Upload Content",     // Event category (required)
								"Content Type: "+initalType,  // Event action (required)
								"Space name: "+localSpace.getName(),  // Event label
								null)            // Event value
						.build());
						if(uploadType == TYPE_WORD){
							Task task = new Task();
							task.setLink(pathSlcted);
							task.setfileName(name);
							task.setPriority(String.valueOf(System.currentTimeMillis()));
							task.setContentID(String.valueOf(localcontentID));
							task.setSpaceID(localSpaceId);
							task.setType("uploadDocx");
							if (ExecuteBind.mBoundDownloadService != null) {
								ExecuteBind.mBoundDownloadService.addTask(task);
							}
						}
					}
					Intent intent = new Intent();
					intent.setAction("updateUI");
					ctx.sendBroadcast(intent);
					Intent i = new Intent();
					i.setAction("finishAddContentPopup");
					ctx.sendBroadcast(i);
					
					// If the space is not on its browse tab, the tab preference is switched,
					// SpaceBrowseExpandableActivity opens for this space, and finishTabs is
					// broadcast, so the new content is shown in the browse view.
					if(!BuddyPreferences.getSpaceCurrentTab().equals(String.valueOf(InsideSpaceMainActivity.TAB_BROWSE))){
						BuddyPreferences.setSpaceCurrentTab(String.valueOf(InsideSpaceMainActivity.TAB_BROWSE));
						Intent in = new Intent(ctx, SpaceBrowseExpandableActivity.class);
						in.putExtra("spaceID", localSpaceId);
						startActivity(in);
						Intent iTabs = new Intent();
						iTabs.setAction("finishTabs");
						ctx.sendBroadcast(iTabs);
						
					}
					
				}
			}

			/**
			 * The progress dialog is shown from the field initialiser, that is, when the task is
			 * constructed on the UI thread by the upload button or the warning's OK. names and
			 * localContentIds each grow by one per path, so index i in both matches
			 * pathSlctedArr.get(i).
			 */
			private class MultiUploadLocally extends AsyncTask<String, String, String>{
				ProgressDialog pd = ProgressDialog.show(ctx, ctx.getString(R.string.uploadingContent), ctx.getString(R.string.pleaseWait), true, false);
				ArrayList<String> names;
				ArrayList<Long> localContentIds;
				public MultiUploadLocally(){
					LOG.info("Uploading files");
					names = new ArrayList<>();
					localContentIds = new ArrayList<>();
				}	

				@Override
				protected String doInBackground(String... result) { 
					String contentName="", contentEntryPoint="", type="";
					String contentStatus = "true";
					LOG.debug(String.format("uploadType: %d", uploadType));
					String initalType = "";
					// Each path is handled as in UploadFileLocally. A PDF keeps its file name as
					// entry point. Word and PowerPoint items get a ".pdf" entry point and status
					// "waiting", so "slides.pptx" gives name "slides" and entry "slides.pdf".
					// contentStatus is not reset inside the loop, but it is the same for every
					// item because a batch has a single uploadType.
					for (int i = 0; i < pathSlctedArr.size(); i++) {
						switch (uploadType) {
						case TYPE_PDF:
							type = "pdf";
							contentEntryPoint=pathSlctedArr.get(i).substring(pathSlctedArr.get(i).lastIndexOf("/") + 1);
							String[] names2 = contentEntryPoint.split("\\.");
							contentName=names2[0];
							LOG.debug(String.format("contentEntryPoint: %s",contentEntryPoint));
							LOG.debug(String.format("contentName: %s",names2[0]));
							initalType = "pdf";
							break;
						case TYPE_WORD:
							type = "pdf";
							String entryPoint=pathSlctedArr.get(i).substring(pathSlctedArr.get(i).lastIndexOf("/") + 1);
							String[] names = entryPoint.split("\\.");
							contentName=names[0];
							contentEntryPoint=names[0] + ".pdf";
							contentStatus = "waiting";
							initalType = "docx";
							break;
						case TYPE_PPT:
							type = "pdf";
							String entryPointPptx=pathSlctedArr.get(i).substring(pathSlctedArr.get(i).lastIndexOf("/") + 1);
							String[] namesPptx = entryPointPptx.split("\\.");
							contentName=namesPptx[0];
							contentEntryPoint=namesPptx[0] + ".pdf";
							contentStatus = "waiting";
							initalType = "pptx";
							break;
						default:
							break;
						}

						Content content = new Content();
						content.setName(contentName);
						content.setAppType(type);
						content.setContentLabel(slctedLabel);
						content.setOreStringaion("3");
						content.setEntryPoString(contentEntryPoint);
						content.setContentTimeStamp("");
						content.setContentOwner(BuddyPreferences.getUserID().trim());
						content.setContentPermission("1");
						content.setIsNewContent("true");
						content.setDescription(initalType);
						content.setCurrentVersion(pathSlctedArr.get(i));
						content.setContentOwnerUserName(BuddyPreferences.getUserName());
						content.setFileSize(String.valueOf(new File(pathSlctedArr.get(i)).length()));
						names.add(contentName);
						
						localContentIds.add(nav.saveContent(content));
						content.setLocalContentId(Integer.parseInt(String.valueOf(localContentIds.get(i))));
						LOG.debug(String.format("localcontentID: %d",localContentIds.get(i)));
						LOG.debug(String.format("localSpaceID: %s",localSpaceId));
						nav.saveRelationsByLocalIDs(String.valueOf(localContentIds.get(i)),localSpaceId);
						nav.updateContentStatusWithLocalID(Integer.parseInt(String.valueOf(localContentIds.get(i))), contentStatus);

						String destDirectory = Environment.getExternalStorageDirectory().toString()+"/"+ctx.getString(R.string.app_name)+"/"+BuddyPreferences.getUserName()+"/"+content.getName()+String.valueOf(localContentIds.get(i))+"unzipped/";
						content.setFilePath(destDirectory);
						nav.updateContentFilePathByLocalId(content.getLocalContentId(),destDirectory);
						// Only PDFs are copied and given thumbnails here. A copy failure removes
						// only the failing item's records and returns ERROR. Items saved in
						// earlier iterations stay in place, and the remaining paths are not
						// processed.
						if(uploadType == TYPE_PDF){
							try {					
								LOG.debug(String.format("FM destDirectory: %s",destDirectory));
								File  oldF = new File(pathSlctedArr.get(i));
								new File(destDirectory).mkdirs();
								File destination = new File(Environment.getExternalStorageDirectory().toString()+"/"+ctx.getString(R.string.app_name)+"/"+BuddyPreferences.getUserName()+"/"+content.getName().trim()+String.valueOf(localContentIds.get(i))+"unzipped/"+content.getEntryPoString());
								fileMngr.copyDirectory(oldF,destination);
								nav.updateContentFilePathByLocalId(Integer.parseInt(String.valueOf(localContentIds.get(i))),destDirectory);
								nav.extractContentThumbnail(content);
							} catch (IOException e) {
								LOG.warn("Error copying",e);
								nav.deleteContentByLocalId(Integer.parseInt(String.valueOf(localContentIds.get(i))));
								nav.deleteRelationByContentId(Integer.parseInt(String.valueOf(localContentIds.get(i))));
								nav.deleteAnnotationsForContent(String.valueOf(localContentIds.get(i)));
								nav.deleteFavAnnotationsForContent(String.valueOf(localContentIds.get(i)));
								return ERROR;
							}
							LOG.debug("finished copying file");
						}
					}

					return null;
				}


				/**
				 * The dismissal is guarded because dismissing a dialog whose window has gone
				 * throws; any exception is printed, and pd is cleared either way. On success each
				 * Word or PowerPoint item gets an uploadDocx or uploadPptx task built from the
				 * parallel lists, and every item is reported to analytics. Errors while queuing
				 * are logged, and the broadcasts and tab switch follow as in UploadFileLocally.
				 */
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					try{
						if(pd != null && pd.isShowing()){
							pd.dismiss();
						}
					}
					catch(final IllegalArgumentException e){
						e.printStackTrace();
					} catch (final Exception e) {
						e.printStackTrace();
					} finally {
					    pd = null;
					}
					if(result!= null){
						if (result.trim().equals(ERROR))
							AlertBuilder.displayAlert(ctx.getString(R.string.error),ctx.getString(R.string.deviceMemoryLow), ctx);
					}
					else{
						try {
							for (int i = 0 ; i < pathSlctedArr.size(); i++) {
								if(uploadType == TYPE_WORD || uploadType == TYPE_PPT ) {
									Task task = new Task();
									task.setLink(pathSlctedArr.get(i));
									task.setfileName(names.get(i));
									task.setPriority(String.valueOf(System.currentTimeMillis()));
									task.setContentID(String.valueOf(localContentIds.get(i)));
									task.setSpaceID(localSpaceId);
									if (uploadType == TYPE_WORD) {
										task.setType("uploadDocx");
										EasyTracker easyTracker = EasyTracker.getInstance(ctx);
										easyTracker.send(MapBuilder.createEvent("Upload Content",     // Event category (required)
												"Content Type: Docx",  // Event action (required)
												"Space name: "+localSpace.getName(),  // Event label
												null)            // Event value
										.build());
									} else if (uploadType == TYPE_PPT) {
										task.setType("uploadPptx");
										EasyTracker easyTracker = EasyTracker.getInstance(ctx);
										easyTracker.send(MapBuilder.createEvent("Upload Content",     // Event category (required)
												"Content Type: Pptx",  // Event action (required)
												"Space name: "+localSpace.getName(),  // Event label
												null)            // Event value
										.build());
									}
									if (ExecuteBind.mBoundDownloadService != null) {
										ExecuteBind.mBoundDownloadService.addTask(task);
									}
								} else  if(uploadType == TYPE_PDF){
									EasyTracker easyTracker = EasyTracker.getInstance(ctx);
									easyTracker.send(MapBuilder.createEvent("Upload Content",     // Event category (required)
											"Content Type: PDF",  // Event action (required)
											"Space name: "+localSpace.getName(),  // Event label
											null)            // Event value
									.build());
								}

					}
					} catch (Exception e) {
						LOG.error("error uploading docx", e);
					}
			}
					Intent intent = new Intent();
					intent.setAction("updateUI");
					ctx.sendBroadcast(intent);
					Intent i = new Intent();
					i.setAction("finishAddContentPopup");
					ctx.sendBroadcast(i);
					
					if(!BuddyPreferences.getSpaceCurrentTab().equals(String.valueOf(InsideSpaceMainActivity.TAB_BROWSE))){
						BuddyPreferences.setSpaceCurrentTab(String.valueOf(InsideSpaceMainActivity.TAB_BROWSE));
						Intent in = new Intent(ctx, SpaceBrowseExpandableActivity.class);
						in.putExtra("spaceID", localSpaceId);
						startActivity(in);
						Intent iTabs = new Intent();
						iTabs.setAction("finishTabs");
						ctx.sendBroadcast(iTabs);
						
					}
				}
			}

			/**
			 * Probes the typed address before a link is saved. The progress dialog opens in the
			 * constructor, which runs on the UI thread when the upload button creates the task.
			 */
			public class CheckURL extends AsyncTask<String, String, Boolean> {
				int responseCode;
				String urlString;
				ProgressDialog pd;
				public CheckURL(String _urlString) {
					this.urlString=_urlString;
					pd = ProgressDialog.show(ctx, ctx.getString(R.string.checkingLink), ctx.getString(R.string.pleaseWait), true, false);
				}
				@Override
				protected Boolean doInBackground(String... arg0) {
					try{
						URL url;
						if(urlString.startsWith("http"))
						 url = new URL(urlString);
						else  url = new URL("http://" + urlString);
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						try {
							responseCode = urlConnection.getResponseCode();
						} finally {
							urlConnection.disconnect();
						}
						if(responseCode == HttpURLConnection.HTTP_OK) return true;
						else return false;
					} catch(MalformedURLException e){
						e.printStackTrace();
					} catch(IOException e){
						e.printStackTrace();
					}
					return false;
				}

				/**
				 * On success the link is saved with the trimmed field text as typed, without the
				 * prefix added above. The title becomes name, and UploadFileLocally does the
				 * storing. Otherwise an invalid-URL toast is shown.
				 */
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					pd.dismiss();
					if(result){
						pathSlcted= etLinnkName.getText().toString().trim();
						type="Link";
						uploadType = TYPE_LINK;
						name = etLinnkNameTitle.getText().toString().trim();
						new UploadFileLocally().execute();
					} else {
						AlertBuilder.showToast(ctx, ctx.getString(R.string.invalidURL));
					}
				}

			}
}
