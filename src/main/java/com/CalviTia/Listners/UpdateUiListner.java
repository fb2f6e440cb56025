package com.CalviTia.Listners;

import com.CalviTia.Entities.SpaceContentDTO;

import java.util.List;

/**
 * Callback used to update the UI from a list of space contents
 *
 */
public interface UpdateUiListner {

	void updateUiBySpaceInfoList(final List<SpaceContentDTO> spaceInfoList);

}
