/*
 * Runs a small toolbox window for creating or editing one annotation on a page of a content item:
 * shapes, freehand pen and marker strokes, highlights, sticky and text notes, voice notes and
 * bookmarks. onCreate reads the page, scale, page translation and modes from the intent extras,
 * inflates a layout for the current orientation pinned to the bottom-left, and shows or hides
 * tools according to the "Drawing" extra and the static mode field. Colour and thickness choices
 * go to the preferences, to the shared AnnotationManager singleton and to the page's selected
 * shape, so the page behind shows them at once. Freehand strokes are drawn on a Slate held in a
 * PopupWindow laid over the content, which the minimise button resizes. The done button runs
 * SaveAsync to crop and encode the freehand bitmap, save a bookmark, or fill in the selected
 * shape's info, and then persists it through AnnotationsFactory; back discards a new shape or
 * restores an edited one.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import com.CalviTia.Entities.Content;
import com.CalviTia.Factories.AnnotationsFactory;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Services.XMPPService;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceManager;
import com.CalviTia.Utils.VoiceRecorder;
import com.CalviTia.buddy.R;
import com.artifex.mupdf.ColorPickerDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.fenranix.annotation.AnnotaionInfo;
import com.fenranix.annotation.AnnotationManager;
import com.fenranix.annotation.freehand.Slate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jalvovel.training.android.androidpaint.FreeHand;
import jalvovel.training.android.androidpaint.Shape;
import jalvovel.training.android.androidpaint.VoiceNote;

/**
 * The window lets touches outside it reach the page behind, so the user selects or draws shapes on
 * the page while this toolbox stays open. Most work runs through the AnnotationManager singleton,
 * keyed by the page field.
 */
public class DrawingActivity extends Activity {
    /**
     * BOOKMARKMODE, DRAWINGMODE, HIGHLIGHTMODE and STICKYMODE are compared with the "Drawing"
     * extra held in currentMode.
     */
    public static final int BOOKMARKMODE = 4;
    public static final int DRAWINGMODE = 3;
    /**
     * EDITINGMODE and SAVINGMODE are compared with editSavingMode, the "mode" extra. HIGHLIGHTMODE
     * and MODE_ASSIGNMENT also equal 1, but each is compared against a different field, so the
     * constants are not interchangeable.
     */
    public static final int EDITINGMODE = 1;
    public static final int HIGHLIGHTMODE = 1;
    /**
     * MODE_ASSIGNMENT values are compared with the static mode field, not with any intent extra.
     */
    public static final int MODE_ASSIGNMENT = 1;
    public static final int MODE_ASSIGNMENT_STUDENT = 2;
    public static final int SAVINGMODE = 0;
    public static final int STICKYMODE = 2;
    /**
     * True while the toolbars are expanded; onMinMaxClick flips it on each tap.
     */
    public boolean min = true;
    /**
     * The activity itself, used as the Context for dialogs, the AnnotationManager singleton and
     * the AnnotationsFactory.
     */
    Context ctx = this;
    android.view.LayoutInflater inflater;
    ImageView circleImage, markerImage, lineImage, freehandImage;
    ImageView ovalImage, squareImage, textnoteImage;
    ImageView colorWheel, colorPickerHighLight;
    ProgressBar recordingProgress;
    Chronometer recordingTimer;
    ImageView recordBtn;
    String noteString;
    LinearLayout iconsBar, linearlayout, slateLayout, parentLayout;
    SeekBar thicknessSeekBar;
    Button minMaxBtn;
    /**
     * A separate snapshot of the edited annotation's info, built by setOldAnnotation.
     * onBackPressed writes it back so that an abandoned edit undoes the live colour and thickness
     * changes.
     */
    AnnotaionInfo oldInfo;
    /**
     * Either SAVINGMODE (0), which creates a new annotation, or EDITINGMODE (1), which changes the
     * selected annotation at its position on the page.
     */
    private int editSavingMode;
    /**
     * Screen offsets of the page. SaveAsync subtracts them when mapping the freehand boundary from
     * screen pixels to page coordinates.
     */
    private int xTranstion;
    private int yTranstion;
    /**
     * The freehand canvas. When it is non-null, SaveAsync takes the freehand branch. It is reset
     * to null after a freehand save.
     */
    Slate mSlate;
    /**
     * Width of the freehand popup. It is also used to right-align the popup over PDF content.
     */
    int slateWidth;
    /**
     * Subtracted from every popup height computed in this activity.
     */
    int slateTopMargin;
    /**
     * Colour components (0–255) applied to new shapes and written into the selected shape's info.
     */
    private int blueColor;
    private Navigator nav;
    private int greenColor;
    /**
     * Multiplied into the freehand boundary after the translation is removed.
     */
    private float scale;
    /**
     * Copy of the "Drawing" extra. SaveAsync checks it for BOOKMARKMODE, and onMinMaxClick checks
     * it for DRAWINGMODE.
     */
    private int currentMode;
    /**
     * Page index passed to every AnnotationManager lookup and written into bookmarks.
     */
    private int page;
    AnnotationManager annotationmanager;
    AnnotationsFactory annotsFactory;
    EditText descriptionText;
    boolean watcherState;
    WindowManager.LayoutParams layoutparams;
    private int redColor;
    /**
     * Placeholder dialog created in initControls. showFreeHandDialog replaces it with a dialog
     * hosting a slate.
     */
    Dialog drawingDialog;
    Content content;
    /**
     * Read as a string but parsed with Integer.parseInt for content lookups, so it must hold a
     * decimal integer.
     */
    private String contentLocalID;
    boolean isPublic;
    RelativeLayout minLayout;
    Switch privacySwitch;
    LinearLayout upperBarLayout;
    /**
     * Sum of the heights of minLayout, iconsBar and upperBarLayout, measured when a freehand
     * surface opens. onMinMaxClick reuses it to restore the popup after a minimise.
     */
    int drawingLayoutHeight;
    /**
     * Seek bar progress (0–100) used as stroke thickness. SaveAsync raises it to at least 1, and
     * to at least 30 for text notes.
     */
    int thicknessValue;
    /**
     * Assigned a fresh PopupWindow in onCreate, so the null checks in onBackPressed, onMinMaxClick
     * and onPostExecute pass even before any slate has been shown.
     */
    private PopupWindow popup;
    /**
     * One of the AnnotationManager SHAPE_* codes. It is stored in the saved info and used to
     * derive the subject.
     */
    private int type;
    private boolean isVoiceNote;
    final Logger LOG = LoggerFactory.getLogger(DrawingActivity.class);
    /**
     * Static, so every instance shares it. It is never set here, and it decides assignment saving
     * paths, colour locks and privacy locks.
     */
    public static int mode;
    /**
     * Request code for the voice-file picker; its result is handled in onActivityResult.
     */
    private static final int PICK_FILE = 1;
    /**
     * Static user id passed to the assignment save calls for annotations and bookmarks.
     */
    public static String mentionedUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set Orientation
        setProperOrientation();

        // Set Layout
        setProperLayout();

        LOG.trace("================Drawing activity on create==============");

        // fetch info from intent

        slateWidth = this.getIntent().getIntExtra("slateWidth", 0);
        LOG.debug("slateWidth : " + slateWidth);
        slateTopMargin = this.getIntent().getIntExtra("slateTopMargin", 0);
        annotationmanager = AnnotationManager.getInstance(ctx);
        // Extras are required: getExtras() is dereferenced here without a check, and
        // contentLocalID is later parsed as an int.
        contentLocalID = this.getIntent().getExtras().getString("contentLocalID");
        annotsFactory = new AnnotationsFactory(ctx);
        nav = Navigator.getInstance(ctx);
        Bundle extras = this.getIntent().getExtras();
        page = extras.getInt("page");
        // "mode" picks saving versus editing, which is unrelated to the static mode field.
        editSavingMode = extras.getInt("mode");
        scale = extras.getFloat("scale");
        xTranstion = extras.getInt("xtranstion");
        yTranstion = extras.getInt("ytranstion");
        LOG.debug("xTransition : " + xTranstion);
        LOG.debug("yTransition : " + yTranstion);
        currentMode = extras.getInt("Drawing");

        // In editing mode the colours come from the edited annotation in setOldAnnotation instead.
        if (editSavingMode != EDITINGMODE) {
            // get color from preferences
            redColor = BuddyPreferences.getAnnotationsRedColor();
            greenColor = BuddyPreferences.getAnnotationsGreenColor();
            blueColor = BuddyPreferences.getAnnotationsBlueColor();
        }

        // init controls
        initControls();

