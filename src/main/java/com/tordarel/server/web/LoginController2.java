/*
 * Shows the login page at /login and /home. renderPage sends requests without a session user to
 * SSO or to the plain login page, and a logged-in user also gets the login page, filled with their
 * user data.
 */
package com.tordarel.server.web;

import com.tordarel.server.persistent.User;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/")
public class LoginController2 extends BasePageController {

	@GetMapping(path = { "/login", "/home" })
	public ModelAndView loginPage(HttpServletRequest request, HttpServletResponse response) {
		return renderPage(request, response);
	}

	@Override
    protected ModelAndView renderView(final HttpServletRequest request, final HttpServletResponse response, final Optional<User> user) {
        return renderLogin(request, response, user);
    }
}
