/*
 * Wraps OkHttp for blocking GET and POST calls and builds query strings. The static initializer
 * creates two shared clients. The default one has a 10 s connect timeout and a 20 s read timeout,
 * and the second has 5 s for both. Every request method sends through one of them, and the
 * cookie-jar variants derive a per-call client from it. Both clients resolve names through
 * HybridDns, which asks the HttpDns singleton for hosts on its allowed list and uses system DNS
 * for all others. Each request runs synchronously, and the caller owns the returned Response.
 */
package com.velmenex.http.util;

import android.content.Context;
import android.util.Pair;

import com.velmenex.httpdns.HttpDns;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Description:http请求工具类 <br>
 */

public class HttpUtils {
    /**
     * Default client, used by every method without an isUnsafe flag and by calls that pass false.
     */
    static OkHttpClient mClient;
    static OkHttpClient mUnsafeClient;
    static {
        KeyStore trustStore = null;
        try {
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .dns(new HybridDns())
                .build();
        // only its shorter timeouts set it apart: certificates and host names are checked by OkHttp's defaults
        mUnsafeClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .dns(new HybridDns())
                .build();
    }
    public HttpUtils() {
    }

    public static String formatURL(String url, Map<String, String> params){
        StringBuilder sb = new StringBuilder();
        url = url.trim();
        sb.append(url);
        if(url.charAt(url.length() - 1) != '?' ){
            sb.append("?");
        }
        int i = 0;
        Set<Map.Entry<String, String>> entries = params.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            sb.append(entry.getKey()).append('=');
            try {
                if (entry.getValue() != null) {
                    sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            i += 1;

            // add delimiter if there are more
            if (i != entries.size())
                sb.append('&');
        }

        return sb.toString();
    }

    /**
     * Blocks until headers arrive or an mClient timeout fires. The caller must close the returned
     * Response.
     */
    public static Response get(Context context, String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        return getHttpClient().newCall(request).execute();
    }

    public static Response get(Context context, String url, CookieJar cookieJar) throws IOException {
        // newBuilder derives a client that shares mClient's connection pool and settings and adds
        // this cookie jar. The shared client itself stays without one.
        OkHttpClient client = getHttpClient().newBuilder().cookieJar(cookieJar).build();
        Request request = new Request.Builder()
                .url(url)
                .build();
        return client.newCall(request).execute();
    }

    public static OkHttpClient getHttpClient() {
        return mClient;
    }

    /**
     * true selects the 5-second client and false the default one.
     */
    public static OkHttpClient getHttpClient(boolean isUnsafe){
        return isUnsafe? mUnsafeClient: mClient;
    }

    public static Response post(Context context, String url, RequestBody requestBody) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        return getHttpClient().newCall(request).execute();
    }

    /**
     * Posts the pairs in list order as a form-urlencoded body. It goes through a client derived
     * from the one isUnsafe selects, with cookieJar attached for this call only.
     */
    public static Response postForm(Context context, String url, ArrayList<Pair<String, String>> form, CookieJar cookieJar, boolean isUnsafe) throws IOException{
        OkHttpClient client = getHttpClient(isUnsafe).newBuilder().cookieJar(cookieJar).build();
        FormBody.Builder builder = new FormBody.Builder();
        for (Pair<String, String> entry : form) {
            builder.add(entry.first, entry.second);
        }
        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();
        return client.newCall(request).execute();
    }

    /**
     * Same as the cookie-jar overload, but it sends through the shared client directly, so no
     * cookie jar is attached.
     */
    public static Response postForm(Context context, String url, ArrayList<Pair<String, String>> form, boolean isUnsafe) throws IOException{
        FormBody.Builder builder = new FormBody.Builder();
        for (Pair<String, String> entry : form) {
            builder.add(entry.first, entry.second);
        }
        Request request = new Request.Builder()
                .url(url)
                .post(builder.build())
                .build();
        return getHttpClient(isUnsafe).newCall(request).execute();
    }

    public static Response postJSON(Context context, String url, String json) throws IOException{
        // The charset in the media type makes OkHttp encode the string as UTF-8.
        final MediaType JSON
                = MediaType.parse("application/json; charset=utf-8");
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, json))
                .build();
        return getHttpClient().newCall(request).execute();
    }

    public static Response postPlainText(Context context, String url, String text) throws IOException{
        final MediaType PLAIN_TEXT
                = MediaType.parse("text/plain; charset=utf-8");
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(PLAIN_TEXT, text))
                .build();
        return getHttpClient().newCall(request).execute();
    }

    /**
     * Resolver for both clients. Allowed hosts are asked of HttpDns, and a null or empty answer
     * falls back to Dns.SYSTEM. Other hosts go straight to Dns.SYSTEM.
     */
    static class HybridDns implements Dns{
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            HttpDns httpDns = HttpDns.getInstance();
            List<InetAddress> addresses;
            if(!httpDns.isAllowed(hostname)){
                addresses = Dns.SYSTEM.lookup(hostname);
            } else{
                String[] results = httpDns.query(hostname);
                if(results == null || results.length==0){
                    addresses = Dns.SYSTEM.lookup(hostname);
                } else{
                    addresses = new ArrayList<>();
                    for(String result: results){
                        // HttpDns only returns strings matched by Patterns.IP_ADDRESS, so
                        // getByName parses the literal rather than looking a name up.
                        InetAddress address = InetAddress.getByName(result);
                        if(address != null){
                            addresses.add(address);
                        }
                    }
                }
            }
            return addresses;
        }
    }
}
