/*
 * Tests JsonSerializer on strings, using Jackson's own parser and generator. It covers reading a
 * JSON object into a JsonMessage of numbered rows and writing it back, reading a batch object of
 * arrays into a JsonMessageArray, and the IOException texts for bodies of the wrong shape. Each
 * test makes its own parser. Where a test writes, it uses a generator over a StringWriter, and the
 * generator must be closed before the writer's text is read.
 */
package com.dalbelix.json;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.dalbelix.json.JsonSchema.JsonMessage;
import com.dalbelix.json.JsonSchema.JsonMessageArray;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;

public class JsonSerializerTest
{
    private final JsonSerializer serializer = new JsonSerializer();

    private static JsonParser parser(String json) throws IOException
    {
        return new JsonFactory().createParser(json);
    }

    @Test
    public void writeOfReadGivesTheSameJsonForEveryValueType() throws IOException
    {
        // Covers a string, an int, and an integer beyond the long range (98765432109876543210 is
        // larger than 9223372036854775807). It also covers a float, a double, a boolean, null,
        // nested arrays and objects, an empty object and an empty array. The output must equal the
        // input exactly, so field order and number forms must survive the round trip.
        String json = "{\"s\":\"t\",\"i\":7,\"l\":98765432109876543210,\"f\":1.5,\"d\":3.14159265358979,"
                + "\"b\":true,\"n\":null,\"o\":{\"a\":[1,12345678901,0.1234567890123,\"x\",[false,null],{\"c\":2.5}],"
                + "\"e\":{}},\"after\":[]}";
        StringWriter out = new StringWriter();
        JsonGenerator generator = new JsonFactory().createGenerator(out);
        serializer.write(generator, serializer.read(parser(json)));
        generator.close();
        assertEquals(json, out.toString());
    }

    @Test
    public void rowsAreNumberedInDocumentOrderUnderTheirParents() throws IOException
    {
        // Rows are numbered in the order they are met. The root object is row 1 with parent 0 and
        // key "0"; a is row 2 and b is row 3, both under row 1; c is row 4, under b's row 3.
        JsonMessage message = serializer.read(parser("{\"a\":1,\"b\":{\"c\":2}}"));
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), message.getIdList());
        assertEquals(Arrays.asList(0L, 1L, 1L, 3L), message.getParentIdList());
        assertEquals(Arrays.asList("0", "a", "b", "c"), message.getKeyList());
    }

    @Test
    public void readArraysTagsEachMessageWithItsField() throws IOException
    {
        // Each object of each top-level array becomes one message, typed by the field that holds
        // it: messages 0 and 1 come from items, and message 2 from tags.
        JsonMessageArray messages =
                serializer.readArrays(parser("{\"items\":[{\"a\":1},{\"a\":2}],\"tags\":[{\"t\":\"x\"}]}"));
        assertEquals(3, messages.getMessageCount());
        assertEquals("items", messages.getMessage(1).getMessageType());
        assertEquals("tags", messages.getMessage(2).getMessageType());
        StringWriter out = new StringWriter();
        JsonGenerator generator = new JsonFactory().createGenerator(out);
        serializer.write(generator, messages);
        generator.close();
        // Writing a message array gives one flat array in message order, without the field names.
        assertEquals("[{\"a\":1},{\"a\":2},{\"t\":\"x\"}]", out.toString());
    }

    @Test
    public void bodiesOfTheWrongShapeAreRefused() throws IOException
    {
        // A plain read refuses a top-level array. A batch read refuses a field that is not an
        // array, and an array element that is not an object gets the plain read's message.
        assertRefused("[{\"a\":1}]", false, "Expected data to start with an Object");
        assertRefused("{\"items\":{\"a\":1}}", true, "Expected batch data to start with an Array");
        assertRefused("{\"items\":[1]}", true, "Expected data to start with an Object");
    }

    /**
     * Passes only when an IOException with exactly this message is thrown; the AssertionError for
     * an accepted body is not an IOException and escapes the catch.
     */
    private void assertRefused(String json, boolean batch, String message) throws IOException
    {
        try {
            if (batch) {
                serializer.readArrays(parser(json));
            } else {
                serializer.read(parser(json));
            }
            throw new AssertionError("accepted " + json);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
