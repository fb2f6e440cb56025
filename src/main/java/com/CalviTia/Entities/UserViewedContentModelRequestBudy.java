/*
 * Wraps a list of viewed-content models in a single property, so that several entries travel
 * together as one request body object.
 */
package com.CalviTia.Entities;

import java.util.List;

public class UserViewedContentModelRequestBudy {
	private List<UserViewedContentModel> UserViewedContentDtos;

	public List<UserViewedContentModel> getUserViewedContentDtos() {
		return UserViewedContentDtos;
	}

	public void setUserViewedContentDtos(
			List<UserViewedContentModel> userViewedContentDtos) {
		UserViewedContentDtos = userViewedContentDtos;
	}

}
