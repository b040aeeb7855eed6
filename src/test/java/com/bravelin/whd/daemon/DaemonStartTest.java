/*
 * Starts the daemon program's parts one at a time and checks each. The database manager must give
 * a usable, stable editing context. The web application must serve a status page with the database
 * state and the daemon interval set here. The finger server must answer a status request that
 * includes the activity monitor. The finger test writes a free port into AppProperties' private
 * cached finger port by reflection and sets it to -1 in the finally.
 */
package com.bravelin.whd.daemon;

import static org.junit.jupiter.api.Assertions.*;

import com.bravelin.whd.AppProperties;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Start of the daemon program, its database access, the activity monitor and the finger server. */
class DaemonStartTest extends DaemonTestSupport {

    @Test
    void daemonDBManagerGivesContextOnceDatabaseIsUsable() {
        assertTrue(DaemonDBManager.mgr.isOkayToUseDatabase());
        assertNotNull(DaemonDBManager.mgr.defaultEditingContext());
        // unchanged connection: the same context is kept
        Object first = DaemonDBManager.mgr.defaultEditingContext();
        assertTrue(DaemonDBManager.mgr.isOkayToUseDatabase());
        assertSame(first, DaemonDBManager.mgr.defaultEditingContext());
    }

    @Test
    void applicationStartsAndServesDaemonMain() throws Exception {
        // The intervals are set before main; the status page must report the daemon interval as
        // 100000 seconds.
        AppProperties.setProperty("WHDDaemonInterval", "100000");
        AppProperties.setProperty("WHDEmailCheckInterval", "100000");
        // -WOPort 0 lets the application take a free port, read back with app.port().
        Application.main(new String[] {"-WOPort", "0"});
        Application app = (Application) com.webobjects.appserver.WOApplication.application();
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + app.port() + "/").openConnection();
        assertEquals(200, c.getResponseCode());
        String page;
        try (InputStream in = c.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page.contains("Database: connected"), page);
        assertTrue(page.contains("Daemon interval: 100000 seconds"), page);
        // Stops the application so it does not outlive the test.
        app.terminate();
    }

    @Test
    void fingerServerAnswersWithStatusAndMonitorOnlyLogsOutsideMonitor() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The finger port is taken from this private cached field, so setting it directly makes
        // the server listen on the free port found above.
        java.lang.reflect.Field cache = AppProperties.class.getDeclaredField("_fingerPort");
        cache.setAccessible(true);
        cache.set(null, Integer.valueOf(port));
        try {
            ActivityMonitor monitor = new ActivityMonitor(false);
            WHDEmailTicketDaemon emailDaemon = new WHDEmailTicketDaemon(new Object());
            new FingerServer(emailDaemon, monitor);
            String answer;
            try (Socket socket = new Socket("localhost", port)) {
                // Sends "status" and reads until the server closes the connection, so the whole
                // answer is in hand.
                socket.getOutputStream().write("status\r\n".getBytes(StandardCharsets.US_ASCII));
                answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            }
            assertTrue(answer.contains("Activity monitor: last activity"), answer);
            assertTrue(answer.contains("MB used"), answer);

            // past the limit, a monitor outside a supervisor only logs (the JVM goes on)
            AppProperties.setProperty("WHDActivityMonitorMaxInactivity", "-5");
            AppProperties.setProperty("WHDActivityMonitorMaxInactivity", "0");
            // Run once past the limit, the monitor only logs; recordActivity then resets the idle
            // time to under two seconds.
            monitor.run();
            ActivityMonitor.recordActivity();
            assertTrue(monitor.secondsSinceLastActivity() < 2);
        } finally {
            // Sets the cached port to -1 even if the test failed.
            cache.set(null, Integer.valueOf(-1));
        }
    }
}
