/*
 * Runs an on-screen KeyboardView inside the host activity in place of the system soft keyboard,
 * and turns its key codes into edits of whichever EditText has focus. The constructor binds the
 * view, loads the first layout and keeps the system input method hidden. registerEditText then
 * wires a field and a toggle button: the button shows or hides the board, while clicks, long
 * clicks and focus changes on the field hide it. Key presses reach onKey, which reads the focused
 * view from the activity window, so edits go to the field that has focus now rather than a stored
 * one.
 */
package com.CalviTia.Utils;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.CalviTia.buddy.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomKeyboard{

	private KeyboardView mKeyboardView;
	private Activity mHostActivity;
	
	

	/**
	 * Only onKey does work; the press, release, swipe and text callbacks are empty. A code that
	 * matches none of the constants below is typed as a single character.
	 */
	private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
		
		 
		
		// The two negative codes equal the framework's delete and cancel codes, while the 55000
		// and 999990 ranges are custom, so a key in the layout XML must carry exactly these values
		// for onKey to recognise it.
		public static final int CodeDelete   = -5; // Keyboard.KEYCODE_DELETE
		public static final int CodeCancel   = -3; // Keyboard.KEYCODE_CANCEL
		public static final int CodePrev     = 55000;
		public static final int CodeAllLeft  = 55001;
		public static final int CodeLeft     = 55002;
		public static final int CodeRight    = 55003;
		public static final int CodeAllRight = 55004;
		public static final int CodeNext     = 55005;
		public static final int CodeClear    = 55006;
		public static final int CodeSin		 = 999990;
		public static final int CodeCos		 = 999991;
		public static final int CodeTan		 = 999992;
		public static final int CodeLn		 = 999993;
		public static final int CodeLim		 = 999994;
		public static final int CodeLog		 = 999995;
		public static final int CodeSinh             = 9999900;
		public static final int CodeCosh             = 9999911;
		public static final int CodeTanh             = 9999922;
		public static final int CodeShift	 = 999999; 



		// 0 = normal keyboard, 1 = caps keyboard
		public int CurrentView = 0;
		
		// Text inserted by the function keys; every one except lim ends with an open parenthesis,
		// so the user types the argument next.
		public static final String ValueOfSin  = "sin(";
		public static final String ValueOfCos  = "cos(";
		public static final String ValueOfTan  = "tan(";
		public static final String ValueOfLn   = "ln(";
		public static final String ValueOfLim  = "lim";
		public static final String ValueOfLog  = "log(";
		public static final String ValueOfSinh = "sinh(";
		public static final String ValueOfCosh = "cosh(";
		public static final String ValueOfTanh = "tanh(";
		
		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			View focusCurrent = mHostActivity.getWindow().getCurrentFocus();
	        
	        // The class is compared exactly, so only a plain EditText is edited; a subclass
	        // instance or any other focused view makes every key, including cancel, do nothing.
	        if (focusCurrent != null && focusCurrent.getClass() == EditText.class) {
	            EditText edittext = (EditText) focusCurrent;
	            Editable editable = edittext.getText();
	            // Text is inserted at the selection start, so with a range selected the new text
	            // goes in before it and the selected text stays.
	            int start = edittext.getSelectionStart();

	            switch (primaryCode) {
	            case CodeCancel:
	            	hideCustomKeyboard();
	                break; 
	            case CodeDelete:
	                // Removes the character before the cursor: with the cursor at 3 in "abcd",
	                // delete(2, 3) removes "c". At position 0 nothing happens.
	                if (editable != null && start > 0)
	                    editable.delete(start - 1, start);
	                break;
	            case CodeClear:
	                if (editable != null)
	                    editable.clear();
	                break;
	            /* ** Moves the cursor one character to the left */
	            case CodeLeft:
	                if (start > 0)
	                    edittext.setSelection(start - 1);
	                break;
	            /* ** Moves the cursor one character to the right */
	            case CodeRight:
	                // The cursor can move up to length(), the slot after the last character, but
	                // not past it.
	                if (start < edittext.length())
	                    edittext.setSelection(start + 1);
	                break;
	            case CodeAllLeft:
	                edittext.setSelection(0);
	                break;
	            case CodeAllRight:
	                edittext.setSelection(edittext.length());
	                break;
	            /* *** Navigates to the previous field *** */
	            case CodePrev:
	                // focusSearch returns null at the start of the focus order, and then nothing
	                // happens; otherwise the focus change fires the listener from
	                // registerEditText, which hides the board if it is visible.
	                View focusNew= edittext.focusSearch(View.FOCUS_BACKWARD);
	                if(null != focusNew)
	                focusNew.requestFocus();
	                break;
	            /* *** Navigates to the next field *** */
	            case CodeNext:
	                View focusNew2= edittext.focusSearch(View.FOCUS_FORWARD);
	                if(null != focusNew2)
	                focusNew2.requestFocus();
	                break;
				case CodeSin:
					editable.insert(start, ValueOfSin);
					break;
				case CodeCos:
					editable.insert(start, ValueOfCos);
					break;
				case CodeTan:
					editable.insert(start, ValueOfTan);
					break;
				case CodeLn:
					editable.insert(start, ValueOfLn);
					break;
				case CodeLim:
					editable.insert(start, ValueOfLim);
					break;
				case CodeLog:
					editable.insert(start, ValueOfLog);
					break;
				case CodeShift:

					// CurrentView starts at 0 whatever layout the constructor loaded, so the first
					// shift loads caps_kb and sets 1, and the next loads normal_kb and sets 0
					// again. A new Keyboard is parsed from XML on each press.
					switch (CurrentView) {
					case 0:

						CurrentView = 1;
						mKeyboardView.setKeyboard(new Keyboard(mHostActivity, R.xml.caps_kb));
						break;
					case 1:
						CurrentView = 0;
						mKeyboardView.setKeyboard(new Keyboard(mHostActivity, R.xml.normal_kb));
						break;
					default:
						break;
					}
					break;
					
				case CodeSinh:
					editable.insert(start, ValueOfSinh);
					break;
					
				case CodeCosh:
					editable.insert(start, ValueOfCosh);
					break;
					
				case CodeTanh:
					editable.insert(start, ValueOfTanh);
					break;

				default:
	                // The code is typed as the character with that value, e.g. 97 inserts "a"; the
	                // char cast keeps only the low 16 bits.
	                editable.insert(start, Character.toString((char) primaryCode));
	                break;
	            }
	            
	           
	        }
			
		}

		
		@Override
		public void onPress(int primaryCode) {
		}
			
		
		
		

		@Override
		public void onRelease(int primaryCode) {
		}
		
		@Override
		public void swipeDown() {

		}
		
		@Override
		public void swipeUp() {

		}

		@Override
		public void swipeRight() {

		}

		@Override
		public void swipeLeft() {

		}

		@Override
		public void onText(CharSequence text) {
		}

		
	};

	/**
	 * viewid must name a KeyboardView in the host's current layout and layoutid a keyboard XML
	 * resource; the key listener is attached here, and setPreviewEnabled(false) turns off the
	 * popup that magnifies a pressed key.
	 */
	public CustomKeyboard(Activity host, int viewid, int layoutid) {
		mHostActivity= host;
		mKeyboardView= (KeyboardView)mHostActivity.findViewById(viewid);
		mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutid));
		mKeyboardView.setPreviewEnabled(false);
		mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
		
		
		// Keeps the system soft keyboard hidden for this window, so it does not open over the
		// custom board when a field gains focus.
		host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		
		
				
		
		// If the layout declares the view visible it starts hidden, so the board appears only
		// through showCustomKeyboard.
		if (isCustomKeyboardVisible()) hideCustomKeyboard() ;
	}

	public boolean isCustomKeyboardVisible() {
		return mKeyboardView.getVisibility() == View.VISIBLE;
	}

	

	/**
	 * v supplies the window token used to dismiss the system input method; when v is null, the
	 * keyboard view's own token is used.
	 */
	public void showCustomKeyboard( View v ) {
		
		mKeyboardView.setVisibility(View.VISIBLE);
		mKeyboardView.setEnabled(true);
		Log.d("CustomKeyboard", "display custom keyboard "+ mKeyboardView.getVisibility());
		if( v!=null )
		((InputMethodManager) mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
		else
		((InputMethodManager) mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mKeyboardView.getWindowToken(), 0);              
	}

	public void hideCustomKeyboard() {
		mKeyboardView.setVisibility(View.GONE);
		// Disabling it as well as hiding it stops the view from taking touches while it is gone.
		mKeyboardView.setEnabled(false);
		Log.d("CustomKeyboard", "hide custom keyboard");
	}

	
	/**
	 * Each call replaces the click, focus, long-click and button listeners already set on these
	 * views.
	 */
	public void registerEditText(final EditText edittext, final ImageButton showKeyBoardButton) {
		
		edittext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				Log.d("CustomKeyboard", "editTextClick, board visibility = " + isCustomKeyboardVisible());
				
				// Hide custom keyboard on edit text click.
			     if (isCustomKeyboardVisible()) hideCustomKeyboard();
			}
		});
		
		// Fires on both gaining and losing focus, so any focus move into or out of the field hides
		// the board.
		edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				 if (isCustomKeyboardVisible()) hideCustomKeyboard() ;
			}
		});

		edittext.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View arg0) {
				 if (isCustomKeyboardVisible()) hideCustomKeyboard() ;
				// Returning false leaves the long click unconsumed, so the field's own long-press
				// handling, such as text selection, still runs.
				return false;
			}
			
		});
		
		

		

		showKeyBoardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.d("CustomKeyboard", "showKeyboardButton on click listener");
				
				// The pattern needs at least one character between the tags, so the block appended
				// below, which holds a space, matches on later clicks and is not appended twice.
				Pattern patternEQuation = Pattern.compile("<eq>(.+?)</eq>");
				Matcher matcherEQ = patternEQuation.matcher(edittext.getText().toString());
				
				int start = edittext.getText().length();
				
				// Append an empty equation block and place the cursor inside it
				if( !matcherEQ.find() ){
					
				edittext.getText().toString();
					
				edittext.setSelection(start);
				edittext.append(" ::<eq> </eq>");
				// For "abc" (length 3), appending the 13-character block gives length 16; 16 - 5 =
				// 11 puts the cursor after the space, just before "</eq>".
				edittext.setSelection(edittext.getText().length()-5);
				}
				
				Log.d("CustomKeyboard", "showKeyboardClickListener, b4 checking visibility");
				
				
				Log.d("CustomKeyboard", "showKeyboardClickListener, visibility = " + isCustomKeyboardVisible());
				// Each button press toggles the board, and the block above is appended whether it
				// ends up shown or hidden.
				if (!isCustomKeyboardVisible()) {
					showCustomKeyboard(edittext);
				} else {
					hideCustomKeyboard();
				}

				
				
				
			}
		});
		
		// Disable spell check
		edittext.setInputType(edittext.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	
	

	

}
