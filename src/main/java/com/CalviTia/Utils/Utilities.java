/*
 * Static helpers for time-zone-aware date formatting and for reading, writing and deleting files
 * in the app's internal files folder. Three instance methods, which use no instance state, convert
 * between milliseconds, a clock string and a 0–100 progress value. The file helpers all resolve
 * fileName against context.getFilesDir(), so the same name reaches the same file in each of them.
 */
package com.CalviTia.Utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utilities {

	private final static String TAG = Utilities.class.getName();

	/**
	 * timeStamp is epoch milliseconds as decimal text; a non-numeric value throws
	 * NumberFormatException to the caller. The output uses the device's default locale and time
	 * zone.
	 */
	public static String convertTimeStampToDate(String timeStamp, String dateFormat) {
		final Logger LOG = LoggerFactory.getLogger(Utilities.class);
		LOG.trace("convertTimeStampToDate started with timeStamp " + timeStamp);
		Date date = new Date(Long.parseLong(timeStamp));
		SimpleDateFormat sfd = new SimpleDateFormat(dateFormat, Locale.getDefault());
		String formattedDate = sfd.format(date);
		LOG.trace("convertTimeStampToDate ended with formattedDate " + formattedDate);
		return formattedDate;
	}

	public static String convertGMTDateToLocalDate(String GMTDate, String GMTFormat, String newFormat)
	{
		final Logger LOG = LoggerFactory.getLogger(Utilities.class);
		LOG.trace("convertGMTDateToLocalDate started with GMTDate " + GMTDate);
		DateFormat df = new SimpleDateFormat(GMTFormat);
	    // Only the parser is set to UTC; the output formatter keeps the default zone. So "12:00"
	    // with HH:mm on a UTC+2 device becomes "14:00". A parse failure returns null.
	    df.setTimeZone(TimeZone.getTimeZone("UTC"));
	    String localDate;
	    try {		
			Date gmtDate = df.parse(GMTDate);
			SimpleDateFormat dateformat = new SimpleDateFormat(newFormat);
			localDate = dateformat.format(gmtDate);
			LOG.trace("convertGMTDateToLocalDate ended with localDate " + gmtDate);
		} catch (ParseException e) {
			localDate = null;
			LOG.error("Error parsing date: ", e);
		} 
	    
	     return localDate;
	}

	public static long getTimeZoneOffset() {
		// Get a Calendar object based on the default timezone
		Calendar mCalendar = new GregorianCalendar();
		// Get the local time zone
		TimeZone mTimeZone = mCalendar.getTimeZone();
		// The raw offset leaves out daylight saving, and the hour conversion truncates toward
		// zero: UTC+5:30 gives 5 and UTC-3:30 gives -3.
		int mGMTOffset = mTimeZone.getRawOffset();
		long mGMToffsetHours = TimeUnit.HOURS.convert(mGMTOffset, TimeUnit.MILLISECONDS);
		System.out.printf("GMT offset is %s hours", mGMToffsetHours);
		return mGMToffsetHours;
	}

	public static String readFileFromInternalMemory(Context context, String fileName)
	{
		try
		{
		    BufferedReader inputReader = new BufferedReader(new FileReader(new File(context.getFilesDir() + File.separator + fileName))); 
		    StringBuilder outputStrBuilder = new StringBuilder("");
		    String inputStr;
		    try
		    {
		        // readLine drops line endings, so a file holding lines a and b comes back as "ab".
		        // A missing or unreadable file returns "", the same as an empty file.
		        while ((inputStr = inputReader.readLine()) != null)
		        {
		            outputStrBuilder.append(inputStr);
		        }
		    }
		    finally
		    {
		        inputReader.close();
		    }
		    
		    String strVersionName = outputStrBuilder.toString();
		    Log.d(TAG, " file content :  " + strVersionName);

		    inputReader.close();
		    return strVersionName;
		}
		catch (FileNotFoundException e)
		{
		    e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Function to convert milliseconds time to Timer Format
	 * Hours:Minutes:Seconds
	 * */
	public String milliSecondsToTimer(long milliseconds){
		String finalTimerString = "";
		String secondsString = "";

		// Convert total duration into time
		int hours = (int)( milliseconds / (1000*60*60));
		// Example: 3725000 ms gives 1 h, 2 min and 5 s, shown as "1:02:05". 65000 ms gives "1:05",
		// since minutes are zero-padded only when hours are shown.
		int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
		int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
		// Add hours if there
		if(hours > 0){
			finalTimerString = hours + ":";
		}

		// Prepending 0 to seconds if it is one digit
		if(seconds < 10){
			secondsString = "0" + seconds;
		}else{
			secondsString = "" + seconds;}

		finalTimerString = finalTimerString + (hours > 0 && minutes < 10 ? "0" : "") + minutes + ":" + secondsString;

		// return timer string
		return finalTimerString;
	}

	/**
	 * Function to get Progress percentage
	 * @param currentDuration
	 * @param totalDuration
	 * */
	public int getProgressPercentage(long currentDuration, long totalDuration)
	{
		Double percentage = (double) 0;
		// Both values are cut to whole seconds first, so 30000 of 120000 ms gives 25, and 1999 ms
		// counts as 1 s. A total under 1000 ms makes totalSeconds 0; the double division then
		// gives Infinity or NaN, which intValue turns into Integer.MAX_VALUE or 0.
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);
		// calculating percentage
		percentage = (((double) currentSeconds) / totalSeconds) * 100;
		// return percentage
		return percentage.intValue();
	}

	/**
	 * Function to change progress to timer
	 * @param progress	-
	 * @param totalDuration
	 * returns current duration in milliseconds
	 * */
	public int progressToTimer(int progress, int totalDuration)
	{
		int currentDuration = 0;
		// Works in whole seconds: progress 25 of 120000 ms gives 30 s, returned as 30000 ms; any
		// sub-second part of the total is dropped.
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double)progress) / 100) * totalDuration);
		// return current duration in milliseconds
		return currentDuration * 1000;
	}

	public static void writeToFileInInternalMemory(Context context, String fileName, String data)
	{
		try
		{
			// FileWriter without an append flag replaces any existing content. Errors are only
			// printed.
			BufferedWriter inputWriter = new BufferedWriter(new FileWriter(new File(context.getFilesDir() + File.separator + fileName)));
			try
			{
				inputWriter.write(data);
			}
			finally
			{
				inputWriter.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static boolean deleteFileFromInternalMemory(Context context, String fileName)
	{
		File fileToBeDeleted = new File(context.getFilesDir() + File.separator + fileName);
		// Returns false when the file is absent or could not be removed.
		boolean isDeleted = fileToBeDeleted.delete();
		return isDeleted;
	}
}
