/*
 * Runs the JSON import and export handlers end to end. One WebServer is started once from a
 * temporary config file, and each test makes real HTTP calls to it over the loopback address.
 * Startup captures standard output to keep the printed service list, and adds a log4j appender to
 * keep the log, which later tests inspect. The server and its workspaces outlive each test, so
 * data imported by one test can show up in another test's export. Assertions on the shared
 * workspace a therefore look for their own objects with contains or a regular expression, instead
 * of comparing whole bodies.
 */
package com.dalbelix.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.dalbelix.bloxweb.HandlerValidationException;
import com.dalbelix.bloxweb.WebServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs run through the server as its start joins the handlers; each job has a workspace of its own. */
public class JsonServiceTest
{
    private static final String IMPORT = "handler = com.dalbelix.json.JsonImportHandler\n";
    private static final String EXPORT = "handler = com.dalbelix.json.JsonExportHandler\n";
    // a server's start sets the global config of the process
    private static final String GLOBAL = "[global]\nport = 0\ndebug = true\ndatabase_log_level = info\n";
    /**
     * Predicate name used both as the imported field of /several and as the single predicate of
     * the /one services.
     */
    private static final String SINGLE = "com:dalbelix:json:JsonMessageConstructor";

    private static Server server;
    private static String serviceList;
    /**
     * Collects all root-logger output for the whole class, so it only grows across tests.
     */
    private static final StringWriter log = new StringWriter();

    @BeforeClass
    public static void start() throws Exception
    {
        // GLOBAL asks for the database log at info level; the appender keeps those lines for the
        // transaction-options test.
        Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
        // WebServer.start prints the service list to System.out. Output is redirected into a
        // buffer for the listing test and restored in finally, even if start throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        System.setOut(new PrintStream(list, true));
        try {
            // /import and /several share workspace a, and /several exports three predicates under
            // the field names given by predicate_attribute###field. /batch and /batch/export share
            // workspace b. /one/import, /one and /one/array share workspace c, and /one/array
            // always answers an array and sets block and commit options. /missing exports a
            // predicate that is not declared.
            server = WebServer.start(config(GLOBAL
                    + "[service:/import]\n" + IMPORT + "workspace = a\n"
                    + "[service:/several]\n" + EXPORT + "workspace = a\nexport_inactive_block = export\n"
                    + "predicate_attribute###imported = " + SINGLE + "\n"
                    + "predicate_attribute###batches = com:dalbelix:json:JsonMessageArray\n"
                    + "predicate_attribute###messages = com:dalbelix:json:JsonMessage\n"
                    + "[service:/batch]\n" + IMPORT + "workspace = b\nbatch_import = true\n"
                    + "inactive_blocks = check\nafter_fixpoint_blocks = index\ncommit_mode = softcommit\n"
                    + "[service:/batch/export]\n" + EXPORT + "workspace = b\nexport_inactive_block = export\n"
                    + "predicate = com:dalbelix:json:JsonMessage\n"
                    + "[service:/one/import]\n" + IMPORT + "workspace = c\n"
                    + "[service:/one]\n" + EXPORT + "workspace = c\nexport_inactive_block = export\npredicate = " + SINGLE + "\n"
                    + "[service:/one/array]\n" + EXPORT + "workspace = c\npredicate = " + SINGLE + "\n"
                    + "predicate_as_array###" + SINGLE + " = true\n"
                    + "inactive_blocks = list\nafter_fixpoint_blocks = count\ncommit_mode = diskcommit\n"
                    + "[service:/missing]\n" + EXPORT + "workspace = a\nexport_inactive_block = export\n"
                    + "predicate = com:dalbelix:json:Missing\n"));
        } finally {
            System.setOut(stdout);
        }
        serviceList = list.toString("UTF-8");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    private static File config(String text) throws IOException
    {
        // Each call writes a new file, which is removed when the JVM exits.
        File file = File.createTempFile("json", ".config");
        file.deleteOnExit();
        Files.write(text, file, Charsets.UTF_8);
        return file;
    }

    /**
     * Sends a request to the server's actual port, which port = 0 leaves to the system to choose.
     * Headers come as name, value pairs, so their count must be even. Writing a body turns the
     * request into a POST. The status is not checked here; the caller reads it.
     */
    private static HttpURLConnection call(String path, byte[] body, String... headers) throws IOException
    {
        HttpURLConnection connection =
                (HttpURLConnection) new URL("http://127.0.0.1:" + server.getConnectors()[0].getLocalPort() + path).openConnection();
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
        }
        return connection;
    }

