package com.bravelin.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Debugging aid: pause points that wait for the Return key on the console. They only stop when the
 * JVM runs with -DWHDKeyboardPause=true; otherwise a pause just logs its message at debug level.
 */
public class Keyboard {
    private static Logger _logger = LoggerUtils.getLogger(Keyboard.class);

    /** The console keyboard. */
    public static final Keyboard in = new Keyboard();

    private BufferedReader _reader;

    private Keyboard() {
    }

    /** True when pause points are switched on by the WHDKeyboardPause system property. */
    public boolean isPausing() {
        return Boolean.getBoolean("WHDKeyboardPause");
    }

    /** Shows the message and, when pausing is on, waits until a line is typed on the console. */
    public synchronized void pause(String message) {
        if (!isPausing()) {
            _logger.debug("Pause point: " + message);
            return;
        }
        System.out.println(message + " (press Return to continue)");
        try {
            if (_reader == null) {
                _reader = new BufferedReader(new InputStreamReader(System.in));
            }
            _reader.readLine();
        } catch (IOException e) {
            _logger.warn("Could not read from the console: " + e);
        }
    }
}
