/*
 * Drives the HTTPClient singleton against a local HttpServer started through TestApp, with three
 * handlers. /echo answers 201, returning the request body and copying X-Test into an Echo header.
 * /file answers HEAD with only a Content-Length and GET with a 2000-character body. /slow holds
 * each request until the release latch opens or five seconds pass. The tests cover status, header
 * and body passing, downloads with a size check and progress reports, and the connection cap. Four
 * held /slow requests use up every connection the client allows, so a fifth request, GET or POST,
 * times out before touching the network.
 */
package com.pelrobex.mathtangonative.psdk.infrastructure.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelrobex.mathtangonative.TestApp;
import com.pelrobex.mathtangonative.psdk.infrastructure.AppFilesystem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HTTPClientTest {

    /**
     * 200 copies of ten ASCII digits make 2000 characters, which is also 2000 bytes on the wire.
     */
    private static final String FILE_CONTENT = String.join("", Collections.nCopies(200, "0123456789"));

    private final HTTPClient http = HTTPClient.getInstance();
    /**
     * JUnit makes a new instance for each test, so every test gets a closed latch of its own.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        TestApp.launch();
        server = TestApp.startServer();
        server.createContext("/echo", exchange -> {
            exchange.getResponseHeaders().set("Echo", exchange.getRequestHeaders().getFirst("X-Test"));
            TestApp.respond(exchange, 201, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        });
        server.createContext("/file", exchange -> {
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(FILE_CONTENT.length()));
                // A length of -1 tells HttpServer that no body follows, as a HEAD reply requires.
                // That is why Content-Length is set by hand for the client's size lookup.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            } else {
                TestApp.respond(exchange, 200, FILE_CONTENT);
            }
        });
        server.createContext("/slow", exchange -> {
            try {
                // The wait is bounded so that a failed test cannot leave handler threads blocked
                // forever.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            TestApp.respond(exchange, 200, "late");
        });
    }

    @After
    public void tearDown() {
        // Opening the latch before stop(0) lets any /slow handler still waiting return its late
        // response.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void getAndPostCarryHeadersStatusAndBodies() throws Exception {
        HTTPClient.ResponseData got = http.get(TestApp.url(server, "/echo"), Collections.singletonMap("X-Test", "yes"), 5000);
        assertEquals(201, got.statusCode);
        assertEquals("yes", got.responseHeaders.get("Echo"));

        HTTPClient.ResponseData posted = http.post(TestApp.url(server, "/echo"), "line 1\nline 2",
                Collections.singletonMap("X-Test", "posted"), 5000);
        assertEquals("line 1\nline 2", posted.responseBody);
        assertEquals("posted", posted.responseHeaders.get("Echo"));
        // The count is back to zero after both calls, so each finished request gives its
        // connection back.
        assertEquals(0, http.getNumCurrentConnections());
    }

    @Test
    public void downloadWritesTheFileReportsProgressAndDropsAWrongSize() throws Exception {
        assertEquals(FILE_CONTENT.length(), http.getRemoteFileSize(TestApp.url(server, "/file")));
        File destination = new File(AppFilesystem.getInstance().getRootFolderForDownloadedFiles(), "file.txt");
        List<Float> progress = new ArrayList<>();

        // The expected size of 2000 matches what the server sends, so the file is kept. The
        // callback receives the progress value and the tag.
        assertTrue(http.download(TestApp.url(server, "/file"), destination.getPath(), "tag", 5000, 2000,
                (done, tag) -> progress.add(done)));
        assertEquals(2000, destination.length());
        assertFalse(progress.isEmpty());

        // 1999 differs from the 2000 bytes received, so the downloaded file is deleted, yet
        // download still returns true.
        assertTrue(http.download(TestApp.url(server, "/file"), destination.getPath(), "tag", 5000, 1999, null));
        assertFalse(destination.exists());
        // An empty URL makes download return false rather than throw.
        assertFalse(http.download("", destination.getPath(), "tag", 5000, 0, null));
    }

    @Test
    public void requestThatGetsNoConnectionInTimeTimesOut() throws Exception {
        List<Thread> busy = new ArrayList<>();
        // Each of the four threads parks a request on /slow, and together they hold every
        // connection the client will open.
        for (int i = 0; i < 4; i++) {
            Thread thread = new Thread(() -> {
                try {
                    http.get(TestApp.url(server, "/slow"), 5000);
                } catch (Exception ignored) {
                }
            });
            thread.start();
            busy.add(thread);
        }
        // The test proceeds only once all four requests are counted as current.
        assertTrue(TestApp.idleUntil(() -> http.getNumCurrentConnections() == 4));

        try {
            // With four connections in use, this request cannot get one within 200 ms and throws
            // RequestTimeoutException.
            http.get(TestApp.url(server, "/echo"), 200);
            fail();
        } catch (HTTPClient.RequestTimeoutException expected) {
        }
        // The loopback socket, with a backlog of 1, only listens. It lets the test see whether the
        // POST ever tried to connect.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            unused.setSoTimeout(500);
            try {
                http.post("http://127.0.0.1:" + unused.getLocalPort() + "/", "body", 200);
                fail();
            } catch (HTTPClient.RequestTimeoutException expected) {
            }
            try {
                // The accept must time out after 500 ms, proving the POST timed out waiting for a
                // connection slot without ever opening a socket.
                unused.accept().close();
                fail("a post without a connection ticket connected");
            } catch (SocketTimeoutException expected) {
            }
        }
        // Releasing the slow handlers lets the busy threads finish. Each join is bounded at five
        // seconds.
        release.countDown();
        for (Thread thread : busy) {
            thread.join(5000);
        }
        // After the held requests complete, every connection has been returned.
        assertEquals(0, http.getNumCurrentConnections());
    }
}
