/*
 * Starts one StandInHost for the whole class and drives the plug-in's REST endpoints, admin
 * servlets and action page over real HTTP with Basic credentials. The helper call folds the status
 * and the body into one string, so each test asserts on a prefix, an exact value or a regex. Every
 * test shares the host, its database and its plug-in settings, so tokens and saved configuration
 * from one test stay visible to the others. Most assertions therefore look only for the key a test
 * has just created, and the exact list check comes right after deleting all of that user's tokens.
 */
package com.zensavia.confluence.tokens;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** One test per endpoint and page, over HTTP through the stand-in host that loads the plug-in from its descriptor. */
public class HostTest {

    private static final String REST = "/rest/api-tokens/latest/";
    private static StandInHost host;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // With port 0 Jetty binds a free port, and start() reports the port actually bound.
        host = new StandInHost(0);
        base = host.start().replace("localhost", "127.0.0.1");
    }

    @AfterClass
    public static void stop() throws Exception {
        host.stop();
    }

    /** Sends the request as the user (password: the name) and returns the status, a space and the body. */
    private static String call(String method, String path, String user, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        byte[] credentials = (user + ":" + user).getBytes(StandardCharsets.UTF_8);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials));
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and up, so those bodies
        // are read from the error stream. That stream can be null when there is no body.
        InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter makes the Scanner return the whole body as one token. An empty body
        // gives no token, so a 204 comes back as "204 " with a trailing space.
        Scanner text = new Scanner(body == null ? new ByteArrayInputStream(new byte[0]) : body, "UTF-8").useDelimiter("\\A");
        return status + " " + (text.hasNext() ? text.next() : "");
    }

    private static String createKey(String user) throws IOException {
        // The expiration of 5 stays under every cap the other tests may save, so creation succeeds
        // whatever order the tests run in.
        call("POST", REST, user, "{\"label\":\"mine\",\"expiration\":5}");
        // the list is in creation order, so the new token is the last
        Matcher keys = Pattern.compile("\"key\":\"(asp_\\w+)\"").matcher(call("GET", REST, user, null));
        String key = null;
        // The loop keeps overwriting key, so it ends holding the last match, which is the newest
        // token.
        while (keys.find()) {
            key = keys.group(1);
        }
        assertNotNull(key);
        return key;
    }

    @Test
    public void listsMyTokens() throws IOException {
        String key = createKey("alice");
        String list = call("GET", REST, "alice", null);
        // The body is the assertion message, so a failure shows the whole response. A usage count
        // of 0 appears because no request has used the new token yet.
        assertTrue(list, list.startsWith("200 [") && list.contains(key) && list.contains("\"usageCount\":0"));
        // Lists are per user: the admin's own list does not include a token created by another
        // user.
        assertFalse(call("GET", REST, "admin", null).contains(key));
    }

    @Test
    public void createsATokenShownOnce() throws IOException {
        // The secret comes back once, as passwordValue in the create response. The regex requires
        // exactly 35 word characters.
        assertTrue(call("POST", REST, "alice", "{\"label\":\"ci\",\"expiration\":30}")
                .matches("200 \\{.*\"passwordValue\":\"\\w{35}\".*"));
    }

    @Test
    public void deletesOneOfMyTokensByKey() throws IOException {
        String key = createKey("alice");
        // Deleting another user's token gives 404, not 403, so it looks exactly like deleting a
        // missing key.
        assertTrue(call("DELETE", REST + key, "admin", null).startsWith("404"));
        assertTrue(call("DELETE", REST + key, "alice", null).startsWith("204"));
        // The second delete finds nothing, which shows the first one removed the token.
        assertTrue(call("DELETE", REST + key, "alice", null).startsWith("404"));
    }

    @Test
    public void deletesAllMyTokens() throws IOException {
        createKey("alice");
        assertTrue(call("DELETE", REST + "all", "alice", null).startsWith("204"));
        // An exact match works here because the delete removed every token this user had,
        // including those left by other tests.
        assertEquals("200 []", call("GET", REST, "alice", null));
    }

    @Test
    public void licenceIsNotValidHere() throws IOException {
        // The host's licence manager never holds a licence, so the licence endpoint answers false.
        assertEquals("200 false", call("GET", REST + "license", "alice", null));
    }

    @Test
    public void tellsTheServerTime() throws IOException {
        // substring(4) skips "200 ", which assumes a three-digit status and a body that is just
        // the millisecond count.
        long time = Long.parseLong(call("GET", REST + "server-time", "alice", null).substring(4));
        assertTrue(Math.abs(System.currentTimeMillis() - time) < 60000);
    }

    @Test
    public void adminListsEveryTokenWithItsFlags() throws IOException {
        String key = createKey("alice");
        String all = call("GET", REST + "admin/all", "admin", null);
        assertTrue(all, all.startsWith("200") && all.contains(key));
        // Both flags are true: the user is active, and the token was created a moment ago with an
        // expiration of 5.
        assertTrue(all, all.contains("\"isUserActive\":true") && all.contains("\"isTokenActive\":true"));
        assertTrue(call("GET", REST + "admin/all", "alice", null).startsWith("403"));
    }

    @Test
    public void adminDeletesTokensByKeyList() throws IOException {
        String key = createKey("alice");
        // The bulk endpoint takes a JSON array of keys and answers 204 with no body.
        assertTrue(call("POST", REST + "admin/bulk", "admin", "[\"" + key + "\"]").startsWith("204"));
        assertFalse(call("GET", REST, "alice", null).contains(key));
    }

    @Test
    public void anyUserReadsTheConfiguration() throws IOException {
        // creationAllowed is true whether the default applies or adminSavesTheConfigurationCapped
        // has already saved it.
        assertTrue(call("GET", REST + "config", "alice", null).matches("200 \\{.*\"creationAllowed\":true.*"));
    }

    @Test
    public void adminSavesTheConfigurationCapped() throws IOException {
        String config = "{\"onlyTokensAllowed\":false,\"creationAllowed\":true,\"unlimitedExpiration\":true,"
                + "\"recommendedExpiration\":4000,\"maxExpiration\":5000,\"maxTokensPerUser\":500}";
        assertTrue(call("POST", REST + "config", "alice", config).startsWith("403"));
        String saved = call("POST", REST + "config", "admin", config);
        // The server cuts values that are too high: a maxExpiration of 5000 is saved as 3000, and
        // a maxTokensPerUser of 500 as 100.
        assertTrue(saved, saved.contains("\"maxExpiration\":3000") && saved.contains("\"maxTokensPerUser\":100"));
        // The recommended expiration of 4000 was also capped to 3000. A plain user reading the
        // configuration afterwards sees the saved value.
        assertTrue(call("GET", REST + "config", "alice", null).contains("\"recommendedExpiration\":3000"));
    }

    @Test
    public void adminPagesRenderForAdminsOnly() throws IOException {
        // Servlets are reached under /plugins/servlet plus their descriptor pattern. Each check
        // looks for the page's heading.
        assertTrue(call("GET", "/plugins/servlet/api-tokens/admin", "admin", null).contains("administration</h1>"));
        assertTrue(call("GET", "/plugins/servlet/api-tokens/config", "admin", null).contains("configuration</h1>"));
        assertTrue(call("GET", "/plugins/servlet/api-tokens/admin", "alice", null).startsWith("403"));
        assertTrue(call("GET", "/plugins/servlet/api-tokens/config", "alice", null).startsWith("403"));
    }

    @Test
    public void rendersMyTokensPage() throws IOException {
        String page = call("GET", "/plugins/api-tokens/tokens.action", "alice", null);
        // The page embeds the REST base built from the global base URL, which uses localhost even
        // though the tests call 127.0.0.1.
        assertTrue(page, page.startsWith("200") && page.contains("My API tokens</h1>")
                && page.contains(host.getGlobalSettings().getBaseUrl() + "/rest/api-tokens/latest\""));
    }
}
