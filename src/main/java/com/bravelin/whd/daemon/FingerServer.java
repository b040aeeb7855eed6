/*
 * Answers status queries on the finger port (WHDFingerPort, default 79; -1 turns it off, which
 * Application checks). It listens on the loopback address only and, for any query line, answers
 * with the daemon status: the e-mail daemon's last run, the activity monitor's figures and the
 * memory use. The listener runs on its own daemon thread, started by the constructor.
 */
package com.bravelin.whd.daemon;

import com.bravelin.whd.AppProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Finger-protocol status server of the daemon program.
 */
public class FingerServer implements Runnable {

    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.finger");

    private WHDEmailTicketDaemon _emailDaemon;
    private ActivityMonitor _activityMonitor;
    private ServerSocket _serverSocket;

    public FingerServer(WHDEmailTicketDaemon emailDaemon, ActivityMonitor activityMonitor) {
        _emailDaemon = emailDaemon;
        _activityMonitor = activityMonitor;
        int port = AppProperties.fingerPort();
        try {
            _serverSocket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(this, "FingerServer");
            thread.setDaemon(true);
            thread.start();
            _logger.info("Finger server listening on " + _serverSocket.getInetAddress().getHostAddress() + ":" + _serverSocket.getLocalPort());
        } catch (Exception e) {
            _logger.error("Unable to start finger server on port " + port + ": " + e);
        }
    }

    /** The status text sent to every query. */
    public String statusString() {
        return "Web Help Desk daemons\r\n"
            + _emailDaemon.statusString() + "\r\n"
            + _activityMonitor.statusString() + "\r\n"
            + Application.memFreeString() + "\r\n";
    }

    public void run() {
        while (!_serverSocket.isClosed()) {
            try {
                Socket socket = _serverSocket.accept();
                try {
                    socket.setSoTimeout(10 * 1000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                    String query = in.readLine();
                    _logger.debug("Finger query '" + query + "' from " + socket.getInetAddress());
                    OutputStream out = socket.getOutputStream();
                    out.write(statusString().getBytes("UTF-8"));
                    out.flush();
                } finally {
                    socket.close();
                }
            } catch (Throwable t) {
                if (!_serverSocket.isClosed()) _logger.error("Error while answering finger query: " + t);
            }
        }
    }
}
