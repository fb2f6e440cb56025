/*
 * Static string checks: email and URL matching against Android's Patterns, plus character-range
 * tests that detect non-ASCII or Arabic text.
 */
package com.CalviTia.Utils;

import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextValidator {

    public final static boolean checkEmail(CharSequence target) {
        // matches() requires the whole input to be an address; null returns false instead of
        // throwing.
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Returns true if any char has a code above 128, Arabic or not. For example, "é" (233) gives
     * true, while plain ASCII gives false. It keeps scanning after a hit.
     */
    public static boolean containsArabic(String str) {
        boolean containsArabic = false;
        int codepoint;

        for (int i = 0; i < str.length(); i++) {
            // any character above the ASCII range counts
            codepoint = str.charAt(i);

            if (codepoint > 128) {
            	containsArabic = true;
            }
        }

        return containsArabic;
    }
    
    public static boolean isValidUrl(String urlStr)
    {
		Pattern p = Patterns.WEB_URL;
		Matcher m = p.matcher(urlStr);
		if(m.matches()) {
		   return true;
		} else {
			return false;
		}
    }
    
    public static boolean containsArabicLetters(String text)
    {
    	// Tests only the first non-blank character against the Arabic and Arabic Supplement blocks
    	// and parts of the two Arabic presentation-forms blocks; blank or empty text gives false.
    	if (text.trim().length()>0) {
    	    char character = text.trim().charAt(0);
    	    return (character >= '\u0600' && character <= '\u06ff')
    	           || (character >= '\u0750' && character <= '\u077f')
    	           || (character >= '\ufb50' && character <= '\ufc3f')
    	           || (character >= '\ufe70' && character <= '\ufefc');
        }

    	return false;
    }
    
    public static boolean isArabic(String text) {
        boolean isArabic = false;
        String trimmed = text.trim();
        // Uses the same ranges as containsArabicLetters but checks every character and stops at
        // the first hit, so "abc ب" gives true where containsArabicLetters gives false.
        for (int i = 0; i < trimmed.length(); i++) {
            char character = trimmed.charAt(i);
            if ((character >= '\u0600' && character <= '\u06ff')) {
                isArabic = true;
                break;
            } else if ((character >= '\u0750' && character <= '\u077f')) {
                isArabic = true;
                break;
            } else if ((character >= '\ufb50' && character <= '\ufc3f')) {
                isArabic = true;
                break;
            } else if ((character >= '\ufe70' && character <= '\ufefc')) {
                isArabic = true;
                break;
            }
        }

        return isArabic;
    }

}
