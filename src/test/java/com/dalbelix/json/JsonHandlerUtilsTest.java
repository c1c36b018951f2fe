/*
 * Checks three static helpers of JsonHandlerUtils in isolation: the request content-type check,
 * the extraction of prefixed multi-valued parameters, and logResponse's mapping of a database
 * exception to a ServiceException's error code. Requests are faked with a dynamic proxy rather
 * than a servlet container. The logResponse test depends on the process-wide GlobalConfig, so it
 * configures it first, then reconfigures it with debug on to see how the error text changes.
 */
package com.dalbelix.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.dalbelix.bloxweb.GlobalConfig;
import com.dalbelix.bloxweb.SimpleErrorCode;
import com.dalbelix.bloxweb.config.Section;
import com.dalbelix.bloxweb.service.ServiceException;
import com.dalbelix.connect.ConnectBlox;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.http.HttpException;
import org.junit.Test;

public class JsonHandlerUtilsTest
{
    /**
     * Every method of the proxy answers contentType, whatever its name, so the code under test may
     * only call request methods whose return type takes a String or null; a method with a
     * primitive return type would fail.
     */
    private static HttpServletRequest withContentType(final String contentType)
    {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> contentType);
    }

    @Test
    public void getContentTypeAcceptsJsonOrNoneAndRefusesOthersWith415() throws HttpException
    {
        // A JSON type with a charset parameter comes back unchanged.
        assertEquals("application/json; charset=utf-8",
                JsonHandlerUtils.getContentType(withContentType("application/json; charset=utf-8")));
        // No content type at all is allowed and gives null.
        assertNull(JsonHandlerUtils.getContentType(withContentType(null)));
        try {
            JsonHandlerUtils.getContentType(withContentType("text/plain"));
            fail();
        } catch (HttpException e) {
            assertEquals(415, e.getStatus());
        }
    }

    @Test
    public void getMultiValuedParameterStripsThePrefixInParameterOrder()
    {
        // The map keeps insertion order. The bare "predicate" key has no ### suffix and is left
        // out. The expected result keeps b before a, so it follows parameter order, not
        // alphabetical order.
        Map<String, String> parameters = ImmutableMap.of(
                "predicate_attribute###b", "p:B", "predicate", "p:X", "predicate_attribute###a", "p:A");
        assertEquals(Arrays.asList("b", "a"),
                Arrays.asList(JsonHandlerUtils.getMultiValuedParameter("predicate_attribute", parameters).keySet().toArray()));
        assertEquals("p:A", JsonHandlerUtils.getMultiValuedParameter("predicate_attribute", parameters).get("a"));
    }

    /**
     * Feeds logResponse a response holding only a DatabaseException with the given message.
     * logResponse must throw a ServiceException; the AssertionError for a normal return is not
     * caught by the catch below.
     */
    private static SimpleErrorCode errorFor(String databaseMessage) throws Exception
    {
        ConnectBlox.Response response = ConnectBlox.Response.newBuilder()
                .setException(ConnectBlox.DatabaseException.newBuilder().setMessage(databaseMessage)).build();
        try {
            JsonHandlerUtils.logResponse(ConnectBlox.Request.getDefaultInstance(), response);
            throw new AssertionError("no exception");
        } catch (ServiceException e) {
            return e.getErrorCode();
        }
    }

    @Test
    public void logResponseTurnsAbortsIntoTheirCodeAndOtherExceptionsIntoRuntimeException() throws Exception
    {
        // An empty global section leaves debug false, since Boolean.parseBoolean of a missing key
        // gives false.
        GlobalConfig.configure(new Section("global"));
        // The abort sits on the second line of the message and is still found. Its code and text
        // are split at the first colon and space, and an abort answers 400.
        SimpleErrorCode abort = errorFor("transaction aborted\nabort ORDER_EMPTY: an order needs a line");
        assertEquals("ORDER_EMPTY", abort.getCode());
        assertEquals(400, abort.getStatus());
        assertEquals("an order needs a line", abort.getText());

        // With no abort line the code is RUNTIME_EXCEPTION with status 500, and with debug off the
        // text is empty.
        SimpleErrorCode other = errorFor("disk full");
        assertEquals("RUNTIME_EXCEPTION", other.getCode());
        assertEquals(500, other.getStatus());
        assertEquals("", other.getText());

        // With debug on, the text holds the database message after a fixed prefix.
        Section debug = new Section("global");
        debug.put("debug", "true");
        GlobalConfig.configure(debug);
        assertEquals("Runtime exception: disk full", errorFor("disk full").getText());
    }
}