    private static HttpURLConnection post(String path, String json) throws IOException
    {
        return call(path, json.getBytes(Charsets.UTF_8), "Content-Type", "application/json");
    }

    private static String body(HttpURLConnection connection) throws IOException
    {
        // HttpURLConnection throws on getInputStream for an error status, so error bodies are read
        // from the error stream. trim drops the line end that the server's plain-text answers end
        // with.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        if ("gzip".equals(connection.getHeaderField("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return new String(ByteStreams.toByteArray(in), Charsets.UTF_8).trim();
    }

    private static String get(String path) throws IOException
    {
        HttpURLConnection connection = call(path, null);
        assertEquals(200, connection.getResponseCode());
        return body(connection);
    }

    /**
     * A created answer is 201 with an empty JSON object and a Location made of this server, the
     * service path and a numeric id. The header value is passed as the failure message, so a
     * mismatch shows it.
     */
    private static void assertCreated(HttpURLConnection connection, String path) throws IOException
    {
        assertEquals(201, connection.getResponseCode());
        assertTrue(connection.getHeaderField("Location"),
                connection.getHeaderField("Location").matches("http://127\\.0\\.0\\.1:\\d+" + path + "/\\d+"));
        assertEquals("{}", body(connection));
    }

    @Test
    public void importOneObject() throws IOException
    {
        assertCreated(post("/import", "{\"name\":\"one\",\"tags\":[1,2]}"), "/import");
        // The refused body answers 500 with the bare reader message and no error code. That is the
        // form WebServer gives an exception that is neither a ServiceException nor an
        // HttpException.
        HttpURLConnection refused = post("/import", "[1]");
        assertEquals(500, refused.getResponseCode());
        assertEquals("Expected data to start with an Object", body(refused));
    }

    @Test
    public void batchImport() throws IOException
    {
        // Three messages from two arrays come back from /batch/export as one flat array.
        assertCreated(post("/batch", "{\"items\":[{\"a\":1},{\"a\":2}],\"tags\":[{\"t\":\"x\"}]}"), "/batch");
        assertEquals("[{\"a\":1},{\"a\":2},{\"t\":\"x\"}]", get("/batch/export"));
        HttpURLConnection refused = post("/batch", "{\"items\":{\"a\":3}}");
        assertEquals(500, refused.getResponseCode());
        assertEquals("Expected batch data to start with an Array", body(refused));
    }

