/*
 * Lists users through the server facade and turns persistent users into the generated REST model.
 * listUsers builds a filter, fetches the users and passes the returned list to fillCollection.
 * fillCollection converts each user with toRestUser and records the total. A non-ok facade
 * response becomes an AccessException, and a security failure becomes a ResourceException.
 */
package com.tordarel.server.api.rest.v1.users;

import com.tordarel.server.Msg;
import com.tordarel.server.api.common.rest.exception.ResourceException;
import com.tordarel.server.api.common.rest.exception.AccessException;
import com.tordarel.server.api.common.rest.BaseRestController;
import com.tordarel.server.api.rest.generated.v1.model.User;
import com.tordarel.server.api.rest.generated.v1.model.UserCollection;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.listing.UserFilter;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.util.ArrayList;
import java.util.List;

public class UserOperation extends BaseRestController {

	/**
	 * Get collection of users; disabled users are included only on request.
	 */
	public UserCollection listUsers(boolean includeDisabled) {
		UserFilter filter = new UserFilter();
		// The filter is the inverse of the flag: includeDisabled=false sets enabledOnly=true, so
		// only enabled users come back.
		filter.setEnabledOnly(!includeDisabled);
		try {
			Response response = getServerFacade().findUsers(getSessionToken(), filter, null, 0, -1);
			if (!response.isOk()) {
				throw new AccessException("Unexpected error", Msg.getFirstException(response));
			}
			// The response bean is cast unchecked to a list of persistent users. The collection's
			// self link comes from the no-argument UserUrl, which points at the users collection.
			return fillCollection(new UserUrl().newUserCollection(), (List<com.tordarel.server.persistent.User>) response.getBean());
		} catch (CloverSecurityException ex) {
			throw new ResourceException("Could not list users", ex);
		}
	}

	public User toRestUser(com.tordarel.server.persistent.User user) {
		// The username serves as the resource id, so the self link of each REST user is built from
		// it.
		User restUser = new UserUrl(user.getUsername()).newUser();
		restUser.setDomain(user.getDomain());
		restUser.setUsername(user.getUsername());
		restUser.setFirstName(user.getFirstName());
		restUser.setLastName(user.getLastName());
		restUser.setEmail(user.getEmail());
		// The REST model stores the opposite of the persistent flag: a disabled user is reported
		// with enabled=false.
		restUser.setEnabled(!user.isDisabled());
		return restUser;
	}
	
	public UserCollection fillCollection(UserCollection col, List<com.tordarel.server.persistent.User> users) {
		List<User> restUsers = new ArrayList<User>();
		for (com.tordarel.server.persistent.User user : users) {
			restUsers.add(toRestUser(user));
		}
		col.setMembers(restUsers);
		// The total is the size of the list passed in, so it counts only what the facade returned;
		// an empty list gives zero members and a total of 0.
		col.setAtTotalItems(users.size());
		return col;
	}
}
