/*
 * Tests JsonFetcher.request against a local HTTP server from the JDK. The server records each
 * request in received as the method, the raw query and the body. It answers with whatever answer
 * holds at that moment, so each test sets answer before it calls. The tests show that GET sends
 * the URL-encoded parameters in the query and POST sends them in the body. They also show that an
 * answer that is not JSON, or a server that has stopped, gives null.
 */
package com.norvirio.intruder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norvirio.intruder.util.JsonFetcher;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonFetcherTest {

    private HttpServer server;
    private String url;
    private String received;
    private String answer;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for any free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The \A delimiter makes next() return the whole body at once. An empty body has no
            // token, hence the hasNext check.
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            // For example, a GET with the two params records "GET name=Lock+screen&count=2 " with
            // a trailing space, and a POST records "POST null name=..." because its URI has no
            // query.
            received = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + (body.hasNext() ? body.next() : "");
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The declared length must equal the bytes written; closing the body in
            // try-with-resources ends the exchange.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photos";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private List<NameValuePair> params() {
        // The space in "Lock screen" shows the encoding: it arrives as "+".
        return Arrays.<NameValuePair>asList(new BasicNameValuePair("name", "Lock screen"), new BasicNameValuePair("count", "2"));
    }

    @Test
    public void getSendsTheParamsAsQueryAndReturnsTheJson() throws Exception {
        answer = "{\"photos\":3}";
        JSONObject result = new JsonFetcher().request(url, "GET", params());
        assertEquals("GET name=Lock+screen&count=2 ", received);
        assertEquals(3, result.getInt("photos"));
    }

    @Test
    public void postSendsTheParamsAsFormBodyAndReturnsTheJson() throws Exception {
        answer = "{\"saved\":true}";
        JSONObject result = new JsonFetcher().request(url, "POST", params());
        assertEquals("POST null name=Lock+screen&count=2", received);
        assertEquals(true, result.getBoolean("saved"));
    }

    @Test
    public void aFailedRequestOrAnAnswerThatIsNotJsonGivesNoJson() {
        // Each pair runs a good request before the bad one, so the null that is checked comes from
        // the bad call itself and not from a server that never answered.
        answer = "{\"photos\":1}";
        new JsonFetcher().request(url, "GET", null);
        answer = "<html>busy</html>";
        assertNull(new JsonFetcher().request(url, "GET", null));

        answer = "{\"photos\":2}";
        new JsonFetcher().request(url, "GET", null);
        // After the server stops, the next connection fails, and request must return null instead
        // of throwing.
        server.stop(0);
        assertNull(new JsonFetcher().request(url, "GET", null));
    }
}
