// Stand-in for the web-service server's protobuf handler: only its content-type check.
package com.dalbelix.bloxweb;

public class ProtoBufHandler
{
    /** application/json, with or without parameters such as a charset. */
    public static boolean typeIsJson(String contentType)
    {
        return contentType.split(";")[0].trim().equalsIgnoreCase("application/json");
    }
}