        // get text object through button
        boolean drawTextNote = this.getIntent().getBooleanExtra("drawTextNote", false);
        // createQuickTextNote disables every tool button and fixes the type to a text note.
        if (drawTextNote)
            createQuickTextNote();

        // privacy settings
        if (XMPPService.currentlyInASession && editSavingMode == SAVINGMODE) {
            privacySwitch.setChecked(true);
        }

        // Both assignment modes lock the privacy switch; SaveAsync also forces isPublic to false
        // for them.
        if (mode == MODE_ASSIGNMENT || mode == MODE_ASSIGNMENT_STUDENT) {
            privacySwitch.setEnabled(false);
            // A student's text note keeps the fixed colour set by createQuickTextNote.
            if (mode == MODE_ASSIGNMENT_STUDENT && drawTextNote) {
                colorWheel.setEnabled(false);
            }
        }

        // if it is not a text note through button hide the description text view
        // initially
        if (editSavingMode == SAVINGMODE && !drawTextNote) {
            descriptionText.setVisibility(View.INVISIBLE);
        }

        // if this is not edit mode then set the color of annoatations to stored
        // colors
        if (editSavingMode != EDITINGMODE) {

            // Pushes the stored colours and stroke width into the singleton so shapes the user
            // draws on the page pick them up.
            AnnotationManager.getInstance(ctx).setRedColor(BuddyPreferences.getAnnotationsRedColor());
            AnnotationManager.getInstance(ctx).setBlueColor(BuddyPreferences.getAnnotationsBlueColor());
            AnnotationManager.getInstance(ctx).setGreenColor(BuddyPreferences.getAnnotationsGreenColor());
            AnnotationManager.getInstance(ctx).setStrokeWidth(BuddyPreferences.getAnnotationsChosenFontSize());
        }

        // The content is used later to choose the popup's X offset from its application type and
        // entry file extension.
        content = nav.getContentByLocalID(Integer.parseInt(contentLocalID));


        if (extras != null) {
            // An "id" extra means an existing annotation is selected on the page. setOldAnnotation
            // must run after initControls because it fills in the views.
            if (extras.getString("id") != null) {
                setOldAnnotation(extras);
            }
        }

        // In editing mode the seek bar keeps the progress set by setOldAnnotation, while this
        // field takes the stored preference.
        thicknessValue = BuddyPreferences.getAnnotationsChosenFontSize();
        if (editSavingMode != EDITINGMODE) {
            // The listener is attached only afterwards in setThicknessBar, so this call does not
            // fire onProgressChanged or rewrite the preference and the selected shape.
            thicknessSeekBar.setProgress(thicknessValue);
        }
        setThicknessBar();

        // Voice Note
        isVoiceNote = this.getIntent().getBooleanExtra("isVoiceNote", false);

