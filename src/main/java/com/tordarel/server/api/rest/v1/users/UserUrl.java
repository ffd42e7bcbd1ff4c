/*
 * Builds URL references for user resources and creates REST model objects already filled with
 * their self link and type name. The no-argument constructor targets the users collection, and the
 * id constructor targets one user. newUser takes the full URL, while newUserCollection takes the
 * URL prefix.
 */
package com.tordarel.server.api.rest.v1.users;

import com.tordarel.server.api.common.rest.ResourceReference;
import com.tordarel.server.api.rest.generated.v1.model.User;
import com.tordarel.server.api.rest.generated.v1.model.UserCollection;

/**
 * Provides friendly access to user resource objects URL (from API).
 */
public class UserUrl extends ResourceReference {

	private static final long serialVersionUID = 1L;
	
	public static final String USERS_PATH = "/users";
	/**
	 * The type names are the simple class names of the generated models, written into each
	 * object's type attribute.
	 */
	public static final String USER_TYPE = User.class.getSimpleName();
	public static final String USER_COLLECTION_TYPE = UserCollection.class.getSimpleName();
	
	/** User collection URL. **/
	public UserUrl() {
		super(ROOT, USERS_PATH);
	}
	
	/**
	 * User resource URL.
	 * @param id Resource id.
	 */
	public UserUrl(String id) {
		super(ROOT, USERS_PATH, id);
	}
	
	public User newUser() {
		User res = new User();
		res.setAtSelf(getUrl());
		res.setAtType(USER_TYPE);
		return res;
	}
	
	public UserCollection newUserCollection() {
		UserCollection res = new UserCollection();
		// The collection uses the prefix rather than getUrl for its self link.
		res.setAtSelf(getUrlPrefix());
		res.setAtType(USER_COLLECTION_TYPE);
		return res;
	}
}
