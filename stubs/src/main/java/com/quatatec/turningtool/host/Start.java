// Stands in for Sakai's start-up (Tomcat with the kernel): lays out sakai.components.root with the project's
// pack and the stand-in host's pack, boots Sakai's own component manager over them and serves the project's
// web services webapp (and a plain portal page) with Jetty; starts the outside servers' stand-ins.
package com.quatatec.turningtool.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.sakaiproject.component.api.ComponentManager;
import org.sakaiproject.component.cover.ServerConfigurationService;
import org.sakaiproject.component.impl.SpringCompMgr;
import org.sakaiproject.thread_local.cover.ThreadLocalManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.quatatec.turningtool.outside.ResponseWareServer;
import com.quatatec.turningtool.outside.SignInServer;

public final class Start {

    /** The packs, classpath resources &lt;pack&gt;/WEB-INF/components.xml: the project's and the host's. */
    static final String[] PACKS = { "turningtool-pack", "sakai-standin-pack" };

    private static ComponentManager booted;

    /** The sign-in stand-in, once started: the portal sends Shibboleth sign-ins to it. */
    private static SignInServer signIn;

    private Start() {
    }

    /**
     * Boots Sakai's component manager once per JVM with sakai.home = the given folder (its sakai.properties and
     * standin-data.txt); beans are then found with org.sakaiproject.component.cover.ComponentManager.get.
     */
    public static synchronized ComponentManager boot(File sakaiHome) throws IOException {
        if (booted != null)
            return booted;
        System.setProperty("sakai.home", sakaiHome.getCanonicalPath() + File.separator);
        // Sakai closes its components (Quartz, Hibernate) when the JVM ends
        System.setProperty("sakai.component.closeonshutdown", "true");
        Path root = Files.createTempDirectory("sakai-components");
        root.toFile().deleteOnExit();
        for (String pack : PACKS) {
            Path xml = root.resolve(pack).resolve("WEB-INF").resolve("components.xml");
            Files.createDirectories(xml.getParent());
            xml.getParent().getParent().toFile().deleteOnExit();
            xml.getParent().toFile().deleteOnExit();
            try (InputStream in = Start.class.getResourceAsStream("/" + pack + "/WEB-INF/components.xml")) {
                if (in == null)
                    throw new IOException("no pack " + pack + " on the classpath");
                Files.copy(in, xml);
            }
            xml.toFile().deleteOnExit();
        }
        System.setProperty(org.sakaiproject.component.cover.ComponentManager.SAKAI_COMPONENTS_ROOT_SYS_PROP,
                root.toString());
        ComponentManager manager = org.sakaiproject.component.cover.ComponentManager.getInstance();
        // the component manager logs a failed start and goes on: fail here instead
        if (!((SpringCompMgr) manager).getApplicationContext().isActive())
            throw new IllegalStateException("Sakai's component manager did not start: see the log above");
        booted = manager;
        return manager;
    }

    /** The web services of the webapp, at http://localhost:&lt;port&gt;/&lt;name&gt; (WSDL: ?wsdl). */
    public static final String[] SERVICES = { "CoursesWS", "GradesWS", "FunctionalCapabilityWS", "PhoenixWS" };

    /**
     * Serves, once the component manager is booted, 003's webapp (classpath folder turningtool-ws: its web.xml
     * runs the JAX-WS RI) at context path "/" and the portal page at /portal, on the given port (0: any free one,
     * see {@link #port(Server)}). Stop it with Server.stop().
     */
    public static Server serve(int port) throws Exception {
        URL webapp = Start.class.getResource("/turningtool-ws/");
        if (webapp == null)
            throw new IOException("no webapp turningtool-ws on the classpath");
        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        context.setBaseResource(Resource.newResource(webapp));
        // as in Sakai's Tomcat, the webapp sees the host's classes (the kernel, the pack's API, the JAX-WS RI)
        context.setClassLoader(new WebAppClassLoader(Start.class.getClassLoader(), context));
        context.setParentLoaderPriority(true);
        context.addFilter(new FilterHolder(new ClearThreadLocals()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new Portal()), "/portal/*");
        // fail here when the webapp does not start (Jetty's own log goes to SLF4J, which logs nothing here)
        context.setThrowUnavailableOnStartupException(true);
        Server server = new Server(port);
        server.setHandler(context);
        try {
            server.start();
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        return server;
    }

    /**
     * Starts, once the component manager is booted, the outside servers' stand-ins where sakai.properties points:
     * the sign-in server (CAS and the Shibboleth identity provider; ports of turningtool.casBaseUrl and
     * turningtool.casValidationUrl, accounts in sakai.home/signin.txt), the ResponseWare server (port of
     * turningtool.responseWareURL, accounts in sakai.home/responseware.txt) and SMTP (GreenMail on the mail host,
     * port 25). Returns the mail server, whose messages tests read.
     */
    public static GreenMail startOutsideServers(File sakaiHome) throws IOException {
        signIn = SignInServer.start(port("turningtool.casBaseUrl"), port("turningtool.casValidationUrl"),
                new File(sakaiHome, "signin.txt"));
        ResponseWareServer.start(port("turningtool.responseWareURL"), new File(sakaiHome, "responseware.txt"));
        GreenMail mail = new GreenMail(new ServerSetup(25,
                ServerConfigurationService.getString("smtp@org.sakaiproject.email.api.EmailService"), "smtp"));
        mail.start();
        return mail;
    }

    private static int port(String key) {
        return URI.create(ServerConfigurationService.getString(key)).getPort();
    }

    /** The port a server of {@link #serve(int)} listens on. */
    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** As Sakai's request filter: the thread's Sakai state (current session, placement) ends with the request. */
    static final class ClearThreadLocals implements Filter {
        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            try {
                chain.doFilter(request, response);
            } finally {
                ThreadLocalManager.clear();
            }
        }

        @Override
        public void destroy() {
        }
    }

    /**
     * The portal (serverUrl + /portal): a plain page, so that sign-in checks find a host that answers; as with
     * Shibboleth, /portal/login sends the browser to the identity provider, which sends it back to the portal.
     */
    static final class Portal extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if ("/login".equals(request.getPathInfo()) && signIn != null) {
                response.sendRedirect(signIn.getIdpLoginUrl() + "?target="
                        + URLEncoder.encode(ServerConfigurationService.getPortalUrl(), "UTF-8"));
                return;
            }
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().print("<html><head><title>Sakai</title></head><body><p>Sakai stand-in portal</p>"
                    + "</body></html>");
        }
    }

    /** Usage: Start [sakai.home folder, default sakai-home] */
    public static void main(String[] args) throws Exception {
        boot(new File(args.length > 0 ? args[0] : "sakai-home"));
        System.out.println("Sakai stand-in host started, sakai.home " + System.getProperty("sakai.home"));
        Server server;
        try {
            startOutsideServers(new File(System.getProperty("sakai.home")));
            server = serve(8080);
        } catch (Exception e) {
            // the host's own threads (Quartz) would keep the JVM running
            e.printStackTrace();
            System.exit(1);
            return;
        }
        for (String service : SERVICES)
            System.out.println("http://localhost:8080/" + service + " (WSDL: http://localhost:8080/" + service + "?wsdl)");
        System.out.println("portal: http://localhost:8080/portal");
        System.out.println("sign-in (CAS, Shibboleth): " + signIn.getBaseUrl() + ", ResponseWare: "
                + ServerConfigurationService.getString("turningtool.responseWareURL") + ", SMTP: port 25");
        server.join();
    }
}
