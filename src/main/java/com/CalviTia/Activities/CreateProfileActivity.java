/*
 * Runs the sign-up screen. The user fills in a profile (names, username, password, email, grade
 * group and an optional avatar) and the screen asks the server to create the account. onCreate
 * wires the views. With the "freeUser" extra set, the user first picks a country; FreeTrial then
 * requests a trial, stores its pin code and loads the groups. Without the extra, the groups load
 * at once using the stored group type. GetAllOrganizationGroups fills the shared groups list,
 * which the groups dropdown, its click listener and the checks in onCreateAccClick all read.
 * onCreateAccClick runs quick local checks and then starts CreateAccountTask, which checks
 * further, calls the server and turns the returned code into an alert or a finished sign-up.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.CalviTia.Adapters.ChooseCountryAdapter;
import com.CalviTia.Entities.Country;
import com.CalviTia.Entities.Grade;
import com.CalviTia.Managers.UserImagesManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.DeviceUuidFactory;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.Utils.TextValidator;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activity holds all form state in fields shared by the click handlers, onActivityResult and
 * the three AsyncTask inner classes, so those tasks read and write the same views and lists as the
 * UI code.
 */
public class CreateProfileActivity extends Activity {
    /**
     * Request codes for onActivityResult; the camera and gallery flows both hand the chosen image
     * to the crop step before an avatar is stored.
     */
    private static final int PICK_FROM_CAMERA = 1;
    private static final int CROP_FROM_CAMERA = 2;
    private static final int PICK_FROM_FILE = 3;
    /**
     * Local result codes returned by CreateAccountTask.doInBackground. They are kept apart from
     * the server codes 2, 5, 6 and 20, which the same switch in onPostExecute also handles, so any
     * new value must avoid those.
     */
    private static final int CONTAINS_SPACES = 10;
    private static final int CONTAINS_SPECIAL_CHARS = 11;
    private static final int NO_INTERNET = 12;
    private static final int EMPTY_FIELDS = 13;
    private static final int INVALID_EMAIL = 14;
    private static final int FNAME_LNAME_DONOT_MATCH = 17;
    private static final int SMALL_PASSWORD = 16;
    private static final int CONTAINS_ARABIC = 18;
    private static final int PASSWORD_USERNAME_MATCH = 19;
    private final Logger LOG = LoggerFactory.getLogger(CreateProfileActivity.class);
    /**
     * Holds the image to crop. The camera click points it at a new timestamped file on external
     * storage, and a gallery result replaces it with the picked content URI.
     */
    private Uri mImageCaptureUri;
    private Button btnCreateAccount;
    private EditText etFName, etLName, etUserName, etPassword, etEmail;
    /**
     * Last cropped avatar; it is written to disk in onActivityResult and shown in mImageView.
     */
    private Bitmap bitmap = null;
    private ImageView mImageView;
    private AutoCompleteTextView autoCompleteTvGroups, autoCompleteTvCountries;
    /**
     * Set only when a dropdown item is clicked; it is sent to the server as the group and saved to
     * preferences after success. Typed text that merely matches a group name leaves it unchanged.
     */
    private int selectedGroupId;
    /**
     * Stays "" until a cropped avatar has been saved; a non-empty value makes CreateAccountTask
     * upload the file once the account exists.
     */
    private String path = "";
    private ServerRequests sr;
    private GroupsAdapter groupsAdapter;
    /**
     * Replaced wholesale by GetAllOrganizationGroups in the background, and may become null if the
     * server returns nothing; every reader checks for null or empty before use.
     */
    private ArrayList<Grade> groups;
    private Context ctx;
    private TextView tvGradesAccordingToCountry;
    private Dialog uploadDialog;
    private DeviceUuidFactory duf;
    private BuddyPreferences prefs;
    /**
     * The literal 2 for free users, otherwise parsed from the stored group type (0 if that is
     * empty). It is passed to the group fetch and saved after a successful sign-up.
     */
    private int userType;
    private Navigator nav;
    private LinearLayout layoutSelectCountry;
    private RelativeLayout layoutFields;
    private ImageView imgStrip_addPhoto, imgView;
    private ArrayList<Country> countries;

