// Stand-in host: plays Confluence for the plug-in, which cannot run here. It makes the plug-in's
// @Named components with Spring, mounts on Jetty what atlassian-plugin.xml declares, and serves the
// host's services: users from users.properties, Seraph's login, plug-in settings in memory, the base
// URL, Velocity templates, and a licence manager that never holds a licence.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.seraph.ConfluenceUserPrincipal;
import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.user.User;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Path;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.RawEntity;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInHost implements UserAccessor, PermissionManager, SettingsManager, PluginSettingsFactory,
        PluginSettings, TemplateRenderer, PluginLicenseManager {

    private static final String SESSION_USER = "seraph_defaultauthenticator_user";

    private final Map<String, Object> settings = Collections.synchronizedMap(new HashMap<>());
    private final Properties users = new Properties();
    private final VelocityEngine velocity = new VelocityEngine();
    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);
    private String baseUrl;

    public static void main(String[] args) throws Exception {
        StandInHost host = new StandInHost(Integer.getInteger("port", 8090));
        System.out.println("Stand-in host started at " + host.start());
        host.server.join();
    }

    public StandInHost(int port) throws Exception {
        users.load(StandInHost.class.getResourceAsStream("/users.properties"));
        velocity.setProperty("resource.loaders", "class");
        velocity.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        velocity.init();

        ActiveObjects ao = new ActiveObjects();
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
        spring.getBeanFactory().registerSingleton("host", this);
        spring.getBeanFactory().registerSingleton("activeObjects", ao);
        spring.scan("com.zensavia.confluence.tokens");
        spring.refresh();
        AutowireCapableBeanFactory beans = spring.getAutowireCapableBeanFactory();

        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(StandInHost.class.getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        EnumSet<DispatcherType> requests = EnumSet.of(DispatcherType.REQUEST);
        context.addFilter(new FilterHolder(new Seraph(false)), "/*", requests);
        for (Element module : elements(plugin, "ao")) {
            for (Element entity : elements(module, "entity")) {
                ao.migrate(entityClass(entity.getTextContent().trim()));
            }
        }
        // Every plug-in filter is placed between the session restore and the password login, for
        // REQUEST dispatch only. The module's location, weight and dispatcher settings are not
        // read, whereas Confluence orders plug-in filters by their declared location and weight.
        for (Element module : elements(plugin, "servlet-filter")) {
            Filter filter = (Filter) spring.getBean(Class.forName(module.getAttribute("class")));
            for (Element pattern : elements(module, "url-pattern")) {
                context.addFilter(new FilterHolder(filter), pattern.getTextContent().trim(), requests);
            }
        }
        context.addFilter(new FilterHolder(new Seraph(true)), "/*", requests);
        for (Element module : elements(plugin, "servlet")) {
            Servlet servlet = (Servlet) spring.getBean(Class.forName(module.getAttribute("class")));
            for (Element pattern : elements(module, "url-pattern")) {
                context.addServlet(new ServletHolder(servlet), "/plugins/servlet" + pattern.getTextContent().trim());
            }
        }
        for (Element module : elements(plugin, "rest")) {
            ResourceConfig resources = new ResourceConfig().register(JacksonFeature.class);
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
            for (Element pkg : elements(module, "package")) {
                for (BeanDefinition resource : scanner.findCandidateComponents(pkg.getTextContent().trim())) {
                    resources.register(beans.createBean(Class.forName(resource.getBeanClassName())));
                }
            }
            // Resources are mounted only under /latest, and the module's version attribute is
            // ignored. Confluence also serves each REST module under its declared version path.
            context.addServlet(new ServletHolder(new ServletContainer(resources)),
                    "/rest" + module.getAttribute("path") + "/latest/*");
        }
        for (Element pkg : elements(plugin, "package")) {
            for (Element action : elements(pkg, "action")) {
                Map<String, String> views = new HashMap<>();
                for (Element result : elements(action, "result")) {
                    views.put(result.getAttribute("name"), result.getTextContent().trim());
                }
                context.addServlet(new ServletHolder(new ActionServlet(beans, Class.forName(action.getAttribute("class")),
                        action.getAttribute("method"), views)),
                        pkg.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action");
            }
        }
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(context);
    }

    /** Starts serving and returns the base URL. */
    public String start() throws Exception {
        server.start();
        baseUrl = "http://localhost:" + connector.getLocalPort();
        return baseUrl;
    }

    public void stop() throws Exception {
        server.stop();
    }

    private static List<Element> elements(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends RawEntity<?>> entityClass(String name) throws ClassNotFoundException {
        return (Class<? extends RawEntity<?>>) Class.forName(name);
    }

    /** The field of the user's line in users.properties: 0 the password, 1 the kind. */
    private String field(String name, int index) {
        String entry = name == null ? null : users.getProperty(name.toLowerCase());
        return entry == null ? null : entry.split(",")[index];
    }

    @Override
    public ConfluenceUser getUserByName(String name) {
        return field(name, 0) == null ? null : new DirectoryUser(name.toLowerCase());
    }

    @Override
    public boolean isDeactivated(User user) {
        return "deactivated".equals(field(user.getName(), 1));
    }

    @Override
    public boolean isConfluenceAdministrator(User user) {
        return user != null && "admin".equals(field(user.getName(), 1));
    }

    @Override
    public Settings getGlobalSettings() {
        // Before start() runs, baseUrl is null, so the settings carry a null base URL. After that
        // they carry the localhost URL with the bound port, not a configured base URL.
        return new Settings(baseUrl);
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public Object get(String key) {
        return settings.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        // Any object is stored as given, whereas SAL's PluginSettings rejects values other than
        // strings, lists, maps and Properties with an IllegalArgumentException.
        return settings.put(key, value);
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        try {
            velocity.getTemplate(templateName, "UTF-8").merge(new VelocityContext(new HashMap<>(context)), writer);
        } catch (VelocityException e) {
            throw new RenderingException(e);
        }
    }

    /** No licence is ever installed here. */
    @Override
    public Option<PluginLicense> getLicense() {
        return Option.option(null);
    }

    private static class DirectoryUser implements ConfluenceUser {
        private final String name;

        DirectoryUser(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static HttpServletRequest withRemoteUser(HttpServletRequest request, ConfluenceUser user) {
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getRemoteUser() {
                return user.getName();
            }
        };
    }

    /**
     * Seraph's part. Before the plug-in's filters it restores the user kept in the session and clears
     * the request's user at the end; after them it logs in with Basic name:password, or challenges.
     */
    private class Seraph implements Filter {
        private final boolean login;

        Seraph(boolean login) {
            this.login = login;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            if (!login) {
                HttpSession session = req.getSession(false);
                Object principal = session == null ? null : session.getAttribute(SESSION_USER);
                ConfluenceUser user = principal == null ? null : getUserByName(((Principal) principal).getName());
                try {
                    AuthenticatedUserThreadLocal.set(user);
                    chain.doFilter(user == null ? req : withRemoteUser(req, user), response);
                } finally {
                    AuthenticatedUserThreadLocal.set(null);
                }
                return;
            }
            ConfluenceUser user = AuthenticatedUserThreadLocal.getUser();
            if (user == null) {
                user = passwordLogin(req.getHeader("Authorization"));
                if (user == null) {
                    HttpServletResponse resp = (HttpServletResponse) response;
                    resp.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
                req.getSession(true).setAttribute(SESSION_USER, new ConfluenceUserPrincipal(user));
                AuthenticatedUserThreadLocal.set(user);
            }
            chain.doFilter(withRemoteUser(req, user), response);
        }

        private ConfluenceUser passwordLogin(String header) {
            if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
                return null;
            }
            String[] pair;
            try {
                pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8)
                        .split(":", 2);
            } catch (IllegalArgumentException e) {
                return null;
            }
            ConfluenceUser user = getUserByName(pair[0]);
            boolean valid = user != null && pair.length == 2 && pair[1].equals(field(pair[0], 0));
            return valid && !isDeactivated(user) ? user : null;
        }

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void destroy() {
        }
    }

    /** Runs an xwork action as the descriptor declares it and renders the view of its result. */
    private class ActionServlet extends HttpServlet {
        private final AutowireCapableBeanFactory beans;
        private final Class<?> type;
        private final String method;
        private final Map<String, String> views;

        ActionServlet(AutowireCapableBeanFactory beans, Class<?> type, String method, Map<String, String> views) {
            this.beans = beans;
            this.type = type;
            this.method = method;
            this.views = views;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            Object action = beans.createBean(type);
            String result;
            try {
                // The action is created fresh and its method is called with no request parameters
                // set on it. Confluence's XWork stack fills action properties from the request
                // before running the action.
                result = (String) type.getMethod(method).invoke(action);
            } catch (ReflectiveOperationException e) {
                throw new ServletException(e);
            }
            Map<String, Object> context = new HashMap<>();
            context.put("action", action);
            context.put("baseUrl", baseUrl);
            resp.setContentType("text/html;charset=utf-8");
            render(views.get(result), context, resp.getWriter());
        }
    }
}
