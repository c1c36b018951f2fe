// Stand-in for the maker's networking library: wraps servlet requests.
package com.dalbelix.net;

import javax.servlet.http.HttpServletRequest;

public class InternetMessages
{
    public static HttpRequest wrap(HttpServletRequest request)
    {
        return new HttpRequest(request);
    }
}
