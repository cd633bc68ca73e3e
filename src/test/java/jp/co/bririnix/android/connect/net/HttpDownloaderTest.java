/*
 * Checks HttpDownloader's request cycle against StandInServer or a local socket: a GET ending in
 * text, a CACHE reply not mixed with a longer earlier one, the error codes for a refused
 * connection and a 404, and the retry of a body that is shorter than its Content-Length.
 * HttpDownloader keeps its state in static members, so setUp resets and starts it for each test
 * and tearDown stops it. Every request goes through fetch, which starts it and then polls getState
 * until the state is END or ERR. The unparsed-JSON case checks JsonWrapper directly and needs no
 * network.
 */
package jp.co.bririnix.android.connect.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.AppTestRunner;
import standin.StandInServer;

@RunWith(AppTestRunner.class)
public class HttpDownloaderTest {

    /**
     * Only the path matters to StandInServer, which serves by path; the host is never resolved,
     * because requests go through the proxy that StandInServer.start sets.
     */
    static final String URL = "http://portal.example/data.txt";

    @Before
    public void setUp() throws Exception {
        // start comes before reset, so the proxy is aimed at StandInServer again even after a test
        // that moved http.proxyPort elsewhere.
        StandInServer.start();
        StandInServer.reset();
        // reset clears the static state left by the previous test before start runs the
        // downloader's thread again.
        HttpDownloader.reset();
        HttpDownloader.start();
    }

    @After
    public void tearDown() throws Exception {
        HttpDownloader.cleanup();
        HttpDownloader.stop();
        StandInServer.start(); // the proxy back at the stand-in
        Thread.sleep(200); // the thread sees the stop before another test starts one
    }

    /**
     * Uses the NET type, which is the path every test takes except the cache one.
     */
    static int fetch(String url, int method, byte[] post) throws InterruptedException {
        return fetch(url, method, post, HttpDownloader.NET);
    }

    static int fetch(String url, int method, byte[] post, int type) throws InterruptedException {
        // cleanup drops the last reply and state, so a reply or error left by an earlier fetch in
        // the same test cannot end this poll at once.
        HttpDownloader.cleanup();
        // startRequest returning false means the request was never queued, so the test fails here
        // and does not poll for 6 seconds.
        assertTrue(HttpDownloader.startRequest(url, method, post, type));
        // Polls for at most 300 × 20 ms, about 6 s; a downloader that never finishes falls through
        // and hands its current state to the assertion.
        for (int i = 0; i < 300; i++) {
            int state = HttpDownloader.getState();
            if (state == HttpDownloader.STATUS_COMMUNICATE_END || state == HttpDownloader.STATUS_COMMUNICATE_ERR) {
                return state;
            }
            Thread.sleep(20);
        }
        return HttpDownloader.getState();
    }

