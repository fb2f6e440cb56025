package com.CalviTia.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works out one UUID string per device, saves it in BuddyPreferences and in device_id.xml, and
 * reuses it later.
 */
@SuppressLint("DefaultLocale")
public class DeviceUuidFactory {

	final Logger LOG = LoggerFactory.getLogger(DeviceUuidFactory.class);

	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	/**
	 * Shared by all instances. It is filled under the class lock with a re-check so that
	 * concurrent constructions compute it only once.
	 */
	protected static String uuid;
	

	/**
	 * Cached IMEI. An empty value means it has not been read yet.
	 */
	protected static String deviceIMEI = "";

	boolean isLAT;
	String gAdId = "";
	
	AsyncTask<Void, Void, Void> AdvertisingIdAsync;
	static final String TAG = "dUuidF";

	TelephonyManager mngr;

	public DeviceUuidFactory(final Context context) {
		
		new BuddyPreferences(context);

		 mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// The lookup runs only when BuddyPreferences holds no UUID. Otherwise the constructor just
		// fetches the TelephonyManager.
		if (BuddyPreferences.getUuID() == null || BuddyPreferences.getUuID().isEmpty()) {
			
			LOG.debug("UUID : " + BuddyPreferences.getUuID());
			
			// Without telephony the order is: stored id, advertising id, serial, Android ID,
			// device id, random. With telephony it is: stored id, device id, Android ID, serial.
			if (!hasTelephony(context)) {
				LOG.error("telephony manager not found");
				
				
				// doInBackground does nothing, so all the work runs in onPostExecute on the main
				// thread. On this path the constructor returns before uuid is set.
				AdvertisingIdAsync = new AsyncTask<Void, Void, Void>(){
					
					@Override
					protected Void doInBackground(Void... params) {
					        return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						
					
						
						if (uuid == null || uuid.isEmpty()) {
							synchronized (DeviceUuidFactory.class) {
								if (uuid == null || uuid.isEmpty()) {
									final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
									final String id = prefs.getString(PREFS_DEVICE_ID, null);

									if (id != null) {
										// Use the ids previously computed and stored in the prefs file
										uuid = String.valueOf(UUID.fromString(id));

									} else {
										// isLAT and gAdId keep their field defaults unless set
										// elsewhere. UUID.fromString throws
										// IllegalArgumentException for anything not in hex
										// 8-4-4-4-12 form, and the catch below leaves uuid unset.
										if (!isLAT) {
											// Ad tracking is not limited, try to get deviceUUID from the advertising ID

											try {
												LOG.debug(String.format("uuid : %s", uuid));

												if (gAdId != null) {
													uuid = String.valueOf(UUID.fromString(gAdId));
													LOG.debug("dUuidF- aftr if() -3- fromAdID uuid : " + uuid);
												}
											} catch (IllegalArgumentException ex) {
												LOG.warn("dUuidF- Failed to get deviceUUID from Advertising ID !!!");
												LOG.warn("dUuidF- Failed IllegalArgumentException Cause : " + ex.getCause());
												LOG.warn("dUuidF- Failed IllegalArgumentException Message : " + ex.getMessage());
												LOG.warn("dUuidF- Failed IllegalArgumentException : " + ex);
												ex.printStackTrace();
											} catch (Exception ex) {
												LOG.warn("dUuidF- Failed to get deviceUUID from Advertising ID !!!");
												LOG.warn("dUuidF- Failed Exception Cause : " + ex.getCause());
												LOG.warn("dUuidF- Failed Exception Message : " + ex.getMessage());
												LOG.warn("dUuidF- Failed Exception : " + ex);
												ex.printStackTrace();
											}
										}

										// New strategy to get deviceUUID will be based on device serial code and fallback to androidId if serial code is not able to return a valid value
										// Using the Serial code as alternative for device id
										if (uuid == null || uuid.isEmpty()) {
											// Build.SERIAL is compared with "unknown" ignoring
											// case.
											final String SERIAL = Build.SERIAL;

											if (SERIAL.toLowerCase().equals("unknown")) {
												// Serial code is "unknown": use the Android ID unless it's broken, in which case fallback on deviceId
												String getAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

												if (getAndroidId == null || getAndroidId.equals("")) {
													getAndroidId = null;
												}

												final String androidId = getAndroidId;
												try {
													// This single Android ID value is skipped, and the
													// device ID is used instead.
													if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
														// New method to get deviceUUID from androidID
														uuid = String.valueOf(UUID.nameUUIDFromBytes(androidId.getBytes("utf8")));

													} else {

														final String deviceId = ((TelephonyManager) context
														.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

														// Fall back to a random value when there is no deviceID
														uuid = deviceId != null ? String.valueOf(UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"))) : String.valueOf(UUID.randomUUID());
													}
												} catch (UnsupportedEncodingException e) {
													// Rethrown unchecked, because the listener cannot
													// declare the checked exception.
													throw new RuntimeException(e);
												}

											} else {

												try {
													// nameUUIDFromBytes gives a name-based MD5 UUID, so
													// the same serial always yields the same UUID.
													uuid = String.valueOf(UUID.nameUUIDFromBytes(SERIAL.getBytes("utf8")));

												} catch (UnsupportedEncodingException e) {
													LOG.warn("dUuidF- Failed to get deviceUUID from its Serial !!!");
													e.printStackTrace();
													throw new RuntimeException(e);
												}
											}
										}

									}

									if (uuid == null || uuid.isEmpty()) {
										if (getDeviceIMEI(context) != null) {
											// New method will check if static deviceIMEI has been already set and if none will just get it from TelephonyMngr
											uuid = String.valueOf(UUID.fromString(getDeviceIMEI(context)));
										} else {
											try {
												uuid = String.valueOf(UUID.fromString("unknown"));
												throw new Exception("UUID is still has an unknown value !!!");
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}

									// BuddyPreferences is written only when its value differs from
									// the one just computed.
									if (!BuddyPreferences.getUuID().equals(uuid.toString()) || BuddyPreferences.getUuID().isEmpty()) {
										BuddyPreferences.setUuID(uuid.toString());
									}

									// Even if gAd method fail to acquire deviceUUID and save it persistently, we will continue to save all uuid acquired to persistent store
									prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
								}
							}
						}

						// Drops the task reference once it has run.
						AdvertisingIdAsync = null;
						

						LOG.debug("dUuidF- AdvertisingId AaID : " + BuddyPreferences.getAaID());
						LOG.debug("dUuidF- AdTracking Disabled : " + isLAT);
						LOG.debug("dUuidF- device uuid: " + uuid);
					}
					
				};
				
				// The parameters are ignored, because doInBackground reads none.
				AdvertisingIdAsync.execute(new Void[] { null, null, null });

			} else {
				LOG.info("telephony manager found");
				
				// On this path a raw device id is stored as-is, not converted to UUID form.
				if (uuid == null || uuid.isEmpty()) {
					synchronized (DeviceUuidFactory.class) {
						if (uuid == null || uuid.isEmpty()) {
							final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
							final String id = prefs.getString(PREFS_DEVICE_ID, null);

							if (id != null) {
								// Use the ids previously computed and stored in the prefs file
								uuid = id;

							} else {

								final String deviceId = mngr.getDeviceId();
								uuid = deviceId;

								// Use the deviceId unless it's not available, in which case fallback on the Android ID,
								// and on the serial code if the Android ID is broken
								if (uuid == null || uuid.isEmpty()) {

									final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

									try {
										if (androidId != null && !"9774d56d682e549c".equals(androidId)) {

											uuid = String.valueOf(UUID.nameUUIDFromBytes(androidId.getBytes("utf8")));

										} else {
											final String SERIAL = Build.SERIAL;
											if (!SERIAL.toLowerCase().equals("unknown")) {

												try {
													uuid = String.valueOf(UUID.nameUUIDFromBytes(SERIAL.getBytes("utf8")));

												} catch (UnsupportedEncodingException e) {
													LOG.warn("dUuidF- Failed to get deviceUUID from its Serial !!!");
													e.printStackTrace();
												}

											}

										}

									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}

								}

								// Saved only when some source gave a value, so a later
								// construction tries again otherwise.
								if (uuid != null && !uuid.isEmpty()) {
									prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
								}

							}

							BuddyPreferences.setUuID(uuid);

						}
					}
				}
			}
		}
	
}

	/**
	 * Reads back from BuddyPreferences and overwrites the shared uuid. While the async path is
	 * still running, this returns what was stored before.
	 */
	public String getDeviceUuid() {

		uuid = BuddyPreferences.getUuID();
		return uuid;
	}

	/**
	 * Reads the IMEI from TelephonyManager only while the cache is empty. Exceptions are printed,
	 * and the cache keeps whatever was last assigned.
	 */
	public String getDeviceIMEI(final Context ctx) {

		if (deviceIMEI.equals("") || deviceIMEI.isEmpty()) {
			try {
				mngr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				deviceIMEI = mngr.getDeviceId();

				if (deviceIMEI == null || deviceIMEI.equals("000000000000000")) {
					if ("000000000000000".equals(mngr.getDeviceId())) {
						deviceIMEI = "000000000000000";
					} else {
						deviceIMEI = "UNKNOWN_DemonDevice_IMEI_ID";
					}
				}

			} catch (Exception x) {
				x.printStackTrace();
			}

			LOG.debug("dUuidF- " + "return deviceIMEI : " + deviceIMEI);

		}
		return deviceIMEI;
	}

	/**
	 * Reports only the telephony feature flag, not whether a SIM or network is present.
	 */
	private boolean hasTelephony(final Context ctx) {
		final boolean hasTelephony = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		return hasTelephony;
	}
}