        // Highlight: uses the default yellow, hides the tool icons and shows the highlight colour
        // picker and the description.
        if (extras.getInt("Drawing") == HIGHLIGHTMODE) {

            setDefaultHighlightColorYellow();
            // hide the toolbox
            iconsBar.setVisibility(View.GONE);
            type = AnnotationManager.SHAPE_HIGHLIGHT;
            colorPickerHighLight.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.VISIBLE);

        } else if (extras.getInt("Drawing") == STICKYMODE) {
            iconsBar.setVisibility(View.GONE);
            type = AnnotationManager.SHAPE_STICKY_NOTE;
            descriptionText.setVisibility(View.VISIBLE);
            if (isVoiceNote)
                type = AnnotationManager.SHAPE_VOICE_NOTE;

        } else if (extras.getInt("Drawing") == BOOKMARKMODE) {
            iconsBar.setVisibility(View.GONE);
            descriptionText.setVisibility(View.VISIBLE);
        }

        // let touches outside the window reach the views behind it
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        // receive outside touches and keep portrait orientation fixed
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        // 1 is Configuration.ORIENTATION_PORTRAIT, so portrait is re-locked to its sensor variant
        // as in setProperOrientation.
        if (this.getResources().getConfiguration().orientation == 1)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // A new voice note hides the toolbox and asks whether to record or import. Editing goes
        // straight to the recording controls.
        if (isVoiceNote) {
            if (editSavingMode == SAVINGMODE) {
                parentLayout.setVisibility(View.GONE);
                final Dialog dialog = new Dialog(ctx);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Only cancelling with back closes the dialog. The cancel listener then calls
                // onBackPressed, which finishes the activity and discards the pending annotation.
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Lets touches pass through to windows behind this dialog, matching the activity
                // window's flags.
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                dialog.setContentView(R.layout.voice_note_dialog);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((Activity) ctx).onBackPressed();
                    }
                });

                LinearLayout layoutRecord = (LinearLayout) dialog.findViewById(R.id.layoutRecord);
                LinearLayout layoutImport = (LinearLayout) dialog.findViewById(R.id.layoutImport);
                layoutRecord.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Shows the toolbox again and prepares a fresh recording file.
                        initalizeVoiceNoteToRecord();

                    }
                });

                layoutImport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Opens the file chooser with "type" 2. The chosen path returns through
                        // onActivityResult under PICK_FILE.
                        Intent i = new Intent(ctx, ChooseAssignmentActivity.class);
                        i.putExtra("type", 2);
                        startActivityForResult(i, PICK_FILE);
                    }
                });

                dialog.show();

            } else {
                initalizeVoiceNoteToRecord();
            }
        }

        // Guarantees popup is non-null; showFreeHandWindowPOPUp replaces it.
        popup = new PopupWindow(this);

        // Used when SaveAsync maps the freehand rectangle into page coordinates.
        statusBarHeight = DeviceManager.getStatusBarHeight(this);

    }

    /**
     * Binds the view fields from the inflated layout. It must run after setContentView; a field
     * stays null if its id is missing from the layout.
     */
    private void initControls() {
        iconsBar = (LinearLayout) findViewById(R.id.iconsbarDrawing);
        circleImage = (ImageView) findViewById(R.id.circleDrawing);
        markerImage = (ImageView) findViewById(R.id.markerDrawing);
        lineImage = (ImageView) findViewById(R.id.lineDrawing);
        freehandImage = (ImageView) findViewById(R.id.freehandDrawing);
        ovalImage = (ImageView) findViewById(R.id.ovalDrawing);
        squareImage = (ImageView) findViewById(R.id.squareDrawing);
        textnoteImage = (ImageView) findViewById(R.id.textnoteDrawing);
        thicknessSeekBar = (SeekBar) findViewById(R.id.thicknessSeekBar);
        privacySwitch = (Switch) findViewById(R.id.publicSwitchDrawing);
        colorWheel = (ImageView) findViewById(R.id.colorPickecDrawing);
        minMaxBtn = (Button) findViewById(R.id.minimizeBtn);
        upperBarLayout = (LinearLayout) findViewById(R.id.upperbarDrawing);
        minLayout = (RelativeLayout) findViewById(R.id.minBtnContainer);
        colorPickerHighLight = (ImageView) findViewById(R.id.colorPickecHighLightDrawing);
        drawingDialog = new Dialog(ctx);
        parentLayout = (LinearLayout) findViewById(R.id.parentLayout);
        descriptionText = (EditText) findViewById(R.id.descriptionEditDrawing);

    }

    /**
     * Configures a text note in advance. All seven tool buttons are disabled so the choice cannot
     * change, and the singleton is told to create a text note.
     */
    private void createQuickTextNote() {
        lineImage.setEnabled(false);
        circleImage.setEnabled(false);
        ovalImage.setEnabled(false);
        freehandImage.setEnabled(false);
        textnoteImage.setEnabled(false);
        squareImage.setEnabled(false);
        markerImage.setEnabled(false);
        AnnotationManager.getInstance(ctx).setShapeObjectToBeCreated(AnnotationManager.SHAPE_TEXT_NOTE);
        textnoteImage.setImageResource(R.drawable.text_active);
        type = AnnotationManager.SHAPE_TEXT_NOTE;
        lineImage.setImageResource(R.drawable.line_disabled);
        circleImage.setImageResource(R.drawable.circle_disabled);
        freehandImage.setImageResource(R.drawable.pen_disabled);
        ovalImage.setImageResource(R.drawable.oval_disabled);
        markerImage.setImageResource(R.drawable.marker_disabled);
        squareImage.setImageResource(R.drawable.square_disabled);
        thicknessSeekBar.setMax(100);
        AnnotationManager.getInstance(ctx).setShapemenuclicked(true);
        descriptionText.setVisibility(View.VISIBLE);
        descriptionText.setSingleLine(false);
        // Text notes use a fixed RGB triple, or a different fixed triple in MODE_ASSIGNMENT,
        // ignoring the stored colour preference.
        redColor = 6;
        greenColor = 50;
        blueColor = 131;

        if (mode == MODE_ASSIGNMENT) {
            redColor = 193;
            greenColor = 0;
            blueColor = 0;
        }
    }

    /**
     * Shows the toolbox and recording controls, then creates a VoiceRecorder for a new file. The
     * record button toggles it through recordBtnClickListener.
     */
    private void initalizeVoiceNoteToRecord() {
        // initalize recording controls
        parentLayout.setVisibility(View.VISIBLE);
        LinearLayout voiceNoteLayout = (LinearLayout) findViewById(R.id.voiceNoteLayout);
        recordBtn = (ImageView) findViewById(R.id.recordBtn);
        recordingTimer = (Chronometer) findViewById(R.id.recordingTimer);
        recordingProgress = (ProgressBar) findViewById(R.id.voiceRecordingProgress);

        // Record controls appear only for a new note. When editing, the layout keeps its inflated
        // visibility.
        if (editSavingMode == SAVINGMODE) {
            voiceNoteLayout.setVisibility(View.VISIBLE);
        }
        // Each call bumps the per-instance counter, so the first file is VoiceNote1.amr. SaveAsync
        // rebuilds the same name from counter to delete the file after saving.
        counter++;
        // set recording path
        String path = Environment.getExternalStorageDirectory().toString().concat("/").concat(ctx.getString(R.string.app_name))
                .concat("/").concat(BuddyPreferences.getUserName()).concat("/").concat("VoiceNotes");
        File file = new File(path);

        // create folder if it doesn't exist

        if (!file.exists()) {
            file.mkdirs();

        }
        // MAX is the recorder's limit in milliseconds (five minutes).
        voiceRecorder = new VoiceRecorder(file.getAbsolutePath().concat("/VoiceNote").concat("" + counter).concat(".amr"), MAX);
        recordBtn.setOnClickListener(recordBtnClickListener);
        recordingTimer.setOnChronometerTickListener(chronometerTickListener);

    }

    /**
     * Parses the chronometer's "MM:SS" text on every tick. For example, "01:15" gives 75 seconds.
     * Every multiple of five seconds, including 0, advances the progress bar by one.
     */
    Chronometer.OnChronometerTickListener chronometerTickListener = new Chronometer.OnChronometerTickListener() {
        @Override
        public void onChronometerTick(Chronometer chronometer) {
            String[] arr = chronometer.getText().toString().split(":");
            int currentSecond = Integer.parseInt(arr[1]);
            int currentMin = Integer.parseInt(arr[0]);
            int totalSeconds = (currentMin * 60) + currentSecond;
            if (totalSeconds % 5 == 0) {
                int p = recordingProgress.getProgress();
                recordingProgress.setProgress(++p);
            }

            // Stops at five minutes, matching the MAX passed to VoiceRecorder.
            if (currentMin == 5) {
                stopRecording();
            }

        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        LOG.debug("================Drawing activity on resume===============");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LOG.debug("================Drawing activity on Pause===============");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.debug("================Drawing activity on destroy===============");
    }

    /**
     * Locks to the sensor variant of the current orientation, so the device can flip 180 degrees
     * but not switch between portrait and landscape. Other orientation values leave the request
     * unchanged.
     */
    private void setProperOrientation() {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Both branches modify the window's own attributes in place, anchor the window bottom-left,
     * and inflate the layout for the current orientation.
     */
    private void setProperLayout() {
        inflater = getLayoutInflater();
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            layoutparams = this.getWindow().getAttributes();
            layoutparams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            layoutparams.horizontalMargin = 0;
            layoutparams.horizontalWeight = 1;
            linearlayout = (LinearLayout) inflater.inflate(R.layout.drawing_layout, null);
            this.setContentView(linearlayout, layoutparams);
        } else {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);

            layoutparams = this.getWindow().getAttributes();
            layoutparams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            layoutparams.horizontalWeight = 1;
            layoutparams.horizontalMargin = 0;
            linearlayout = (LinearLayout) inflater.inflate(R.layout.drawing_layout_landscape, null);
            this.setContentView(linearlayout, layoutparams);
        }
    }

    /**
     * Sets the range to 0–100. Moving the thumb updates the preference, the singleton and the
     * selected shape live; releasing it also resizes the slate pen.
     */
    private void setThicknessBar() {
        LOG.trace("setThicknessBar started ");
        thicknessSeekBar.setMax(100);
        thicknessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                LOG.debug(String.format("onStopTrackingTouch: %d", seekBar.getProgress()));
                if (mSlate != null) {
                    // Adds 1 so that progress 0 still gives a one-pixel pen; for example, progress
                    // 9 gives size 10.
                    mSlate.setPenSize(seekBar.getProgress() + 1, seekBar.getProgress() + 1);

                }
                LOG.debug(String.format("mslate size: seekBar.getProgress()", seekBar.getProgress()));
                thicknessValue = seekBar.getProgress();
                BuddyPreferences.setAnnotionsChosenFontSize(thicknessValue);
                AnnotationManager.getInstance(ctx).setStrokeWidth(thicknessValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Writes on every step, so dragging from 0 to 40 stores intermediate values until
                // the thumb stops.
                thicknessValue = seekBar.getProgress();
                BuddyPreferences.setAnnotionsChosenFontSize(thicknessValue);
                AnnotationManager.getInstance(ctx).setStrokeWidth(thicknessValue);

                Shape s = null;
                try {
                    // Exceptions from the lookup are swallowed and leave s null, which skips the
                    // live update.
                    s = AnnotationManager.getInstance(ctx).getSelectedAnnotation(page);
                    LOG.debug("i got the shape");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (s != null) {
                    LOG.debug("shape is not null");
                    AnnotaionInfo info = s.getInfo();
                    info.setStrokeThickness(thicknessValue);
                    info.setrgb(redColor, greenColor, blueColor);
                    // Writes thickness and the current colour back to the selected shape's slot so
                    // the page redraws it.
                    AnnotationManager.getInstance(getApplicationContext()).setCurrentInfo(info, AnnotationManager.getInstance(ctx).getSelectedAnnotationPostiosn(page), page);
                } else {
                    LOG.warn("shape is NULL");
                    AnnotaionInfo info = new AnnotaionInfo();
                    info.setStrokeThickness(thicknessValue);
                    info.setrgb(redColor, greenColor, blueColor);
                }
            }
        });

    }

    /**
     * Runs only in the "id" branch of onCreate. It freezes the tool buttons and copies the
     * selected annotation's values into oldInfo, a separate object, so later live edits do not
     * change the snapshot.
     */
    private void setOldAnnotation(Bundle extras) {
        LOG.trace("setting old annotation info in edit mode");

        lineImage.setEnabled(false);
        circleImage.setEnabled(false);
        ovalImage.setEnabled(false);
        freehandImage.setEnabled(false);
        textnoteImage.setEnabled(false);
        markerImage.setEnabled(false);
        squareImage.setEnabled(false);

        // Position of the selected annotation in the page's list. Every later get(objectID) reads
        // the same entry.
        int objectID = annotationmanager.getSelectedAnnotationPostiosn(page);

        oldInfo = new AnnotaionInfo();
        oldInfo.setContent(annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getContent());
        oldInfo.setDate(annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getDate());
        oldInfo.setLocalID(annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getLocalID());
        oldInfo.setPublicNote(annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().isPublicNote());

        oldInfo.setrgb(annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getrgb()[0],
                annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getrgb()[1],
                annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getrgb()[2]);
        LOG.error("oldinfo rgb: " + oldInfo.getrgb()[0] + ":" + oldInfo.getrgb()[1] + ":" + oldInfo.getrgb()[2]);

        oldInfo.setStrokeThickness(annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getStrokeThickness());
        oldInfo.setSubject(annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getSubject());
        oldInfo.setType(annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getType());
        oldInfo.setUserID(annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getUserID());
        oldInfo.setUserName(annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getUserName());
        oldInfo.setShowX(annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getShowX());
        oldInfo.setShowY(annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getShowY());

        // Description and thickness are restored only when the annotation has content. Otherwise
        // the seek bar keeps its default.
        if (annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getContent() != null) {

            descriptionText.setText(annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getContent());
            thicknessValue = annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getStrokeThickness();

            thicknessSeekBar.setProgress(thicknessValue);
        }
        // Colours come from the snapshot, which holds the same values, so later setcolor calls
        // start from the annotation's own colour.
        if (annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getrgb() != null) {

            annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getrgb();
            LOG.error("desc : " + annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getContent());
            redColor = oldInfo.getrgb()[0];
            greenColor = oldInfo.getrgb()[1];
            blueColor = oldInfo.getrgb()[2];
            LOG.debug("rgb: " + redColor + ":" + greenColor + ":" + blueColor);

        } else {

            LOG.error("annotationmanager.getAnnotationsByPage(page).get(objectID)\n                .getInfo().getrgb() is NULL !");

        }

        // A "type" extra overrides the stored type. It must be a decimal integer string, or
        // parseInt throws.
        if (extras.getString("type") != null) {

            type = Integer.parseInt(extras.getString("type"));

        } else {
            type = annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().getType();
        }

        // The switch mirrors the stored flag. SaveAsync reads it back, except in assignment modes,
        // where it is forced false.
        if (annotationmanager.getAnnotationsByPage(page).get(objectID).getInfo().isPublicNote()) {
            privacySwitch.setChecked(true);
        } else {
            privacySwitch.setChecked(false);
        }

        // if selected annotation is a freehand annotation, then hide the
        // annotation tools

        if (editSavingMode == EDITINGMODE && type == AnnotationManager.SHAPE_FREEHAND) {

            iconsBar.setVisibility(View.GONE);

        }
        // Edited text notes (type 9) become multi-line, and mode 2 locks the color.
        if (editSavingMode == EDITINGMODE && type == AnnotationManager.SHAPE_TEXT_NOTE) {
            descriptionText.setSingleLine(false);
            if (mode == MODE_ASSIGNMENT_STUDENT) {
                colorWheel.setEnabled(false);

            }

        }

    }

    /**
     * Handles a tap on a tool icon. It disables all seven tool buttons so the pick is final, sets
     * the shape to create on the singleton, sets type and the active icon, and opens a slate for
     * pen or marker.
     */
    public void onDrawBoxClick(View v) {
        lineImage.setEnabled(false);
        circleImage.setEnabled(false);
        ovalImage.setEnabled(false);
        freehandImage.setEnabled(false);
        textnoteImage.setEnabled(false);
        squareImage.setEnabled(false);
        markerImage.setEnabled(false);
        // The colour wheel is re-enabled here; the freehand and text note cases disable it again
        // for students.
        colorWheel.setEnabled(true);

        switch (v.getId()) {
            case R.id.freehandDrawing:

                // Student freehand uses a fixed colour that cannot be changed.
                if (mode == MODE_ASSIGNMENT_STUDENT) {
                    colorWheel.setEnabled(false);
                    redColor = 6;
                    greenColor = 50;
                    blueColor = 131;

                }

                AnnotationManager.getInstance(ctx).setShapeObjectToBeCreated(AnnotationManager.SHAPE_FREEHAND);
                type = AnnotationManager.SHAPE_FREEHAND;
                freehandImage.setImageResource(R.drawable.pen_active);
                thicknessSeekBar.setMax(100);
                AnnotationManager.getInstance(ctx).setShapemenuclicked(true);
                lineImage.setImageResource(R.drawable.line_disabled);
                circleImage.setImageResource(R.drawable.circle_disabled);
                freehandImage.setImageResource(R.drawable.pen_active);
                textnoteImage.setImageResource(R.drawable.text_disabled);
                squareImage.setImageResource(R.drawable.square_disabled);
                ovalImage.setImageResource(R.drawable.oval_disabled);
                markerImage.setImageResource(R.drawable.marker_disabled);

                // Launch popup
                showFreeHandWindowPOPUp(false);
                break;
            case R.id.markerDrawing:

                // The marker stores the same SHAPE_FREEHAND type as the pen; only the yellow
                // default and the wider Slate pen differ.
                setDefaultHighlightColorYellow();
                AnnotationManager.getInstance(ctx).setShapeObjectToBeCreated(AnnotationManager.SHAPE_FREEHAND);
                type = AnnotationManager.SHAPE_FREEHAND;
                freehandImage.setImageResource(R.drawable.pen_disabled);
                thicknessSeekBar.setMax(100);
                markerImage.setImageResource(R.drawable.marker_active);
                AnnotationManager.getInstance(ctx).setShapemenuclicked(true);
                lineImage.setImageResource(R.drawable.line_disabled);
                circleImage.setImageResource(R.drawable.circle_disabled);
                freehandImage.setImageResource(R.drawable.pen_disabled);
                textnoteImage.setImageResource(R.drawable.text_disabled);
                squareImage.setImageResource(R.drawable.square_disabled);
                ovalImage.setImageResource(R.drawable.oval_disabled);
                // true selects marker mode: the Slate gets the marker flag and pen size progress +
                // 15.
                showFreeHandWindowPOPUp(true);

                break;

            case R.id.circleDrawing:

                AnnotationManager.getInstance(ctx).setShapeObjectToBeCreated(AnnotationManager.SHAPE_CIRCLE);
                circleImage.setImageResource(R.drawable.circle_active);
                lineImage.setImageResource(R.drawable.line_disabled);
                ovalImage.setImageResource(R.drawable.oval_disabled);
                freehandImage.setImageResource(R.drawable.pen_disabled);
                textnoteImage.setImageResource(R.drawable.text_disabled);
                squareImage.setImageResource(R.drawable.square_disabled);
                markerImage.setImageResource(R.drawable.marker_disabled);
                type = AnnotationManager.SHAPE_CIRCLE;
                AnnotationManager.getInstance(ctx).setShapemenuclicked(true);
                thicknessSeekBar.setMax(100);
                // Shape tools show the description field hidden by onCreate for new annotations.
                descriptionText.setVisibility(View.VISIBLE);

                break;
            case R.id.squareDrawing:

                AnnotationManager.getInstance(ctx).setShapeObjectToBeCreated(AnnotationManager.SHAPE_RECT);
                squareImage.setImageResource(R.drawable.square_active);
                AnnotationManager.getInstance(ctx).setShapemenuclicked(true);
                type = AnnotationManager.SHAPE_RECT;
                lineImage.setImageResource(R.drawable.line_disabled);
                circleImage.setImageResource(R.drawable.circle_disabled);
                freehandImage.setImageResource(R.drawable.pen_disabled);
                markerImage.setImageResource(R.drawable.marker_disabled);
                textnoteImage.setImageResource(R.drawable.text_disabled);
                ovalImage.setImageResource(R.drawable.oval_disabled);
                thicknessSeekBar.setMax(100);
                descriptionText.setVisibility(View.VISIBLE);

                break;
            case R.id.ovalDrawing:

                AnnotationManager.getInstance(ctx).setShapeObjectToBeCreated(AnnotationManager.SHAPE_OVAL);
                ovalImage.setImageResource(R.drawable.oval_active);
                type = AnnotationManager.SHAPE_OVAL;
                lineImage.setImageResource(R.drawable.line_disabled);
                circleImage.setImageResource(R.drawable.circle_disabled);
                freehandImage.setImageResource(R.drawable.pen_disabled);
                textnoteImage.setImageResource(R.drawable.text_disabled);
                squareImage.setImageResource(R.drawable.square_disabled);
                markerImage.setImageResource(R.drawable.marker_disabled);

                AnnotationManager.getInstance(ctx).setShapemenuclicked(true);
                thicknessSeekBar.setMax(100);
                descriptionText.setVisibility(View.VISIBLE);

                break;
            case R.id.lineDrawing:

                AnnotationManager.getInstance(ctx).setShapeObjectToBeCreated(AnnotationManager.SHAPE_LINE);
                lineImage.setImageResource(R.drawable.line_active);

                type = AnnotationManager.SHAPE_LINE;
                circleImage.setImageResource(R.drawable.circle_disabled);
                ovalImage.setImageResource(R.drawable.oval_disabled);
                freehandImage.setImageResource(R.drawable.pen_disabled);
                textnoteImage.setImageResource(R.drawable.text_disabled);
                squareImage.setImageResource(R.drawable.square_disabled);
                markerImage.setImageResource(R.drawable.marker_disabled);
                AnnotationManager.getInstance(ctx).setShapemenuclicked(true);
                thicknessSeekBar.setMax(100);
                descriptionText.setVisibility(View.VISIBLE);

                break;

            case R.id.textnoteDrawing:

                if (mode == MODE_ASSIGNMENT_STUDENT) {
                    colorWheel.setEnabled(false);

                }

                AnnotationManager.getInstance(ctx).setShapeObjectToBeCreated(AnnotationManager.SHAPE_TEXT_NOTE);
                textnoteImage.setImageResource(R.drawable.text_active);

                type = AnnotationManager.SHAPE_TEXT_NOTE;
                lineImage.setImageResource(R.drawable.line_disabled);
                circleImage.setImageResource(R.drawable.circle_disabled);
                freehandImage.setImageResource(R.drawable.pen_disabled);
                ovalImage.setImageResource(R.drawable.oval_disabled);
                markerImage.setImageResource(R.drawable.marker_disabled);
                squareImage.setImageResource(R.drawable.square_disabled);
                thicknessSeekBar.setMax(100);
                AnnotationManager.getInstance(ctx).setShapemenuclicked(true);
                descriptionText.setVisibility(View.VISIBLE);

                descriptionText.setSingleLine(false);

                // Text notes always reset to the fixed triple, with another fixed triple in
                // MODE_ASSIGNMENT, like createQuickTextNote.
                redColor = 6;
                greenColor = 50;
                blueColor = 131;

                if (mode == MODE_ASSIGNMENT) {
                    redColor = 193;
                    greenColor = 0;
                    blueColor = 0;
                }
                break;

        }
    }

    /**
     * Hosts the slate in a Dialog rather than a PopupWindow, with the same geometry as
     * showFreeHandWindowPOPUp. Toolbar heights are only non-zero once the layout has been
     * measured.
     */
    public void showFreeHandDialog(boolean isMarker) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        drawingLayoutHeight = minLayout.getHeight() + iconsBar.getHeight() + upperBarLayout.getHeight();
        // Space above the toolbars less a 50-pixel margin. For example, a 1280 screen with 200
        // pixels of toolbars gives 1030.
        int popupHeight = size.y - drawingLayoutHeight - 50;

        drawingDialog = new Dialog(ctx);
        drawingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = drawingDialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        drawingDialog.setCanceledOnTouchOutside(false);
        drawingDialog.setCancelable(false);

        // The slate height passed here ignores the icon and upper bars. It equals the surface size
        // after a minimise.
        mSlate = new Slate(this, size.y - 50 - minLayout.getHeight(), 0, isMarker);

        if (isMarker) {
            mSlate.setPenSize(thicknessSeekBar.getProgress() + 15, thicknessSeekBar.getProgress() + 15);
        } else {
            mSlate.setPenSize(thicknessSeekBar.getProgress() + 1, thicknessSeekBar.getProgress() + 1);
        }

        mSlate.setPenType(1);
        mSlate.setPenColor(Color.rgb(redColor, greenColor, blueColor));

        slateLayout = new LinearLayout(ctx);
        slateLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        slateLayout.addView(mSlate, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int newOffsetX = 0;
        // Non-image PDF content right-aligns the surface: screen width minus slateWidth. For
        // example, 1280 − 1000 = 280.
        if (!content.getApplicationType().equalsIgnoreCase("image") && content.getEntryPoString().endsWith(".pdf")) {
            newOffsetX = size.x - slateWidth;
        } else if (mode == MODE_ASSIGNMENT) {
            newOffsetX = 48;
        }

        // With BOTTOM gravity, y is measured up from the screen bottom, so the surface sits just
        // above the toolbars.
        int newOffsetY = drawingLayoutHeight;

        WindowManager.LayoutParams lp = drawingDialog.getWindow().getAttributes();
        lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
        lp.x = newOffsetX;
        lp.y = newOffsetY;

        if (XMPPService.currentlyInASession) {
            lp.height = popupHeight - slateTopMargin - 76;
        }

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        // Not focusable, so keyboard input stays with the activity window and its description
        // field.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        drawingDialog.setContentView(slateLayout);
        drawingDialog.getWindow().setAttributes(lp);
        // Width and height are set after the attributes so they override the size held in lp.
        drawingDialog.getWindow().setLayout(slateWidth, popupHeight - slateTopMargin);
        drawingDialog.show();
    }

    /**
     * Creates a new Slate and PopupWindow for freehand drawing and places it above the toolbars.
     * The pen size and colour are taken from the current seek bar and colour fields.
     */
    public void showFreeHandWindowPOPUp(boolean isMarker) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Saved in the field because onMinMaxClick needs it to restore this geometry later.
        drawingLayoutHeight = minLayout.getHeight() + iconsBar.getHeight() + upperBarLayout.getHeight();
        LOG.debug("drawingHeight " + drawingLayoutHeight);
        LOG.debug("drawingHeightWithout minlayout " + (drawingLayoutHeight - minLayout
                .getHeight()));

        int popupHeight = size.y - drawingLayoutHeight - 50;

        popup = new PopupWindow(this);

        mSlate = new Slate(this, size.y - 50 - minLayout.getHeight(), 0, isMarker);

        // Returning true for two or more pointers consumes the event, so multi-touch never reaches
        // the Slate's own drawing. A single finger returns false, and the Slate handles it.
        mSlate.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean mMultiTouch = false;

                if (event.getPointerCount() > 1) {
                    System.out.println("Multitouch detected!");
                    mMultiTouch = true;
                    LOG.trace("o", "multi touch");
                }
                return mMultiTouch;
            }
        });

        // For example, progress 10 gives marker width 25 and pen width 11.
        if (isMarker) {
            mSlate.setPenSize(thicknessSeekBar.getProgress() + 15, thicknessSeekBar.getProgress() + 15);
        } else {
            mSlate.setPenSize(thicknessSeekBar.getProgress() + 1, thicknessSeekBar.getProgress() + 1);
        }

        mSlate.setPenType(1);
        mSlate.setPenColor(Color.rgb(redColor, greenColor, blueColor));

        slateLayout = new LinearLayout(ctx);
        slateLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        slateLayout.addView(mSlate, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        popup.setContentView(slateLayout);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        popup.setBackgroundDrawable(null);
        // A non-focusable popup leaves key input and the soft keyboard with the activity window.
        popup.setFocusable(false);
        popup.setOutsideTouchable(false);

        // Same offset rule as the other surfaces: right-aligned for non-image PDF content, 48
        // pixels in MODE_ASSIGNMENT, otherwise flush left.
        int newOffsetX = 0;
        int newOffsetY = 0;
        if (!content.getApplicationType().equalsIgnoreCase("image") && content.getEntryPoString().endsWith(".pdf")) {
            newOffsetX = size.x - slateWidth;
        } else {
            if (mode == MODE_ASSIGNMENT) {
                newOffsetX = 48;
            } else {
                newOffsetX = 0;
            }
        }

        newOffsetY = drawingLayoutHeight;

        popup.setWidth(slateWidth);
        // popupHeight already removes the toolbar heights and 50 pixels. slateTopMargin comes off
        // next, and 76 more during a live session.
        popup.setHeight(popupHeight - slateTopMargin);

        if (XMPPService.currentlyInASession) {
            // add diff of white space on both sides of screen
            popup.setHeight(popupHeight - slateTopMargin - 76);
        }

        // The popup anchors through parentLayout's window token, so the activity window must
        // already be attached.
        popup.showAtLocation(parentLayout, Gravity.LEFT | Gravity.BOTTOM, newOffsetX, newOffsetY);
    }

    /**
     * An active recording is stopped first so voiceNoteEncoded is filled in. A new voice note with
     * no audio shows an error and saves nothing.
     */
    public void onDoneDrawClick(View v) {
        if (isVoiceNote) {
            if (isRecording)
                stopRecording();
            if (voiceNoteEncoded == null && editSavingMode != EDITINGMODE) {
                AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.pleaseRecord), ctx);
                return;
            }
        }

        new SaveAsync().execute();

    }

    /**
     * Opens the colour wheel at fixed pixel positions for each orientation. The picked colour goes
     * through setcolor.
     */
    public void onColorDrawClick(View v) {
        ColorPickerDialog cpick = new ColorPickerDialog(ctx, new ColorPickerDialog.OnColorChangedListener() {
            public void colorChanged(final int color) {
                // Unpacks an ARGB int, dropping alpha. For example, 0xFF336699 gives red 51, green
                // 102 and blue 153.
                int red = (color >> 16) & 0xFF;
                int green = (color >> 8) & 0xFF;
                int blue = (color >> 0) & 0xFF;
                DrawingActivity.this.setcolor(red, green, blue);
            }
        }, 0);

        cpick.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = cpick.getWindow().getAttributes();
        lp.dimAmount = (float) 0.2;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            lp.y = 960;
            lp.x = 550;
        } else {
            lp.y = 480;
            lp.x = 1025;
        }
        cpick.getWindow().setBackgroundDrawableResource(R.drawable.color_wheel_bg);
        cpick.getWindow().setAttributes(lp);

        // Adjusts the margins of the dialog's content view inside the decor frame, which the cast
        // assumes uses FrameLayout parameters.
        ViewGroup decorView = (ViewGroup) cpick.getWindow().getDecorView();
        View content = decorView.getChildAt(0);
        FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) content.getLayoutParams();
        contentParams.bottomMargin = 10;
        contentParams.rightMargin = 2;

        contentParams.gravity = Gravity.CENTER;
        content.setLayoutParams(contentParams);

        cpick.setCanceledOnTouchOutside(true);

        cpick.show();

    }

    /**
     * Applies a colour everywhere it lives: the fields, the stored preferences, the open slate's
     * pen, the singleton defaults and the selected shape's info.
     */
    private void setcolor(int r, int g, int b) {
        redColor = r;
        greenColor = g;
        blueColor = b;

        BuddyPreferences.setAnnotionsRedColor(redColor);
        BuddyPreferences.setAnnotionsGreenColor(greenColor);
        BuddyPreferences.setAnnotionsBlueColor(blueColor);

        if (mSlate != null) {
            mSlate.setPenColor(Color.rgb(r, g, b));   // Slate
        }

        AnnotationManager.getInstance(ctx).setRedColor(redColor);
        AnnotationManager.getInstance(ctx).setBlueColor(blueColor);
        AnnotationManager.getInstance(ctx).setGreenColor(greenColor);

        Shape s = null;
        try {
            s = AnnotationManager.getInstance(ctx).getSelectedAnnotation(page);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (s != null) {
            LOG.debug(String.format("shape is not null"));
            LOG.debug(String.format("shape ID: %s", s.getId()));
            AnnotaionInfo info = s.getInfo();
            info.setStrokeThickness(thicknessValue);
            info.setrgb(redColor, greenColor, blueColor);
            // Only a selected shape is recoloured live; new shapes take the singleton colours.
            AnnotationManager.getInstance(getApplicationContext()).setCurrentInfo(info,
                    AnnotationManager.getInstance(ctx).getSelectedAnnotationPostiosn(page), page);
        } else {
            AnnotaionInfo info = new AnnotaionInfo();
            info.setStrokeThickness(thicknessValue);
            info.setrgb(redColor, greenColor, blueColor);

        }

    }

    /**
     * super.onBackPressed finishes the activity first; the cleanup below then resets the
     * singleton's drawing flags so the page leaves drawing mode.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (popup != null) {
            popup.dismiss();
        }
        AnnotationManager.getInstance(ctx).drawingModeEnabled = false;
        AnnotationManager.getInstance(ctx).setShapemenuclicked(false);
        AnnotationManager.getInstance(ctx).setShapeSelected(false);
        AnnotationManager.getInstance(ctx).setDisableScale(false);

        Shape s = null;
        try {
            // Falls back to the current annotation when nothing is selected, so a just-drawn shape
            // is found as well.
            s = AnnotationManager.getInstance(ctx).getSelectedAnnotation(page);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (s == null) {
            s = AnnotationManager.getInstance(ctx).getCurrentAnnotation(page);
        }

        // A new annotation (SAVINGMODE, 0) is removed unsaved. An edit restores the oldInfo
        // snapshot at the selected position and redraws through the update listener.
        if (editSavingMode == 0) {
            if (s != null) {
                AnnotationManager.getInstance(ctx).removeSelectedAnnotations(s.getPageNo());
            }
        } else {
            AnnotationManager.getInstance(getApplicationContext()).setCurrentInfo(oldInfo,
                    AnnotationManager.getInstance(ctx).getSelectedAnnotationPostiosn(page), page);

            s.setSelected(false);
            s.setDialogShown(false);

            AnnotationManager.getInstance(ctx).updateListner.onAnnotationUpdate();

        }

    }

    /**
     * Android calls this only for configuration changes the activity declares it handles. Each
     * branch re-inflates the layout at a fixed width, 1280 for landscape and 800 for portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LOG.debug(String.format("landscape"));
            layoutparams = this.getWindow().getAttributes();
            layoutparams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            layoutparams.horizontalWeight = 1;
            layoutparams.width = 1280;
            layoutparams.horizontalMargin = 0;
            linearlayout = (LinearLayout) inflater.inflate(R.layout.drawing_layout_landscape, null);
            this.setContentView(linearlayout, layoutparams);

        } else {
            LOG.debug(String.format("portrait"));
            layoutparams = this.getWindow().getAttributes();
            layoutparams.gravity = Gravity.LEFT | Gravity.BOTTOM;
            layoutparams.horizontalWeight = 1;
            layoutparams.width = 800;
            layoutparams.horizontalMargin = 0;
            linearlayout = (LinearLayout) inflater.inflate(R.layout.drawing_layout, null);
            this.setContentView(linearlayout, layoutparams);
        }

    }

    /**
     * Toggles the toolbars. Collapsing hides both bars and grows the popup down to minLayout.
     * Expanding shows the upper bar, and restores the icon bar and popup geometry only for a new
     * drawing.
     */
    public void onMinMaxClick(View v) {

        if (min) {
            iconsBar.setVisibility(View.GONE);
            upperBarLayout.setVisibility(View.GONE);

            minMaxBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.max_toolbox));

            if (popup != null) {

                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);

                int newOffsetX = 0;
                int newOffsetY = 0;
                if (!content.getApplicationType().equalsIgnoreCase("image") && content.getEntryPoString().endsWith(".pdf")) {
                    newOffsetX = size.x - slateWidth;
                } else {
                    if (mode == MODE_ASSIGNMENT) {
                        newOffsetX = 48;
                    } else {
                        newOffsetX = 0;
                    }
                }

                // Only minLayout remains, so the popup drops to its top. For example, with a
                // 60-pixel minLayout on a 1280 screen and no margin or session, the height is 1280
                // − 50 − 60 = 1170.
                newOffsetY = minLayout.getHeight();
                int newWidth = slateWidth;
                int newHeight;
                if (XMPPService.currentlyInASession)
                    newHeight = size.y - 50 - minLayout.getHeight() - slateTopMargin - 76;
                else
                    newHeight = size.y - 50 - minLayout.getHeight() - slateTopMargin;

                // Re-sets the content so the same slateLayout, with the strokes drawn so far,
                // stays in the resized popup.
                popup.setContentView(slateLayout);
                popup.update(newOffsetX, newOffsetY, newWidth, newHeight);

            }

            min = false;


        } else {
            // the toolbox only reappears when drawing a new annotation
            if (editSavingMode != EDITINGMODE && currentMode == DRAWINGMODE) {
                iconsBar.setVisibility(View.VISIBLE);

                if (popup != null) {

                    Point size = new Point();
                    getWindowManager().getDefaultDisplay().getSize(size);

                    int newOffsetX = 0;
                    int newOffsetY = 0;
                    if (!content.getApplicationType().equalsIgnoreCase("image") && content.getEntryPoString().endsWith(".pdf")) {
                        newOffsetX = size.x - slateWidth;
                    } else {
                        if (mode == MODE_ASSIGNMENT) {
                            newOffsetX = 48;
                        } else {
                            newOffsetX = 0;
                        }
                    }

                    // drawingLayoutHeight is the value measured when the popup opened, because the
                    // bars are still hidden at this point.
                    newOffsetY = drawingLayoutHeight;

                    int newHeight;
                    if (XMPPService.currentlyInASession)
                        newHeight = size.y - drawingLayoutHeight - 50 - slateTopMargin - 76;
                    else
                        newHeight = size.y - drawingLayoutHeight - 50 - slateTopMargin;

                    popup.update(newOffsetX, newOffsetY, slateWidth, newHeight);
                }

            }

            upperBarLayout.setVisibility(View.VISIBLE);
            minMaxBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.min_toolbox));
            min = true;
        }
    }

    /**
     * Set by startRecording and cleared by stopRecording; recordBtnClickListener and
     * onDoneDrawClick branch on it.
     */
    boolean isRecording = false;
    private int statusBarHeight = 0;

    View.OnClickListener recordBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (isRecording)
                stopRecording();
            else
                startRecording();
        }
    };

    private VoiceRecorder voiceRecorder;
    /**
     * Five minutes in milliseconds (5 × 60 × 1000 = 300000), passed to each VoiceRecorder.
     */
    private final int MAX = 5 * 60 * 1000;
    int counter = 0;

    /**
     * The recorder's return value becomes voiceNoteEncoded, which onDoneDrawClick checks and
     * SaveAsync stores on the voice note shape.
     */
    private void stopRecording() {
        recordBtn.setImageResource(R.drawable.record_voice_btn);
        voiceNoteEncoded = voiceRecorder.stopRecording();
        recordingTimer.stop();
        isRecording = false;

    }

    private void startRecording() {
        recordBtn.setImageResource(R.drawable.stop_recording_voice_btn);
        // Resetting the base to now makes the timer show 00:00, so the five-second progress steps
        // and the five-minute stop count from this start.
        recordingTimer.setBase(SystemClock.elapsedRealtime());
        recordingTimer.start();
        voiceRecorder.startRecording();
        recordingProgress.setProgress(1);
        isRecording = true;

    }

    // import
    String voiceNoteEncoded;
    /**
     * Set only after a successful import. Outside assignment modes it forces the saved note to be
     * public.
     */
    private boolean attachVoiceNote = false;

    /**
     * Handles the voice-file picker. A file of at most 1,000,000 bytes is read, Base64-encoded and
     * saved at once through SaveAsync, without waiting for the done button. Any other result code
     * closes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        LOG.trace("onActivityResult started in Drawing Activity");
        LOG.debug(String.format("result code: %d", resultCode));
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PICK_FILE:

                    String pathSlcted = data.getExtras().getString("pathSlcted");
                    LOG.debug(String.format("Voice selected Path: %s", pathSlcted));
                    pathSlcted.substring(pathSlcted.lastIndexOf("/") + 1);
                    try {
                        File file = new File(pathSlcted);
                        //check file size
                        if (file.length() <= 1000000) {
                            FileInputStream is = new FileInputStream(file);

                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            byte[] b = new byte[1024];
                            int bytesRead = 0;
                            // Copies in 1024-byte chunks until read returns -1. Base64.DEFAULT
                            // inserts line breaks into the encoded text.
                            while ((bytesRead = is.read(b)) != -1) {
                                bos.write(b, 0, bytesRead);
                            }

                            byte[] bytes = bos.toByteArray();
                            voiceNoteEncoded = Base64.encodeToString(bytes, Base64.DEFAULT);
                            LOG.debug(String.format("encoded string size %d", voiceNoteEncoded.length()));
                            is.close();
                            bos.close();
                            attachVoiceNote = true;
                            new SaveAsync().execute();
                            break;
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setTitle("Sorry");
                            builder.setMessage("The file you selected is larger than the maximum file size supported. Please select a file less than 1MB.");
                            builder.setPositiveButton(ctx.getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((Activity) ctx).onBackPressed();
                                        }
                                    });
                            // Not cancelable, so the only way out is OK, which closes the
                            // activity.
                            builder.setCancelable(false);
                            builder.show();
                            break;
                        }
                    } catch (Exception e1) {
                        // Any failure while reading the file shows a toast and leaves through
                        // onBackPressed, discarding the pending annotation.
                        Log.d("error", e1.toString());
                        AlertBuilder.showToast(ctx, getString(R.string.sorryErrorOccurred));
                        onBackPressed();

                    }

                default:
                    break;

            }
        } else {
            onBackPressed();
        }

    }

    /**
     * Sets the highlight default to 255, 218, 13; the hex string given to the slate encodes the
     * same components. Unlike setcolor, it does not write the preferences, so the stored colour is
     * unchanged.
     */
    private void setDefaultHighlightColorYellow() {

        redColor = 255;
        greenColor = 218;
        blueColor = 13;

        if (mSlate != null) {
            mSlate.setPenColor(Color.parseColor("#ffda0d"));
        }
        AnnotationManager.getInstance(ctx).setRedColor(redColor);
        AnnotationManager.getInstance(ctx).setBlueColor(blueColor);
        AnnotationManager.getInstance(ctx).setGreenColor(greenColor);

        Shape s = null;
        try {
            s = AnnotationManager.getInstance(ctx).getSelectedAnnotation(page);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (s != null) {
            LOG.debug(String.format("shape is not null"));
            LOG.debug(String.format("shape ID: %s", s.getId()));
            AnnotaionInfo info = s.getInfo();
            // Recolours a selected shape live, the same way setcolor does.
            info.setStrokeThickness(thicknessValue);
            info.setrgb(redColor, greenColor, blueColor);
            AnnotationManager.getInstance(getApplicationContext()).setCurrentInfo(info,
                     AnnotationManager.getInstance(ctx).getSelectedAnnotationPostiosn(page), page);
        } else {
            AnnotaionInfo info = new AnnotaionInfo();
            info.setStrokeThickness(thicknessValue);
            info.setrgb(redColor, greenColor, blueColor);

        }

    }

    // Save as Async task
    private class SaveAsync extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        boolean doneDrawing;

        private SaveAsync() {
            LOG.trace("started the task to save the annotations");
            pd = ProgressDialog.show(ctx, getString(R.string.saving), getString(R.string.pleaseWait), true,
                    true);
        }

        @Override
        protected String doInBackground(String... params) {

            // A non-null slate means the user drew freehand, so the strokes are saved as a cropped
            // image instead of shape info.
            if (mSlate != null) { // FREEHAND: save the freehand
                LOG.debug("saving freehand started");

                Bitmap bitmap = mSlate.copyBitmap(false);

                // Bounds of the drawn strokes in slate pixels, used both for cropping and as the
                // shape's page rectangle.
                Rect rect = mSlate.getBoundryRect();
                Bitmap cropimg = null;


                // Clamps the crop to the bitmap. For example, top 900, bottom 1100 and a bitmap
                // 1000 high give height 100 and bottom 1000.
                int height = rect.bottom - rect.top;
                if ((rect.top + height) > bitmap.getHeight()) {
                    height = bitmap.getHeight() - rect.top;
                    rect.bottom = rect.top + height;

                }

                cropimg = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.right - rect.left, height);

                // encode the bitmap as a PNG image
                ByteArrayOutputStream imageByteStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 100 has no effect.
                cropimg.compress(Bitmap.CompressFormat.PNG, 100, imageByteStream);
                String imageEncoded = Base64.encodeToString(imageByteStream.toByteArray(), Base64.DEFAULT);

                AnnotationManager.getInstance(ctx).setShapemenuclicked(false);

                // The current annotation must be a FreeHand, or the cast throws.
                Shape freehand = AnnotationManager.getInstance(ctx).getCurrentAnnotation(page);
                ((FreeHand) freehand).setBitmapEncoded(imageEncoded);

                // Maps screen pixels to page coordinates: subtract the page translation, add 50,
                // subtract the status bar, then scale. For example, bottom 600, translation 100,
                // status bar 25 and scale 2 give (600 − 100 + 50 − 25) × 2 = 1050. Only the bottom
                // is clamped at 0.
                rect.bottom = Math.max(0, (int) ((rect.bottom - yTranstion + 50 - statusBarHeight) * scale));
                rect.top = (int) ((rect.top - yTranstion + 50 - statusBarHeight) * scale);
                rect.left = (int) ((rect.left - xTranstion) * scale);
                rect.right = (int) ((rect.right - xTranstion) * scale);

                ((FreeHand) freehand).setBoundRect(rect);

                if (freehand != null) {

                    // A new save gets fresh info; an edit updates the shape's existing info
                    // object.
                    AnnotaionInfo freehandInfo;
                    if (editSavingMode == SAVINGMODE)
                        freehandInfo = new AnnotaionInfo();
                    else
                        freehandInfo = freehand.getInfo();

                    noteString = descriptionText.getText().toString().trim();
                    isPublic = privacySwitch.isChecked();

                    freehandInfo.setContent(noteString);
                    freehandInfo.setDate(new Date());
                    freehandInfo.setSubject(AnnotationManager.getInstance(ctx).setSubjectByType(type));
                    // Freehand info stores black and zero thickness; the stroke's look is carried
                    // by the encoded bitmap.
                    freehandInfo.setrgb(0, 0, 0);
                    freehandInfo.setUserID(BuddyPreferences.getUserID());
                    freehandInfo.setStrokeThickness(0);

                    // Assignment notes are always private; an imported voice note is otherwise
                    // always public.
                    if (mode == MODE_ASSIGNMENT || mode == MODE_ASSIGNMENT_STUDENT) {
                        isPublic = false;
                    } else {
                        if (attachVoiceNote)
                            isPublic = true;
                    }

                    freehandInfo.setPublicNote(isPublic);

                    freehandInfo.setShowX(0);
                    freehandInfo.setShowY(0);
                    freehandInfo.setType(type);

                    AnnotationManager.getInstance(getApplicationContext()).setCurrentInfoWithoutUpdate(freehandInfo,
                             AnnotationManager.getInstance(ctx).getSelectedAnnotationPostiosn(page), page);

                }

                // Cleared so a later save or colour change does not reuse this slate.
                mSlate = null;
                AnnotationsFactory af = new AnnotationsFactory(ctx);
                freehand.setSelected(false);
                freehand.setContentLocalID(contentLocalID);
                freehand.setDialogShown(false);

                // New freehand is saved under its shape id, in the assignment variant with
                // mentionedUserId. An edit passes the selected position on the page instead.
                if (editSavingMode == 0) {
                    if (mode == MODE_ASSIGNMENT) { // MODE_ASSIGNMENT: annnotation save in assignment

                        af.saveAssignmentAnnots(freehand, contentLocalID, String.valueOf(freehand.getId()), mentionedUserId);
                    } else {
                        // save annotations in document
                        af.saveMuPDFAnnots(freehand, contentLocalID, String.valueOf(freehand.getId()));
                    }


                } else {

                    if (mode == MODE_ASSIGNMENT) {
                        af.editAnnotationWithoutLocalContentID(freehand, contentLocalID, String.valueOf(AnnotationManager
                                .getInstance(ctx).getSelectedAnnotationPostiosn(page)));
                    } else {
                        af.editAnnotation(freehand, contentLocalID, String.valueOf(AnnotationManager.getInstance(ctx)
                                .getSelectedAnnotationPostiosn(page)));
                    }
                }

                AnnotationManager.getInstance(ctx).drawingModeEnabled = false;
                AnnotationManager.getInstance(ctx).setShapeSelected(false);
                doneDrawing = true;

            } else { // Non - FREEHAND: save the annotation together with the information
                // bookmark mode
                if (currentMode == BOOKMARKMODE) {

                    AnnotationsFactory af = new AnnotationsFactory(ctx);
                    noteString = descriptionText.getText().toString().trim();

                    if (mode == MODE_ASSIGNMENT) { // MODE_ASSIGNMENT Save the bookmark in Assignment
                        af.saveBookMarkInAssignment(noteString, contentLocalID, "Private", String.valueOf(page), mentionedUserId);
                    } else {
                        isPublic = privacySwitch.isChecked();

                        if (isPublic) {
                            af.saveBookMark(noteString, contentLocalID, "Public", String.valueOf(page));
                        } else {
                            af.saveBookMark(noteString, contentLocalID, "Private", String.valueOf(page));
                        }
                    }

                    doneDrawing = true;
                } else {

                    LOG.info(String.format("Saving other Annots"));
                    // check if shape is selected
                    if (AnnotationManager.getInstance(ctx).isShapeSelected() || editSavingMode == EDITINGMODE) {

                        AnnotationManager.getInstance(ctx).drawingModeEnabled = false;

                        try {
                            AnnotationManager.getInstance(ctx).setShapeSelected(false);
                            AnnotaionInfo info = new AnnotaionInfo();
                            noteString = descriptionText.getText().toString().trim();

                            isPublic = privacySwitch.isChecked();
                            if (mode == MODE_ASSIGNMENT || mode == MODE_ASSIGNMENT_STUDENT) {

                                isPublic = false;
                            } else {
                                if (attachVoiceNote)
                                    isPublic = true;
                            }
                            // Prefers the selected shape and falls back to the current one, as
                            // onBackPressed does.
                            Shape shape = AnnotationManager.getInstance(ctx).getSelectedAnnotation(page);
                            if (shape == null)
                                shape = AnnotationManager.getInstance(ctx).getCurrentAnnotation(page);

                            // Save voice note
                            if (isVoiceNote && editSavingMode == SAVINGMODE) {
                                ((VoiceNote) shape).setVoiceNoteEncoded(voiceNoteEncoded);
                                ((VoiceNote) shape).setVoiceNoteImage(R.drawable.voice_note_play_button);
                                type = AnnotationManager.SHAPE_VOICE_NOTE;
                            }

                            if (shape != null) {

                                if (editSavingMode == 0)
                                    info = new AnnotaionInfo();
                                else
                                    info = shape.getInfo();

                                info.setContent(noteString);
                                info.setDate(new Date());
                                info.setSubject(AnnotationManager.getInstance(ctx).setSubjectByType(type));
                                info.setrgb(redColor, greenColor, blueColor);
                                // Thickness is raised to at least 1, and text notes to at least
                                // 30; for example, 12 becomes 30 for a text note and stays 12 for
                                // a circle.
                                if (thicknessValue == 0) {
                                    thicknessValue = 1;

                                }

                                if (type == AnnotationManager.SHAPE_TEXT_NOTE) {
                                    if (thicknessValue < 30) {
                                        thicknessValue = 30;
                                    }
                                }

                                info.setUserID(BuddyPreferences.getUserID());
                                LOG.debug(String.format("thicknessValue: %s", thicknessValue));

                                info.setStrokeThickness(thicknessValue);
                                info.setPublicNote(isPublic);

                                info.setShowX(0);
                                info.setShowY(0);
                                LOG.debug(String.format("type: %d", type));
                                info.setType(type);

                                // update annotation
                                AnnotationManager.getInstance(getApplicationContext())
                                        .setCurrentInfoWithoutUpdate(info,
                                                AnnotationManager.getInstance(ctx).getSelectedAnnotationPostiosn(page), page);

                                shape.setContentLocalID(contentLocalID);
                                shape.setSelected(false);
                                shape.setDialogShown(false);
                                // save in DB
                                if (editSavingMode == SAVINGMODE) {
                                    LOG.debug(String.format("Mode: Saving Mode"));

                                    shape.setSelected(false);
                                    // SAVE in Assignment

                                    if (mode == MODE_ASSIGNMENT) { // MODE_ASSIGNMENT : annotations in assignment
                                        annotsFactory.saveAssignmentAnnots(shape, contentLocalID, String.valueOf(shape.getId()), mentionedUserId);

                                        // SAVE normal Annotations
                                    } else {
                                        annotsFactory.saveMuPDFAnnots(shape, contentLocalID, String.valueOf(shape.getId()));
                                        // After a normal save the recorded file
                                        // VoiceNote<counter>.amr is deleted; the audio remains
                                        // only as the encoded string on the shape.
                                        if (isVoiceNote) {
                                            String path = Environment.getExternalStorageDirectory().toString().concat("/").concat(ctx.getString(R.string.app_name)).concat("/").concat(BuddyPreferences.getUserName()).concat("/").concat("VoiceNotes").concat("/VoiceNote");
                                            File file = new File(path.concat("" + counter).concat(".amr"));
                                            file.delete();
                                        }
                                    }

                                } else if (editSavingMode == EDITINGMODE) {
                                    // edit an existing annotation
                                    shape.setSelected(false);
                                    LOG.debug(String.format("contentLocalID: %s", contentLocalID));
                                    if (mode == MODE_ASSIGNMENT) {
                                        annotsFactory.editAnnotationWithoutLocalContentID(shape, contentLocalID, String.valueOf(AnnotationManager.getInstance(ctx).getSelectedAnnotationPostiosn(page)));
                                    } else annotsFactory.editAnnotation(shape, contentLocalID, String.valueOf(AnnotationManager.getInstance(ctx).getSelectedAnnotationPostiosn(page)));

                                    // When the "editingVideonote" extra is true, an "updateSF"
                                    // broadcast tells listeners about the edit.
                                    boolean editVidoenote = DrawingActivity.this.getIntent().getExtras().getBoolean("editingVideonote");
                                    if (editVidoenote) {
                                        Intent intent = new Intent();
                                        intent.setAction("updateSF");
                                        ctx.sendBroadcast(intent);
                                    }
                                }
                            }

                            doneDrawing = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            doneDrawing = true;
                        }

                    } else {
                        LOG.debug(String.format("no shape selected"));
                        doneDrawing = false;
                    }
                }

            }

            return null;
        }

        /**
         * Runs on the UI thread. It dismisses the progress dialog unless the activity is already
         * finishing, closes the popup, and redraws through the update listener. Then it finishes,
         * or alerts the user when nothing was saved.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (!((Activity) ctx).isFinishing())
                    pd.dismiss();
            } catch (Exception e) {
                LOG.warn("failed to dismiss dialog: ", e);
            }

            if (popup != null) {
                popup.dismiss();
            }
            AnnotationManager.getInstance(ctx).updateListner.onAnnotationUpdate();
            if (doneDrawing) {

                AnnotationManager.getInstance(ctx).setDisableScale(false);
                DrawingActivity.this.finish();
            } else
                AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.pleaseDrawShape), ctx);

            // The analytics event uses the server content id when one is known, otherwise "-1",
            // along with the final public flag.
            String id = "-1";
            Content content = nav.getContentByLocalID(Integer.parseInt(contentLocalID));
            if (content != null && content.getServerContentID() != null && !content.getServerContentID().isEmpty())
                id = content.getServerContentID();
            // EasyTracker
            EasyTracker.getInstance(ctx).send(MapBuilder.createEvent("Create Annotation", "Content Id: " + id,
                    "Public: " + isPublic, null).build());


        }
    }

}