    /** A GET as the callers drive it ends with the reply's text. */
    @Test
    public void getEndsWithText() throws Exception {
        StandInServer.serve("/data.txt", "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals(HttpDownloader.STATUS_COMMUNICATE_END, fetch(URL, HttpDownloader.GET, null));
        assertEquals("hello", HttpDownloader.getResponseText());
    }

    /** A cache-type reply shorter than the one before it is read without the old one's tail. */
    @Test
    public void shorterCacheReplyKeepsNoOldBytes() throws Exception {
        StandInServer.serve("/long.txt", "abcdefghij".getBytes(StandardCharsets.UTF_8));
        StandInServer.serve("/short.txt", "xy".getBytes(StandardCharsets.UTF_8));
        // The first, 10-byte reply fills the cache path's buffer, so the 2-byte reply that follows
        // shows whether any of the old bytes are left behind.
        fetch("http://portal.example/long.txt", HttpDownloader.GET, null, HttpDownloader.CACHE);
        assertEquals(HttpDownloader.STATUS_COMMUNICATE_END,
                fetch("http://portal.example/short.txt", HttpDownloader.GET, null, HttpDownloader.CACHE));
        assertEquals("xy", HttpDownloader.getResponseText());
    }

    /** A reply that is no JSON object, or no reply parsed yet, gives null instead of throwing. */
    @Test
    public void unparsedJsonGivesNull() {
        for (JsonWrapper json : new JsonWrapper[] { new JsonWrapper("<html>"), new JsonWrapper() }) {
            assertNull(json.getArrayString("items", 0, "url"));
            assertNull(json.getObject("items"));
        }
    }

    /** A refused connection: 13 for a GET, 11 for a POST; a 404 reply: 17. */
    @Test
    public void errorCodes() throws Exception {
        // Binding port 0 on loopback gets a free port, and closing the socket straight away leaves
        // a port where any connection is refused. Aiming http.proxyPort at it makes every request
        // fail to connect.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        closed.close();
        assertEquals(HttpDownloader.STATUS_COMMUNICATE_ERR, fetch(URL, HttpDownloader.GET, null));
        assertEquals(13, HttpDownloader.getErrorCode());
        assertEquals(HttpDownloader.STATUS_COMMUNICATE_ERR, fetch(URL, HttpDownloader.POST, new byte[] { 'a' }));
        assertEquals(11, HttpDownloader.getErrorCode());

        // Aims the proxy at StandInServer again; it has nothing served at /none, so this request
        // is answered with a 404.
        StandInServer.start();
        assertEquals(HttpDownloader.STATUS_COMMUNICATE_ERR, fetch("http://portal.example/none", HttpDownloader.GET, null));
        assertEquals(17, HttpDownloader.getErrorCode());
    }

    /** A body shorter than its Content-Length is fetched again; after the third short one it is error 20. */
    @Test
    public void shortBodyIsRetried() throws Exception {
        // The first four connections get a 5-byte body under a Content-Length of 10, and later
        // ones get all 10 bytes. The first fetch uses three of them and fails; the second gets the
        // fourth short body and then one full one.
        AtomicInteger shortLeft = new AtomicInteger(4);
        AtomicInteger served = new AtomicInteger();
        // The backlog of 5 covers the five connections the two fetches make in total.
        ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = server.accept()) {
                        InputStream in = s.getInputStream();
                        // Reads until the blank line that ends the request head. end counts CR and
                        // LF bytes in a row and is set back to 0 by any other byte, so "\r\n\r\n"
                        // brings it to 4, and an end of stream forces 4 so the loop never spins.
                        for (int end = 0; end < 4; ) { // the request head
                            int c = in.read();
                            end = (c == '\r' || c == '\n') ? end + 1 : c < 0 ? 4 : 0;
                        }
                        served.incrementAndGet();
                        // getAndDecrement returns the value before it is lowered, so with 4, 3, 2
                        // and 1 the body is short and from 0 on it is whole.
                        String body = shortLeft.getAndDecrement() > 0 ? "abcde" : "abcdefghij";
                        OutputStream out = s.getOutputStream();
                        // Connection: close, together with the socket closing at the end of the
                        // try block, ends the body early, so the downloader sees fewer bytes than
                        // Content-Length promised.
                        out.write(("HTTP/1.1 200 OK\r\nContent-Length: 10\r\nConnection: close\r\n\r\n" + body)
                                .getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                }
            } catch (Exception end) {
            }
        });
        t.start();
        // Points the proxy at this socket server. Its body ignores the request path, so URL is
        // served here too.
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        try {
            assertEquals(HttpDownloader.STATUS_COMMUNICATE_ERR, fetch(URL, HttpDownloader.GET, null));
            assertEquals(20, HttpDownloader.getErrorCode());
            // Three connections prove that the third short body ended the request with error 20
            // and there was no fourth try.
            assertEquals(3, served.get());
            // Connection 4 is short and is retried; connection 5 carries all ten bytes, so this
            // fetch ends and served reaches 5.
            assertEquals(HttpDownloader.STATUS_COMMUNICATE_END, fetch(URL, HttpDownloader.GET, null));
            assertEquals("abcdefghij", HttpDownloader.getResponseText());
            assertEquals(5, served.get());
        } finally {
            server.close();
        }
    }
}
