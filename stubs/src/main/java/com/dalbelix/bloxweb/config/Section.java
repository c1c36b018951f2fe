// Stand-in for the web-service server's configuration: one [name] section of a config file, its
// keys in the order written.
package com.dalbelix.bloxweb.config;

import java.util.LinkedHashMap;

public class Section
        extends LinkedHashMap<String, String>
{
    private final String _name;

    public Section(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }
}
