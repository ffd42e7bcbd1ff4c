/*
 * Answers GET requests under the Data App path by rendering the data-app view. index passes the
 * anonymous flag to renderPageWithAuth from BasePageController. renderView, an override of that
 * base class, builds the model from the DataAppConfig properties, the context path and any user's
 * details, and adds the HTML-escaped messages JSON.
 */
package com.tordarel.server.dataservice.dataapp;

import com.tordarel.server.api.common.UserUtils;
import com.tordarel.server.web.BasePageController;
import com.tordarel.server.persistent.User;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

/**
 * Serves the Data App page together with its configuration and messages.
 */
@Controller
@RequestMapping(DataAppConstants.DATA_APP_PATH)
public class DataAppController2 extends BasePageController {

	private DataAppConfig applicationConfiguration;

	private static final String MESSAGES_FILE = "data-app/messages.json";

	@RequestMapping(method = RequestMethod.GET)
	public ModelAndView index(HttpServletRequest request, HttpServletResponse response, @RequestParam(name=DataAppConstants.ANONYMOUS_PARAM, required =  false) String anonymous) {
		return renderPageWithAuth(request, response, Boolean.parseBoolean(anonymous));
	}

	@Override
	protected ModelAndView renderView(HttpServletRequest request, HttpServletResponse response, Optional<User> user) {
		final String contextPath = getContextPath(request);
		final Map<String, Object> model = applicationConfiguration.getConfigProperties();
		model.put("contextPath", contextPath);
		// Without a user, fullname and permissions are left out of the model, so the view must
		// cope with them being absent.
		user.ifPresent(u -> {
			model.put("fullname", UserUtils.getDisplayName(u));
			model.put("permissions", u.getPermissions());
		});
		
		final ModelAndView mav = createView("data-app", model);
		String messages = loadConfigJson(MESSAGES_FILE, response, request);
		// HTML escaping turns quotes and angle brackets in the JSON into entities before the view
		// embeds the text.
		mav.getModel().put("messages", HtmlUtils.htmlEscape(messages));
		return mav;
	}

	@Resource
	public void setApplicationConfiguration(DataAppConfig applicationConfiguration) {
		this.applicationConfiguration = applicationConfiguration;
	}
	

}
