// Stand-in for the maker's common library: a logger.
package com.dalbelix.common.logging;

import org.apache.log4j.Level;

public interface Logger
{
    void debug(String message);

    void log(Level level, String message);
}
