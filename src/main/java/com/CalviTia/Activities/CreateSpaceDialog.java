/*
 * Runs a dimmed, dialog-styled activity that either creates a child space under a parent space or
 * edits one or more existing spaces. onCreate reads the launch extras, wires the text fields, the
 * space-type dropdown and an image-picker popup. Every image choice (type icon, camera, gallery or
 * the default image) is written to a tmp_avatar_ file on external storage, and its location is
 * kept in path. onCreateSpClick checks the required fields and starts CreateSpaceTask or
 * EditSpaceTask. These write through Navigator, copy the image at path into the user's SpaceImages
 * folder with copySpaceImageToFileSystem, broadcast "updateUI" and finish; edits to spaces that
 * already have a server id also queue sync Tasks on ExecuteBind.mBoundService.
 */
package com.CalviTia.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CalviTia.DeviceControl.DeviceControl;
import com.CalviTia.Entities.Space;
import com.CalviTia.Entities.Task;
import com.CalviTia.Managers.FileManager;
import com.CalviTia.Managers.UserImagesManager;
import com.CalviTia.Navigator.Navigator;
import com.CalviTia.Permissions.Permissions;
import com.CalviTia.Utils.AlertBuilder;
import com.CalviTia.Utils.BuddyPreferences;
import com.CalviTia.Utils.ExecuteBind;
import com.CalviTia.Utils.IntentsController;
import com.CalviTia.buddy.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateSpaceDialog<E> extends Activity{

	EditText etSpName;
	EditText etSpObj;
	AutoCompleteTextView etSpaceLabel;
	Activity act;
	Context ctx;
	Navigator nav;
	TextView title;
	List<String> labels;
	/**
	 * Local id of the space that will hold a new space, taken from the "parentSpaceId" extra as a
	 * string; it is parsed to an int for Navigator lookups.
	 */
	String localParentSpaceId;
	// accomodates local space ids for editing spaces
	ArrayList<String> editedSpacesIds;
	/**
	 * Filled by EditSpaceTask.doInBackground with the Space objects fetched for each edited id
	 * before its update calls run; onPostExecute compares the entered values against them to
	 * decide which sync tasks to queue.
	 */
	List<Space> editedSpaces;
	ImageView spaceImage;
	Space parentSpace;
	FileManager fm;
	final Logger LOG = LoggerFactory.getLogger(CreateSpaceDialog.class);
	/**
	 * True while the shown image is the icon of the chosen space type, so a later type choice may
	 * replace it. Camera, gallery and remove choices set it to false, which stops type changes
	 * from overwriting the user's image.
	 */
	boolean imageInAssets = false;
	boolean editMode = false;
	/**
	 * Empty means no image was picked in this dialog, so no image is copied or synced. Otherwise
	 * it holds the file path of the latest tmp_avatar_ image.
	 */
	String path = "";
	/**
	 * Camera output file for a capture, or the content URI returned by the gallery; in both cases
	 * it is what UserImagesManager.doCrop receives.
	 */
	private Uri mImageCaptureUri;
	String[] items; 
	private Bitmap bitmap = null;
	/**
	 * onActivityResult switches on these three request codes.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int CROP_FROM_CAMERA = 2;
	private static final int PICK_FROM_FILE = 3;
	AutoCompleteTextView etSpaceType;
	/**
	 * Position of the chosen entry in items (the space_types array); saved as the space type and
	 * sent in ChangeSpaceType tasks.
	 */
	int spaceTypeIndex;
	LinearLayout createSpaceBg;
	TextView addImageTxt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		
		act = this;
		ctx = this;
		nav = Navigator.getInstance(ctx);
		fm = FileManager.getInstance(nav, ctx);
		labels = new ArrayList<String>();
		editedSpaces = new ArrayList<Space>();
		// The launch intent must carry extras with a numeric "parentSpaceId" string, because it is
		// parsed with Integer.parseInt below. "editedSpacesIds" is read as a list of numeric local
		// ids and is needed whenever editMode is true.
		localParentSpaceId = getIntent().getExtras().getString("parentSpaceId");
		editMode = getIntent().getExtras().getBoolean("editMode");
		editedSpacesIds = getIntent().getStringArrayListExtra("editedSpacesIds");
		parentSpace = nav.getSpaceByLocalID(Integer.parseInt(localParentSpaceId));
		LayoutInflater factory = LayoutInflater.from(ctx);
		View view = factory.inflate(R.layout.create_edit_space, null);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims whatever is behind the activity window to 50% so the screen looks like a popup over
        // the previous one.
        lp.dimAmount = 0.5f;
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        
        setContentView(view, lp);

		title = (TextView)view.findViewById(R.id.createSpaceTitle);
		etSpName = (EditText)view.findViewById(R.id.spaceName);
		etSpObj = (EditText)view.findViewById(R.id.spaceObj);
		etSpaceLabel = (AutoCompleteTextView)view.findViewById(R.id.autoCompleteTextViewLabel);
		spaceImage = (ImageView)view.findViewById(R.id.create_space_image);		
		etSpaceType = (AutoCompleteTextView)view.findViewById(R.id.autoCompleteTextView_spaceType);
		addImageTxt = (TextView) findViewById(R.id.addImageTxt);
		items = getResources().getStringArray(R.array.space_types);
		labels = nav.getAllSpaceLabels();
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,labels);
		etSpaceLabel.setAdapter(adapter);
		// Makes the type field act as a pure picker: it hides the keyboard, stops the field taking
		// focus for typing and opens the list. Returning false lets the normal touch handling
		// continue.
		etSpaceType.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hide keyboard when AutoCompleteTextView is touched
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(etSpaceType.getWindowToken(), 0);
		        // disable focus
		        etSpaceType.setFocusable(false);
		        // show drop down list
				etSpaceType.showDropDown();
				return false;
			}
		});
		// on item click (when choosing a space type)
		etSpaceType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Choosing a type hides the "add image" hint, because a type icon may now fill the
				// image view.
				spaceTypeIndex = position;
				addImageTxt.setVisibility(View.GONE);
				// if no image has been chosen yet or an asset image is shown
				if(path.isEmpty() || imageInAssets) {
					imageInAssets = true;
					String image = "";
					String imageTypesPath = "file:///android_asset/";
					// choose the desired icon for the selected space type
					switch (position) {
					case 0:
						image = "generic.jpg";
						break;
					case 1:
						image = "math.jpg";
						break;
					case 2:
						image = "science.jpg";
						break;
					case 3:
						image = "social.jpg";
						break;
					case 4:
						image = "historical.jpg";
						break;
					case 5:
						image = "arabic.jpg";
						break;
					case 6:
						image = "english.png";
						break;
					case 7:
						image = "french.png";
						break;
					case 8:
						image = "deutsch.png";
						break;
					case 9:
						image = "spanish.png";
						break;
					case 10:
						image = "physics.jpg";
						break;
					case 11:
						image = "literature.jpg";
						break;
					case 12:
						image = "technology.jpg";
						break;
					case 13:
						image = "art.jpg";
						break;
					case 14:
						image = "religious.jpg";
						break;
					case 15:
						image = "chemistry.jpg";
						break;
					default:
						image = "space_default.png";
						break;
					}
					
					// imageInAssets was just set to true, so this deletes the tmp copy made for
					// the previous icon choice. Switching types repeatedly therefore keeps at most
					// one icon copy on disk.
					if(imageInAssets && path.trim().toLowerCase().contains("tmp_avatar_")){
						LOG.debug("deleting tmp_avatar pic");
						fm.deleteCertainFile(path);
					}
					
					path = imageTypesPath + image;
					LOG.trace(String.format("Image path(assets): %s", path));
					
					try {
						InputStream is = getAssets().open(image);
						Bitmap b = BitmapFactory.decodeStream(is);
						is.close();
						spaceImage.setImageBitmap(b);
						
						// The asset bitmap is re-encoded as PNG into
						// tmp_avatar_<currentMillis>.jpg on external storage, despite the .jpg
						// name. The later save steps copy from a real file path, and PNG ignores
						// the quality value of 90.
						String imgPath = Environment.getExternalStorageDirectory().toString().concat("/tmp_avatar_").concat(String.valueOf(System.currentTimeMillis())).concat(".jpg");	
						FileOutputStream out = new FileOutputStream(imgPath);
				        b.compress(Bitmap.CompressFormat.PNG, 90, out);
				        path = imgPath;
				        LOG.trace(String.format("Image path: %s", path));

				        out.close();

					} catch (IOException e) {
						LOG.error("Error setting image", e);
					}
				}
			}
		});
		// Touching outside the dialog area finishes the activity without saving.
		setFinishOnTouchOutside(true);
		// Edit mode renames the title and always hides the type field. In multi-edit the field
		// stays empty, so the type is neither required nor changed.
		if (editMode){
			title.setText(getString(R.string.editSpace));
			etSpaceType.setVisibility(View.GONE);
			// if only one space is being edited 
			if (editedSpacesIds.size() == 1){
				etSpName.setVisibility(View.VISIBLE);
				Space editedSpace = nav.getSpaceByLocalID(Integer.parseInt(editedSpacesIds.get(0)));
				etSpName.setText(editedSpace.getName());
				etSpObj.setText(editedSpace.getObjective());
				etSpaceLabel.setText(editedSpace.getSpaceLabel());
				LOG.debug(String.format("Space typeeeeeee %d", editedSpace.getSpaceType()));
				etSpaceType.setText(items[editedSpace.getSpaceType()]);
				spaceTypeIndex = editedSpace.getSpaceType();
				// display the already set space image
				String imagePath = Environment.getExternalStorageDirectory().toString().concat("/".concat(ctx.getString(R.string.app_name))
						.concat("/").concat(BuddyPreferences.getUserName()).concat("/").concat("SpaceImages/img")
						.concat(editedSpacesIds.get(0).trim()).concat(".png"));
				File imgFile = new File(imagePath);
				
				if(imgFile.exists()){
					LOG.debug("Setting space image");
					Bitmap myUserImage = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					LOG.debug(String.format("Image path: %s", imgFile.getAbsolutePath()));
					spaceImage.setImageBitmap(myUserImage);
					// The hint is hidden only when a saved image was found; otherwise the layout's
					// default stays in place.
					addImageTxt.setVisibility(View.INVISIBLE);
				}
				
			}
			// if multiple spaces are being edited
			else if (editedSpacesIds.size() > 1){
				etSpName.setVisibility(View.GONE);
				etSpObj.setVisibility(View.GONE);
			}
		}
		
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,items);
		etSpaceType.setAdapter(adapter1);
		
		// Popup with the take, upload and remove photo actions, anchored to the right edge at
		// vertical centre and offset by 200 and 150 pixels.
		final Dialog uploadPhotoDialog = new Dialog(ctx, android.R.style.Theme_Holo_Light_Panel);
		View v = factory.inflate(R.layout.upload_avatar_dialog, null);
		WindowManager.LayoutParams params = uploadPhotoDialog.getWindow().getAttributes();
		// padding from top
		params.y = 150;
		// padding from right
		params.x = 200;
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
		params.dimAmount = 0.5f;
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        
        uploadPhotoDialog.setContentView(v, params);
        uploadPhotoDialog.setCanceledOnTouchOutside(true);
                
		ImageView takePhoto = (ImageView) v.findViewById(R.id.imgTakePhoto);
		ImageView uploadPhoto = (ImageView) v.findViewById(R.id.imgUploadPhoto);
		ImageView removePhoto = (ImageView) v.findViewById(R.id.imgRemovePhoto);
		
		// The camera writes to a new tmp_avatar_<millis>.jpg file whose URI is kept in
		// mImageCaptureUri. onActivityResult then hands that URI to the crop step under
		// PICK_FROM_CAMERA.
		takePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uploadPhotoDialog.dismiss();				
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");				
				mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"tmp_avatar_".concat(String.valueOf(System.currentTimeMillis())).concat(".jpg")));
				
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
				try {
					intent.putExtra("return-data", true);					
					IntentsController.startMintActivityForResult(act, intent, PICK_FROM_CAMERA);
				} catch (ActivityNotFoundException e) {
					LOG.warn("Warning", e);
				}		
			}
		});
		// Opens a chooser for any image content; the picked URI comes back under PICK_FROM_FILE.
		uploadPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadPhotoDialog.dismiss();
				Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);                
                IntentsController.startMintActivityForResult(act, Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
			}
		});
		
		// Removing the photo does not clear path. It writes the default asset image to a new tmp
		// file, so saving copies the default image over any existing space image; imageInAssets
		// false keeps later type choices from replacing it.
		removePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				uploadPhotoDialog.dismiss();
				imageInAssets = false;
				spaceImage.setImageDrawable(getResources().getDrawable(R.drawable.space_default));
				// set default picture
				InputStream ims;
				try {
					ims = getAssets().open("space_default.png");
					Bitmap spaceDefaultImage = BitmapFactory.decodeStream(ims);
					ims.close();
					String imgPath = Environment.getExternalStorageDirectory().toString().concat("/tmp_avatar_").concat(String.valueOf(System.currentTimeMillis())).concat(".jpg");	
					FileOutputStream out = new FileOutputStream(imgPath);
			        spaceDefaultImage.compress(Bitmap.CompressFormat.PNG, 90, out);
			        out.close();
			        path = imgPath;
			        LOG.trace(String.format("Image path: %s", path));
			        addImageTxt.setVisibility(View.VISIBLE);
					
				} catch (IOException e) {
					LOG.warn("Warning", e);
				}
			}
		});
		// In device-control mode, media selection is blocked with a toast instead of opening the
		// popup.
		spaceImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				if(DeviceControl.isDeviceControlMode())
					AlertBuilder.showToast(ctx, getString(R.string.dc_MultiMediaFileBlock));
				else
					uploadPhotoDialog.show();				
			}
		});
	}	
			
	//called on clicking create space in the dialog
	//		We have to check whether user can create this space or not
	public void onCreateSpClick(View v){
		
		// Collects the labels of empty required fields. The label is always required; name,
		// objective and type are required only when creating or when editing exactly one space.
		ArrayList<String> emptyFields = new ArrayList<String>();
		if(etSpName.getText().toString().trim().isEmpty() && (!editMode || editedSpacesIds.size() == 1))
			emptyFields.add(getString(R.string.spaceName));
		if(etSpObj.getText().toString().trim().isEmpty() && (!editMode || editedSpacesIds.size() == 1))
			emptyFields.add(getString(R.string.spaceObj));
		if(etSpaceLabel.getText().toString().trim().isEmpty())
			emptyFields.add(getString(R.string.label));
		if(etSpaceType.getText().toString().trim().isEmpty() && (!editMode || editedSpacesIds.size() == 1))
			emptyFields.add(getString(R.string.spaceType));
		// With no gaps the save proceeds. One gap shows "<field> <createProfIsReq>". With two or
		// three gaps the labels are joined, e.g. name and label give "<spaceName>, <label>
		// <createProfAreReq>"; with all four a single "fill all fields" message is shown.
		switch(emptyFields.size())
		{
		case 0:
			if (editMode)
				new EditSpaceTask(etSpName.getText().toString().trim(), etSpObj.getText().toString().trim(),
						etSpaceLabel.getText().toString().trim(),spaceTypeIndex).execute();
			else{
				// A new space is refused if a sibling under the same parent has exactly the same
				// trimmed name. The comparison is case-sensitive, so "Math" and "math" may
				// coexist.
				List<Space> childSpaces = nav.getSpacesByLocalParentId(localParentSpaceId);
				boolean found  = false;
				for (int i=0; i<childSpaces.size(); i++)
				{
					if (childSpaces.get(i).getName().equals(etSpName.getText().toString().trim()))
					{
						found = true;
						break;
					}
				}
				if (!found){
					// New spaces start with size "0"; the type comes from spaceTypeIndex inside
					// the task.
					new CreateSpaceTask(etSpName.getText().toString().trim(), "0",
							etSpObj.getText().toString().trim(),etSpaceLabel.getText().toString().trim()).execute();
					}
				else{
					AlertBuilder.displayAlert(getString(R.string.error), etSpName.getText().toString().trim() + " " + getString(R.string.alreadyExists), ctx);
				}
			}
			break;
		case 1:
			AlertBuilder.displayAlert(getString(R.string.error), emptyFields.get(0).concat(" " + getString(R.string.createProfIsReq)), ctx);
			break;
		default:
			String emptyFieldsMessage = "";
			if (emptyFields.size() == 4){
				AlertBuilder.displayAlert(getString(R.string.error), getString(R.string.please_fill_all_fields), ctx);
				break;
			}
			for(int i=0; i < emptyFields.size(); i++){
				emptyFieldsMessage = emptyFieldsMessage.concat(emptyFields.get(i));
				if(i != emptyFields.size()-1)
					emptyFieldsMessage = emptyFieldsMessage.concat(", ");
			}
			AlertBuilder.displayAlert(getString(R.string.error), emptyFieldsMessage.concat(" " + getString(R.string.createProfAreReq)), ctx);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks return early and leave path and the shown image unchanged.
		if (resultCode == RESULT_OK) {
			// Any successful camera, crop or gallery result makes the image user-chosen, so later
			// type selections no longer replace it.
			imageInAssets = false;
			switch (requestCode) {
			case PICK_FROM_CAMERA:
				UserImagesManager.doCrop((Activity) ctx, mImageCaptureUri);
				break;
			// The crop result's bitmap is read from the "data" extra and saved to a new tmp file
			// that becomes path. If the extras are null, nothing changes.
			case CROP_FROM_CAMERA:
				Bundle extras = data.getExtras();
				if (extras != null) {
					Bitmap photo = (Bitmap) extras.getParcelable("data");
					bitmap = photo;
					try {
						String filename = Environment.getExternalStorageDirectory().toString().concat("/tmp_avatar_").concat(String.valueOf(System.currentTimeMillis())).concat(".jpg");
						FileOutputStream out = new FileOutputStream(filename);
						bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
						out.close();
						path = filename;
						spaceImage.setImageBitmap(photo);
						LOG.debug(String.format("Image Path: %s", path));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			// Gallery picks are also cropped, so they end up on the same save path as camera
			// photos.
			case PICK_FROM_FILE:
				mImageCaptureUri = data.getData();
				UserImagesManager.doCrop((Activity) ctx, mImageCaptureUri);
				break;
			default:
				break;
			}
		}
	}
	
	private class EditSpaceTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * The progress dialog is shown as soon as the task object is constructed on the UI thread.
		 * It is indeterminate and cannot be cancelled, so the form stays blocked until
		 * onPostExecute dismisses it.
		 */
		private ProgressDialog pdEditSpace = ProgressDialog.show(ctx,
				getString(R.string.editingSpace), getString(R.string.pleaseWait), 
				true, false);
		private String spaceName;
		String spaceObj;
		String spaceLabel;
		int type;
		private EditSpaceTask(String name, String obj, String label, int type)
		{
			spaceName = name;
			spaceLabel = label;
			spaceObj = obj;
			this.type = type;
			LOG.info("Editing space");
		}
		@Override
		protected Boolean doInBackground(final String... args)
		{
			// An entered label that matches an existing one ignoring case takes the existing
			// spelling. For example, "math" becomes "Math" if "Math" is already a label, which
			// avoids near-duplicate labels.
			for (String label: labels){
				if (spaceLabel.trim().equalsIgnoreCase(label)){
					spaceLabel = label;
					break;
				}
			}
			// Each id is applied in turn: name and objective only for a single space, the label
			// for all. The type is set only when the type field has text, which never happens in
			// multi-edit.
			for(int i=0; i< editedSpacesIds.size(); i++){
				editedSpaces.add(nav.getSpaceByLocalID(Integer.parseInt(editedSpacesIds.get(i))));
				// if only one space is being edited
				if(editedSpacesIds.size() == 1){
					nav.updateSpaceNameByLocalID(Integer.parseInt(editedSpacesIds.get(i)), spaceName);
					nav.updateSpaceObjByLocalID(Integer.parseInt(editedSpacesIds.get(i)), spaceObj);
				}
					nav.updateSpaceLabelByLocalID(Integer.parseInt(editedSpacesIds.get(i)), spaceLabel);
				
				// if a space type is specified
				if (!etSpaceType.getText().toString().trim().isEmpty())
					nav.updateSpaceTypeByLocalID(Integer.parseInt(editedSpacesIds.get(i)),type);
				
				// if a new image is specified
				if (!path.isEmpty()){
					String imagePath = Environment.getExternalStorageDirectory() + "/".concat(ctx.getString(R.string.app_name)).concat("/")
							.concat(BuddyPreferences.getUserName()).concat("/").concat("SpaceImages/img")
							.concat(editedSpacesIds.get(i).trim()).concat(".png");
					File imgFile = new File(imagePath);
					if(imgFile.exists()){
						LOG.debug("deleting old space image");
						fm.deleteCertainFile(imagePath);
					}
					copySpaceImageToFileSystem(editedSpacesIds.get(i).trim());
				}
			}
			return true;
		}
		@Override
		protected void onPostExecute(final Boolean result) 
		{ 
			// After saving, "updateUI" is broadcast so listening screens reload. Sync tasks are
			// then queued only for spaces that already exist on the server.
			if (pdEditSpace != null) { 
				pdEditSpace.dismiss();
				if(result){
					Intent intent = new Intent();
	                intent.setAction("updateUI");
	                ctx.sendBroadcast(intent);
					
	                if(editMode){
	                	for (int i=0; i<editedSpaces.size(); i++){
							Space editedSpace = editedSpaces.get(i);
							// A server id that is null, empty or the literal string "null" marks a
							// space never uploaded; no sync task is queued for it.
							if (editedSpace.getServerSpaceId()!=null && !editedSpace.getServerSpaceId().isEmpty() && !editedSpace.getServerSpaceId().equals("null")){
								// if only one space is being edited
								if (editedSpacesIds.size() == 1){
									// Each change becomes its own Task, with the new value carried
									// in fileName and the current time in milliseconds as
									// priority. If ExecuteBind.mBoundService is not bound, the
									// task is dropped.
									if (!spaceName.trim().equals(editedSpace.getName().trim())){
										Task task = new Task();
										task.setType("RenameSpace");
										task.setSpaceID(String.valueOf(editedSpace.getLocalSpaceId()));
										task.setfileName(spaceName.trim());
										task.setPriority(String.valueOf(System.currentTimeMillis()));
										if (ExecuteBind.mBoundService!=null){
											ExecuteBind.mBoundService.addTask(task);
										}
									}
									if (!spaceObj.trim().equals(editedSpace.getObjective().trim())){
										Task task = new Task();
										task.setType("EditSpaceObjetive");
										task.setSpaceID(String.valueOf(editedSpace.getLocalSpaceId()));
										task.setfileName(spaceObj.trim());
										task.setPriority(String.valueOf(System.currentTimeMillis()));
										if (ExecuteBind.mBoundService!=null){
											ExecuteBind.mBoundService.addTask(task);
										}
									}
								}
								if (!spaceLabel.trim().equals(editedSpace.getSpaceLabel().trim())){
									Task task = new Task();
									task.setType("EditSpaceLabel");
									task.setSpaceID(String.valueOf(editedSpace.getLocalSpaceId()));
									task.setfileName(spaceLabel.trim());
									task.setPriority(String.valueOf(System.currentTimeMillis()));
									if (ExecuteBind.mBoundService!=null){
										ExecuteBind.mBoundService.addTask(task);
									}
								}
								// Type changes are queued only when the type field has text and
								// the chosen index differs from the stored one; the index is sent
								// as a string.
								if (!etSpaceType.getText().toString().trim().isEmpty() && type != editedSpace.getSpaceType()){
									Task task = new Task();
									task.setType("ChangeSpaceType");
									task.setSpaceID(String.valueOf(editedSpace.getLocalSpaceId()));
									task.setfileName(String.valueOf(type));
									task.setPriority(String.valueOf(System.currentTimeMillis()));
									if (ExecuteBind.mBoundService!=null){
										ExecuteBind.mBoundService.addTask(task);
									}
								}
								// Image tasks carry the tmp file path as their link. This is why
								// the edit flow does not delete that file after copying it.
								if (!path.isEmpty()){
									Task task = new Task();
									task.setType("AddSpaceImage");
									task.setSpaceID(String.valueOf(editedSpace.getLocalSpaceId()));
									task.setLink(path);
									task.setPriority(String.valueOf(System.currentTimeMillis()));
									if (ExecuteBind.mBoundService!=null){
										ExecuteBind.mBoundService.addTask(task);
									}
								}
							}
						}
	                }
					// finish runs only when result is true, which doInBackground always returns.
					finish();
				}
			}
		}
	}
	
	private class CreateSpaceTask extends AsyncTask<String, Void, Boolean>
	{
		
		/**
		 * Like the edit task, the blocking progress dialog is shown when the task is constructed.
		 */
		private ProgressDialog pdCreateSpace = ProgressDialog.show(ctx,
				getString(R.string.creatingSpace), getString(R.string.pleaseWait), 
				true, false);
			
		private String spaceName;
		private String spaceSize;
		String spaceObj;
		String spaceLabel;
		long addedSpaceLocalId;
		
		private CreateSpaceTask(String name, String size, String obj, String label)
		{
			spaceName = name;
			spaceSize = size;
			spaceLabel = label;
			spaceObj = obj;
			LOG.info("Creating space");
		}
		
		@Override
		protected Boolean doInBackground(final String... args)
		{
			// convert given label into existing label if it exists (either all upper case or all lower case)
			for (String label: labels){
				if (spaceLabel.trim().equalsIgnoreCase(label)){
					spaceLabel = label;
					break;
				}
			}

			// A new space has an empty server id and UUID and is marked new with owner permission.
			// Its parent server id is copied from the parent space, while the local parent id
			// keeps the local link.
			Space space = new Space();
			space.setServerSpaceId("");
			space.setName(spaceName);
			space.setSize(spaceSize);
			space.setParentId(nav.getSpaceByLocalID(Integer.valueOf(localParentSpaceId)).getServerSpaceId());
			space.setDownloadAutomatically("false");
			space.setSpaceTimeStamp("");
			space.setSpaceUUID("");
			space.setLocalParentSpaceId(localParentSpaceId);
			space.setSpacePermission(String.valueOf(Permissions.OWNER));
			space.setObjective(spaceObj);
			space.setSpaceLabel(spaceLabel);
			space.setFavorite(false);
			space.setShared(false);
			space.setSpaceOwner(BuddyPreferences.getUserID().trim());
			space.setSpaceOwnerUsername(BuddyPreferences.getUserName().trim());
			space.setSpaceType(spaceTypeIndex);
			space.setNewSpace(true);
			space.setDownloadContent(false);

			// addSpace returns the new local id, which names the image file img<id>.png.
			addedSpaceLocalId = nav.addSpace(space);
			LOG.debug("====added space: " + nav.getSpaceByLocalID(Integer.parseInt(String.valueOf(addedSpaceLocalId))));

			// Unlike the edit flow, creation deletes the tmp image right after copying it and
			// queues no upload task.
			if(!path.isEmpty()){
				copySpaceImageToFileSystem(String.valueOf(addedSpaceLocalId));
				boolean deleteDone = fm.deleteCertainFile(path);
				LOG.debug(String.format("delete done: %b", deleteDone));
			}

			return true;
		}
		@Override
		protected void onPostExecute(final Boolean result) 
		{ 
			if (pdCreateSpace != null) { 
				pdCreateSpace.dismiss();
				// The list refresh broadcast is followed by an analytics event whose label carries
				// the space name, and then the dialog closes.
				Intent intent = new Intent();
                intent.setAction("updateUI");
                ctx.sendBroadcast(intent);

                // Audit logs
    			EasyTracker easyTracker = EasyTracker.getInstance(ctx);
    			easyTracker.send(MapBuilder
    					.createEvent("Create Space",     // category
    							"Create Space",  		 // action
    							"SpaceName: "+spaceName, // label
    							null)           		 // value
    							.build());

				finish();
			}
		}
		
	}
	
	/**
	 * Copies the file at path to <external
	 * storage>/<app_name>/<username>/SpaceImages/img<localSpaceId>.png, creating the folder first
	 * with mkdirs. Callers invoke it only when path is non-empty, and copy errors are logged
	 * rather than thrown.
	 */
	public void copySpaceImageToFileSystem(String localSpaceId){
		String destDirectory = Environment.getExternalStorageDirectory().toString().concat("/").concat(ctx.getString(R.string.app_name)).
				concat("/").concat(BuddyPreferences.getUserName()).concat("/").concat("SpaceImages/");
		LOG.debug(String.format("FM destDirectory: %s", destDirectory));
		// source image file
		File oldF = new File(path);
		// directory holding the space images
		File newF = new File(destDirectory);
		newF.mkdirs();
		File destination = new File(Environment.getExternalStorageDirectory().toString().concat("/").concat(ctx.getString(R.string.app_name)).
				concat("/").concat(BuddyPreferences.getUserName()).concat("/").concat("SpaceImages/img").concat(localSpaceId).concat(".png"));
		try {
			fm.copyDirectory(oldF, destination);
		} catch (IOException e) {
			LOG.error("Failed to copy image to file system", e);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Logs at error level, then uses the default back behaviour, which finishes the dialog
		// without saving.
		LOG.error("onBackPressed = CreateSpaceDialog");
		super.onBackPressed();
	}

}
