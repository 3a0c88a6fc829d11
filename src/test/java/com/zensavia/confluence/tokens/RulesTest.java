/*
 * Tests the plug-in's REST, ConfigREST, TokenDAO and TokenFilter classes directly, without HTTP.
 * Each test gets a fresh in-memory ActiveObjects with the Token table, a map-backed
 * PluginSettings, two lambda users, a permission check that accepts only the admin object, and a
 * mocked UserAccessor. The current user sits in AuthenticatedUserThreadLocal; setUp makes alice
 * current, and tests switch it to the admin or to null to change who the calls act for. tearDown
 * clears that user and resets TokenFilter's static password flag, so neither leaks into the next
 * test.
 */
package com.zensavia.confluence.tokens;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.zensavia.confluence.tokens.constants.PluginSettingsConstants;
import com.zensavia.confluence.tokens.dto.Config;
import com.zensavia.confluence.tokens.dto.LabelPassPair;
import com.zensavia.confluence.tokens.filters.TokenFilter;
import com.zensavia.confluence.tokens.persistance.Token;
import com.zensavia.confluence.tokens.persistance.TokenDAO;
import com.zensavia.confluence.tokens.rest.ConfigREST;
import com.zensavia.confluence.tokens.rest.REST;
import com.zensavia.confluence.tokens.security.LicenseManager;

import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.core.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/** The rules behind the endpoints and the filter, through the plug-in's own classes with TokenDAO on the ActiveObjects stand-in. */
public class RulesTest {

    /**
     * Tests inspect this backing map directly, for example to check that a refused save wrote
     * nothing.
     */
    private final Map<String, Object> stored = new HashMap<>();
    /**
     * Values are kept exactly as given. The tests store strings such as "false" and "1", as the
     * saved configuration does.
     */
    private final PluginSettings settings = new PluginSettings() {
        public Object get(String key) {
            return stored.get(key);
        }

        public Object put(String key, Object value) {
            return stored.put(key, value);
        }
    };
    /**
     * ConfluenceUser here has the single abstract method getName, so a lambda can stand for a
     * user.
     */
    private final ConfluenceUser alice = () -> "alice";
    private final ConfluenceUser admin = () -> "admin";
    /**
     * The check compares identity: only this admin object counts as an administrator, not just any
     * user named admin.
     */
    private final PermissionManager permissions = user -> user == admin;
    /**
     * Names that are not stubbed give null, and isDeactivated gives false by Mockito's defaults.
     */
    private final UserAccessor users = mock(UserAccessor.class);
    /**
     * A licence whose getError is an empty Option, meaning the licence has no error.
     */
    private final PluginLicense validLicense = () -> Option.option(null);
    private TokenDAO dao;
    private REST rest;

    @Before
    public void setUp() {
        // A new database for every test keeps token counts and keys independent between tests.
        ActiveObjects ao = new ActiveObjects();
        ao.migrate(Token.class);
        dao = new TokenDAO(ao);
        // The third argument is a PluginSettingsFactory lambda that always returns the same
        // map-backed settings.
        rest = new REST(dao, null, () -> settings);
        // Only alice is stubbed, so the filter finds any other name unknown unless a test stubs
        // it.
        when(users.getUserByName("alice")).thenReturn(alice);
        AuthenticatedUserThreadLocal.set(alice);
    }

    @After
    public void tearDown() {
        AuthenticatedUserThreadLocal.set(null);
        // The flag is static and shared by every filter. The password-off test turns it on, so it
        // is reset here.
        TokenFilter.setIsPassAuthKeyEnabled(false);
    }

    private Response create(Integer expiration) {
        LabelPassPair pair = new LabelPassPair();
        // The label has spaces around it; the creation test later finds "ci" stored, which shows
        // the label is trimmed.
        pair.setLabel(" ci ");
        pair.setExpiration(expiration);
        return rest.createToken(pair);
    }

