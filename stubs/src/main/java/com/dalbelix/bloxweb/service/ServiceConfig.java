// Stand-in for the web-service server's service configuration, read from a [service:/path]
// section: handler, workspace, inactive_blocks and after_fixpoint_blocks (comma-separated); every
// other key is a service parameter.
package com.dalbelix.bloxweb.service;

import com.dalbelix.bloxweb.config.Section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceConfig
{
    private static final List<String> SERVICE_KEYS =
            Arrays.asList("handler", "workspace", "inactive_blocks", "after_fixpoint_blocks");

    private final Section _section;
    private final LinkedHashMap<String, String> _parameters = new LinkedHashMap<String, String>();

    public ServiceConfig(Section section)
    {
        _section = section;
        for (Map.Entry<String, String> entry : section.entrySet()) {
            if (!SERVICE_KEYS.contains(entry.getKey())) {
                _parameters.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public boolean hasParameterKey(String key)
    {
        return _parameters.containsKey(key);
    }

    public String getParameterValue(String key)
    {
        return _parameters.get(key);
    }

    public Map<String, String> getParameters()
    {
        return _parameters;
    }

    public String getWorkspaceString()
    {
        return _section.get("workspace");
    }

    public List<String> getBlockNames()
    {
        return names("inactive_blocks");
    }

    public List<String> getAfterFixpointBlockNames()
    {
        return names("after_fixpoint_blocks");
    }

    private List<String> names(String key)
    {
        List<String> names = new ArrayList<String>();
        String value = _section.get(key);
        if (value != null) {
            for (String name : value.split(",")) {
                names.add(name.trim());
            }
        }
        return names;
    }
}
