/*
 * Keeps three clocks in static fields shared by every instance: a network clock and a server clock
 * loaded from BuddyPreferences, and a user clock taken from the device time. Each clock also has
 * day-of-week, hour, minute and millisecond snapshots read in GMT. The netCalendar,
 * mintCloudCalender and userCalendar methods seed the clocks. The calibration methods pass one
 * millisecond offset through updateCalendars, which advances all three clocks and writes the
 * network and server values back to preferences. The snapshots are only as fresh as the last seed,
 * update or setter call that touched them.
 */
package com.CalviTia.Utils;

import android.annotation.SuppressLint;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Time;

import com.CalviTia.buddy.AppAktvtyStatus;

import java.util.Calendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MintTimeUtils {
    final static Logger LOG = LoggerFactory.getLogger(MintTimeUtils.class);

    /**
     * Static and handed out by reference from getInternetCalendar, so a caller that changes the
     * returned object changes this shared clock.
     */
    private static Calendar internetCalendar =
            Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    private static Calendar mintCloudCalendar =
            Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    private static Calendar userCalendar =
            Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    private static Calendar tempCal =
            Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    /**
     * When true, updateUserCalender replaces the user clock with a clone of the server or network
     * clock; only setCalibrate changes it.
     */
    private static boolean calibrate = false;
    /**
     * daysShiftCalibration sets calibrate_DAY; the hour and minute values change only through
     * their setters.
     */
    private static int calibrate_DAY = 0,calibrate_HOUR = 0,calibrate_MINUTE = 0;

    /**
     * DAY_OF_WEEK snapshots use Calendar numbering, 1 for Sunday through 7 for Saturday, and stay
     * 0 until a seed or update runs.
     */
    private static int net_todayIs,net_HOUR_OF_DAY,net_MINUTE;
    private static long net_Calendar_InMillis;
    private static int mintCloud_todayIs,mintCloud_HOUR_OF_DAY,mintCloud_MINUTE;
    private static long mintCloud_Calendar_InMillis;
    private static int user_todayIs,user_HOUR_OF_DAY,user_MINUTE;
    private static long user_Calendar_InMillis;

    /**
     * Refreshed only by setTempCal, not by any of the update paths.
     */
    private static int tempCal_todayIs,tempCal_HOUR_OF_DAY,tempCal_MINUTE;
    private static long tempCal_Calendar_InMillis;


    /** netCalendar...
     * This function will get netCalendar_in_Millis from preference and Set Netcalendar...
     * also this function set as global variable for later usage...
     */
    public void netCalendar(){
        internetCalendar.setTimeInMillis(BuddyPreferences.getNetCalMills());
        // Changing the zone keeps the instant and only makes the field reads below come out in
        // GMT, e.g. 0 millis reads as Thursday (5), hour 0, minute 0.
        internetCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        setNet_todayIs        (internetCalendar.get(Calendar.DAY_OF_WEEK));
        setNet_HOUR_OF_DAY    (internetCalendar.get(Calendar.HOUR_OF_DAY));
        setNet_MINUTE         (internetCalendar.get(Calendar.MINUTE));
        setNet_Calendar_InMillis(internetCalendar.getTimeInMillis());
        setInternetCalendar(internetCalendar);
    }

    /**
     * The offset is added to the value stored in preferences, not to the calendar's current
     * millis, and the sum is saved back. So repeated calls accumulate, e.g. a stored 1,000,000
     * plus 60,000 saves 1,060,000.
     */
    private void updateInternetCalendar(long Milliseconds){
        if (internetCalendar.getTimeInMillis()!=0 || internetCalendar != null){
            long newMillis = BuddyPreferences.getNetCalMills() + Milliseconds;
            internetCalendar.setTimeInMillis(newMillis);
            if (!internetCalendar.getTimeZone().equals(TimeZone.getTimeZone("GMT")))
                internetCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));

            BuddyPreferences.setNetCalMills(newMillis);
            setNet_todayIs        (internetCalendar.get(Calendar.DAY_OF_WEEK));
            setNet_HOUR_OF_DAY    (internetCalendar.get(Calendar.HOUR_OF_DAY));
            setNet_MINUTE         (internetCalendar.get(Calendar.MINUTE));
            setNet_Calendar_InMillis(internetCalendar.getTimeInMillis());
            setInternetCalendar(internetCalendar);
        }
    }

    /** mintCloudCalender...
     * This function will get mintCloudCalender_in_Millis from preference and Set mintCloudCalender...
     * also this function set as global variable for later usage...
     */
    public void mintCloudCalender(){
        mintCloudCalendar.setTimeInMillis(BuddyPreferences.getServerUTC());
        mintCloudCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        setMintCloud_todayIs        (mintCloudCalendar.get(Calendar.DAY_OF_WEEK));
        setMintCloud_HOUR_OF_DAY    (mintCloudCalendar.get(Calendar.HOUR_OF_DAY));
        setMintCloud_MINUTE         (mintCloudCalendar.get(Calendar.MINUTE));
        setMintCloud_Calendar_InMillis(mintCloudCalendar.getTimeInMillis());
        setMintCloudCalendar(mintCloudCalendar);
    }

    /**
     * The cap below limits only positive offsets, so a negative offset passes through unchanged.
     * For a 300,000 ms offset, the network clock gains 300,000 but this clock gains just 60,000.
     */
    private void updateMintCloudCalender(long Milliseconds){
        if (mintCloudCalendar.getTimeInMillis()!=0 || mintCloudCalendar != null) {
            long newMillis = BuddyPreferences.getServerUTC() + Milliseconds;
            // never advance the server clock by more than one minute per update
            if (newMillis > BuddyPreferences.getServerUTC() + 60000L)
                newMillis = BuddyPreferences.getServerUTC() + 60000L;
            mintCloudCalendar.setTimeInMillis(newMillis);
            if (!mintCloudCalendar.getTimeZone().equals(TimeZone.getTimeZone("GMT")))
                mintCloudCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            BuddyPreferences.setServerUTC(newMillis);
            setMintCloud_todayIs        (mintCloudCalendar.get(Calendar.DAY_OF_WEEK));
            setMintCloud_HOUR_OF_DAY    (mintCloudCalendar.get(Calendar.HOUR_OF_DAY));
            setMintCloud_MINUTE         (mintCloudCalendar.get(Calendar.MINUTE));
            setMintCloud_Calendar_InMillis(mintCloudCalendar.getTimeInMillis());
            setMintCloudCalendar(mintCloudCalendar);
        }
    }

    /**
     * Seeds from the device clock rather than preferences and saves nothing.
     */
    public void userCalendar(){
        userCalendar.setTimeInMillis(System.currentTimeMillis());
        userCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        setUser_todayIs        (userCalendar.get(Calendar.DAY_OF_WEEK));
        setUser_HOUR_OF_DAY    (userCalendar.get(Calendar.HOUR_OF_DAY));
        setUser_MINUTE         (userCalendar.get(Calendar.MINUTE));
        setUser_Calendar_InMillis(userCalendar.getTimeInMillis());
        setUserCalendar(userCalendar);
    }

    /**
     * The new time is the current device time plus the offset, not the previous user value. After
     * addOneMinuteToCalenders the user clock therefore reads one minute past device time.
     */
    private void updateUserCalender(long Milliseconds){
        if (userCalendar.getTimeInMillis()!=0 || userCalendar == null) {
            long newMillis = System.currentTimeMillis() + Milliseconds;
            userCalendar.setTimeInMillis(newMillis);
            if (!userCalendar.getTimeZone().equals(TimeZone.getTimeZone("GMT")))
                userCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));

            // From here userCalendar is a copy of the chosen calendar, so later calls that set
            // the user time leave that clock alone. A tie between the two daily-update
            // times goes to the server calendar.
            if (calibrate) {
                if (BuddyPreferences.getServerUTC_Latest_DailyUpdate() > BuddyPreferences.getNetUTC_Latest_DailyUpdate()) {
                    setUserCalendar((Calendar) mintCloudCalendar.clone());
                } else if (BuddyPreferences.getServerUTC_Latest_DailyUpdate() < BuddyPreferences.getNetUTC_Latest_DailyUpdate()) {
                    setUserCalendar((Calendar) internetCalendar.clone());
                } else if (BuddyPreferences.getServerUTC_Latest_DailyUpdate() == BuddyPreferences.getNetUTC_Latest_DailyUpdate()) {
                    setUserCalendar((Calendar) mintCloudCalendar.clone());
                }
            }
            // These reads use whatever userCalendar now points to, so with calibrate on, the
            // cloned clock's time replaces the device-based value set above.
            setUser_todayIs        (userCalendar.get(Calendar.DAY_OF_WEEK));
            setUser_HOUR_OF_DAY    (userCalendar.get(Calendar.HOUR_OF_DAY));
            setUser_MINUTE         (userCalendar.get(Calendar.MINUTE));
            setUser_Calendar_InMillis(userCalendar.getTimeInMillis());
            // Only this update path writes the user time to preferences; userCalendar and
            // setUserCalendar do not.
            BuddyPreferences.setUserCalendar(getUser_Calendar_InMillis());
            setUserCalendar(userCalendar);
        }
    }

    /**
     * The user clock is updated last, so a calibrate clone copies network and server clocks
     * already advanced by this same offset.
     */
    private void updateCalendars(long millis){
        updateInternetCalendar(millis);
        updateMintCloudCalender(millis);
        updateUserCalender(millis);
    }

    /**
     * Each call adds 60,000 to the stored network time and at most 60,000 to the server time, and
     * sets the user clock to device time plus 60,000.
     */
    public void addOneMinuteToCalenders(){
        updateCalendars(60000L);
    }

    /**
     * The offset is boot time minus shutdown time, e.g. shutdown 1,000,000 and boot 1,600,000 add
     * 600,000 to the network clock. The server clock gains only its 60,000 cap, and the user clock
     * becomes device time plus 600,000.
     */
    public void rebootCalibration(){
        long time_boot     = BuddyPreferences.getTime_Device_Boot();
        long time_shut     = BuddyPreferences.getTime_Device_Shutdown();
        long time_diff    =    time_boot-time_shut;
        updateCalendars(time_diff);
    }

    /**
     * Moves the stored network time up to the device clock, e.g. device 5,000,000 and stored
     * 4,700,000 give 300,000. A device clock at or behind the stored value changes nothing.
     */
    public void mintRestartCalibration(){
        long currentTime = System.currentTimeMillis();
        long latestTime  = BuddyPreferences.getNetCalMills();
        long time_diff   =     currentTime-latestTime;
        if (time_diff > 0){
                updateCalendars(time_diff);
        }
    }

    public void daysShiftCalibration(){
        // Differences of the day snapshots, e.g. network Tuesday (3) and user Thursday (5) give
        // -2.
        setCalibrate_DAY(getNet_todayIs() - getUser_todayIs());
        int days_Diff = getNet_todayIs() - getUser_todayIs();
        if (days_Diff>0){
            userCalendar.set(Calendar.DAY_OF_WEEK,-days_Diff);
        }if (days_Diff <0){
            userCalendar.set(Calendar.DAY_OF_WEEK,days_Diff);
        }
        setUser_todayIs        (userCalendar.get(Calendar.DAY_OF_WEEK));
        // A zero offset reloads the network and server clocks from preferences unchanged and
        // refreshes their snapshots.
        updateCalendars(0L);
    }

    /**
     * Returns the device's current zone id, unlike the GMT calendars above.
     */
    public String getUserCurrentTimeZone(){
        String currentTimeZone ;
        currentTimeZone=Time.getCurrentTimezone();
        return currentTimeZone;
    }

    public int compareCalenders(Calendar calendar1,Calendar calendar2){
        // 3 lies outside compareTo's -1, 0 and 1, so callers can tell that compareTo threw, e.g.
        // on a null calendar.
        int comparisonResult=3;
        try{
            comparisonResult= calendar1.compareTo(calendar2);
        }catch(Exception x){
            LOG.error("compareCalenders compareTo Exception ERROR");
            LOG.error("compareCalenders Exception ERROR Cause : "+x.getCause());
            LOG.error("compareCalenders Exception ERROR Message : "+x.getMessage());

            LOG.error("compareCalenders compareTo Exception ERROR"+x);
        }
        // comparisonResult value 0 both Calendars are equal...
        // comparisonResult value -1 first Calendar is less than second one...
        // comparisonResult value 1 first Calendar is greater than second one...
        return comparisonResult;
    }

    /**
     * Maps Calendar DAY_OF_WEEK numbers to names; values outside 1 to 7 return "Invalid day
     * Entry".
     */
    public String TodayIs(int day){
        String dayIS = "Invalid day Entry";
        if (day > 0 && day <=7){
            switch (day){
                case 1:
                    dayIS = "SUNDAY";
                    break;
                case 2:
                    dayIS = "MONDAY";
                    break;
                case 3:
                    dayIS = "TUESDAY";
                    break;
                case 4:
                    dayIS ="WEDNESDAY";
                    break;
                case 5:
                    dayIS = "THURSDAY";
                    break;
                case 6:
                    dayIS ="FRIDAY";
                    break;
                case 7:
                    dayIS = "SATURDAY";
                    break;
            }
        }
        return dayIS;
    }

    /**
     * API 17 and later read Settings.Global, and older releases read Settings.System. An unset
     * value defaults to 0 and gives false, and both need the context from AppAktvtyStatus.
     */
    @SuppressLint("InlinedApi")
    public boolean isAutoTimeEnabled(){
        boolean autotime = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            if (Settings.Global.getInt(AppAktvtyStatus.getMintAppContext().getContentResolver(), Settings.Global.AUTO_TIME, 0) > 0)
                autotime = true;
            else
                autotime = false;

        } else {

            if (Settings.System.getInt(AppAktvtyStatus.getMintAppContext().getContentResolver(), Settings.System.AUTO_TIME, 0) > 0)
                autotime = true;
            else
                autotime = false;

        }
        return autotime;
    }

    /**
     * Follows the same API split and 0 default as isAutoTimeEnabled, for the automatic zone
     * setting.
     */
    @SuppressLint("InlinedApi")
    public boolean isAutoTimeZoneEnabled(){
        boolean isautoTimeZone = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            if (Settings.Global.getInt(AppAktvtyStatus.getMintAppContext().getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0) > 0)
                isautoTimeZone = true;
            else
                isautoTimeZone = false;

        } else {

            if (Settings.System.getInt(AppAktvtyStatus.getMintAppContext().getContentResolver(), Settings.System.AUTO_TIME_ZONE, 0) > 0)
                isautoTimeZone = true;
            else
                isautoTimeZone = false;
        }

        return isautoTimeZone;
    }

    public static Calendar getInternetCalendar() {
        if (!internetCalendar.getTimeZone().equals(TimeZone.getTimeZone("GMT")))
            internetCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        return internetCalendar;
    }

    /**
     * Stores the caller's object itself and forces it to GMT. Unlike setUserCalendar, it leaves
     * the net snapshot fields as they are.
     */
    public static void setInternetCalendar(Calendar internetCalendar) {
        if (!internetCalendar.getTimeZone().equals(TimeZone.getTimeZone("GMT")))
            internetCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        MintTimeUtils.internetCalendar = internetCalendar;
    }

    public static int getNet_todayIs() {
        return net_todayIs;
    }

    public static void setNet_todayIs(int net_todayIs) {
        MintTimeUtils.net_todayIs = net_todayIs;
    }

    public static int getNet_HOUR_OF_DAY() {
        return net_HOUR_OF_DAY;
    }

    public static void setNet_HOUR_OF_DAY(int net_HOUR_OF_DAY) {
        MintTimeUtils.net_HOUR_OF_DAY = net_HOUR_OF_DAY;
    }

    public static int getNet_MINUTE() {
        return net_MINUTE;
    }

    public static void setNet_MINUTE(int net_MINUTE) {
        MintTimeUtils.net_MINUTE = net_MINUTE;
    }

    public static long getNet_Calendar_InMillis() {
        return net_Calendar_InMillis;
    }

    public static void setNet_Calendar_InMillis(long net_Calendar_InMillis) {
        MintTimeUtils.net_Calendar_InMillis = net_Calendar_InMillis;
    }

    public static Calendar getMintCloudCalendar() {
        if (!mintCloudCalendar.getTimeZone().equals(TimeZone.getTimeZone("GMT")))
            mintCloudCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        return mintCloudCalendar;
    }

    /**
     * Like setInternetCalendar, it keeps the reference and leaves the server snapshots untouched.
     */
    public static void setMintCloudCalendar(Calendar mintCloudCalendar) {
        if (!mintCloudCalendar.getTimeZone().equals(TimeZone.getTimeZone("GMT")))
            mintCloudCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        MintTimeUtils.mintCloudCalendar = mintCloudCalendar;
    }

    public static int getMintCloud_todayIs() {
        return mintCloud_todayIs;
    }

    public static void setMintCloud_todayIs(int mintCloud_todayIs) {
        MintTimeUtils.mintCloud_todayIs = mintCloud_todayIs;
    }

    public static int getMintCloud_HOUR_OF_DAY() {
        return mintCloud_HOUR_OF_DAY;
    }

    public static void setMintCloud_HOUR_OF_DAY(int mintCloud_HOUR_OF_DAY) {
        MintTimeUtils.mintCloud_HOUR_OF_DAY = mintCloud_HOUR_OF_DAY;
    }

    public static int getMintCloud_MINUTE() {
        return mintCloud_MINUTE;
    }

    public static void setMintCloud_MINUTE(int mintCloud_MINUTE) {
        MintTimeUtils.mintCloud_MINUTE = mintCloud_MINUTE;
    }

    public static long getMintCloud_Calendar_InMillis() {
        return mintCloud_Calendar_InMillis;
    }

    public static void setMintCloud_Calendar_InMillis(long mintCloud_Calendar_InMillis) {
        MintTimeUtils.mintCloud_Calendar_InMillis = mintCloud_Calendar_InMillis;
    }

    public static Calendar getUserCalendar() {
        if (!userCalendar.getTimeZone().equals(TimeZone.getTimeZone("GMT")))
            userCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        return userCalendar;
    }

    /**
     * Also refreshes all four user snapshots, which keeps them in step when updateUserCalender
     * swaps in a cloned clock.
     */
    public static void setUserCalendar(Calendar userCalendar) {
        if (!userCalendar.getTimeZone().equals(TimeZone.getTimeZone("GMT")))
            userCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        MintTimeUtils.userCalendar = userCalendar;
        setUser_todayIs        (userCalendar.get(Calendar.DAY_OF_WEEK));
        setUser_HOUR_OF_DAY    (userCalendar.get(Calendar.HOUR_OF_DAY));
        setUser_MINUTE         (userCalendar.get(Calendar.MINUTE));
        setUser_Calendar_InMillis(userCalendar.getTimeInMillis());
    }

    public static int getUser_todayIs() {
        return user_todayIs;
    }

    public static void setUser_todayIs(int user_todayIs) {
        MintTimeUtils.user_todayIs = user_todayIs;
    }

    public static int getUser_HOUR_OF_DAY() {
        return user_HOUR_OF_DAY;
    }

    public static void setUser_HOUR_OF_DAY(int user_HOUR_OF_DAY) {
        MintTimeUtils.user_HOUR_OF_DAY = user_HOUR_OF_DAY;
    }

    public static int getUser_MINUTE() {
        return user_MINUTE;
    }

    public static void setUser_MINUTE(int user_MINUTE) {
        MintTimeUtils.user_MINUTE = user_MINUTE;
    }

    public static long getUser_Calendar_InMillis() {
        return user_Calendar_InMillis;
    }

    public static void setUser_Calendar_InMillis(long user_Calendar_InMillis) {
        MintTimeUtils.user_Calendar_InMillis = user_Calendar_InMillis;
    }

    public static Calendar getTempCal() {
        if (!tempCal.getTimeZone().equals(TimeZone.getTimeZone("GMT")))
            tempCal.setTimeZone(TimeZone.getTimeZone("GMT"));
        return tempCal;
    }

    /**
     * Forces the given calendar to GMT, keeps that object as tempCal and refreshes the four temp
     * snapshots from it.
     */
    public static void setTempCal(Calendar cal) {
        if (!cal.getTimeZone().equals(TimeZone.getTimeZone("GMT")))
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        tempCal = cal;
        if (!tempCal.getTimeZone().equals(TimeZone.getTimeZone("GMT")))
            tempCal.setTimeZone(TimeZone.getTimeZone("GMT"));
        tempCal.setTimeZone(TimeZone.getTimeZone("GMT"));
        setTempCal_todayIs        (tempCal.get(Calendar.DAY_OF_WEEK));
        setTempCal_HOUR_OF_DAY    (tempCal.get(Calendar.HOUR_OF_DAY));
        setTempCal_MINUTE         (tempCal.get(Calendar.MINUTE));
        setTempCal_Calendar_InMillis(tempCal.getTimeInMillis());
    }

    public static int getTempCal_todayIs() {
        return tempCal_todayIs;
    }

    public static void setTempCal_todayIs(int tempCal_todayIs) {
        MintTimeUtils.tempCal_todayIs = tempCal_todayIs;
    }

    public static int getTempCal_HOUR_OF_DAY() {
        return tempCal_HOUR_OF_DAY;
    }

    public static void setTempCal_HOUR_OF_DAY(int tempCal_HOUR_OF_DAY) {
        MintTimeUtils.tempCal_HOUR_OF_DAY = tempCal_HOUR_OF_DAY;
    }

    public static int getTempCal_MINUTE() {
        return tempCal_MINUTE;
    }

    public static void setTempCal_MINUTE(int tempCal_MINUTE) {
        MintTimeUtils.tempCal_MINUTE = tempCal_MINUTE;
    }

    public static long getTempCal_Calendar_InMillis() {
        return tempCal_Calendar_InMillis;
    }

    public static void setTempCal_Calendar_InMillis(long tempCal_Calendar_InMillis) {
        MintTimeUtils.tempCal_Calendar_InMillis = tempCal_Calendar_InMillis;
    }

    public static boolean isCalibrate() {
        return calibrate;
    }

    /**
     * Takes effect on the next updateUserCalender run, reached through any calibration call or
     * addOneMinuteToCalenders.
     */
    public static void setCalibrate(boolean calibrate) {
        MintTimeUtils.calibrate = calibrate;
    }

    public static int getCalibrate_DAY() {
        return calibrate_DAY;
    }

    public static void setCalibrate_DAY(int calibrate_DAY) {
        MintTimeUtils.calibrate_DAY = calibrate_DAY;
    }

    public static int getCalibrate_HOUR() {
        return calibrate_HOUR;
    }

    public static void setCalibrate_HOUR(int calibrate_HOUR) {
        MintTimeUtils.calibrate_HOUR = calibrate_HOUR;
    }

    public static int getCalibrate_MINUTE() {
        return calibrate_MINUTE;
    }

    public static void setCalibrate_MINUTE(int calibrate_MINUTE) {
        MintTimeUtils.calibrate_MINUTE = calibrate_MINUTE;
    }
}
