package com.bravelin.util;

/**
 * Names the root logger of the running program. Every logger made by LoggerUtils hangs below it,
 * so the daemon program logs under "whd.daemon" and the help desk (and its mobile pages) under
 * "whd.helpdesk", the two trees that the logger levels page shows.
 */
public class LoggerInfo {

    public static final String DAEMON_APP_NAME = "whd.daemon";
    public static final String HELPDESK_APP_NAME = "whd.helpdesk";

    private static String _appName = null;

    /**
     * The root logger name of this program. It is read from the main class the JVM was started
     * with: a main class of the package com.bravelin.whd.daemon gives the daemon tree, any other
     * gives the help desk tree.
     */
    public static synchronized String appName() {
        if (_appName == null) {
            String command = System.getProperty("sun.java.command", "");
            String mainClass = command.trim().split("\\s+")[0];
            _appName = mainClass.startsWith("com.bravelin.whd.daemon.") ? DAEMON_APP_NAME : HELPDESK_APP_NAME;
        }
        return _appName;
    }
}
