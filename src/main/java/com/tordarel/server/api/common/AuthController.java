/*
 * Handles browser login, logout and password change over HTTP, passing each to the server facade
 * under the session token that the authentication filter keeps. Login checks the credentials,
 * changes the id of an existing session, stores the new token and returns user data or an error as
 * nested JSON maps. Logout ends the server session, or forwards SAML-domain users to the SAML
 * logout endpoint, and then redirects only to a target that passes the local check. Password
 * change works only for internal-domain users with a live session and reports its outcome through
 * HTTP status codes.
 */
package com.tordarel.server.api.common;

import com.tordarel.server.Msg;
import com.tordarel.server.catalog.DataCatalogManager;
import com.tordarel.server.facade.api.ServerFacadeInternal;
import com.tordarel.server.facade.api.exceptions.CloverSecurityException;
import com.tordarel.server.facade.api.exceptions.CloverServerException;
import com.tordarel.server.filter.AuthenticationFilter;
import com.tordarel.server.persistent.User;
import com.tordarel.server.security.SecurityService;
import com.tordarel.server.utils.Utils;
import com.tordarel.server.worker.commons.facade.api.Response;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@RestController
@RequestMapping("/")
public class AuthController {

    /**
     * JSON keys of the responses: login failure gives {"error": {"message": ...}}, login success
     * gives {"data": {username, fullname, permissions, updatePasswdReq}}, and password-change
     * errors give a flat {"error": ...}.
     */
    private static final String ERROR_KEY = "error";
    private static final String MESSAGE_KEY = "message";

    private static final String USERNAME_KEY = "username";
    private static final String FULLNAME_KEY = "fullname";
    private static final String PERMISSIONS_KEY = "permissions";
    private static final String UPDATE_PASSWD_REQ_KEY = "updatePasswdReq";
    private static final String DATA_KEY = "data";

    private ServerFacadeInternal serverFacade;
    private DataCatalogManager dataCatalog;
    private ExecutorService threadPool;

    /**
     * Logout user from the server. Redirect browser to URL `redirectTo` passed in the
     * request. Works also for users logged by SAML.
     */
    @RequestMapping(value = "/logout", method = RequestMethod.GET)
    public ModelAndView logout(HttpServletResponse response, HttpServletRequest request, HttpSession session, @RequestParam("redirectTo") String redirectTo) {
        // Both a token and an existing session are required; getSession(false) does not create a
        // session just to log out.
        String sessionToken = AuthenticationFilter.getSessionToken(request);
        HttpSession httpSession = request.getSession(false);
        if (httpSession != null && sessionToken != null) {

            User user = null;
            try {
                // A failed lookup leaves user null, which skips logout on the server but still
                // performs the redirect below.
                user = serverFacade.getUser(sessionToken);
            } catch (CloverSecurityException e) {
                //do not fail, this should not happen - user should be already logged in. But if we do not manage to 
                //get the user from server, let's proceed.
            }

            if (user != null) {
                // SAML logout applies only when the session is marked SAML-capable and the user
                // belongs to the SAML domain; the forward happens before the facade logout, so the
                // SAML endpoint handles the whole logout.
                if (Boolean.TRUE.equals(httpSession.getAttribute("saml.samlSupported")) && SecurityService.isInSamlDomain(user)) {
                    // forward to saml endpoint in order to log out
                    return new ModelAndView("forward:/saml/logout");
                }
                Response r = serverFacade.logout(sessionToken);
                // The no-cache header is set before the result is checked, so it is present even
                // when the exception below is thrown.
                UserUtils.setNoCache(response);
                if (!r.isOk()) {
                    throw new CloverServerException(Msg.getFirstErrorMessage(r), Msg.getFirstException(r));
                }
                // destroy session!
                session.invalidate();
            }
        }
        // Any target that fails the local check falls back to the application root, for example
        // "/app/" when the context path is "/app".
        if (!isLocalRedirect(redirectTo, request)) {
            return new ModelAndView("redirect:" + request.getContextPath() + "/");
        }
        return new ModelAndView("redirect:" + redirectTo);
    }

