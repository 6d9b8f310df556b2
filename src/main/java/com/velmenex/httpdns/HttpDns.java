/*
 * Resolves host names over an HTTP DNS service and caches each host's answer until its TTL runs
 * out. init reads HttpDnsConfig.xml through AssetLoader to choose the server and fill the
 * allowed-host set. HybridDns in HttpUtils then calls isAllowed and query. query goes through
 * queryHosts, which serves a cached answer under the instance lock or calls doQueryHosts over
 * HttpURLConnection outside the lock. The cache map and the allowed set are shared state, guarded
 * by synchronized.
 */
package com.velmenex.httpdns;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HttpDns {
    private static HttpDns mInstance;
    final private static String TAG = "HttpDns";
    /**
     * Set only once a config document is found, so init tries again on later calls while none
     * exists.
     */
    private boolean mInited = false;
    // cached dns records, keyed by host name
    private Map<String, Host[]> mHosts = new HashMap<>();
    /**
     * Hosts that HybridDns sends to this resolver; all other hosts use system DNS.
     */
    private Set<String> mAllowedHosts = new HashSet<>();
    // HTTP DNS server, host[:port]; HttpDnsConfig.xml may name another in <Server Address="..."/>
    private String mServer = "119.29.29.29";

    public HttpDns() {
    }

    /**
     * Expects a one-line body "ip[;ip...],ttl". Example: two IPv4 literals joined by ';' and
     * followed by ",300" give two Hosts with ttl 300, stamped with the current second, and ",5" is
     * raised to 10. It returns null on a non-200 status, an empty body, a newline, anything but
     * two comma parts, or a non-numeric TTL. Entries that don't match Patterns.IP_ADDRESS are
     * dropped, so the array can be empty.
     */
    private Host[] doQueryHosts(String host) throws IOException {
        URL url;
        try {
            url = new URL("http://" + mServer + "/d?ttl=1&dn=" + host);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(5000);
        urlConnection.setReadTimeout(10000);
        if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK){
            urlConnection.disconnect();
            return null;
        }
        // getContentLength is -1 for a reply without a declared length, so such replies are
        // rejected. This also lets the buffer be sized in advance.
        int length = urlConnection.getContentLength();
        if (length <= 0 || length > 1024) { // size limit to 1K
            urlConnection.disconnect();
            return null;
        }
        InputStream stream = urlConnection.getInputStream();
        byte[] bytes = new byte[length];
        length = 0;
        try {
            // Stops at the declared length or at end of stream, whichever comes first. length then
            // holds the number of bytes actually read.
            for (int count; length < bytes.length && (count = stream.read(bytes, length, bytes.length - length)) > 0; ) {
                length += count; // the body may arrive in several reads
            }
        } finally {
            stream.close();
            urlConnection.disconnect();
        }
        if (length <= 0){
            return null;
        }
        String result = new String(bytes, 0, length);
        if (result.indexOf('\n') != -1){
            return null;
        }
        String[] parts = result.split(",");
        if (parts.length != 2){
            return null;
        }
        int ttl;
        try {
            ttl = Integer.parseInt(parts[1]);
            if (ttl < 10) ttl = 10; // let's make ttl >= 10 seconds
        }catch (Exception e){
            return null;
        }
        String[] ips = parts[0].split(";");
        if (ips.length == 0)
            return null;
        ArrayList<Host> results = new ArrayList<>();
        long timestamp = System.currentTimeMillis() / 1000;
        for (int i = 0; i < ips.length; i++) {
            Matcher matcher = Patterns.IP_ADDRESS.matcher(ips[i]);
            if (matcher.matches()){
                results.add(new Host(ips[i], ttl, timestamp));
            }
        }
        return results.toArray(new Host[results.size()]);
    }

    /**
     * Lazily creates the shared instance used by init and by HybridDns.
     */
    public static HttpDns getInstance(){
        if (mInstance == null){
            mInstance = new HttpDns();
        }
        return mInstance;
    }

    /**
     * Returns a cached answer while its first entry is unexpired. Entries from one answer share
     * the same ttl and timestamp, so the first speaks for all. The network call runs outside the
     * lock, so two threads may query one host at once, and the later put wins. Empty or null
     * answers are not cached, and an IOException yields null.
     */
    private Host[] queryHosts(String host) {
        Host[] results;
        synchronized (this) {
            if (mHosts.containsKey(host)) {
                results = mHosts.get(host);
                if (!results[0].isExpired(System.currentTimeMillis() / 1000)) {
                    return results;
                } else {
                    mHosts.remove(host);
                }
            }
        }
        Log.i(TAG, "Resolving host " + host);
        try {
            results = doQueryHosts(host);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (results != null && results.length > 0){
            Log.i(TAG, "Resolved host to " + results[0].ip);
            synchronized (this) {
                mHosts.put(host, results); // for performance, cache them
            }
        }
        return results;
    }

    public synchronized  void addAllowedHost(String host){
        Log.i(TAG, "Adding host to white list: " + host);
        mAllowedHosts.add(host);
    }

    /**
     * Reads only the Address of the first Server element and the Host children of the first
     * AllowedHosts element. A Host with no Name, or an empty one, is skipped.
     */
    public void init(Context context){
        if (mInited){
            return;
        }
        Document doc = AssetLoader.loadXMLDocument("HttpDnsConfig.xml", context);
        if (doc != null){
            mInited = true;
            NodeList nodes = doc.getElementsByTagName("Server");
            if (nodes.getLength() > 0 && ((Element) nodes.item(0)).hasAttribute("Address")){
                mServer = ((Element) nodes.item(0)).getAttribute("Address");
            }
            nodes = doc.getElementsByTagName("AllowedHosts");
            if (nodes == null || nodes.getLength() == 0){
                return;
            }
            Element node = (Element) nodes.item(0);
            nodes = node.getElementsByTagName("Host");
            if (nodes == null || nodes.getLength() == 0){
                return;
            }
            for (int i = 0; i < nodes.getLength(); i++) {
                Element nameNode = (Element) nodes.item(i);
                if (nameNode.hasAttribute("Name")){
                    String name = nameNode.getAttribute("Name");
                    if (!TextUtils.isEmpty(name)){
                        addAllowedHost(name);
                    }
                }
            }
        }
    }

    public synchronized boolean isAllowed(String host){
        return mAllowedHosts.contains(host);
    }

    /**
     * Turns the answer into IP strings. The result is null when the lookup failed and can be empty
     * when no entry matched.
     */
    public String[] query(String host) {
        Host[] results = queryHosts(host);
        if (results == null) return null;
        String[] strings = new String[results.length];
        for (int i = 0; i < results.length; i++) {
            strings[i] = results[i].ip;
        }
        return strings;
    }

    public synchronized void removeAllowedHost(String host) {
        Log.i(TAG, "Removing host from white list: " + host);
        mAllowedHosts.remove(host);
    }

    /**
     * One resolved address, with the time it was fetched and how long it stays valid.
     */
    static class Host {
        // IP address, must be IPv4.
        public String ip;
        // Time to live (TTL), in seconds.
        public int ttl;
        // Timestamp of this response, start from 1970/1/1 0:0:0 (i.e. 1970 epoch), in seconds.
        public long timestamp;

        public Host(String ip, int ttl, long timestamp) {
            this.ip = ip;
            this.ttl = ttl;
            this.timestamp = timestamp;
        }

        /**
         * Still valid at exactly timestamp + ttl. Example: timestamp 1000 with ttl 10 is unexpired
         * at now = 1010 and expired at 1011.
         */
        public boolean isExpired(long now) {
            return (timestamp + ttl) < now;
        }
    }
}
