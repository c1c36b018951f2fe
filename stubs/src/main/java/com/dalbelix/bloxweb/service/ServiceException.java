// Stand-in for the web-service server's error that answers a request with an error code.
package com.dalbelix.bloxweb.service;

import com.dalbelix.bloxweb.SimpleErrorCode;

public class ServiceException
        extends RuntimeException
{
    private final SimpleErrorCode _errorCode;

    public ServiceException(SimpleErrorCode errorCode)
    {
        super(errorCode.getCode() + ": " + errorCode.getText());
        _errorCode = errorCode;
    }

    public SimpleErrorCode getErrorCode()
    {
        return _errorCode;
    }
}
