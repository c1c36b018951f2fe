// Stand-in for the web-service server's error code: a name, an HTTP status and a text.
package com.dalbelix.bloxweb;

public class SimpleErrorCode
{
    private final String _code;
    private final int _status;
    private final String _text;

    public SimpleErrorCode(String code, int status, String text)
    {
        _code = code;
        _status = status;
        _text = text;
    }

    public String getCode()
    {
        return _code;
    }

    public int getStatus()
    {
        return _status;
    }

    public String getText()
    {
        return _text;
    }
}