    @Test
    public void creationOffAndPerUserMaximumRefuseWith403() {
        // Settings are stored as strings, the same way the saved configuration stores them.
        settings.put(PluginSettingsConstants.ENABLE_CREATION, "false");
        assertEquals(403, create(null).getStatus());
        // A refused creation stores nothing.
        assertEquals(0, dao.getUserTokens("alice").length);

        settings.put(PluginSettingsConstants.ENABLE_CREATION, "true");
        // With a maximum of 1, the first creation succeeds and the second is refused with the
        // message checked below.
        settings.put(PluginSettingsConstants.MAX_TOKENS_PER_USER, "1");
        assertEquals(200, create(null).getStatus());
        Response refused = create(null);
        assertEquals(403, refused.getStatus());
        assertEquals("Exceeded maximum amount of token. Please contact your administrator", refused.getEntity());
        assertEquals("ci", dao.getUserTokens("alice")[0].getDescription());
    }

    @Test
    public void expirationIsRequiredCappedAndBoundedWhenUnlimitedIsOff() {
        settings.put(PluginSettingsConstants.ENABLE_UNLIMITED_EXPIRATION, "false");
        // With unlimited expiration off, a missing expiration and a zero are both refused, and so
        // is 10001 even before any maximum is set.
        assertEquals(400, create(null).getStatus());
        assertEquals(400, create(0).getStatus());
        assertEquals(400, create(10001).getStatus());

        settings.put(PluginSettingsConstants.MAX_EXPIRATION, "30");
        // 400 passes the bound but exceeds the maximum of 30, so it is cut to 30 rather than
        // refused.
        Response capped = create(400);
        assertEquals(200, capped.getStatus());
        assertEquals(Integer.valueOf(30), ((LabelPassPair) capped.getEntity()).getExpiration());
        long left = dao.getUserTokens("alice")[0].getExpirationDate().getTime() - System.currentTimeMillis();
        // 31 days in milliseconds gives the stored expiration date one day of slack over the
        // capped 30.
        assertTrue(left < 31 * 86400000L);
    }

    @Test
    public void setConfigIsForAdminsAndCapsTheThreeValues() {
        ConfigREST configREST = new ConfigREST(() -> settings, permissions);
        Config config = config(false, 4000, 5000, 500);
        // Alice is the current user, so the save is refused and nothing reaches the settings map.
        assertEquals(403, configREST.setConfig(config).getStatus());
        assertTrue(stored.isEmpty());

        AuthenticatedUserThreadLocal.set(admin);
        Config saved = (Config) configREST.setConfig(config).getEntity();
        // 5000 becomes 3000, the recommended 4000 is also held to 3000, and 500 tokens per user
        // becomes 100.
        assertEquals(Integer.valueOf(3000), saved.getMaxExpiration());
        assertEquals(Integer.valueOf(3000), saved.getRecommendedExpiration());
        assertEquals(Integer.valueOf(100), saved.getMaxTokensPerUser());
        // The saved maximum is written to the settings as the string "100".
        assertEquals("100", stored.get(PluginSettingsConstants.MAX_TOKENS_PER_USER));
    }

    /**
     * Sets creationAllowed and unlimitedExpiration to true in every case; only the other four
     * values vary.
     */
    private static Config config(boolean onlyTokensAllowed, int recommended, int maxExpiration, int maxTokens) {
        Config config = new Config();
        config.setOnlyTokensAllowed(onlyTokensAllowed);
        config.setCreationAllowed(true);
        config.setUnlimitedExpiration(true);
        config.setRecommendedExpiration(recommended);
        config.setMaxExpiration(maxExpiration);
        config.setMaxTokensPerUser(maxTokens);
        return config;
    }

    @Test
    public void deleteByKeyRefusesAnotherUsersToken() {
        // A null expiration date creates a token with no expiry.
        String key = dao.createToken("ci", "alice", "secret", null).getKey();
        // Deleting needs the owner's name: another user's name and an unknown key both give false,
        // without an exception.
        assertFalse(dao.deleteTokenByKey(key, "admin"));
        assertFalse(dao.deleteTokenByKey("asp_missing", "alice"));
        // The owner's name is matched without regard to case, so "ALICE" deletes alice's token.
        assertTrue(dao.deleteTokenByKey(key, "ALICE"));
        assertNull(dao.getToken(key));
    }

    private TokenFilter filter(PluginLicense license) {
        // A null licence becomes an empty Option, which is how a missing licence is modelled.
        return new TokenFilter(users, dao, () -> settings, new LicenseManager(() -> Option.option(license)));
    }