    @Test
    public void gzipImport() throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(body);
        gzip.write("{\"zipped\":true}".getBytes(Charsets.UTF_8));
        gzip.close();
        // The body is gzip-compressed and announced only by Content-Encoding.
        assertCreated(call("/import", body.toByteArray(), "Content-Encoding", "gzip"), "/import");
        // /several reads workspace a, which /import writes, so the unzipped object appears among
        // its messages.
        assertTrue(get("/several").contains("{\"zipped\":true}"));
    }

    @Test
    public void exportOnePredicateByMessageCount() throws IOException
    {
        // Workspace c is written only by this test, so it starts empty: /one answers nothing and
        // /one/array answers an empty array.
        assertEquals("", get("/one"));
        assertEquals("[]", get("/one/array"));
        assertCreated(post("/one/import", "{\"a\":1}"), "/one/import");
        // With one message, /one answers the bare object, while /one/array still wraps it in an
        // array.
        assertEquals("{\"a\":1}", get("/one"));
        assertEquals("[{\"a\":1}]", get("/one/array"));
        assertCreated(post("/one/import", "{\"b\":[2]}"), "/one/import");
        // With two messages /one also answers an array, so its form depends on the message count.
        assertEquals("[{\"a\":1},{\"b\":[2]}]", get("/one"));
        assertEquals("[{\"a\":1},{\"b\":[2]}]", get("/one/array"));
    }

    @Test
    public void exportSeveralPredicatesInParameterOrder() throws IOException
    {
        assertCreated(post("/import", "{\"several\":1}"), "/import");
        String body = get("/several");
        // Fields come in the order of the predicate_attribute keys in the config, imported before
        // messages. Other objects from the shared workspace may sit around the posted one.
        assertTrue(body, body.matches("\\{\"imported\":.*\\{\"several\":1\\}.*,\"messages\":.*\\{\"several\":1\\}.*\\}"));
        // a predicate with no messages has no field
        assertFalse(body, body.contains("batches"));
    }

    @Test
    public void gzipExport() throws IOException
    {
        assertCreated(post("/import", "{\"unzipped\":2}"), "/import");
        // Asking for gzip gets a gzip answer; body unzips it based on the Content-Encoding header.
        HttpURLConnection connection = call("/several", null, "Accept-Encoding", "gzip");
        assertEquals("gzip", connection.getHeaderField("Content-Encoding"));
        assertTrue(body(connection).contains("{\"unzipped\":2}"));
    }

    @Test
    public void exportServiceWithoutBlockDoesNotStart() throws Exception
    {
        try {
            // The export handler's init refuses the service. WebServer calls init before it
            // creates a Jetty server, so no port is bound and there is nothing to stop.
            WebServer.start(config(GLOBAL + "[service:/bad]\n" + EXPORT + "predicate = " + SINGLE + "\n"));
            fail();
        } catch (HandlerValidationException e) {
            assertTrue(e.getMessage().contains("must contain a 'export_inactive_block' parameter"));
        }
    }

    @Test
    public void serviceOptionsGoWithTheTransactionAndTheDatabaseLogIsWritten() throws IOException
    {
        // A batch import of an empty object and an export are run only for the log lines they
        // leave; neither export body is checked.
        assertCreated(post("/batch", "{}"), "/batch");
        get("/one/array");
        String written = log.toString();
        // For the import, the expected order is: the inactive_blocks before the query, the
        // after_fixpoint_blocks after it, then the commit mode, each on its own line.
        assertTrue(written, written.contains("exec inactive block check\nquery com:dalbelix:json:JsonMessageArrayConstructor\n"
                + "exec inactive block index\ncommit mode softcommit\n"));
        // The export runs its blocks the same way, and its commit mode is marked read-only.
        assertTrue(written, written.contains("exec inactive block list\nexec inactive block count\ncommit mode diskcommit, read-only\n"));
    }

    @Test
    public void databaseExceptionAnswersRuntimeException() throws IOException
    {
        HttpURLConnection connection = call("/missing", null);
        assertEquals(500, connection.getResponseCode());
        // The body has WebServer's "code: text" form for a ServiceException. The text carries the
        // database message because GLOBAL turns debug on.
        assertEquals("RUNTIME_EXCEPTION: Runtime exception: predicate com:dalbelix:json:Missing is not declared",
                body(connection));
    }

    @Test
    public void servicesAreListedWithTheirDescription()
    {
        // Each listed line is the service path, then the handler's name, then its description.
        assertTrue(serviceList, serviceList.contains("/import JsonImport <li>Generic JSON Handler</li>"));
        assertTrue(serviceList, serviceList.contains("/one JsonExport <li>Generic JSON Handler</li>"));
    }
}
