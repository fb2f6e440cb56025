/*
 * Base for quiz question editor fragments that wires the shared question text field, equation
 * button and question image. initialize finds the views, registers the text field with the host
 * activity's keyboard listener and sets click handlers. The add-image button opens an image
 * picker, and onActivityResult loads the result through QuestionPicture, shows it and passes its
 * string form and downsampling count to the subclass through onImageAdded. Tapping the image opens
 * a dialog whose ImageView the subclass fills in onImagePreviewClick. The listener is taken from
 * the activity in onAttach and cleared in onDetach; the question text is saved in onPause and put
 * back in onAttach.
 */
package com.CalviTia.Quiz;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.CalviTia.Listners.KeyBoardRegisterLisnear;
import com.CalviTia.buddy.R;

import java.io.IOException;

/**
 * Super class of all the Question type fragment and has helper methods for Questions
 */
public abstract class BaseQuestionFragment extends Fragment
{

    protected ImageView questionImageView;
    protected EditText questionDataEditText;


    private ImageButton addEquationToQImgBtn;
    private ImageButton addImgToQImgBtn;
    private final int MAX_IMAGE_SIZE = 1024 * 500;

    protected KeyBoardRegisterLisnear mKeyBoardRegisterLisnear;

    /**
     * Request code sent with the image picker intent so its result returns to onActivityResult.
     */
    private static final int SELECT_PICTURE_REQUEST_CODE = 101;

    /**
     * Holds the question text captured in onPause; null until the first pause, so onAttach
     * restores nothing before then.
     */
    private String questionTxt;

    public BaseQuestionFragment()
    {
        questionTxt = null;
    }

    /**
     * Needs onAttach to have run first, because it uses mKeyBoardRegisterLisnear, which is set
     * only there.
     */
    public void initialize(View baseFragmentEditText)
    {
        questionDataEditText = (EditText) baseFragmentEditText.findViewById(R.id.editTextQTitle);
        questionDataEditText.setMovementMethod(new ScrollingMovementMethod());
        if (questionDataEditText != null){
            questionDataEditText.requestFocus();
        }
        
        Log.d("BaseQuestionFragment", "questionDataEditText = "+questionDataEditText+"\nInstanceof "+String.valueOf(this.getClass()));

        addImgToQImgBtn = (ImageButton) baseFragmentEditText.findViewById(R.id.addQuestionImage);
        addEquationToQImgBtn = (ImageButton) baseFragmentEditText.findViewById(R.id.addQuestionEquation);
        questionImageView = (ImageView) baseFragmentEditText.findViewById(R.id.questionImageDisplay);
        
        // These four question types get no image button; INVISIBLE hides it but keeps its layout
        // space.
        if( SequenceQuestionFragment.class.isInstance( this ) ||
            MatchingQuestionFragment.class.isInstance( this ) ||
            EssayQuestionFragment.class.isInstance( this ) ||
            CompleteQuestionFragment.class.isInstance( this ) ){
            
            addImgToQImgBtn.setVisibility(View.INVISIBLE);

        }

        Log.d("BaseFragment", "registering addEqBtn to keyboardRegisterListener");

        // Links the text field to the equation button through the activity's keyboard listener;
        // onResume repeats this after the fragment comes back.
        mKeyBoardRegisterLisnear.registerEditText(questionDataEditText, addEquationToQImgBtn);

        addImgToQImgBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d("BaseFragment", "addImgButtonClicked");

                Intent intent = new Intent();

                intent.setType("image/*");

                intent.setAction(Intent.ACTION_PICK);


                // The chooser lets the user pick which app supplies the image; the result arrives
                // in onActivityResult under SELECT_PICTURE_REQUEST_CODE.
                startActivityForResult(
                        Intent.createChooser(intent, getString(R.string.select_picture)),
                        SELECT_PICTURE_REQUEST_CODE);
            }
        });
        questionImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                Dialog settingsDialog = new Dialog(getActivity());
                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                settingsDialog.setContentView(R.layout.quiz_image_dialog_layout);

                ImageView imageView = (ImageView) settingsDialog.findViewById(R.id.image_view_quiz);

                // display the contents
                onImagePreviewClick(imageView);

                // A transparent window background leaves only the image visible around the dialog
                // content.
                settingsDialog.getWindow().setBackgroundDrawable(new
                        ColorDrawable(Color.TRANSPARENT));
                settingsDialog.show();
            }
        });
        // end of clicklistner

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent means no picture came back, for example when the picker is cancelled, so
        // the image view is left unchanged.
        if (data != null)
        {

            Log.d("BaseQuestionFragment", "returned after image call \ndata = " + data.getData());

            try
            {
                // QuestionPicture reads the chosen URI through the content resolver and can throw
                // IOException, which the catch below logs without showing an image.
                QuestionPicture questionPic = new QuestionPicture( data.getData(), getActivity().getContentResolver() );
                // bitmap functions
                questionImageView.setImageBitmap(questionPic.getBitmap());
                questionImageView.setVisibility(View.VISIBLE);

                // Passes the encoded image and the number of downsampling passes to the subclass
                // so it can keep them with its question.
                onImageAdded( questionPic.getImgStringRepresentation(), questionPic.getDownSamplingIterationsCount() );


            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.d("BaseFragment", "failed to load image");
            }

        }
    }

    /**
     * Notifies the subclass that an image has been added
     *
     * @param imageString string representation of the picked image
     * @param sampleDivision number of down-sampling iterations applied to the image
     */
    protected abstract void onImageAdded(String imageString, int sampleDivision);

    protected abstract void onImagePreviewClick(ImageView imageView);

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host activity must be a QuizEditorActivity; any other activity makes this cast throw
        // ClassCastException.
        mKeyBoardRegisterLisnear = (QuizEditorActivity) getActivity();


        if (questionTxt != null)
        {
            questionDataEditText.setText(questionTxt);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropping the reference after detach keeps the fragment from holding the activity once it
        // is gone.
        mKeyBoardRegisterLisnear = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the current text so it can be written back into the field when the fragment is
        // attached again.
        questionTxt = questionDataEditText.getText().toString();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        mKeyBoardRegisterLisnear.registerEditText(questionDataEditText, addEquationToQImgBtn);

    }




}