    /**
     * Which panels show depends on the "freeUser" intent extra: free users see only the country
     * picker until a trial succeeds, while others get the fields and an immediate group fetch.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_profile_with_country);
        ctx = this;
        duf = new DeviceUuidFactory(ctx);
        prefs = new BuddyPreferences(ctx);
        sr = new ServerRequests(ctx);
        groups = new ArrayList<Grade>();
        nav = Navigator.getInstance(ctx);
        LOG.info("Creating profile");

        btnCreateAccount = (Button) findViewById(R.id.btnCreateAcc);
        etFName = (EditText) findViewById(R.id.etFName);
        etLName = (EditText) findViewById(R.id.etLName);
        etUserName = (EditText) findViewById(R.id.etUserName);
        etPassword = (EditText) findViewById(R.id.etPassword);
        etEmail = (EditText) findViewById(R.id.etEmail);
        autoCompleteTvCountries = (AutoCompleteTextView) findViewById(R.id.autoSelectCountry);
        autoCompleteTvGroups = (AutoCompleteTextView) findViewById(R.id.autoCompleteTvGroups);
        layoutFields = (RelativeLayout) findViewById(R.id.linearLayout_fields);
        mImageView = (ImageView) findViewById(R.id.imgView);
        layoutSelectCountry = (LinearLayout) findViewById(R.id.create_profile_layoutSelectCountry);
        tvGradesAccordingToCountry = (TextView) findViewById(R.id.create_profile_tvGradesAccordingToCountry);
        imgStrip_addPhoto = (ImageView) findViewById(R.id.creteProfile_strip_addPhoto);


        // A touch on the group field loads the groups if none are held yet (the task sets the
        // adapter when it finishes); otherwise it binds a fresh adapter over the current list.
        autoCompleteTvGroups.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (groups == null || groups.isEmpty()) {
                    new GetAllOrganizationGroups().execute();

                } else {
                    groupsAdapter = new GroupsAdapter(ctx, android.R.layout.simple_dropdown_item_1line, groups);
                    autoCompleteTvGroups.setAdapter(groupsAdapter);
                }
                // Hiding the keyboard and dropping focusability makes the field act as a pick list
                // rather than free text. Returning false lets the normal touch handling carry on.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(autoCompleteTvGroups.getWindowToken(), 0);
                autoCompleteTvGroups.setFocusable(false);
                autoCompleteTvGroups.showDropDown();
                return false;
            }
        });
        autoCompleteTvGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes the groups list directly, because the adapter was built
                // over that same list.
                autoCompleteTvGroups.setText(groups.get(position).getGroupName());
                selectedGroupId = groups.get(position).getGroupId();
            }
        });

        // The avatar image and the add-photo strip open the same dialog. It is rebuilt on each
        // click so it sits under the image's current screen position.
        mImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setUpUploadPhotoDialog();
                uploadDialog.show();
            }
        });
        imgStrip_addPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUpUploadPhotoDialog();
                uploadDialog.show();

            }
        });

        // A free user starts with the country picker; the fields stay hidden until FreeTrial
        // succeeds.
        boolean freeUser = this.getIntent().getBooleanExtra("freeUser", false);
        if (freeUser){
            initializeCountriesAutoComplete();
            userType = Integer.parseInt("2");        }
        else {
            layoutFields.setVisibility(View.VISIBLE);
            layoutSelectCountry.setVisibility(View.GONE);
            tvGradesAccordingToCountry.setVisibility(View.GONE);
            // Integer.parseInt("") throws NumberFormatException, so an empty stored type is
            // skipped and userType keeps its default of 0.
            if (!BuddyPreferences.getGroupType().equals(""))
                userType = Integer.parseInt(BuddyPreferences.getGroupType());
            // Loaded at once here because a non-free user already has the pin code the group
            // request reads from preferences.
            new GetAllOrganizationGroups().execute();
        }
    }

    /**
     * Builds a small dim-behind panel anchored just under the avatar image, offering camera or
     * gallery.
     */
    private void setUpUploadPhotoDialog() {
        int[] loc = new int[2];
        mImageView.getLocationOnScreen(loc);

        uploadDialog = new Dialog(ctx, android.R.style.Theme_Holo_Light_Panel);
        View view = LayoutInflater.from(ctx).inflate(R.layout.new_upload_user_avatar_dialog, null);
        WindowManager.LayoutParams params = uploadDialog.getWindow().getAttributes();
        // The top-left gravity makes x and y absolute screen offsets. For example, an image at
        // (40, 200) that is 120 high puts the panel's corner at (40, 320).
        params.x = loc[0];
        params.y = loc[1] + mImageView.getHeight();
        LOG.trace("X " + loc[0]);
        LOG.trace("Y " + mImageView.getHeight() + " " + loc[1]);
        params.dimAmount = 0.5f;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        // FLAG_LAYOUT_NO_LIMITS lets the panel extend past the screen edges when the image sits
        // near the bottom; dimAmount 0.5 darkens the rest of the screen.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        uploadDialog.setCanceledOnTouchOutside(true);
        uploadDialog.setContentView(view, params);
        TextView takePhoto = (TextView) view.findViewById(R.id.tvTakePhotoFromCamera);
        TextView uploadPhoto = (TextView) view.findViewById(R.id.tvUploadPhotoFromGallery);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadDialog.dismiss();

                // The capture is directed to a timestamped file, so each photo gets a new name;
                // onActivityResult later crops from mImageCaptureUri, not from the returned
                // intent.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                        "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));

                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        mImageCaptureUri);
                try {
                    intent.putExtra("return-data", true);

                    // If no app can handle the capture intent, the exception is only printed and
                    // the dialog is already gone, so nothing visible happens.
                    IntentsController.startMintActivityForResult(CreateProfileActivity.this, intent,
                            PICK_FROM_CAMERA);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        uploadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadDialog.dismiss();

                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setType("image/*");

                IntentsController.startMintActivityForResult(
                        CreateProfileActivity.this,
                        Intent.createChooser(intent, "Complete action using"),
                        PICK_FROM_FILE);

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so any earlier avatar, bitmap and path stay as
        // they were.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {

            case PICK_FROM_CAMERA:
                // The camera wrote its image to mImageCaptureUri, so that URI, set before launch,
                // is what gets cropped.
                UserImagesManager.doCrop(this, mImageCaptureUri);
                break;

            case CROP_FROM_CAMERA:

                // The cropped image is expected as a Bitmap parcelable under "data" in the result
                // extras; with no extras, nothing changes.
                Bundle extras = data.getExtras();

                if (extras != null) {
                    Bitmap photo = extras.getParcelable("data");
                    bitmap = photo;
                    mImageView.setImageBitmap(photo);
                    try {
                        // The bitmap is saved into the app's private files directory under a
                        // timestamped name, so the upload step has a file path to send.
                        String filename = new File(getFilesDir(), "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg").getAbsolutePath();
                        FileOutputStream out = new FileOutputStream(filename);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                        } finally {
                            out.close();
                        }
                        // path changes only after the write and close succeed. On an exception it
                        // keeps its previous value, and that value is still stored in preferences
                        // below.
                        path = filename;
                        LOG.debug(String.format("Image Path: %s", path));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    BuddyPreferences.setUserImagePath(path);
                }

                break;

            case PICK_FROM_FILE:
                // The gallery result URI replaces the camera URI and goes through the same crop
                // step.
                mImageCaptureUri = data.getData();

                UserImagesManager.doCrop(this, mImageCaptureUri);

                break;
        }
    }

    /**
     * Click handler for the create-account button. Whitespace-only input counts as empty, and
     * labels are collected in form order so the message lists them in that order.
     */
    public void onCreateAccClick(View v) {
        ArrayList<String> emptyFields = new ArrayList<String>();
        if (etFName.getText().toString().trim().isEmpty())
            emptyFields.add(getString(R.string.firstName));
        if (etLName.getText().toString().trim().isEmpty())
            emptyFields.add(getString(R.string.lastName));
        if (etUserName.getText().toString().trim().isEmpty())
            emptyFields.add(getString(R.string.userName));
        if (etEmail.getText().toString().trim().isEmpty())
            emptyFields.add(getString(R.string.email));
        if (etPassword.getText().toString().trim().isEmpty())
            emptyFields.add(getString(R.string.password));
        if (autoCompleteTvGroups.getText().toString().trim().isEmpty())
            emptyFields.add(getString(R.string.grade));

        // The number of missing fields picks the message: none goes on to group and username
        // checks, one gives a singular "is required" text, and more give a joined list with the
        // plural text.
        switch (emptyFields.size()) {
            case 0:
                /*If the till user reached this point, it means all required fields are filled, so lets check group selection*/
                boolean found = false;
                for (int i = 0; groups != null && i < groups.size(); i++) {
                    if (groups.get(i).getGroupName().trim().equalsIgnoreCase(autoCompleteTvGroups.getText().toString().trim())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.invalidGroup), ctx);
                    break;
                }
                    /*If the till user reached this point, it means the group is valid, lets check the userName*/
                if (etUserName.getText().toString().trim().length() < 6) {
                    // Usernames shorter than 6 characters after trimming stop here; for example
                    // "ab" is rejected before any network call.
                    AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.invalid_userName_length), ctx);
                    break;
                }
                // The first character must be a letter, so "1abcdef" passes the length check but
                // fails here. Passing this check starts CreateAccountTask, which runs the
                // remaining checks.
                if (!Character.isLetter(etUserName.getText().toString().trim().charAt(0))) {
                    AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.invalid_userName_alphabet), ctx);
                    break;
                }
                /* if the till this point, it means valid group selection, lets proceed with account creation*/
                new CreateAccountTask().execute();
                break;
            case 1:
                // With exactly one missing field, its label plus the singular suffix forms the
                // message.
                AlertBuilder.displayAlert(getString(R.string.error), emptyFields.get(0).concat(" " + getString(R.string.createProfIsReq)), ctx);
                break;
            default:
                // Joins the labels with ", " between items but not after the last: three labels A,
                // B, C give "A, B, C", followed by the plural suffix.
                String emptyFieldsMessage = "";
                for (int i = 0; i < emptyFields.size(); i++) {
                    emptyFieldsMessage = emptyFieldsMessage.concat(emptyFields.get(i));
                    if (i != emptyFields.size() - 1)
                        emptyFieldsMessage = emptyFieldsMessage.concat(", ");
                }
                AlertBuilder.displayAlert(getString(R.string.error),
                        emptyFieldsMessage.concat(" " + getString(R.string.createProfAreReq)), ctx);
                break;
        }
    }

    /**
     * CountryAutoComplete
     */
    private void initializeCountriesAutoComplete() {
        // Offers two countries built from the codes "EG" and "QA"; Country supplies the display
        // names the adapter and click handler use.
        countries = new ArrayList<Country>();

        Country country = new Country("EG", ctx);
        countries.add(country);
        Country country2 = new Country("QA", ctx);
        countries.add(country2);

        ChooseCountryAdapter chooseCountryAdapter = new ChooseCountryAdapter(
                ctx, R.layout.choose_country_row, countries);
        autoCompleteTvCountries.setAdapter(chooseCountryAdapter);
        // Same dropdown behaviour as the group field: the keyboard is hidden, the field stops
        // taking focus and the list opens; false lets default touch handling continue.
        autoCompleteTvCountries.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(autoCompleteTvCountries.getWindowToken(), 0);
                autoCompleteTvCountries.setFocusable(false);
                autoCompleteTvCountries.showDropDown();

                return false;
            }
        });


        // Picking a country shows its name and at once starts a trial request with its code;
        // FreeTrial disables the field until the reply arrives.
        autoCompleteTvCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                autoCompleteTvCountries.setText(countries.get(position).getCountryName());
                new FreeTrial(countries.get(position).getCountryCode()).execute();

            }
        });

    }

    /**
     * Requests a free trial for the chosen country. Only on success does it store the pin code and
     * country and go on to load the groups and show the form fields.
     */
    private class FreeTrial extends AsyncTask<String, String, String> {
        boolean isOffline = false;
        ProgressDialog pd;
        private String _countryCode;


        /**
         * Runs on the UI thread when created in the click handler. It locks the country field and
         * shows a non-cancelable progress dialog before the request starts.
         */
        public FreeTrial(String countryCode) {
            autoCompleteTvCountries.setEnabled(false);
            pd = ProgressDialog.show(ctx,
                    getString(R.string.loading), getString(R.string.pleaseWait), true, false);
            autoCompleteTvCountries.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_profile_et_bg_disabled));
            this._countryCode = countryCode;
        }

        @Override
        protected String doInBackground(String... params) {
            // A reachable server gets the device UUID and country code; otherwise the task returns
            // null, which onPostExecute treats as no internet.
            if (sr.isAlive()) {
                isOffline = false;
                return sr.signUpForFreeTrialWithCountry(BuddyPreferences.getUuID(), _countryCode);

            } else {
                isOffline = true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();
            // A null result shows the no-internet alert. A non-null result is parsed as JSON and
            // branches on its "ErrorCode" integer.
            if (result != null) {
                try {
                    JSONObject resJson = new JSONObject(result);


                    switch (resJson.getInt("ErrorCode")) {
                        // Code 2: the pin code is stored first because GetAllOrganizationGroups
                        // and account creation both read it from preferences. The form is then
                        // shown and the field re-enabled.
                        case 2: // free trial created
                            BuddyPreferences.setPinCode(resJson.getString("Pincode"));
                            BuddyPreferences.setUserCountryCode(_countryCode);
                            new GetAllOrganizationGroups().execute();

                            autoCompleteTvCountries.setEnabled(false);
                            layoutFields.setVisibility(View.VISIBLE);
                            autoCompleteTvCountries.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_profile_et_bg_disabled));
                            autoCompleteTvCountries.setEnabled(true);
                            break;
                        // Every failure branch shows its own message and restores the normal
                        // background and enabled state, so the user can pick a country again.
                        case 3: // free trial failed
                            AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.creatingTrialFailed), ctx);
                            autoCompleteTvCountries.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_profile_et_bg));
                            autoCompleteTvCountries.setEnabled(true);
                            break;
                        case 5: // trial already created on this device
                            AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.trialCreatedOnDevice), ctx);
                            autoCompleteTvCountries.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_profile_et_bg));
                            autoCompleteTvCountries.setEnabled(true);
                            break;
                        case 7: // country not supported
                            AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.countryNotSupported), ctx);
                            autoCompleteTvCountries.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_profile_et_bg));
                            autoCompleteTvCountries.setEnabled(true);
                            break;
                        // Any other code gets the generic error; a body that is not valid JSON or
                        // lacks "ErrorCode" ends in the catch below with the same handling.
                        default:
                            AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.sorryErrorOccurred), ctx);
                            autoCompleteTvCountries.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_profile_et_bg));
                            autoCompleteTvCountries.setEnabled(true);
                            break;

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.sorryErrorOccurred), ctx);
                    autoCompleteTvCountries.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_profile_et_bg));
                    autoCompleteTvCountries.setEnabled(true);
                }
            } else {
                // Null here comes only from the isAlive check failing in doInBackground.
                AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.noInternet), ctx);
                autoCompleteTvCountries.setBackgroundDrawable(getResources().getDrawable(R.drawable.create_profile_et_bg));
                autoCompleteTvCountries.setEnabled(true);

            }
        }
    }

    /**
     * Validates the form off the UI thread and, if every check passes, calls the server. Its
     * string result is either a local code from the constants above or the server's reply.
     */
    public class CreateAccountTask extends AsyncTask<String, String, String> {
        ProgressDialog pd;

        /**
         * A new ServerRequests replaces the shared sr before the task runs; the progress dialog
         * cannot be cancelled and closes in onPostExecute.
         */
        public CreateAccountTask() {
            sr = new ServerRequests(ctx);
            LOG.trace("CreateAccountTask started");
            pd = ProgressDialog.show(ctx,
                    getString(R.string.creatingAccount), getString(R.string.pleaseWait),
                    true, false);
        }

        /**
         * Checks run in a fixed order and the first failure decides the code: connectivity, empty
         * fields, Arabic text, name characters, password length, spaces, username punctuation,
         * password equal to username, and finally email format.
         */
        @Override
        protected String doInBackground(String... params) {
            String result;
            if (sr.isAlive()) {
                // Repeats the empty-field check from onCreateAccClick, since this task is a
                // separate entry point and returns EMPTY_FIELDS on its own.
                if (!etFName.getText().toString().trim().isEmpty() && !etLName.getText().toString().trim().isEmpty() &&
                        !etUserName.getText().toString().trim().isEmpty() && !etPassword.getText().toString().trim().isEmpty() &&
                        !etEmail.getText().toString().trim().isEmpty() && !autoCompleteTvGroups.getText().toString().trim().isEmpty()) {

                    // check for arabic characters
                    if (TextValidator.containsArabic(etUserName.getText().toString().trim())
                            || TextValidator.containsArabic(etPassword.getText().toString().trim())
                            || TextValidator.containsArabic(etEmail.getText().toString().trim())) {
                        // Arabic in the username, password or email is rejected here, before the
                        // name-character check below.
                        result = String.valueOf(CONTAINS_ARABIC);
                    } else {
                        Pattern pp = Pattern.compile("[^A-Za-z\\u0600-\\u065F\\u066A-\\u06EF\\u06FA-\\u06FF\\s]",
                                Pattern.CASE_INSENSITIVE);
                        Matcher m = pp.matcher(etFName.getText().toString().trim());
                        Matcher mm = pp.matcher(etLName.getText().toString().trim());
                        if (m.find() || mm.find()) {
                            result = String.valueOf(FNAME_LNAME_DONOT_MATCH);
                        } else {
                            // Counts the raw password, spaces included. "  abcd" reaches 6 and
                            // passes here, but the next check then rejects it for containing
                            // spaces.
                            if (etPassword.getText().toString().length() < 6) {
                                result = String.valueOf(SMALL_PASSWORD);
                            } else {
                                // Only the literal space character is tested, on the untrimmed
                                // username and password.
                                if (etUserName.getText().toString().contains(" ")
                                        || etPassword.getText().toString().contains(" "))
                                    // contains spaces
                                    result = String.valueOf(CONTAINS_SPACES);
                                else {
                                    // Any punctuation except underscore, hyphen and dot counts as
                                    // a special character: "john_doe.1" passes, while "john@doe"
                                    // returns CONTAINS_SPECIAL_CHARS.
                                    Pattern p = Pattern.compile("(?:(?!_)(?!\\-)(?!\\.)\\p{Punct})+", Pattern.CASE_INSENSITIVE);
                                    Matcher matcher = p.matcher(etUserName.getText().toString());
                                    if (matcher.find()) {/* Special characters found*/
                                        result = String.valueOf(CONTAINS_SPECIAL_CHARS);
                                    } else {
                                        // Compared after trimming, so a password equal to the
                                        // username apart from outer spaces is still refused.
                                        if (etPassword.getText().toString().trim().equals(etUserName.getText().toString().trim()))
                                            result = String.valueOf(PASSWORD_USERNAME_MATCH);
                                        else {
                                            // Only after the email passes does the request go out,
                                            // with the trimmed fields, device UUID, selected group
                                            // id and stored pin code.
                                            if (TextValidator.checkEmail(etEmail.getText().toString())) {/* Valid email */
                                                String deviceID = duf.getDeviceUuid();
                                                result = sr.createUserProfile(etFName.getText().toString().trim(),
                                                        etLName.getText().toString().trim(),
                                                        etUserName.getText().toString().trim(),
                                                        etPassword.getText().toString().trim(),
                                                        etEmail.getText().toString().trim(),
                                                        deviceID, selectedGroupId,
                                                        BuddyPreferences.getPinCode());
                                                // A null server reply becomes "", which
                                                // onPostExecute reports as a generic error.
                                                if (result == null)
                                                    result = "";
                                                // "2" is the created-account code, the same value
                                                // onPostExecute treats as success. The avatar upload
                                                // runs here in the background, and only when a
                                                // cropped image was saved.
                                                if (result.trim().equals("2")) {
                                                    LOG.trace(String.format("Path isEmpty: %b", path.isEmpty()));
                                                    if (!path.isEmpty())
                                                        UserImagesManager.uploadPhoto(path, ctx, true);
                                                }
                                                LOG.trace(String.format("doInBackground ended with result: %s", result));
                                            } else
                                                result = String.valueOf(INVALID_EMAIL);/* Invalid Email */
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else
                    result = String.valueOf(EMPTY_FIELDS); /* required fields not filled */
            } else
                result = String.valueOf(NO_INTERNET); /* No internet */
            return result;
        }

        /**
         * Dismisses the dialog, then maps the code. Local codes and server codes share one switch,
         * and any value it does not list falls to the generic error.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (pd != null) {
                pd.dismiss();
                // An empty result, from a null server reply, skips parsing and shows the generic
                // error in the else branch.
                if (!result.trim().isEmpty()) { // EXECUTE NORMALLY
                    switch (Integer.parseInt(result.trim())) {
                        // On success the form values are stored in preferences: the username and
                        // password untrimmed, the rest trimmed, plus the group id, group name and
                        // userType.
                        case 2: // account created
                            //Save user data to prefs
                            BuddyPreferences.setUserName(etUserName.getText().toString());
                            BuddyPreferences.setPassword(etPassword.getText().toString());
                            BuddyPreferences.setUserEmail(etEmail.getText().toString().trim());
                            BuddyPreferences.setFirstName(etFName.getText().toString().trim());
                            BuddyPreferences.setLastName(etLName.getText().toString().trim());
                            BuddyPreferences.setGroupId(selectedGroupId);
                            BuddyPreferences.setGroupName(autoCompleteTvGroups.getText().toString().trim());
                            BuddyPreferences.setGroupType(String.valueOf(userType));
                            LOG.trace(String.format("create profile finished with userName: %s , email: %s ,group: %s", BuddyPreferences.getUserName(), BuddyPreferences.getUserEmail(), BuddyPreferences.getGroupName()));
                            // Sends a "Sign Up" analytics event labelled with the stored username
                            // and no value.
                            EasyTracker.getInstance(ctx).send(MapBuilder
                                    .createEvent("Sign Up",     // Event category (required)
                                            "Sign Up",  // Event action (required)
                                            "Username: " + BuddyPreferences.getUserName(),   // Event label
                                            null)            // Event value
                                    .build()
                            );
                            // Opens the tutorial with firstTime set, then finishes the sign-in
                            // activity if it is still open, along with this one, so Back does not
                            // lead to either form.
                            Intent i = new Intent(ctx, TutorialActivity.class);
                            i.putExtra("firstTime", true);
                            IntentsController.startMintActivity(ctx, i);
                            if (SignIn.signInActivity != null && !SignIn.signInActivity.isFinishing()) {
                                SignIn.signInActivity.finish();
                            }
                            finish();
                            break;
                        case 6: // email already registered
                            AlertBuilder.displayAlert(getString(R.string.error),
                                    getString(R.string.emailAlreadyRegistered), ctx);
                            break;
                        case 5: // user name taken
                            AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.userNameTaken),
                                    ctx);
                            break;

                        // Local codes from doInBackground each map to their own message string.
                        case CONTAINS_SPACES:
                            AlertBuilder.displayAlert(getString(R.string.error),
                                    getString(R.string.createAccountNoSpaces), ctx);
                            break;

                        case CONTAINS_SPECIAL_CHARS:
                            AlertBuilder.displayAlert(getString(R.string.error),
                                    getString(R.string.createAccountUserNameNoSpecialChars), ctx);
                            break;

                        case INVALID_EMAIL:
                            AlertBuilder.displayAlert(getString(R.string.error),
                                    getString(R.string.createAccountInvalidEmail), ctx);
                            break;
                        case EMPTY_FIELDS:
                            AlertBuilder.displayAlert(getString(R.string.error),
                                    getString(R.string.createProfileReqFields), ctx);
                            break;
                        case NO_INTERNET:
                            AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.noInternet),
                                    ctx);
                            break;

                        case CONTAINS_ARABIC:
                            AlertBuilder.displayAlert(getString(R.string.error),
                                    getString(R.string.creteAccountEnglishOnly), ctx);
                            break;
                        case SMALL_PASSWORD:
                            AlertBuilder.displayAlert(getString(R.string.error),
                                    getString(R.string.createAccountPwSixChars), ctx);
                            break;
                        case FNAME_LNAME_DONOT_MATCH:
                            AlertBuilder.displayAlert(getString(R.string.error),
                                    getString(R.string.createAccountNoSpecialChars), ctx);
                            break;
                        case PASSWORD_USERNAME_MATCH:
                            AlertBuilder.displayAlert(getString(R.string.error),
                                    getString(R.string.createAccountPwUnNotSame), ctx);
                            break;

                        // 20 is a server-side timeout code; it gets its own message and a warning
                        // log.
                        case 20: // request timed out
                            AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.requestTimedOut),
                                    ctx);
                            LOG.warn("Create account request failed(request timed out)");
                            break;

                        // Any other code, server or local, shows the generic error.
                        default: // An error has occured
                            LOG.warn("Create account request failed");
                            AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.sorryErrorOccurred),
                                    ctx);
                            break;
                    }
                } else {
                    // Reached when the server gave no reply at all.
                    LOG.warn("Create account request failed");
                    AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.sorryErrorOccurred),
                            ctx);
                }
            }
        }
    }

    /**
     * Adapter for the group dropdown that shows each Grade's group name in the standard text1 view
     * of the given row layout.
     */
    private class GroupsAdapter extends ArrayAdapter<Grade> {

        int Resource;
        ArrayList<Grade> grades;

        public GroupsAdapter(Context context, int textViewResourceId, ArrayList<Grade> groups) {

            super(context, textViewResourceId, groups);
            Resource = textViewResourceId;
            grades = groups;
        }

        /**
         * Inflates a new row on each call and sets only the group name, reading the list given at
         * construction.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TextView txtGroup;
            View row;

            row = inflater.inflate(Resource, parent, false);
            txtGroup = (TextView) row.findViewById(android.R.id.text1);

            txtGroup.setText(grades.get(position).getGroupName());
            return row;
        }

    }

    /**
     * Fetches the groups for the stored pin code and userType, replaces the shared groups list and
     * binds a new adapter to the group field.
     */
    private class GetAllOrganizationGroups extends AsyncTask<String, String, Boolean> {
        ProgressDialog pd;

        public GetAllOrganizationGroups() {
            pd = ProgressDialog.show(ctx, getString(R.string.loading), getString(R.string.pleaseWait));
        }

        /**
         * Returns false only when the server is unreachable; a reachable server counts as success
         * even if the list it returns is null.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            boolean b = false;
            if (sr.isAlive()) {
                //get all groups
                groups = sr.getAllOrganizationGroups(BuddyPreferences.getPinCode(),userType);
                b = true;
            }
            return b;
        }

        /**
         * Unreachable gives a toast only. A null list leaves the old adapter in place, and the
         * next touch on the group field tries the fetch again.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            pd.dismiss();
            if (!result)
                AlertBuilder.showToast(ctx, getString(R.string.noInternetPlsCheck));
            else {
                if (groups != null) {
                    groupsAdapter = new GroupsAdapter(ctx, android.R.layout.simple_dropdown_item_1line, groups);
                    autoCompleteTvGroups.setAdapter(groupsAdapter);
                }
            }
        }
    }
}
