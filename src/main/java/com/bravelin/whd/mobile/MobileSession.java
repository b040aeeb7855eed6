/*
 * Session subclass used for mobile users; it adds only a logger.
 */
package com.bravelin.whd.mobile;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;

import org.apache.log4j.Logger;

public class MobileSession extends Session {

	private Logger _logger =
        LoggerUtils.getLogger(MobileSession.class);

}
