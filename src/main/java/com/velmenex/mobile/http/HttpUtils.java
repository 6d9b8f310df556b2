/*
 * Builds and sends Apache HttpClient GET and POST requests and returns the raw HttpResponse, or
 * null when the URL cannot be parsed. Before sending, each request method checks whether a plain
 * http URL names a host rather than an IP literal. If HttpDns allows that host and returns
 * addresses, the method swaps the first address into the URL text through replaceHost and keeps
 * the original name in the Host header. Clients are cached per thread in two ThreadLocal slots.
 * One is the default client with 5 s read and 3 s connect timeouts. The other is used for https
 * form POSTs when the caller passes unsafe, and getHttpsClient builds it around
 * NoVerifySSLSocketFactory.
 */
package com.velmenex.mobile.http;

import android.content.Context;
import android.util.Log;

import com.velmenex.httpdns.HttpDns;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class HttpUtils {
	
    private static final String TAG = "HttpUtils";
	
	/**
	 * Each thread gets its own client, created on first use, so threads never share one.
	 */
	static ThreadLocal<HttpClient> mClient = new ThreadLocal<HttpClient>();
	static ThreadLocal<HttpClient> mUnsafeClient = new ThreadLocal<HttpClient>();
	
	/**
	 * TLS socket factory whose sockets come from its own SSLContext rather than from the trust
	 * store given to the super constructor. That context is initialised with the platform default
	 * trust managers, because the KeyStore passed in is null. Sockets layered over an existing
	 * connection also have their host checked by the configured hostname verifier.
	 */
	public static class NoVerifySSLSocketFactory extends SSLSocketFactory {
        SSLContext mSslContext = SSLContext.getInstance("TLS");

        public NoVerifySSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);

            mSslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket() throws IOException {
            return mSslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            // Wraps the existing connection in TLS for the given host, then runs the verifier set
            // through setHostnameVerifier, which throws if the certificate does not match the
            // host.
            Socket sslSocket = mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            if (sslSocket instanceof SSLSocket) {
                getHostnameVerifier().verify(host, (SSLSocket) sslSocket);
            }
            return sslSocket;
        }
    }
    
    public static HttpResponse get(Context context, String apiRequest, HttpContext httpContext) throws ClientProtocolException, IOException {
        URI uri = null;
        try {
            uri = new URI(apiRequest);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
        
        HttpGet get = new HttpGet();
        if (uri.getScheme().equals("http") && !isValidIp(uri.getHost())) {
            String host = uri.getHost();
            HttpDns httpDns = HttpDns.getInstance();
            if (httpDns.isAllowed(host)) {
                String[] ips = httpDns.query(host);
                if (ips != null && ips.length > 0) {
                    String newUrl = replaceHost(apiRequest, host, ips[0]);
                    try {
                        uri = new URI(newUrl);
                        // The URL now carries only the IP, so the original name travels in the
                        // Host header.
                        get.addHeader(new BasicHeader(HTTP.TARGET_HOST, host));
                        Log.i(TAG, "Using http dns for request " + apiRequest);
                        Log.i(TAG, "Modified url: " + newUrl);
                    } catch (URISyntaxException e) {
                        //Well, in theory we can't reach here.
                    }
                }
            }
        }
        get.setURI(uri);
        HttpClient httpClient = HttpUtils.getHttpClient();
        // Only this GET path passes the caller's HttpContext; both post methods call execute
        // without one.
        return httpClient.execute(get, httpContext);
    }
    
    /**
     * Creates this thread's client on first call, waiting up to 5000 ms for data and 3000 ms to
     * connect, and reuses it afterwards.
     */
    public static HttpClient getHttpClient() {
        if (mClient.get() == null) {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            mClient.set(httpClient);
        }
        
        return mClient.get();
    }

    /**
     * Returns a new client that shares base's parameters and sits behind a
     * ThreadSafeClientConnManager. It sends http on port 80 through plain sockets and https on 443
     * through NoVerifySSLSocketFactory with the browser-compatible hostname verifier. Any
     * exception during setup is printed and base itself is returned, so the caller still gets a
     * client.
     */
    private static HttpClient getHttpsClient(HttpClient base) {
        // falls back to the given client if the TLS setup fails
        HttpClient httpClient = base;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // An empty key store that only satisfies the SSLSocketFactory constructor; the
            // overridden createSocket methods use the factory's own context instead.
            trustStore.load(null, null);
            SSLSocketFactory ssf = new HttpUtils.NoVerifySSLSocketFactory(trustStore);
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", ssf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(base.getParams(), registry);
            httpClient = new DefaultHttpClient(ccm, base.getParams());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return httpClient;
    }

    /**
     * Per-thread client with the same timeouts as getHttpClient, wrapped by getHttpsClient. It is
     * built once per thread and then reused, even when the wrapping fell back to the plain client.
     */
    public static HttpClient getUnsafeHttpClient() {
        if (mUnsafeClient.get() == null) {
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            mUnsafeClient.set(getHttpsClient(httpClient));
        }

        return mUnsafeClient.get();
    }
	
	/**
	 * True for IPv4 or IPv6 literals, which skip the HttpDns lookup.
	 */
	private static boolean isValidIp(String host) {
	    return InetAddressUtils.isIPv4Address(host)
	            || InetAddressUtils.isIPv6Address(host);
	}
    
    /**
     * Form POST with the same HttpDns rerouting as get, followed by a body of URL-encoded pairs.
     * The https-specific client is used only when unsafe is true and the final scheme is https;
     * every other case goes through getHttpClient.
     */
    public static HttpResponse post(Context context, String apiRequest, ArrayList<NameValuePair> nvList, boolean unsafe) throws ClientProtocolException, IOException {
        URI uri = null;
        try {
            uri = new URI(apiRequest);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
        
        HttpPost post = new HttpPost();
        if (uri.getScheme().equals("http") && !isValidIp(uri.getHost())) {
            String host = uri.getHost();
            HttpDns httpDns = HttpDns.getInstance();
            if (httpDns.isAllowed(host)) {
                String[] ips = httpDns.query(host);
                if (ips != null && ips.length > 0) {
                    String newUrl = replaceHost(apiRequest, host, ips[0]);
                    try {
                        uri = new URI(newUrl);
                        post.addHeader(new BasicHeader(HTTP.TARGET_HOST, host));
                        Log.i(TAG, "Using http dns for request " + apiRequest);
                        Log.i(TAG, "Modified url: " + newUrl);
                    } catch (URISyntaxException e) {
                        //Well, in theory we can't reach here.
                    }
                }
            }
        }
        post.setURI(uri);
        // Form fields are encoded as UTF-8. A null list fails here with an
        // exception.
        post.setEntity(new UrlEncodedFormEntity(nvList, HTTP.UTF_8));
        // Rerouting changes only http URLs, so this scheme is always the one the caller passed.
        boolean useHttps = "https".equals(uri.getScheme());
        HttpClient httpClient =
                unsafe && useHttps ? getUnsafeHttpClient(): getHttpClient();
        return httpClient.execute(post);
    }
	
	/**
	 * Sends the caller's entity unchanged after the same HttpDns rerouting. This overload always
	 * uses the default per-thread client and has no unsafe option.
	 */
	public static HttpResponse post(Context context, String apiRequest, HttpEntity entity) throws ClientProtocolException, IOException {
        URI uri = null;
        try {
            uri = new URI(apiRequest);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
        
        HttpPost post = new HttpPost();
        if (uri.getScheme().equals("http") && !isValidIp(uri.getHost())) {
            String host = uri.getHost();
            HttpDns httpDns = HttpDns.getInstance();
            if (httpDns.isAllowed(host)) {
                String[] ips = httpDns.query(host);
                if (ips != null && ips.length > 0) {
                    String newUrl = replaceHost(apiRequest, host, ips[0]);
                    try {
                        uri = new URI(newUrl);
                        post.addHeader(new BasicHeader(HTTP.TARGET_HOST, host));
                        Log.i(TAG, "Using http dns for request " + apiRequest);
                        Log.i(TAG, "Modified url: " + newUrl);
                    } catch (URISyntaxException e) {
                        //Well, in theory we can't reach here.
                    }
                }
            }
        }
        post.setURI(uri);
        post.setEntity(entity);
        HttpClient httpClient = getHttpClient();
        return httpClient.execute(post);
	}
    
    private static String replaceHost(String url, String host, String ip) {
        int startPos = url.indexOf(host);
        if (startPos >= 0) {
            StringBuilder result = new StringBuilder();
            if (startPos > 0) {
                result.append(url.substring(0, startPos));
            }
            result.append(ip);
            int oriHostEnd = startPos + host.length();
            if (oriHostEnd < url.length()) {
                result.append(url.substring(oriHostEnd));
            }
            url = result.toString();
        }
        return url;
    }
}
