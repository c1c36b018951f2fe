// Stand-in for the maker's common library: a Logger writing through log4j.
package com.dalbelix.common.logging;

import org.apache.log4j.Level;

public class SystemDLogger
        implements Logger
{
    private final org.apache.log4j.Logger _logger;

    private SystemDLogger(String name)
    {
        _logger = org.apache.log4j.Logger.getLogger(name);
    }

    public static Logger getLogger(String name)
    {
        return new SystemDLogger(name);
    }

    public void debug(String message)
    {
        _logger.debug(message);
    }

    public void log(Level level, String message)
    {
        _logger.log(level, message);
    }
}
