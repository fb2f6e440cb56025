/*
 * Callback contract carrying two int notifications: progress and duration.
 */
package com.CalviTia.Views;

public interface AudioPluginProgress {
	void updateProgress(int progress);
	void onAudioDurationChanged(int duration);
}
