/*
 * Accepts broadcasts and does nothing with them, since onReceive has an empty body.
 */
package com.CalviTia.DeviceControl.Hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioReceiver extends BroadcastReceiver {

	private static final Logger LOG = LoggerFactory.getLogger(AudioReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
