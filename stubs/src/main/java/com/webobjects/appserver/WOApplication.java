/* Stand-in for the WebObjects class com.webobjects.appserver.WOApplication, written from this project's callers. */
package com.webobjects.appserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.JarEntry;
import java.util.stream.Stream;

/**
 * The application: one instance per process ({@link #application()}). {@link #main} builds it
 * and serves HTTP on localhost (port from <code>-WOPort</code>, 0 or none for a free port).
 * Every request goes to {@link #dispatchRequest}:
 * <ul>
 * <li><code>[/&lt;name&gt;.woa]/wa/&lt;action&gt;</code> or <code>/wa/&lt;Class&gt;/&lt;action&gt;</code>:
 * direct action <code>&lt;action&gt;Action()</code> of class <code>DirectAction</code> (or
 * <code>Class</code>), action <code>default</code> when none is named;</li>
 * <li><code>/wo/&lt;session id&gt;/&lt;context id&gt;.&lt;sender id&gt;</code>: component action on a
 * page the session showed;</li>
 * <li><code>/</code> (no handler key): a new page <code>pageWithName(null)</code> ("Main").</li>
 * </ul>
 * Sessions are kept by id and found by the "wosid" cookie or form value.
 */
public class WOApplication implements NSKeyValueCoding {

    static final String SessionIDKey = "wosid";
    static final String ComponentRequestHandlerKey = "wo";
    static final String DirectActionRequestHandlerKey = "wa";

    private static WOApplication _application;
    private static final ThreadLocal<WOContext> _currentContext = new ThreadLocal<WOContext>();

    private final Map<String, WOSession> _sessions = new ConcurrentHashMap<String, WOSession>();
    private final ReentrantLock _requestLock = new ReentrantLock();
    private boolean _allowsConcurrentRequestHandling = false;
    private Number _sessionTimeOut;
    private WOResourceManager _resourceManager;
    private HttpServer _server;
    private int _port;
    private volatile boolean _isTerminating = false;

    public WOApplication() {
        _application = this;
        String timeOut = System.getProperty("WOSessionTimeOut");
        _sessionTimeOut = Integer.valueOf(timeOut == null ? 3600 : Integer.parseInt(timeOut.trim()));
        String port = System.getProperty("WOPort");
        _port = port == null ? 0 : Integer.parseInt(port.trim());
    }

    /** The application of this process. */
    public static WOApplication application() {
        return _application;
    }

    /**
     * Starts an application: every <code>-Key value</code> pair of the arguments becomes a
     * system property (so <code>-WOPort 8080</code> sets the port), then the application class is
     * built and serves HTTP on localhost until the process ends.
     */
    public static void main(String[] argv, Class applicationClass) {
        for (int i = 0; argv != null && i + 1 < argv.length; i++) {
            if (argv[i].startsWith("-") && argv[i].length() > 1) {
                System.setProperty(argv[i].substring(1), argv[i + 1]);
                i++;
            }
        }
        WOApplication app;
        try {
            app = (WOApplication) applicationClass.getConstructor().newInstance();
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot build application " + applicationClass.getName() + ": " + e, e);
        }
        app.run();
    }

