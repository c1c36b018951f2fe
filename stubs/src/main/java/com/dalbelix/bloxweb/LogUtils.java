// Stand-in for the web-service server's logging helper.
package com.dalbelix.bloxweb;

import com.dalbelix.common.logging.Logger;

import org.apache.log4j.Level;

public class LogUtils
{
    public static void logMessage(Logger logger, String title, String text, Level level)
    {
        logger.log(level, title + ":\n" + text);
    }
}
