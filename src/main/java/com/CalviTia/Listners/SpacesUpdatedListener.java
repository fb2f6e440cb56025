package com.CalviTia.Listners;

/**
 * Callback executed when spaces get updated
 *
 */
public interface SpacesUpdatedListener {
	
	void spacesUpadated(boolean isFromDownLoader);

}
