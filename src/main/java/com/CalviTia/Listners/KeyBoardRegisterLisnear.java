package com.CalviTia.Listners;

import android.widget.EditText;
import android.widget.ImageButton;

public interface KeyBoardRegisterLisnear {

	/**
	 * 
	 *register new Edit text(its show and hide keyboard)
	 * */
	
	public void registerEditText(EditText editText,ImageButton keyboardButton);
	
}
