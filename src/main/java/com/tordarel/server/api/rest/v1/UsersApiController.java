/*
 * Serves the user list by passing includeDisabled unchanged to UserOperation.listUsers and
 * returning the collection with 200 OK. The service is set through setUserService and stays null
 * until the container calls it.
 */
package com.tordarel.server.api.rest.v1;

import com.tordarel.server.api.rest.generated.v1.UsersApi;
import com.tordarel.server.api.rest.generated.v1.model.UserCollection;
import com.tordarel.server.api.rest.v1.users.UserOperation;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("${openapi.cloverDX.base-path:/}")
public class UsersApiController implements UsersApi {

	/**
	 * Only getAllUsers reads this field.
	 */
	private UserOperation userService;

	@Override
	public ResponseEntity<UserCollection> getAllUsers(@Valid Boolean includeDisabled) {
		UserCollection userCollection = userService.listUsers(includeDisabled);
		return new ResponseEntity<>(userCollection, HttpStatus.OK);
	}
	
	@Resource
	public void setUserService(UserOperation userService) {
		this.userService = userService;
	}

}