    private static boolean isLocalRedirect(String target, HttpServletRequest request) {
        if (target == null || target.isEmpty()) {
            return false;
        }
        try {
            URI uri = new URI(target);
            if (uri.getScheme() == null) {
                // A string starting with "//" parses with no scheme but with an authority, so both
                // checks keep such targets from counting as local.
                return uri.getRawAuthority() == null && !target.startsWith("//");
            }
            String scheme = uri.getScheme().toLowerCase();
            return ("http".equals(scheme) || "https".equals(scheme))
                    && uri.getHost() != null
                    && uri.getHost().equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Login user by classic password authentication.
     */
    @RequestMapping(value = "/login", method = RequestMethod.POST, produces = "application/json")
    public Map<String, Map<String, Object>> login(HttpServletResponse response, HttpServletRequest request, @RequestParam("u") String username, @RequestParam("p") String password) {
        Map<String, Map<String, Object>> entity;

        // Password-change enforcement is not applied at this step; whether a change is required is
        // sent back to the client as updatePasswdReq.
        Response r = serverFacade.loginWithoutCheckChangePassword(username, password, Utils.getClientAddress(request)); 
        if (r.isOk() && r.getBean() != null) {
            // A new session id is issued only if a session already exists; the token is then
            // stored under the new id.
            if (request.getSession(false) != null) {
                // disable session catching attacks
                request.changeSessionId();
            }
            String userToken = (String) r.getBean();
            // The token from the login response is used at once to load the user whose fields fill
            // the "data" map.
            entity = buildUserData(DATA_KEY, serverFacade.getUser(userToken));
            // The token is stored only after the user data is built, so the request is linked to a
            // session token only when the user lookup returned.
            AuthenticationFilter.storeSessionToken(request, userToken, true);

            // Refresh the data catalog when the 'Referer' header points to wrangler.
            refreshCatalogIfWrangler(request.getHeader("Referer"));
        } else {
            // The first error message from the facade response goes under error.message, and the
            // HTTP status stays the default.
            entity = wrapEntry(ERROR_KEY, MESSAGE_KEY, Msg.getFirstErrorMessage(r));
        }
        return entity;
    }

    /**
     * It changes user password. User must be logged in for this operation.
     */
    @RequestMapping(value = "/changepwd", method = RequestMethod.POST)
    public ResponseEntity<Map<String, Object>> changePassword(HttpServletResponse response, HttpServletRequest request, HttpSession session, @RequestParam("p") String password) {
        // Without a session or token the method falls through to 401 UNAUTHORIZED, as it does when
        // the user lookup fails.
        String sessionToken = AuthenticationFilter.getSessionToken(request);
        if (request.getSession(false) != null && sessionToken != null) {
            // Password change is denied for users whose domain is not clover.

            User user = null;
            try {
                user = serverFacade.getUser(sessionToken);
            } catch (CloverSecurityException e) {
                //do not fail, this should not happen - user should be already logged in. But if we do not manage to 
                //get the user from server, let's proceed.
            }
            
            if (user != null) {
                // Users of other domains get 400 with a fixed message, and no facade call is made.
                if (SecurityService.isInInternalDomain(user)) {
                    try {
                        // No current password: the logged-in session sets its own password.
                        Response r = serverFacade.updateUserPassword(sessionToken, user.getId(), null, password, Utils.getClientAddress(request));
                        if (r.isOk()) {
                            return new ResponseEntity<Map<String, Object>>(HttpStatus.OK);
                        } else {
                            Map<String, Object> entity = errorMap(Msg.getFirstErrorMessage(r, false));
                            return new ResponseEntity<Map<String, Object>>(entity, HttpStatus.BAD_REQUEST);
                        }
                    } catch (CloverSecurityException e) {
                        Map<String, Object> entity = errorMap(e.getMessage());
                        return new ResponseEntity<Map<String, Object>>(entity, HttpStatus.FORBIDDEN);
                    } catch (Exception e) {
                        Map<String, Object> entity = errorMap(e.getMessage());
                        return new ResponseEntity<Map<String, Object>>(entity, HttpStatus.BAD_REQUEST);
                    }
                } else {
                    Map<String, Object> entity = errorMap("Password can be changed only for users in the Clover domain.");
                    return new ResponseEntity<Map<String, Object>>(entity, HttpStatus.BAD_REQUEST);
                }
            }
        }
        return new ResponseEntity<Map<String, Object>>(HttpStatus.UNAUTHORIZED);
    }

    /**
     * Builds a two-level map holding one entry, e.g. ("error", "message", text) gives {"error":
     * {"message": text}}.
     */
    private Map<String, Map<String, Object>> wrapEntry(String topKey, String key, String value) {
        Map<String, Object> entity = new HashMap<>();
        entity.put(key, value);
        return wrapUnderKey(topKey, entity);
    }

    /**
     * Display name comes from UserUtils, so users with a blank first and last name appear under
     * their username.
     */
    private Map<String, Map<String, Object>> buildUserData(String topKey, User user) {
        Map<String, Object> entity = new HashMap<>();
        entity.put(USERNAME_KEY, user.getUsername());
        entity.put(FULLNAME_KEY, UserUtils.getDisplayName(user));
        entity.put(PERMISSIONS_KEY, user.getPermissions());
        entity.put(UPDATE_PASSWD_REQ_KEY, user.getChangePassword());
        return wrapUnderKey(topKey, entity);
    }

    private Map<String, Object> errorMap(String error) {
        Map<String, Object> em = new HashMap<>();
        em.put(ERROR_KEY, error);
        return em;
    }

    private Map<String, Map<String, Object>> wrapUnderKey(String key, Map<String, Object> value) {
        Map<String, Map<String, Object>> wrapper = new HashMap<>();
        wrapper.put(key, value);
        return wrapper;
    }

    /**
     * The catalog is enabled on the shared thread pool, so the login response does not wait for
     * it; the check is a plain substring match on the Referer header.
     */
    private void refreshCatalogIfWrangler(String referer) {
        if (referer != null && referer.contains("wrangler")) {
            Runnable command = () -> dataCatalog.enable();
            threadPool.execute(command);
        }
    }

    @Resource
    public void setServerFacade(ServerFacadeInternal serverFacade) {
        this.serverFacade = serverFacade;
    }

    @Resource
    public void setDataCatalog(DataCatalogManager dataCatalog) {
        this.dataCatalog = dataCatalog;
    }

    @Resource(name="threadPool")
    public void setThreadPool(ExecutorService threadPool) {
        this.threadPool = threadPool;
    }
}
