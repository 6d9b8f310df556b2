/*
 * Robolectric tests of host resolution through HttpDns against the stub server on port 18080, and
 * of the HTTP helpers that use it: the OkHttp helpers in com.velmenex.http.util.HttpUtils, the
 * listener-based HttpTask, and the Apache helpers in com.velmenex.mobile.http.HttpUtils. Most
 * tests read the server's dnsQueries counter before and after their requests, so a rise of one
 * means one lookup reached the server. The counter is shared by the whole run, so setUp empties
 * the resolver's cache and the connection pool first. Without that, an entry or a connection left
 * by an earlier test would hold the count down. Tests that take localhost off the allowed list put
 * it back in a finally block, because the HttpDns singleton outlives each test.
 */
package com.velmenex.httpdns;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.velmenex.TestSupport;
import com.velmenex.http.util.HttpUtils;
import com.velmenex.mobile.MainActivity;
import com.velmenex.mobile.http.HttpListener;
import com.velmenex.mobile.http.HttpTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * Stub endpoint that answers with the request body, or with the form fields; the Apache test
     * also reads its X-Request-Host header to see which Host value was sent.
     */
    private static final String ECHO = "http://localhost:18080/echo";
    private StubServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // Returns the same server for every test in the run; it is built on the first call only.
        mServer = TestSupport.server();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting MainActivity begins a product query, and waiting for it to end keeps its
        // requests out of the query counts taken later.
        TestSupport.idleUntil(() -> !activity.getGameCenter().isQueryingProducts());
        mContext = activity;
        // Emptying the cache makes the first lookup of localhost in each test go to the server;
        // otherwise an entry cached by an earlier test would leave the expected rise of one at
        // zero.
        hosts(HttpDns.getInstance()).clear();
        // A pooled connection to localhost:18080 would be reused with no lookup at all, so it has
        // to go for the lookup counts to hold.
        HttpUtils.getHttpClient().connectionPool().evictAll();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, HttpDns.Host[]> hosts(HttpDns httpDns) throws Exception {
        Field field = HttpDns.class.getDeclaredField("mHosts");
        field.setAccessible(true);
        return (Map<String, HttpDns.Host[]>) field.get(httpDns);
    }

    /**
     * Writes a UTF-8 file into the app's files dir, where HttpDns.init picks up
     * TestHttpDnsConfig.xml, as the config tests show.
     */
    private void writeFile(String name, String text) throws Exception {
        OutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), name));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void httpDnsAsksTheStubServerAndCachesByTtl() throws Exception {
        HttpDns httpDns = HttpDns.getInstance();
        assertTrue(httpDns.isAllowed("localhost"));
        // A baseline, because other tests in the run have already raised the counter.
        int before = mServer.dnsQueries.get();
        assertArrayEquals(new String[] {"127.0.0.1"}, httpDns.query("localhost"));
        assertArrayEquals(new String[] {"127.0.0.1"}, httpDns.query("localhost"));
        assertEquals("the second answer comes from the cache", before + 1, mServer.dnsQueries.get());

        // Moving the stored timestamp back by TTL + 1 makes the entry just expired, so the next
        // query has to go to the server again.
        hosts(httpDns).get("localhost")[0].timestamp -= StubServer.TTL + 1;
        httpDns.query("localhost");
        assertEquals("an expired entry is asked again", before + 2, mServer.dnsQueries.get());

        // With localhost off the allowed list, the request still gets a 200 while the counter
        // stays the same, which shows the lookup went to the system resolver.
        httpDns.removeAllowedHost("localhost");
        try {
            Response response = HttpUtils.get(mContext, "http://localhost:18080/DangbeiProductCfg.xml");
            assertEquals(200, response.code());
            response.close();
            assertEquals("a host not allowed goes to the system resolver", before + 2, mServer.dnsQueries.get());
        } finally {
            httpDns.addAllowedHost("localhost");
        }
    }

    @Test
    public void aTestConfigInTheFilesDirWinsOverTheAsset() throws Exception {
        writeFile("TestHttpDnsConfig.xml", "<HttpDnsConfig><AllowedHosts><Host Name=\"game.test\"/></AllowedHosts></HttpDnsConfig>");
        // A fresh instance instead of the singleton, so the config loaded here does not change the
        // resolver the other tests use.
        HttpDns httpDns = new HttpDns();
        httpDns.init(mContext);
        assertTrue(httpDns.isAllowed("game.test"));
        // The files-dir config replaces the asset's allowed list instead of adding to it, so
        // localhost drops out.
        assertFalse(httpDns.isAllowed("localhost"));
    }

    @Test
    public void badRepliesAreDroppedAndTtlIsAtLeastTenSeconds() throws Exception {
        // One reply is used per query, in order; a reply has the form addresses-joined-by-';' then
        // ',' then TTL. Traced: no comma gives null, "soon" as TTL gives null, a line break gives
        // null, "not-an-ip" leaves an empty array, and in the last reply "bad" is dropped while
        // the TTL of 1 is raised to 10.
        final List<String> replies = new ArrayList<String>(Arrays.asList(
                "1.2.3.4;5.6.7.8", "1.2.3.4,soon", "1.2.3.4\n,60", "not-an-ip,60", "10.0.0.1;bad;10.0.0.2,1"));
        // Port 0 lets the system pick a free port, which is read back below for the config.
        HttpServer dns = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dns.createContext("/d", exchange -> {
            // remove(0) hands out each reply once; a sixth query would find the list empty and
            // make the handler throw.
            byte[] body = replies.remove(0).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        dns.start();
        try {
            writeFile("TestHttpDnsConfig.xml", "<HttpDnsConfig><Server Address=\"127.0.0.1:" + dns.getAddress().getPort()
                    + "\"/><AllowedHosts><Host Name=\"game.test\"/></AllowedHosts></HttpDnsConfig>");
            HttpDns httpDns = new HttpDns();
            httpDns.init(mContext);
            // Each failed reply leaves no cache entry, so every query here reaches the handler and
            // takes the next reply.
            assertNull("no TTL", httpDns.query("game.test"));
            assertNull("a TTL that is no number", httpDns.query("game.test"));
            assertNull("two lines", httpDns.query("game.test"));
            assertEquals("no address", 0, httpDns.query("game.test").length);
            assertArrayEquals(new String[] {"10.0.0.1", "10.0.0.2"}, httpDns.query("game.test"));
            HttpDns.Host host = hosts(httpDns).get("game.test")[0];
            // The reply's TTL was 1, so the stored 10 shows the lower limit being applied.
            assertEquals(10, host.ttl);
            // At timestamp + ttl the entry is still fresh and one unit later it is expired, so
            // expiry needs a time strictly past timestamp + ttl.
            assertFalse(host.isExpired(host.timestamp + 10));
            assertTrue(host.isExpired(host.timestamp + 11));
        } finally {
            dns.stop(0);
        }
    }

    @Test
    public void okHttpHelpersReachTheStubServerThroughHttpDns() throws Exception {
        int before = mServer.dnsQueries.get();
        Response get = HttpUtils.get(mContext, "http://localhost:18080/DangbeiProductCfg.xml");
        assertTrue(get.body().string().contains("gems_50"));
        // Only the first request costs a lookup; the POSTs below reuse the cached entry, and the
        // count is checked again after them.
        assertEquals(before + 1, mServer.dnsQueries.get());

        assertEquals("raw", HttpUtils.post(mContext, ECHO, RequestBody.create(MediaType.parse("text/plain"), "raw")).body().string());
        assertEquals("{\"a\":1}", HttpUtils.postJSON(mContext, ECHO, "{\"a\":1}").body().string());
        Response text = HttpUtils.postPlainText(mContext, ECHO, "hello");
        assertEquals("text/plain; charset=utf-8", text.header("Content-Type"));
        assertEquals("hello", text.body().string());
        ArrayList<Pair<String, String>> form = new ArrayList<Pair<String, String>>();
        form.add(new Pair<String, String>("name", "a b&c"));
        // The value holds a space and an '&', so the JSON reply shows that the form encoding came
        // through the server unchanged.
        assertEquals("{\"name\":\"a b&c\"}", HttpUtils.postForm(mContext, "http://localhost:18080/order", form, true).body().string());
        assertEquals(before + 1, mServer.dnsQueries.get());

        // the unsafe client only waits less: a certificate that no trusted authority signed is refused
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The certificate names localhost, so the host name matches and the only reason left for
        // the handshake to fail is that no trusted authority signed it.
        HeldCertificate selfSigned = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        https.setHttpsConfigurator(new HttpsConfigurator(new HandshakeCertificates.Builder().heldCertificate(selfSigned).build().sslContext()));
        https.createContext("/order", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
        https.start();
        try {
            // Only SSLHandshakeException is caught; any other exception leaves the test as a
            // failure.
            HttpUtils.postForm(mContext, "https://localhost:" + https.getAddress().getPort() + "/order", form, true);
            fail("untrusted certificate accepted");
        } catch (SSLHandshakeException expected) {
        } finally {
            https.stop(0);
        }

        // LinkedHashMap keeps insertion order, which fixes the order of parameters in the expected
        // query string.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("q", "a b&c");
        params.put("n", null);
        // Space becomes '+', '&' becomes %26, and a null value becomes an empty "n=".
        assertEquals("http://x/?q=a+b%26c&n=", HttpUtils.formatURL("http://x/", params));
        // A URL that already ends in '?' gets no second '?'.
        assertEquals("http://x/?q=a+b%26c&n=", HttpUtils.formatURL("http://x/?", params));
    }

    /**
     * Records what an HttpTask hands back; "none" marks no callback yet, so a null response from
     * the offline case can be told apart from no answer at all.
     */
    static class Result implements HttpListener {
        String response = "none";
        boolean cancelled;

        public void onResponse(String response) {
            this.response = response;
        }

        public void onCancelled() {
            cancelled = true;
        }
    }

    @Test
    public void httpTaskGetsPostsRetriesAndCancels() throws Exception {
        final Result get = new Result();
        HttpTask task = new HttpTask(mContext);
        task.doGet(get, "http://localhost:18080/DangbeiProductCfg.xml");
        TestSupport.idleUntil(() -> !"none".equals(get.response));
        assertTrue(get.response.contains("gems_50"));
        // The status code of the finished request can be read from the task after the callback.
        assertEquals(200, task.getStatusCode());

        final Result post = new Result();
        ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("k", "v"));
        new HttpTask(mContext).doPost(post, form, "http://localhost:18080/order");
        TestSupport.idleUntil(() -> !"none".equals(post.response));
        assertEquals("{\"k\":\"v\"}", post.response);

        final Result cancelled = new Result();
        HttpTask cancelledTask = new HttpTask(mContext);
        cancelledTask.doGet(cancelled, "http://localhost:18080/DangbeiProductCfg.xml");
        // Cancelling right after doGet leads to onCancelled, and onResponse is never called, so
        // response stays "none".
        cancelledTask.cancel(true);
        TestSupport.idleUntil(() -> cancelled.cancelled);
        assertEquals("none", cancelled.response);

        // With no active network, the task calls onResponse with null instead of trying the
        // request.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final Result offline = new Result();
        new HttpTask(mContext).doGet(offline, "http://localhost:18080/DangbeiProductCfg.xml");
        TestSupport.idleUntil(() -> !"none".equals(offline.response));
        assertNull(offline.response);
    }

    @Test
    public void apacheHelpersSwapAnAllowedHostForItsAddress() throws Exception {
        int before = mServer.dnsQueries.get();
        ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
        form.add(new BasicNameValuePair("k", "v"));
        HttpResponse response = com.velmenex.mobile.http.HttpUtils.post(mContext, ECHO, form, false);
        assertEquals("k=v", EntityUtils.toString(response.getEntity()));
        // When the host is allowed, the helper sends to the resolved address but sets Host to the
        // bare name "localhost", with no port.
        assertEquals("localhost", response.getFirstHeader("X-Request-Host").getValue());
        // One lookup, because setUp emptied the cache.
        assertEquals(before + 1, mServer.dnsQueries.get());

        HttpDns.getInstance().removeAllowedHost("localhost");
        try {
            response = com.velmenex.mobile.http.HttpUtils.post(mContext, ECHO, form, false);
            EntityUtils.consume(response.getEntity());
            // When the host is not allowed, the request goes out with the URL unchanged, and the
            // Host header then carries the port, "localhost:18080".
            assertEquals("localhost:18080", response.getFirstHeader("X-Request-Host").getValue());
        } finally {
            HttpDns.getInstance().addAllowedHost("localhost");
        }
    }
}
