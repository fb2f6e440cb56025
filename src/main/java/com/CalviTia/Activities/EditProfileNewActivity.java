/*
 * Shows and edits the signed-in user's profile: first and last name, read-only school, email and
 * username, gender, grade and avatar photo. onCreate fills the views from BuddyPreferences, runs
 * GetOldData when a name or the email is missing there, loads the avatar through a private Picasso
 * instance and starts GetAllOrganizationGroups to fill the grade dropdown. Done validates the
 * names and runs EditProfileTask; when the server answers 2 it stores the names, uploads any newly
 * cropped photo and, if the chosen grade differs from the stored one, asks in showGradeAlert
 * whether to run ChangeUserGroup, which stores the new group and signs out. A new photo goes from
 * camera or gallery to a crop, then to a file whose path is kept in the path field.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.CalviTia.Entities.Country;
import com.CalviTia.Entities.Grade;
import com.CalviTia.Entities.User;
import com.CalviTia.Managers.UserAccountManager;
import com.CalviTia.Managers.UserImagesManager;
import com.CalviTia.Networking.ServerRequests;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.CustomLruCache;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.buddy.AppAktvtyStatus;
import com.CalviTia.buddy.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditProfileNewActivity extends Activity {

	final Logger LOG = LoggerFactory.getLogger(EditProfileNewActivity.class);
	private Context ctx;
	private EditText etFirstName, etLastName, etSchool;
	private AutoCompleteTextView etGrade, etGender;
	private TextView tvUserCountry;
	/**
	 * Result codes that EditProfileTask's onPostExecute turns into alerts, mixed in the same
	 * switch with the server's own codes; NO_INTERNET is also what ChangeUserGroup returns when
	 * the server is unreachable.
	 */
	private static final int CONTAINS_ARABIC = 18;
	private static final int EMPTY_FIELDS = 13;
	private static final int NO_INTERNET = 12;
	private static final int FNAME_LNAME_DONOT_MATCH = 17;
	private ImageView userImageView, imgAddPhoto;
	private TextView txtViewUsername, txtViewEmail;
	private ServerRequests sr;
	private Bitmap bitmap = null;
	private ArrayList<Grade> groups;
	private GroupsAdapter spaceTypeAdapter;
	private ProgressBar userImageProgressBar;
	CustomLruCache lruCache;
	/**
	 * Request codes passed with startMintActivityForResult and matched again in onActivityResult.
	 */
	private final static int PICK_FROM_CAMERA = 1;
	private final static int CROP_FROM_CAMERA = 2;
	private final static int PICK_FROM_FILE = 3;
	/**
	 * File URI for the camera shot; it is set before the camera starts so the PICK_FROM_CAMERA
	 * result, whose intent data is not read, can still hand the picture to doCrop.
	 */
	private Uri mImageCaptureUri;
	Picasso picasso;
	private String[] genderItems;
    private Dialog uploadDialog;
    /**
     * Stays empty until a cropped photo is written to a file; EditProfileTask uploads the photo
     * only when this is non-empty.
     */
    private String path = "";

    /**
     * Starts as the stored group id, so after a save a differing value tells onPostExecute that
     * the user picked another grade.
     */
    private int selectedGroupId = BuddyPreferences.getGroupId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_view);

		LOG.trace("EditProfileNewActivity Started");
		ctx = this;
		sr = new ServerRequests(ctx);
		groups = new ArrayList<Grade>();

		txtViewUsername = (TextView) findViewById(R.id.editProfile_usernameTxtView);
		txtViewEmail = (TextView) findViewById(R.id.editProfile_emailTxtView);
		etFirstName = (EditText) findViewById(R.id.editProfile_fName_editText);
		etLastName = (EditText) findViewById(R.id.editProfile_lName_editText);
		etSchool = (EditText) findViewById(R.id.editProfile_school_editText);
		etGrade = (AutoCompleteTextView) findViewById(R.id.editProfile_grade);
		etGender = (AutoCompleteTextView) findViewById(R.id.editProfile_gender);
		userImageView = (ImageView) findViewById(R.id.editProfile_userImage);
		imgAddPhoto = (ImageView) findViewById(R.id.editProfile_strip_addPhoto);
		userImageProgressBar = (ProgressBar) findViewById(R.id.editProfile_userImage_Progressbar);

		tvUserCountry = (TextView) findViewById(R.id.profile_tvCountry);

		String userCountryCode = BuddyPreferences.getUserCountryCode();

		LOG.trace(String.format("CountryCode %s", userCountryCode));

		// The code is also checked against the literal text "null", so a value saved from a
		// missing field does not show as a country.
		if (userCountryCode != null && !userCountryCode.equalsIgnoreCase("")
				&& !userCountryCode.equalsIgnoreCase("null")) {

			Country country = new Country(userCountryCode, ctx);
			if (country != null) {
				tvUserCountry.setVisibility(TextView.VISIBLE);
				tvUserCountry.setText(country.getCountryName());
				tvUserCountry.setCompoundDrawablesWithIntrinsicBounds(
						country.getCountryFlag(), null, null, null);
			}
		}

		// Both the avatar and the add-photo strip rebuild the dialog on each tap, so it is placed
		// against the avatar's current position on screen.
		userImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                setUpUploadPhotoDialog();
                uploadDialog.show();
            }
		});

		imgAddPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                setUpUploadPhotoDialog();
                uploadDialog.show();
			}
		});

		genderItems = getResources().getStringArray(R.array.genders);

		etGender.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				// Hides the keyboard and makes the field unfocusable so gender can only be chosen
				// from the list; returning false lets the view still handle the touch normally.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etGender.getWindowToken(), 0);

				etGender.setFocusable(false);
				etGender.showDropDown();
				return false;
			}
		});

		final ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_dropdown_item_1line, genderItems);
		etGender.setHint(getResources().getString(R.string.gender));
		etGender.setAdapter(genderAdapter);

		etGrade.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// When BuddyPreferences.isLock_SignOut() is true the grade list is not opened and
				// a toast with the dc_changeGrade text is shown instead.
				if (!BuddyPreferences.isLock_SignOut()) {
					// groups starts as an empty list and is later replaced by the server result,
					// so this branch usually just wraps the current list in a new adapter before
					// the dropdown opens.
					if (groups == null) {
						new GetAllOrganizationGroups().execute();

					} else {
						spaceTypeAdapter = new GroupsAdapter(ctx,
								android.R.layout.simple_dropdown_item_1line,
								groups);
						etGrade.setAdapter(spaceTypeAdapter);
					}
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etGrade.getWindowToken(), 0);

					etGrade.setFocusable(false);
					etGrade.showDropDown();
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etGrade.getWindowToken(), 0);

					etGrade.setFocusable(false);
					AlertBuilder
							.showToastEveryThreeSeconds(ctx, ctx.getString(R.string.dc_changeGrade),
									Toast.LENGTH_LONG, "long");
				}
				return false;
			}
		});

		// handle selecting a grade
		etGrade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// The grade name is written to the field in every case, but selectedGroupId only
				// changes when the lock is off, so a locked user's pick is never sent by
				// ChangeUserGroup.
				etGrade.setText(groups.get(position).getGroupName());
				LOG.debug(String.format("selectedGradeName %s",
						groups.get(position).getGroupName()));
				LOG.debug(String.format("selectedGradeId %s",
						groups.get(position).getGroupId()));

				if(!BuddyPreferences.isLock_SignOut()) {
					selectedGroupId = groups.get(position).getGroupId();
				} else {
					ctx = AppAktvtyStatus.verifyContext(ctx);
					AlertBuilder.showLongToast(ctx, ctx.getString(R.string.dc_changeGrade));
				}
			}
		});

		// All three of first name, last name and email must be stored locally to fill the form
		// from preferences; if any is empty, GetOldData fetches the user from the server instead.
		if (!(BuddyPreferences.getFirstName().isEmpty()
				|| BuddyPreferences.getLastName().isEmpty() || BuddyPreferences
					.getUserEmail().isEmpty())) {
			etFirstName.setText(BuddyPreferences.getFirstName());
			etLastName.setText(BuddyPreferences.getLastName());
			txtViewEmail.setText(BuddyPreferences.getUserEmail());
		} else
			new GetOldData().execute();
		txtViewUsername.setText(BuddyPreferences.getUserName());

		LOG.debug("getTempSchool() " + BuddyPreferences.getTempSchool());
		LOG.debug("getUserSchool() " + BuddyPreferences.getUserSchool());

		// School is shown but made read-only: the view is disabled and has no key listener.
		etSchool.setText(BuddyPreferences.getUserSchool());
		etSchool.setEnabled(false);
		etSchool.setKeyListener(null);

		etGrade.setHintTextColor(Color.BLACK);
		etGrade.setText(BuddyPreferences.getGroupName());

		LOG.debug(String.format("Gender %s", BuddyPreferences.getTempGender()));
		// A stored gender is shown as a black hint rather than as text, so the field looks filled
		// while its text stays empty; onDoneClick then leaves the stored gender unchanged.
		if (!(BuddyPreferences.getTempGender() == null
				|| BuddyPreferences.getTempGender().isEmpty() || BuddyPreferences
					.getTempGender().equalsIgnoreCase("null"))) {
			etGender.setHint(BuddyPreferences.getTempGender());
			etGender.setHintTextColor(Color.BLACK);

		}
		// Thumbnail address is the base URL plus the API path plus the trimmed user id, for
		// example id 42 gives base + "api/users/DownloadUserThumbnail/42".
		String url = BuddyPreferences.getBaseURL()
				.concat("api/users/DownloadUserThumbnail/")
				.concat(BuddyPreferences.getUserID().trim());
		lruCache = new CustomLruCache(this);
		picasso = new Picasso.Builder(this).memoryCache(lruCache).build();
		// Removing the URL from the memory cache before loading makes Picasso fetch the current
		// avatar instead of a cached copy from earlier.
		picasso.invalidate(url);
		picasso.load(url)
				.placeholder(
						ctx.getResources().getDrawable(
								R.drawable.create_profile_user_def))
				.into(userImageView);

		LOG.debug("image Url" + url);

		// The group list is fetched on every start, so the grade dropdown is ready without waiting
		// for the first touch.
		new GetAllOrganizationGroups().execute();

	}

	@Override
	protected void onDestroy() {
		// This Picasso instance was built here with its own cache, so it is shut down with the
		// activity.
		picasso.shutdown();
		super.onDestroy();
	}

	public void onCancelClick(View v) {
		finish();
	}

	/**
	 * Collects the names of the empty required fields, then shows one alert per case: none starts
	 * EditProfileTask, one gives "<field> isRequired", two joins them with ", " and adds
	 * areRequired, for example "First name, Last name" plus that text.
	 */
	public void onDoneClick(View v) {
		LOG.trace("Done Clicked");
		ArrayList<String> emptyFields = new ArrayList<String>();
		if (etFirstName.getText().toString().trim().isEmpty())
			emptyFields.add(getString(R.string.firstName));
		if (etLastName.getText().toString().trim().isEmpty())
			emptyFields.add(getString(R.string.lastName));

		switch (emptyFields.size()) {
		case 0: // All Ok
			new EditProfileTask().execute();
			break;
		case 1: // 1 empty field
			AlertBuilder.displayAlert(
					getString(R.string.error),
					emptyFields.get(0).concat(" ")
							.concat(getString(R.string.isRequired)), ctx);
			break;
		default: // more than 1 empty field
			StringBuffer emptyFieldsMessage = new StringBuffer();
			for (int i = 0; i < emptyFields.size(); i++) {
				emptyFieldsMessage.append(emptyFields.get(i));
				if (i != (emptyFields.size() - 1))
					emptyFieldsMessage.append(", ");
			}

			AlertBuilder.displayAlert(
					getString(R.string.error),
					emptyFieldsMessage.append(" ")
							.append(getString(R.string.areRequired)).toString(),
					ctx);
			break;
		}

		// School and gender are copied to the temp preferences whether or not validation passed,
		// because this runs after the switch in every case.
		if (!etSchool.getText().toString().isEmpty())
			BuddyPreferences.setTempSchool(etSchool.getText().toString().trim());
		if (!etGender.getText().toString().isEmpty())
			BuddyPreferences.setTempGender(etGender.getText().toString().trim());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {

		// Any result other than RESULT_OK, including a cancelled camera, gallery or crop, is
		// ignored and leaves the current photo and path as they are.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PICK_FROM_FILE:

				mImageCaptureUri = data.getData();
				UserImagesManager.doCrop(EditProfileNewActivity.this,mImageCaptureUri);
				break;

			case PICK_FROM_CAMERA:
				UserImagesManager.doCrop(EditProfileNewActivity.this,mImageCaptureUri);

				break;

			case CROP_FROM_CAMERA:

				// The cropped image comes back as a Bitmap in the "data" extra; it is shown at
				// once, then written to a new timestamped file on external storage.
				Bundle extras2 = data.getExtras();

				if (extras2 != null) {

					Bitmap photo = extras2.getParcelable("data");
					bitmap = photo;
					userImageView.setImageBitmap(photo);



					try {
						String filename = Environment.getExternalStorageDirectory().toString()
								.concat("/tmp_avatar_")
								.concat(String.valueOf(System.currentTimeMillis()))
								.concat(".jpg");
						FileOutputStream out = new FileOutputStream(filename);

						bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
						out.close();
						// path is set only after the stream is closed; if writing fails it keeps
						// its earlier value, and that value is still saved to preferences below.
						path = filename;

					} catch (Exception e) {
						LOG.warn("Warning",e);
						AlertBuilder.showToast(ctx, getString(R.string.sorryErrorOccurred));
					}
                    BuddyPreferences.setUserImagePath(path);
				}

				break;

			}

		}
	}



	/**
	 * The dialog cannot be cancelled, so the user must choose: Yes runs ChangeUserGroup, No closes
	 * the activity without saving the new grade.
	 */
	private void showGradeAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

		alert.setTitle(getString(R.string.gradeChangeAlertTitle));
		alert.setMessage(getString(R.string.gradeChangeAlertBody));
		alert.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						new ChangeUserGroup().execute();

					}
				});

		alert.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						finish();

					}
				});

		alert.setCancelable(false);
		alert.show();

	}

	/**
	 * Builds a new row for every position and puts the group name into android.R.id.text1, so the
	 * dropdown shows names instead of each Grade's toString.
	 */
	private class GroupsAdapter extends ArrayAdapter<Grade> {

		int resource;
		ArrayList<Grade> grades;

		public GroupsAdapter(Context ctx, int resource,
				ArrayList<Grade> grades) {
			super(ctx, resource, grades);

			this.resource = resource;
			this.grades = grades;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {

			// Inflate the layout for this row
			LayoutInflater inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(resource, parent, false);

			// Set the appropriate text in TextView
			TextView txtGroup = (TextView) row
					.findViewById(android.R.id.text1);
			txtGroup.setText(grades.get(position).getGroupName());

			// Return the row view
			return row;

		}
	}

	private class GetAllOrganizationGroups extends
			AsyncTask<String, String, Boolean> {
		/**
		 * The progress dialog is created when the task object is constructed, which happens on the
		 * UI thread in onCreate or in the grade touch listener.
		 */
		ProgressDialog pd = ProgressDialog.show(ctx,
				getString(R.string.loading), getString(R.string.pleaseWait));

		public GetAllOrganizationGroups() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Returns false only when the server is unreachable; a blank group type skips the
			// request but still returns true, leaving groups as it was.
			if (sr.isAlive()) {
				if(!BuddyPreferences.getGroupType().trim().isEmpty()){
					int groupType = Integer.parseInt(BuddyPreferences.getGroupType());
					groups = sr.getAllOrganizationGroupsByUserId(BuddyPreferences.getUserID(), groupType);
				}
			} else
				return false;

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			LOG.debug(String.format("result: %s", result));
			try {
				// Dismissal is guarded because the window may already be gone; pd is set to null
				// in every case so it is not dismissed twice.
				if ((pd != null) && pd.isShowing()) {
					pd.dismiss();
				}
			} catch (final IllegalArgumentException e) {
				LOG.warn(
						"pd.dismiss() IllegalArgumentException ", e);
			} catch (final Exception e) {
				LOG.warn("pd.dismiss() Exception ",
						e);
			} finally {
				pd = null;
			}

			if (!result)
				AlertBuilder.showToast(ctx,
						getString(R.string.noInternetPlsCheck));
			else {
				// A null result from the server leaves the current adapter in place instead of
				// binding an empty one.
				if (groups != null) {
					spaceTypeAdapter = new GroupsAdapter(ctx,
							android.R.layout.simple_dropdown_item_1line, groups);
					etGrade.setAdapter(spaceTypeAdapter);
				}
			}
		}
	}

	private class ChangeUserGroup extends AsyncTask<String, String, String> {

		ProgressDialog pd = ProgressDialog.show(ctx,
				getString(R.string.loading), getString(R.string.pleaseWait));

		public ChangeUserGroup() {
		};

		@Override
		protected String doInBackground(String... params) {

			// Sends the user id, the newly chosen group and the currently stored group; when the
			// server is unreachable it returns NO_INTERNET's value instead.
			if (sr.isAlive())
				return sr.changeUserGroup(
						Integer.parseInt(BuddyPreferences.getUserID()),
						selectedGroupId, BuddyPreferences.getGroupId());
			else

				return String.valueOf(NO_INTERNET);

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pd.dismiss();
			LOG.debug(String.format("ChangeUserGroup result: %s", result));
			// Only 2 stores the new group id and name and signs the user out; any other code just
			// closes the progress dialog and leaves the activity open.
			if(Integer.parseInt(result.trim()) == 2){
				BuddyPreferences.setGroupId(selectedGroupId);
				BuddyPreferences.setGroupName(etGrade.getText().toString()
						.trim());

				UserAccountManager manager = new UserAccountManager(ctx);
				manager.signOut(false);
			}
		}
	}

	public class EditProfileTask extends AsyncTask<String, String, String> {

		ProgressDialog pd = ProgressDialog.show(ctx,
				getString(R.string.saving), getString(R.string.pleaseWait));

		@Override
		protected String doInBackground(String... arg0) {

			// The names are checked again here even though onDoneClick already did, so an empty
			// field gives EMPTY_FIELDS instead of reaching the server.
			if (sr.isAlive()) {
				if (etFirstName.getText().toString().trim().isEmpty()
						|| etLastName.getText().toString().trim().isEmpty())
					return String.valueOf(EMPTY_FIELDS);
				else {

					// matches any character that is not Latin, Arabic or whitespace
					Pattern pp = Pattern.compile("[^A-Za-z\\u0600-\\u065F\\u066A-\\u06EF\\u06FA-\\u06FF\\s]",
							Pattern.CASE_INSENSITIVE);
					Matcher m = pp.matcher(etFirstName.getText().toString()
							.trim());
					Matcher mm = pp.matcher(etLastName.getText().toString()
							.trim());

					// find() reports a match anywhere in the text; for example "Anne-Marie" has a
					// hyphen and "Sam2" has a digit, so either one gives FNAME_LNAME_DONOT_MATCH
					// without a request.
					if (m.find() || mm.find()) {

						return String.valueOf(FNAME_LNAME_DONOT_MATCH);
					} else {

						String result = sr.updateUserProfile(
								BuddyPreferences.getUserID(), etFirstName
										.getText().toString().trim(),
								etLastName.getText().toString().trim(),
								BuddyPreferences.getUserName().trim(),
								BuddyPreferences.getUserEmail().trim()
								);
						// A null server response becomes an empty string, which onPostExecute
						// shows as the generic error.
						String resultCode = "";
						if (result != null)
							resultCode = result;

						// The photo is uploaded only after the profile update returns 2, still on
						// the background thread, so the progress dialog covers both requests.
						if(resultCode.trim().equals("2")) {
							LOG.trace(String.format("Path isEmpty: %b", path.isEmpty()));

							if (!path.isEmpty())
								UserImagesManager.uploadPhoto(path, ctx, false);
						}

						return resultCode;

					}
				}
			}

			return String.valueOf(NO_INTERNET);
		}

		@Override
		protected void onPostExecute(String result) {
			// The result code picks the outcome: 2 stores the names and either finishes or asks
			// about the grade change, the other known codes show their own error alert, and an
			// empty or unknown code shows the generic error.
			if (pd != null) {
				pd.dismiss();
				if (!result.trim().isEmpty()) {
					switch (Integer.parseInt(result.trim())) {
					case 2:
						BuddyPreferences.setFirstName(etFirstName.getText()
								.toString().trim());
						BuddyPreferences.setLastName(etLastName.getText()
								.toString().trim());
						LOG.trace(String
								.format("Edit profile finished with FirstName: %s , LastName: %s , email: %s",
										BuddyPreferences.getFirstName(),
										BuddyPreferences.getLastName(),
										BuddyPreferences.getUserEmail()));
						// For example a stored group of 4 and a chosen group of 7 leads to
						// showGradeAlert; if the user picked no grade, or the same one, the
						// activity finishes.
						if (selectedGroupId != BuddyPreferences
								.getGroupId()) {
							showGradeAlert();
						} else {

							finish();
						}
						break;
					case 5:
						AlertBuilder.displayAlert(getString(R.string.error),
								getString(R.string.userNameTaken), ctx);
						break;
					case 6:
						AlertBuilder
								.displayAlert(getString(R.string.error),
										getString(R.string.emailAlreadyRegistered),
										ctx);
						break;
					case NO_INTERNET:
						AlertBuilder.displayAlert(getString(R.string.error),
								getString(R.string.noInternet), ctx);
						break;
					case EMPTY_FIELDS:
						AlertBuilder.displayAlert(getString(R.string.error),
								getString(R.string.createProfileReqFields), ctx);
						break;
					case CONTAINS_ARABIC:
						AlertBuilder.displayAlert(getString(R.string.error),
								getString(R.string.creteAccountEnglishOnly),
								ctx);
						break;
					case FNAME_LNAME_DONOT_MATCH:
						AlertBuilder.displayAlert(getString(R.string.error),
								getString(R.string.createAccountUserNameNoSpecialChars),
								ctx);
						break;
					case 20:
						AlertBuilder
								.displayAlert(getString(R.string.error),
										getString(R.string.requestTimedOut),
										ctx);
						LOG.warn("Edit profile request failed(request timed out)");
						break;

					default:
						LOG.warn("Edit profile request failed");
						AlertBuilder.displayAlert(getString(R.string.error),
								getString(R.string.sorryErrorOccurred), ctx);
						break;
					}

				} else {
					LOG.warn("Edit profile request failed");
					AlertBuilder.displayAlert(getString(R.string.error),
							getString(R.string.sorryErrorOccurred), ctx);
				}
			}

			super.onPostExecute(result);
		}

	}

	public class GetOldData extends AsyncTask<String, String, Boolean> {
		/**
		 * Passing true then false makes the progress dialog indeterminate and not cancellable, so
		 * the form cannot be edited until the fetch ends.
		 */
		ProgressDialog pd = ProgressDialog.show(ctx,
				getString(R.string.loading), getString(R.string.pleaseWait),
				true, false);
		User user;

		@Override
		protected Boolean doInBackground(String... params) {
			user = sr.getUserByID(BuddyPreferences.getUserID());
			// A null user returns false, and the fields then stay as they were filled from
			// preferences.
			if (user == null)
				return false;

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result) {
				etFirstName.setText(user.getFirstName());
				etLastName.setText(user.getLastName());
				txtViewEmail.setText(user.getEmail());
				etSchool.setText(BuddyPreferences.getUserSchool());
			}
		}

	}

    /**
     * Builds a panel dialog pinned to the avatar: gravity TOP|LEFT makes x and y offsets from the
     * screen's top-left corner, so an avatar at (40, 200) with height 120 puts the dialog at x 40,
     * y 320, just under the image.
     */
    private void setUpUploadPhotoDialog() {
        int[] loc = new int[2];
        userImageView.getLocationOnScreen(loc);
        uploadDialog = new Dialog(ctx, android.R.style.Theme_Holo_Light_Panel);


        View view = LayoutInflater.from(ctx).inflate(
                R.layout.new_upload_user_avatar_dialog, null);
        WindowManager.LayoutParams params = uploadDialog.getWindow().getAttributes();
        params.x = loc[0];
        params.y = userImageView.getHeight() + loc[1];
        LOG.trace("X " + loc[0]);
        LOG.trace("Y " + userImageView.getHeight() + " " + loc[1]);
        // FLAG_DIM_BEHIND with dimAmount 0.5 dims the screen behind to half, and
        // FLAG_LAYOUT_NO_LIMITS lets the dialog be placed at those coordinates even near the
        // screen edge.
        params.dimAmount = .5f;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        uploadDialog.setCanceledOnTouchOutside(true);
        uploadDialog.setContentView(view, params);

        TextView takePhoto = (TextView) view
                .findViewById(R.id.tvTakePhotoFromCamera);
        TextView uploadPhoto = (TextView) view
                .findViewById(R.id.tvUploadPhotoFromGallery);

        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadDialog.dismiss();
                final Intent intent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // The shot goes to a new timestamped file on external storage; its URI is kept in
                // mImageCaptureUri because onActivityResult hands that URI, not the result intent,
                // to doCrop.
                mImageCaptureUri = Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory(), "tmp_avatar_"
                        + String.valueOf(System.currentTimeMillis()) + ".jpg"));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

                try {
                    intent.putExtra("return-data", true);
                    IntentsController.startMintActivityForResult(EditProfileNewActivity.this,
                            intent, PICK_FROM_CAMERA);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });

        uploadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadDialog.dismiss();


                // The gallery pick is wrapped in a chooser; its result comes back under
                // PICK_FROM_FILE with the picked image's URI in the intent data.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setType("image/*");
                IntentsController.startMintActivityForResult(EditProfileNewActivity.this, Intent.createChooser(intent,
                                "Complete action using"), PICK_FROM_FILE
                );
            }
        });
    }


}
