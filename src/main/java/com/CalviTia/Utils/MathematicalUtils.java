/*
 * Builds an HTML page that renders one line of text followed by one equation using the bundled
 * jqMath assets. finalTextEquation splits the input on "::" and takes the text from the first part
 * and the equation from the first <eq>…</eq> body of the second part. It joins them into one TeX
 * string, and replace puts a backslash before each resource symbol. doubleEscapeTeX then makes the
 * string fit in a single-quoted JavaScript literal.
 */
package com.CalviTia.Utils;

import android.content.Context;
import android.util.Log;

import com.CalviTia.Entities.EquationModel;
import com.CalviTia.buddy.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MathematicalUtils {
    Context ctx;
    /**
     * Rebuilt on every finalTextEquation call, so it holds at most one "txt" and one "eq" entry
     * from the latest input.
     */
    public ArrayList<EquationModel> equationModels = new ArrayList<>();
    List<String> symboles;
    Pattern patternEQuation = Pattern.compile("<eq>(.+?)</eq>");
    String path = "file:///android_asset/mathscribe/";
    
    public MathematicalUtils(Context ctx) {
        this.ctx = ctx;
        symboles = Arrays.asList(ctx.getResources().getStringArray(R.array.symb));
    }
    
    private String replace(String equation) {
        
        // Each symbol is matched as a whole word and gets a backslash before it.
        for (int i = 0; i < symboles.size(); i++) {
            // The lookarounds reject a neighbouring letter or a preceding backslash, so "ov" in
            // "love" or "\ov" stays as is.
            equation=equation.replaceAll("(?<![A-Za-z\\\\])"+Pattern.quote(symboles.get(i))+"(?![A-Za-z])",Matcher.quoteReplacement("\\"+symboles.get(i)));
            
        }
        
        return equation.replaceAll("(?<![A-Za-z\\\\])ov(?![A-Za-z])",Matcher.quoteReplacement("\\ov"));
    }
    
    /**
     * Drops newlines, doubles backslashes and prefixes apostrophes with one, e.g. "\frac" becomes
     * "\\frac" and "it's" becomes "it\'s".
     */
    private String doubleEscapeTeX(String s) {
        String t = "";
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\'') t = t + "\\";
            if (s.charAt(i) != '\n') t = t + s.charAt(i);
            if (s.charAt(i) == '\\') t = t + "\\";
        }
        return t;
    }
    
    public String finalTextEquation(String AllString) {
        equationModels = new ArrayList<>();
        // split drops trailing empty parts, so "abc::" gives one element; three or more parts add
        // no model and the page shows an empty expression.
        List<String> myList = new ArrayList<>(Arrays.asList(AllString.split("::")));
        if (myList.size() > 0) {
            if (myList.size() == 1) {
                equationModels.add(new EquationModel("txt", myList.get(0)));
            } else if (myList.size() == 2) {
                equationModels.add(new EquationModel("txt", myList.get(0)));
                Matcher matcherEQ = patternEQuation.matcher((myList.get(1)));
                if (matcherEQ.find()) {
                    if (!matcherEQ.group(1).isEmpty() && matcherEQ.group(1) != null) {
                        Log.d("finalTxt", " eq : " + matcherEQ.group(1));
                        equationModels.add(new EquationModel("eq", matcherEQ.group(1)));
                    }
                    
                    
                }
            }
            
            
        }
        String finalText = "";
        for (int i = 0; i < equationModels.size(); i++) {
            Log.d("ArrayListData", "String : " + equationModels.get(i).getmString() + "  type :  " + equationModels.get(i).getmType());
            // The text entry always comes first, so assigning here and appending below gives the
            // wrapped text followed by the equation.
            if (equationModels.get(i).getmType().equals("txt")) {
                finalText = "\\text\"" + equationModels.get(i).getmString() + "\"";
            }
            if (equationModels.get(i).getmType().equals("eq")) {
                finalText = finalText + equationModels.get(i).getmString();
                
            }
            
        }
        String js = "<html><head>" + "<link rel='stylesheet' href='" + path + "jqmath-0.4.3.css'>" +
                "<script src='" + path + "jquery-1.4.3.min.js'></script>" +
                "<script src='" + path + "jqmath-etc-0.4.3.min.js'></script>" +
                "</head><body bgcolor=\"#ebfaff\">" +
                "<script>" +
                "var s = '$$" + doubleEscapeTeX(replace(finalText)) + "$$';" +
                "M.parseMath(s);" +
                "document.write(s);" +
                "</script></body>";
        return js;
    }
}
