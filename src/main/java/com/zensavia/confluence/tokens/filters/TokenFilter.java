/*
 * Servlet filter that logs users in with API tokens sent through HTTP Basic authentication. For a
 * request without a remote user, doFilter decodes the Authorization header, looks up the user and
 * checks the secret through TokenDAO. Unknown or deactivated users, an invalid licence, and a
 * non-matching token while password login is allowed all fall through unchanged, while an expired
 * token or a refused password ends the request with 401. A valid token is counted, its user is put
 * on the session and the thread-local, and the request continues wrapped in
 * RemoveAuthHeaderRequestWrapper. The password-login switch is a static flag loaded in init and
 * changeable through setIsPassAuthKeyEnabled.
 */
package com.zensavia.confluence.tokens.filters;

import com.atlassian.confluence.security.seraph.ConfluenceUserPrincipal;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.zensavia.confluence.tokens.constants.PluginSettingsConstants;
import com.zensavia.confluence.tokens.persistance.Token;
import com.zensavia.confluence.tokens.persistance.TokenDAO;
import com.zensavia.confluence.tokens.security.LicenseManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class TokenFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(TokenFilter.class);
    /**
     * SimpleDateFormat is not thread-safe, so each request thread gets its own instance for the
     * debug timestamp.
     */
    private static final ThreadLocal<SimpleDateFormat> simpleDateFormat =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

    private final TokenDAO tokenDAO;

    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;

    private final static String PLUGIN_STORAGE_KEY = PluginSettingsConstants.PLUGIN_STORAGE_KEY;
    private final static String ENABLE_PASS_AUTH_KEY = PluginSettingsConstants.ENABLE_PASS_AUTH_KEY;
    /**
     * Static, so a value set in init or by setIsPassAuthKeyEnabled is shared by every instance of
     * the filter; it stays false until a stored setting says otherwise.
     */
    private static boolean isPassAuthKeyEnabled = false;

    private final LicenseManager licenseManager;

    @Inject
    public TokenFilter(UserAccessor userAccessor, TokenDAO tokenDAO, PluginSettingsFactory pluginSettingsFactory,
            LicenseManager licenseManager) {
        this.userAccessor = userAccessor;
        this.tokenDAO = tokenDAO;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.licenseManager = licenseManager;
    }

    @Override
    public void init(FilterConfig filterConfig) {
        log.debug("-------------< TokenFilter init >----------------");
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        // The setting is stored as a string, and when no value exists the flag keeps its current
        // value instead of being reset to false.
        if (pluginSettings.get(ENABLE_PASS_AUTH_KEY) != null) {
            isPassAuthKeyEnabled = Boolean.parseBoolean((String) pluginSettings.get(ENABLE_PASS_AUTH_KEY));
        }
    }

    @Override
    public void destroy() {
        log.debug("-------------< TokenFilter destroy >----------------");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (request instanceof HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest) request;
            // Only requests with no user already set by the container are checked; requests that
            // already have a user go straight to the chain.
            if (req.getRemoteUser() == null) {
                String uri = req.getRequestURI();
                String username = req.getRemoteUser();
                String authHeader = req.getHeader("Authorization");

                // The expected header form is "Basic <base64 of user:token>", and the scheme match
                // ignores case. A header without a valid credential part falls through to the chain.
                String decodedString = StringUtils.isNotEmpty(authHeader) ? decodeCredentials(authHeader) : null;
                if (decodedString != null) {
                    // The limit of -1 keeps trailing empty strings, so "u:" gives two parts and an
                    // empty token instead of one part.
                    String[] credentials = decodedString.split(":", -1);
                    username = credentials[0];
                    // Only the text between the first and second colon is taken, then trimmed. For
                    // example, "u:abc:def" yields the token "abc". Without a colon the token is empty.
                    String token = credentials.length > 1 ? credentials[1].trim() : "";

                    ConfluenceUser user = userAccessor.getUserByName(username);
                    log.debug("User:{}", user);

                    // The token is looked up before the user checks, so this query runs even for
                    // unknown or deactivated users.
                    Token apiToken = tokenDAO.checkToken(username, token);

                    // These warning branches only log, so the request still reaches the chain with
                    // its original header for other authentication to handle.
                    if (user == null) {
                        log.warn("Somebody try to login via non-existent user [{}]", username);
                    } else if (userAccessor.isDeactivated(user)) {
                        log.warn("Somebody try to login via inactive user [{}]", username);
                    } else if (apiToken == null) {
                        // With token-only login switched on, a non-matching value is treated as a
                        // refused password, and the request ends with 401 without reaching the
                        // chain.
                        if (isPassAuthKeyEnabled) {
                            log.warn("Authentication for [{}] possible only via token", user);
                            String userProfileURL = getUserProfileURL(req);
                            String errorMessage = "Your Administrator torn off basic Authentication via password. "
                                + "For now Authentication possible only via API Tokens. "
                                + "You can get API Tokens at your User Profile (" + userProfileURL + ")";
                            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, errorMessage);
                            return;
                        } else {
                            log.debug("Invalid token for [{}]. It's ok because it might be a password.", user);
                        }
                    } else if (!licenseManager.isValid()) {
                        log.warn("User {} cannot use API Token. License for API Tokens plugin is not valid", user);
                    } else {
                        if (isTokenExpired(apiToken)) {
                            log.warn("API Token for [{}] is Expired", user);
                            String userProfileURL = getUserProfileURL(req);
                            String errorMessage = "Your Token was Expired! "
                                + "You can get new API Tokens at your User Profile (" + userProfileURL + ")";
                            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, errorMessage);
                            return;
                        } else {
                            // Records one use of the token before the session is set up, so the
                            // count rises even if a later step throws.
                            tokenDAO.useToken(apiToken);
                            ConfluenceUserPrincipal userPrincipal = new ConfluenceUserPrincipal(user);
                            // Creates a session when none exists, so that the principal and the
                            // username can be stored on it.
                            HttpSession session = req.getSession(true);
                            session.setAttribute("samlNameID", username);
                            session.setAttribute("seraph_defaultauthenticator_user", userPrincipal);

                            // Sets the current user for the rest of this thread's handling of the
                            // request.
                            AuthenticatedUserThreadLocal.set(user);
                            log.info("{} has been authenticated via API Token ({})", user, apiToken.getKey());

                            // Later filters and servlets get the wrapped request instead of the
                            // original.
                            request = new RemoveAuthHeaderRequestWrapper(req);
                        }
                    }

                    // Guarded so that the date formatting and string building run only when debug
                    // logging is on.
                    if (log.isDebugEnabled()) {
                        String queryString = req.getQueryString();
                        String timeString = simpleDateFormat.get().format(new Date());
                        log.debug(String.format("StartTime '%s' RequestURI '%s' QueryString '%s' User '%s'", timeString, uri, queryString, username));
                    }
                }
            }
            // Reached by every HTTP request that was not ended with a 401 above.
            chain.doFilter(request, response);
        }
    }

    /**
     * Cuts the request URI off the end of the full URL, which leaves the scheme, host and port,
     * then adds the context path and the tokens page. For example, a request with path
     * /wiki/rest/x and context /wiki keeps the scheme, host and port, then appends
     * /wiki/plugins/api-tokens/tokens.action.
     */
    private String getUserProfileURL(HttpServletRequest httpServletRequest) {
        StringBuffer requestURL = httpServletRequest.getRequestURL();
        String requestURI = httpServletRequest.getRequestURI();
        String contextPath = httpServletRequest.getContextPath();
        String baseURL = requestURL.substring(0, requestURL.length() - requestURI.length()) + contextPath;
        return baseURL + "/plugins/api-tokens/tokens.action";
    }

    /**
     * Splits on single spaces and decodes the second part only when the first is "basic" in any
     * case. Otherwise it returns null, as it also does for invalid Base64, where the
     * IllegalArgumentException is caught. The decoded bytes are read with the platform default
     * charset.
     */
    private static String decodeCredentials(String authHeader) {
        String[] parts = authHeader.split(" ");
        try {
            return "basic".equalsIgnoreCase(parts[0]) && parts.length > 1 ? new String(Base64.getDecoder().decode(parts[1])) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Changes the static flag for every filter instance at runtime; a null argument throws
     * NullPointerException on unboxing.
     */
    public static void setIsPassAuthKeyEnabled(Boolean isPassAuthKeyEnabled) {
        TokenFilter.isPassAuthKeyEnabled = isPassAuthKeyEnabled;
    }

    /**
     * A token with no expiration date never expires; otherwise it is expired once the current time
     * is past the expiration instant. For example, an expiration 1000 ms before now gives -1000,
     * so the result is true, while an exactly equal time gives 0, so the result is false.
     */
    public boolean isTokenExpired(Token token) {
        Date today = new Date();
        Date expirationDate = token.getExpirationDate();
        if (expirationDate != null) {
            long expirationCounter = expirationDate.getTime() - today.getTime();

            if (expirationCounter < 0) {
                return true;
            }
        }
        return false;
    }
}
