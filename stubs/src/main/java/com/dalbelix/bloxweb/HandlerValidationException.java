// Stand-in for the web-service server's error for a service that a handler refuses at init.
package com.dalbelix.bloxweb;

public class HandlerValidationException
        extends RuntimeException
{
    public HandlerValidationException(String message)
    {
        super(message);
    }
}