    /**
     * Builds a mocked request with Basic credentials and a REST URL. Any getter not stubbed here
     * returns Mockito's default, which is null for headers.
     */
    private HttpServletRequest basic(String name, String password) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        String credentials = Base64.getEncoder().encodeToString((name + ":" + password).getBytes());
        when(request.getHeader("Authorization")).thenReturn("Basic " + credentials);
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://localhost:8090/rest/x"));
        when(request.getRequestURI()).thenReturn("/rest/x");
        when(request.getContextPath()).thenReturn("");
        when(request.getSession(true)).thenReturn(mock(HttpSession.class));
        return request;
    }

    @Test
    public void passwordOffModeRefusesPasswordsAtOnceAndAfterARestart() throws Exception {
        AuthenticatedUserThreadLocal.set(admin);
        // Passing true for the first value turns on token-only mode. Saving requires the admin as
        // current user, as set just above.
        new ConfigREST(() -> settings, permissions).setConfig(config(true, 0, 10, 0));
        TokenFilter filter = filter(validLicense);
        // The first pass relies on the flag the save set. The second pass runs after a simulated
        // restart and must refuse the same way.
        for (int start = 0; start < 2; start++) {
            HttpServletResponse response = mock(HttpServletResponse.class);
            FilterChain chain = mock(FilterChain.class);
            filter.doFilter(basic("alice", "alice"), response, chain);
            // alice:alice is her account password, not a token, so token-only mode answers 401 and
            // the chain never runs.
            verify(response).sendError(eq(401), contains("only via API Tokens"));
            verify(chain, never()).doFilter(any(), any());
            // a restart: the flag starts off and init reads the stored switch
            TokenFilter.setIsPassAuthKeyEnabled(false);
            filter.init(null);
        }
    }

    @Test
    public void expiredTokenGets401() throws Exception {
        // The expiration date is one second in the past.
        dao.createToken("old", "alice", "secret", new Date(System.currentTimeMillis() - 1000));
        HttpServletResponse response = mock(HttpServletResponse.class);
        FilterChain chain = mock(FilterChain.class);
        filter(validLicense).doFilter(basic("alice", "secret"), response, chain);
        verify(response).sendError(eq(401), contains("Expired"));
        verify(chain, never()).doFilter(any(), any());
    }

    @Test
    public void validTokenWithValidLicenceLogsTheUserInAndHidesTheHeader() throws Exception {
        String key = dao.createToken("ci", "alice", "secret", null).getKey();
        // No user is set, so only the filter can log someone in.
        AuthenticatedUserThreadLocal.set(null);
        FilterChain chain = mock(FilterChain.class);
        filter(validLicense).doFilter(basic("alice", "secret"), mock(HttpServletResponse.class), chain);
        ArgumentCaptor<ServletRequest> passed = ArgumentCaptor.forClass(ServletRequest.class);
        verify(chain).doFilter(passed.capture(), any());
        // The request handed down the chain no longer shows the Authorization header.
        assertNull(((HttpServletRequest) passed.getValue()).getHeader("Authorization"));
        assertSame(alice, AuthenticatedUserThreadLocal.getUser());
        // A successful token login raises the usage count from 0 to 1.
        assertEquals(Integer.valueOf(1), dao.getToken(key).getUsageCount());
    }

    @Test
    public void noLicenceUnknownOrDeactivatedUserOrEmptyPasswordFallThroughWithTheHeader() throws Exception {
        dao.createToken("ci", "alice", "secret", null);
        dao.createToken("ci", "bob", "secret", null);
        ConfluenceUser bob = () -> "bob";
        when(users.getUserByName("bob")).thenReturn(bob);
        when(users.isDeactivated(bob)).thenReturn(true);
        AuthenticatedUserThreadLocal.set(null);
        // The four cases are: no licence, a name UserAccessor does not know, a deactivated user,
        // and an empty password. All of them fall through.
        Object[][] cases = {{"alice", "secret", null}, {"nobody", "secret", validLicense},
                {"bob", "secret", validLicense}, {"alice", "", validLicense}};
        for (Object[] c : cases) {
            HttpServletRequest request = basic((String) c[0], (String) c[1]);
            FilterChain chain = mock(FilterChain.class);
            filter((PluginLicense) c[2]).doFilter(request, mock(HttpServletResponse.class), chain);
            // eq(request) checks that the original request goes on unchanged, header included, and
            // that no user is set.
            verify(chain).doFilter(eq(request), any());
            assertNull(AuthenticatedUserThreadLocal.getUser());
        }
    }
}
