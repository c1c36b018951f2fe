// Stand-in for the web-service server's global settings, read from the [global] section.
package com.dalbelix.bloxweb;

import com.dalbelix.bloxweb.config.Section;

public class GlobalConfig
{
    private static String _databaseLogLevel;
    private static boolean _logExceptionDetails;
    private static boolean _debug;

    public static void configure(Section global)
    {
        _databaseLogLevel = global.get("database_log_level");
        _logExceptionDetails = Boolean.parseBoolean(global.get("log_exception_details"));
        _debug = Boolean.parseBoolean(global.get("debug"));
    }

    /** null when the database's log is not asked for. */
    public static String getDatabaseLogLevel()
    {
        return _databaseLogLevel;
    }

    public static boolean getLogExceptionDetails()
    {
        return _logExceptionDetails;
    }

    public static boolean getDebug()
    {
        return _debug;
    }
}
