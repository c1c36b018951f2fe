// Stand-in for the maker's networking library: an HTTP request.
package com.dalbelix.net;

import javax.servlet.http.HttpServletRequest;

public class HttpRequest
{
    private final HttpServletRequest _request;

    HttpRequest(HttpServletRequest request)
    {
        _request = request;
    }

    public String getMethod()
    {
        return _request.getMethod();
    }

    /** The request URL, without its query. */
    public String getFullRequestURI()
    {
        return _request.getRequestURL().toString();
    }
}