    /** Serves HTTP on localhost at {@link #port()}; returns once the server is listening. */
    public void run() {
        // In this stub run returns as soon as the server listens, on the loopback address only. In
        // WebObjects, run enters the application's run loop and does not return until the
        // application terminates.
        try {
            _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), _port), 0);
        } catch (IOException e) {
            throw new RuntimeException("Cannot listen on port " + _port + ": " + e, e);
        }
        _server.createContext("/", this::_handleExchange);
        _server.setExecutor(Executors.newCachedThreadPool());
        _server.start();
        _port = _server.getAddress().getPort();
        System.out.println(name() + " is serving http://localhost:" + _port + "/");
    }

    /** Stops serving and ends the sessions. */
    public void terminate() {
        _isTerminating = true;
        if (_server != null) {
            _server.stop(0);
            _server = null;
        }
        _sessions.clear();
    }

    public boolean isTerminating() {
        return _isTerminating;
    }

    /** The port the application listens on (the chosen one once serving). */
    public Number port() {
        return Integer.valueOf(_port);
    }

    /** The application's name: the WOApplicationName property, else the class's short name. */
    public String name() {
        String name = System.getProperty("WOApplicationName");
        return name != null ? name : getClass().getSimpleName();
    }

    /**
     * The application bundle's path: the WOApplicationPath property, else
     * <code>&lt;working directory&gt;/&lt;name&gt;.woa</code>.
     */
    public String path() {
        String path = System.getProperty("WOApplicationPath");
        return path != null ? path : new File(System.getProperty("user.dir"), name() + ".woa").getPath();
    }

    public WOResourceManager resourceManager() {
        if (_resourceManager == null) {
            _resourceManager = new WOResourceManager();
        }
        return _resourceManager;
    }

    public String componentRequestHandlerKey() {
        return ComponentRequestHandlerKey;
    }

    public String directActionRequestHandlerKey() {
        return DirectActionRequestHandlerKey;
    }

    public boolean allowsConcurrentRequestHandling() {
        return _allowsConcurrentRequestHandling;
    }

    /** Without concurrent handling, requests are handled one at a time. */
    public void setAllowsConcurrentRequestHandling(boolean allows) {
        _allowsConcurrentRequestHandling = allows;
    }

    /** Default seconds a new session lives without requests (WOSessionTimeOut, 3600). */
    public Number sessionTimeOut() {
        return _sessionTimeOut;
    }

    public void setSessionTimeOut(Number seconds) {
        _sessionTimeOut = seconds;
    }

    // key-value coding

    public Object valueForKey(String key) {
        return NSKeyValueCoding.DefaultImplementation.valueForKey(this, key);
    }

    public void takeValueForKey(Object value, String key) {
        NSKeyValueCoding.DefaultImplementation.takeValueForKey(this, value, key);
    }

    // request handling

    static WOContext _currentContext() {
        return _currentContext.get();
    }

    public WOContext createContextForRequest(WORequest aRequest) {
        return new WOContext(aRequest);
    }

    /** Handles one request and returns its response (see the class comment for the URLs). */
    public WOResponse dispatchRequest(WORequest aRequest) {
        _expireSessions();
        WOContext context = createContextForRequest(aRequest);
        WOContext previous = _currentContext.get();
        _currentContext.set(context);
        boolean locked = false;
        if (!_allowsConcurrentRequestHandling) {
            _requestLock.lock();
            locked = true;
        }
        try {
            WOResponse response;
            try {
                response = _handleRequest(aRequest, context);
            } catch (Exception e) {
                response = handleException(e, context);
            }
            saveSessionForContext(context);
            if (context.hasSession()) {
                WOSession session = context._session();
                WOCookie cookie = new WOCookie(SessionIDKey, session.sessionID());
                String prefix = context._url().prefix();
                cookie.setPath(prefix.length() == 0 ? "/" : prefix);
                if (session.isTerminating()) {
                    cookie.setValue("");
                    cookie.setTimeOut(0);
                }
                response.addCookie(cookie);
            }
            return response;
        } finally {
            if (context.hasSession()) {
                context._session()._unlock();
            }
            _currentContext.set(previous);
            if (locked) {
                _requestLock.unlock();
            }
        }
    }

    private WOResponse _handleRequest(WORequest aRequest, WOContext context) throws Exception {
        String key = aRequest.requestHandlerKey();
        WOActionResults results;
        if (DirectActionRequestHandlerKey.equals(key)) {
            results = _handleDirectAction(aRequest, context);
        } else if (ComponentRequestHandlerKey.equals(key)) {
            String sid = aRequest.sessionID();
            WOSession session = sid == null ? null : restoreSessionWithID(sid, context);
            if (session == null) {
                return handleSessionRestorationErrorInContext(context);
            }
            WOComponent page = session.restorePageForContextID(context._requestContextID());
            if (page == null) {
                return handlePageRestorationErrorInContext(context);
            }
            page.ensureAwakeInContext(context);
            context._setPageComponent(page);
            context._setCurrentComponent(page);
            page.takeValuesFromRequest(aRequest, context);
            results = page.invokeAction(aRequest, context);
            context._setActionInvoked(true);
            if (results == null) {
                results = page;
            }
        } else if (key == null || key.length() == 0) {
            results = pageWithName(null, context);
        } else {
            WOResponse notFound = new WOResponse();
            notFound.setStatus(404);
            notFound.appendContentString("<html><body>No request handler for " + WOMessage.stringByEscapingHTMLString(key) + "</body></html>");
            return notFound;
        }
        if (results == null) {
            return new WOResponse();
        }
        if (results instanceof WOComponent) {
            ((WOComponent) results).ensureAwakeInContext(context);
        }
        WOResponse response = results.generateResponse();
        return response == null ? new WOResponse() : response;
    }

    private WOActionResults _handleDirectAction(WORequest aRequest, WOContext context) throws Exception {
        NSArray<String> parts = aRequest.requestHandlerPathArray();
        String className = "DirectAction";
        String actionName = "default";
        if (parts.count() == 1) {
            if (_directActionClassNamed(parts.objectAtIndex(0)) != null) {
                className = parts.objectAtIndex(0);
            } else {
                actionName = parts.objectAtIndex(0);
            }
        } else if (parts.count() >= 2) {
            className = parts.objectAtIndex(0);
            actionName = parts.objectAtIndex(1);
        }
        Class<?> actionClass = _directActionClassNamed(className);
        if (actionClass == null) {
            WOResponse notFound = new WOResponse();
            notFound.setStatus(404);
            notFound.appendContentString("<html><body>No direct action class " + WOMessage.stringByEscapingHTMLString(className) + "</body></html>");
            return notFound;
        }
        WODirectAction action;
        try {
            action = (WODirectAction) actionClass.getConstructor(WORequest.class).newInstance(aRequest);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw (t instanceof Exception) ? (Exception) t : new RuntimeException(t);
        }
        return action.performActionNamed(actionName);
    }

    private Class<?> _directActionClassNamed(String name) {
        Class<?> c = _classNamed(name, _packagesUpward());
        return (c != null && WODirectAction.class.isAssignableFrom(c)) ? c : null;
    }

    /** The application class's package and each package above it. */
    private NSArray<String> _packagesUpward() {
        NSMutableArray<String> packages = new NSMutableArray<String>();
        String pkg = getClass().getPackage() == null ? "" : getClass().getPackage().getName();
        while (pkg.length() > 0) {
            packages.addObject(pkg);
            int dot = pkg.lastIndexOf('.');
            pkg = dot < 0 ? "" : pkg.substring(0, dot);
        }
        return packages;
    }

    /** The class of the short name in one of the packages, else of the name as given. */
    private static Class<?> _classNamed(String name, NSArray<String> packages) {
        for (String pkg : packages) {
            try {
                return Class.forName(pkg + "." + name);
            } catch (ClassNotFoundException | LinkageError e) {
                // try the next package
            }
        }
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** The packages of the project's classes (under com/bravelin on the class path), read once. */
    private static NSArray<String> _projectPackages;

    private static synchronized NSArray<String> _projectPackages() {
        if (_projectPackages == null) {
            Set<String> packages = new TreeSet<String>();
            try {
                for (URL root : Collections.list(WOApplication.class.getClassLoader().getResources("com/bravelin"))) {
                    if (root.getProtocol().equals("jar")) {
                        for (JarEntry e : Collections.list(((JarURLConnection) root.openConnection()).getJarFile().entries())) {
                            _addPackageOf(e.getName(), packages);
                        }
                    } else {
                        Path base = Paths.get(root.toURI()).getParent().getParent();
                        try (Stream<Path> files = Files.walk(Paths.get(root.toURI()))) {
                            files.forEach(f -> _addPackageOf(base.relativize(f).toString().replace(File.separatorChar, '/'), packages));
                        }
                    }
                }
            } catch (IOException | URISyntaxException e) {
                throw new RuntimeException(e);
            }
            _projectPackages = new NSArray<String>(packages.toArray(new String[0]));
        }
        return _projectPackages;
    }

    private static void _addPackageOf(String path, Set<String> packages) {
        if (path.startsWith("com/bravelin/") && path.endsWith(".class")) {
            packages.add(path.substring(0, path.lastIndexOf('/')).replace('/', '.'));
        }
    }

    /**
     * A new page of the component class of that name ("Main" when null), looked up in the
     * application class's package, then in com.bravelin.whd.ui, then in the project's other
     * packages, then as a full class name. The class needs a constructor taking the WOContext.
     */
    public WOComponent pageWithName(String aName, WOContext aContext) {
        // In this stub, only a Java class of that name that has a constructor taking the WOContext
        // can become a page. WebObjects resolves a name through its component definitions, where a
        // template without its own Java class still gives a WOComponent.
        String name = aName == null ? "Main" : aName;
        NSMutableArray<String> packages = new NSMutableArray<String>();
        if (getClass().getPackage() != null) {
            packages.addObject(getClass().getPackage().getName());
        }
        packages.addObject("com.bravelin.whd.ui");
        packages.addObjectsFromArray(_projectPackages());
        Class<?> c = _classNamed(name, packages);
        if (c == null || !WOComponent.class.isAssignableFrom(c)) {
            throw new IllegalArgumentException("No component named '" + name + "'");
        }
        WOComponent page;
        try {
            Constructor<?> ctor = c.getConstructor(WOContext.class);
            page = (WOComponent) ctor.newInstance(aContext);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make component '" + name + "': " + e, e);
        }
        page.awake();
        return page;
    }

    // sessions

    /**
     * The session class: the application's package's (or a package above's) <code>Session</code>,
     * else WOSession. Subclasses name their own.
     */
    protected Class _sessionClass() {
        Class<?> c = _classNamed("Session", _packagesUpward());
        return (c != null && WOSession.class.isAssignableFrom(c)) ? c : WOSession.class;
    }

    /** A new session of the session class. */
    public WOSession createSessionForRequest(WORequest aRequest) {
        try {
            return (WOSession) _sessionClass().getConstructor().newInstance();
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot make session: " + e, e);
        }
    }

    /** Makes, keeps and wakes a new session for the context. */
    WOSession _initializeSessionInContext(WOContext aContext) {
        WOContext previous = _currentContext.get();
        _currentContext.set(aContext);
        WOSession session;
        try {
            session = createSessionForRequest(aContext.request());
        } finally {
            _currentContext.set(previous);
        }
        if (session == null) {
            throw new IllegalStateException("No session was created");
        }
        session._lock();
        session._setContext(aContext);
        aContext._setSession(session);
        _sessions.put(session.sessionID(), session);
        session.awake();
        return session;
    }

    /**
     * The kept session of that id, locked for this request and woken in the context; null when
     * there is none (ended or timed out).
     */
    public WOSession restoreSessionWithID(String aSessionID, WOContext aContext) {
        WOSession session = aSessionID == null ? null : _sessions.get(aSessionID);
        if (session == null) {
            return null;
        }
        session._lock();
        if (session.isTerminating() || session._isExpired(System.currentTimeMillis())) {
            session._unlock();
            _sessions.remove(aSessionID);
            return null;
        }
        session._setContext(aContext);
        aContext._setSession(session);
        session.awake();
        return session;
    }

    /** Ends the request for the context's session: keeps its page, puts it to sleep, drops it if ended. */
    public void saveSessionForContext(WOContext aContext) {
        if (!aContext.hasSession()) {
            return;
        }
        WOSession session = aContext._session();
        WOComponent page = aContext.page();
        try {
            if (page != null) {
                page.sleep();
                session.savePage(page);
            }
            session.sleep();
        } finally {
            if (session.isTerminating()) {
                _sessions.remove(session.sessionID());
            }
        }
    }

    private void _expireSessions() {
        long now = System.currentTimeMillis();
        for (Iterator<WOSession> it = _sessions.values().iterator(); it.hasNext();) {
            WOSession s = it.next();
            if (s._isExpired(now) && !s.isTerminating()) {
                it.remove();
            }
        }
    }

    // errors

    /** A 500 response naming the exception. */
    public WOResponse handleException(Exception anException, WOContext aContext) {
        anException.printStackTrace();
        WOResponse response = new WOResponse();
        response.setStatus(500);
        response.appendContentString("<html><body><h1>Error</h1><p>"
                + WOMessage.stringByEscapingHTMLString(String.valueOf(anException)) + "</p></body></html>");
        return response;
    }

    /** The response when a request names a session that does not exist (any more). */
    public WOResponse handleSessionRestorationErrorInContext(WOContext aContext) {
        WOResponse response = new WOResponse();
        response.setStatus(404);
        response.appendContentString("<html><body>Your session has timed out.</body></html>");
        return response;
    }

    /** The response when a component action names a page the session no longer keeps. */
    public WOResponse handlePageRestorationErrorInContext(WOContext aContext) {
        WOResponse response = new WOResponse();
        response.setStatus(404);
        response.appendContentString("<html><body>The page you asked for is no longer available.</body></html>");
        return response;
    }

    // HTTP

    private void _handleExchange(HttpExchange exchange) throws IOException {
        try {
            String uri = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                uri = uri + "?" + query;
            }
            NSMutableDictionary<String, NSArray<String>> headers = new NSMutableDictionary<String, NSArray<String>>();
            for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                headers.setObjectForKey(new NSArray<String>(e.getValue().toArray(new String[0])), e.getKey().toLowerCase());
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            headers.setObjectForKey(new NSArray<String>(exchange.getRemoteAddress().getAddress().getHostAddress()), "remote_addr");
            WORequest request = new WORequest(exchange.getRequestMethod(), uri, exchange.getProtocol(), headers, new NSData(body), null);
            request._setServerPort(Integer.toString(_port));

            WOResponse response = dispatchRequest(request);

            Headers out = exchange.getResponseHeaders();
            for (Map.Entry<String, ? extends NSArray<String>> e : response.headers().entrySet()) {
                if ("content-length".equals(e.getKey())) {
                    continue;
                }
                for (String v : e.getValue()) {
                    out.add(e.getKey(), v);
                }
            }
            for (WOCookie cookie : response.cookies()) {
                out.add("Set-Cookie", cookie.headerString());
            }
            byte[] content = response.contentBytes();
            boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            exchange.sendResponseHeaders(response.status(), (head || content.length == 0) ? -1 : content.length);
            if (!head && content.length > 0) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(content);
                }
            }
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }
}
