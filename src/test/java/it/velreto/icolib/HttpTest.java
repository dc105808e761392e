/*
 * Runs IcoHttp against a real HTTP server on a loopback port the system picks, created before each
 * test and stopped after it. Four handlers cover the cases: /hello records the request body and
 * holds its reply until the release latch opens, /slow answers after 1.5 s, /chunked sends a body
 * with no length, and /trickle sends 20 bytes one every 200 ms. Each test starts requests, then
 * polls GetThreadRunning, which reads -1 while a request runs and 0 once it is over, before it
 * checks the response, message and error code.
 */
package it.velreto.icolib;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class HttpTest extends IcoTestBase {

    private HttpServer server;
    /**
     * /hello waits on this before replying, so a test decides when the response arrives; one count
     * opens it for good.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's handler thread and read on the test thread, so volatile makes the
     * write visible without other locking.
     */
    private volatile String received;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which url reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hello", exchange -> {
            received = new String(exchange.getRequestBody().readAllBytes());
            try {
                // The timed wait returns after 5 s even if no test opens the latch, and the
                // handler then replies anyway.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // On interrupt the handler returns without sending headers or closing the
                // exchange.
                return;
            }
            byte[] body = (exchange.getRequestMethod() + " hello").getBytes();
            // 201 rather than 200 lets the test tell this reply apart and check the "Created"
            // message that goes with it.
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            try {
                // The 1.5 s delay outlasts the 300 ms transfer timeout in the failure test and
                // keeps the first request busy in the overlap test.
                Thread.sleep(1500);
                // Writing fails with an exception once the client has closed the connection, which
                // the catch swallows.
                exchange.sendResponseHeaders(200, 1);
                exchange.getResponseBody().write('x');
            } catch (Exception e) {
                // the client gave up
            }
            exchange.close();
        });
        server.createContext("/chunked", exchange -> {
            // a length of 0 makes the server send the body in chunks, with no length
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("chunked hello".getBytes());
            exchange.close();
        });
        server.createContext("/trickle", exchange -> {
            try {
                // The declared 20 bytes take 20 × 200 ms = 4 s to send, so an abort after 300 ms
                // lands in the middle of the body.
                exchange.sendResponseHeaders(200, 20);
                OutputStream out = exchange.getResponseBody();
                for (int i = 0; i < 20; i++) {
                    out.write('x');
                    out.flush();
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                // the client gave up
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Opening the latch first lets a /hello handler still waiting return at once, instead of
        // holding its thread for up to 5 s.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Starts a request with a 2000 ms request timeout and the given transfer timeout, and returns
     * without waiting for it to finish.
     */
    private static IcoHttp request(String url, int transferTimeout) {
        IcoHttp http = new IcoHttp();
        http.SetRequestTimeout(2000);
        http.SetDataTransferTimeout(transferTimeout);
        http.Request(url);
        return http;
    }

    private static void await(IcoHttp http) throws InterruptedException {
        // Polls up to 500 × 10 ms = 5 s while the request runs; if it is still running then, the
        // assertion fails showing -1.
        for (int i = 0; i < 500 && http.GetThreadRunning() == -1; i++) Thread.sleep(10);
        assertEquals(0, http.GetThreadRunning());
    }

    @Test
    public void requestFetchesTheBody() throws Exception {
        IcoHttp http = new IcoHttp();
        http.Request(url("/hello"));
        // The handler is still blocked on the latch, so the request must still read as running.
        Thread.sleep(100);
        assertEquals(-1, http.GetThreadRunning());
        release.countDown();
        await(http);
        assertEquals(201, http.GetResponseCode());
        assertEquals("Created", http.GetResponseMessage());
        // The handler echoes the method, so "GET" shows that GET is used when no method is set.
        assertEquals("GET hello", new String(http.GetResponse()));
        assertEquals(0, http.GetErrorCode());
        // a chunked body, asked for while the same object's earlier request still runs
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Any thread that dies with an uncaught exception, such as the worker of a superseded
        // request, lands in this list; the old handler comes back in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            // A second Request on the same object while /slow is still running; only the later
            // chunked response must be left in the object.
            http.Request(url("/slow"));
            http.Request(url("/chunked"));
            await(http);
            assertEquals("chunked hello", new String(http.GetResponse()));
            // Gives any worker still finishing a moment to throw before the default handler is
            // restored.
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list means no thread died with an uncaught exception.
        assertEquals(java.util.List.of(), crashes);
    }

    @Test
    public void postSendsTheRequestData() throws Exception {
        // Opened first so /hello replies as soon as the request body arrives.
        release.countDown();
        IcoHttp http = new IcoHttp();
        http.SetRequestTimeout(2000);
        http.SetDataTransferTimeout(2000);
        http.SetMethod("POST");
        // Request data is set through a static call keyed by the object's JID, not through the
        // instance.
        IcoHttp.SetRequestData(http.GetJID(), ByteBuffer.wrap("a=1".getBytes()));
        http.Request(url("/hello"));
        await(http);
        assertEquals("a=1", received);
        assertEquals("POST hello", new String(http.GetResponse()));
    }

    @Test
    public void failuresGiveTheirCodeAndMessage() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a local port with no listener, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        // The three requests run at the same time; each one is awaited on its own below.
        IcoHttp refused = request("http://127.0.0.1:" + closedPort + "/", 2000);
        IcoHttp slow = request(url("/slow"), 300);
        IcoHttp aborted = request(url("/trickle"), 2000);
        await(refused);
        assertEquals(2, refused.GetErrorCode());
        assertEquals("CONNECTION FAILED", refused.GetResponseMessage());
        assertNull(refused.GetResponse());
        await(slow);
        // The 300 ms transfer timeout runs out well before the 1.5 s reply, which gives error code
        // 1.
        assertEquals(1, slow.GetErrorCode());
        assertEquals("REQUEST TIMEOUT", slow.GetResponseMessage());
        // 300 ms lets /trickle start sending before the abort, so the abort interrupts a transfer
        // in progress.
        Thread.sleep(300);
        aborted.Abort();
        await(aborted);
        assertEquals("REQUEST ABORTED", aborted.GetResponseMessage());
        assertNull(aborted.GetResponse());
    }

    @Test
    public void noNetworkFailsAtOnce() {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network reported, the request is expected to fail before any thread
        // starts.
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        IcoHttp http = request(url("/hello"), 2000);
        // Checked right after Request returns with no polling, so the failure must be set
        // synchronously.
        assertEquals(0, http.GetThreadRunning());
        assertEquals(2, http.GetErrorCode());
        assertEquals("CONNECTION FAILED", http.GetResponseMessage());
        // A GET that reached the handler would set received to an empty string, so null shows the
        // server was never contacted.
        assertNull(received);
    }
}
