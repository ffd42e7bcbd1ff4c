/*
 * Serves the Wrangler page for GET /wrangler by calling the inherited renderPage. The renderView
 * override builds the view model from the request's context path and the signed-in user's
 * username, display name and permissions, then renders the "wrangler" view. Anonymous access is
 * rejected.
 */
package com.tordarel.server.wrangler2;

import com.tordarel.server.api.common.UserUtils;
import com.tordarel.server.web.BasePageController;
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

/**
 * Controller class for bootstrapping the Wrangler application.
 */
@Controller
@RequestMapping("/wrangler")
public class WranglerController extends BasePageController {

	@GetMapping
	public ModelAndView showWrangler(HttpServletRequest request, HttpServletResponse response) {
		return renderPage(request, response);
	}
	
	/**
	 * An empty user makes orElseThrow raise IllegalArgumentException before any user data is put
	 * into the model, so the page is never rendered for an anonymous visitor.
	 */
	@Override
	protected ModelAndView renderView(HttpServletRequest request, HttpServletResponse response, Optional<User> user) {
        Map<String, Object> bundle = new HashMap<>();
        
        //application context path
        bundle.put("contextPath", request.getContextPath());

        // user info
        User current = user.orElseThrow(() -> new IllegalArgumentException("Wrangler application doesn't support anonymous mode"));
        
        bundle.put("username", current.getUsername());
        bundle.put("fullname", UserUtils.getDisplayName(current));
        bundle.put("permissions", current.getPermissions());

        return createView("wrangler", bundle);
	}
	
}
