/*
 * Serves the data manager page at /data-manager to logged-in users only: renderPage sends others
 * to login first, and renderView puts the user's name, display name and permissions, with the
 * context path, into the page config.
 */
package com.tordarel.server.web;

import com.tordarel.server.api.common.UserUtils;
import com.tordarel.server.persistent.User;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/")
public class DataManagerController extends BasePageController {

	@GetMapping("/data-manager")
	public ModelAndView dataManagerPage(HttpServletRequest req, HttpServletResponse resp) {
		return renderPage(req, resp);
	}

	@Override
	protected ModelAndView renderView(final HttpServletRequest request, final HttpServletResponse response, final Optional<User> user) {
		final Map<String, Object> config = new HashMap<>();
		config.put(CONTEXT_PATH, getContextPath(request));

		// renderPage refuses anonymous access, so the user is present here; the exception fires
		// only if renderView is reached with an empty user.
		final User realUser = user.orElseThrow(() -> new IllegalArgumentException("Data Manager application doesn't support anonymous mode"));
		config.put(USERNAME, realUser.getUsername());
		config.put(FULLNAME, UserUtils.getDisplayName(realUser));
		config.put(PERMISSIONS, realUser.getPermissions());

		return createView("data-manager", config);
	}
}
