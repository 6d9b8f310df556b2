/*
 * Finds an XML file by name and parses it into a DOM Document. loadXMLDocument2 searches the app's
 * external files directory, then its internal files directory, then the APK assets, and reports
 * which source supplied the document; loadXMLDocument drops that tag. Both parser helpers turn off
 * DOCTYPE declarations when the parser supports that feature. They return null rather than
 * throwing on parse or I/O errors. Streams opened here are closed after parsing.
 */
package com.velmenex.httpdns;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AssetLoader {

    final private static String TAG = "AssetLoader";

    /**
     * The caller keeps ownership of the stream, and this method does not close it. A parser that
     * rejects the feature keeps its defaults, and parsing still goes ahead.
     */
    public static Document getDomElement(InputStream inputStream) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();

            doc = db.parse(inputStream);


        } catch (ParserConfigurationException e) {
            Log.e(TAG, e.getMessage());
            return null;
        } catch (SAXException e) {
            Log.e(TAG, e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
        return doc;

    }

    /**
     * Same as the stream overload, but it reads the XML from a string through a StringReader.
     */
    public static Document getDomElement(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);


        } catch (ParserConfigurationException e) {
            Log.e(TAG, e.getMessage());
            return null;
        } catch (SAXException e) {
            Log.e(TAG, e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }

        return doc;

    }

    /**
     * Returns null when the file can't be opened or parsed. A stream that did open is closed after
     * parsing.
     */
    public static Document loadXMLDocument(File file) {
        InputStream io = readFromFile(file);
        if(io == null){
            return null;
        }
        Document doc = getDomElement(io);
        closeQuietly(io);
        return doc;
    }

    public static Document loadXMLDocument(String filename, Context context) {
        Pair<String, Document> document2 = loadXMLDocument2(filename, context);
        if(document2 == null){
            return null;
        }
        return document2.second;
    }

    /**
     * Example for "HttpDnsConfig.xml": it tries external/TestHttpDnsConfig.xml,
     * external/HttpDnsConfig.xml, internal/TestHttpDnsConfig.xml and internal/HttpDnsConfig.xml,
     * then the asset of that name. A file that exists but fails to parse is skipped and the search
     * goes on. Null comes back only when the asset can't be opened either.
     */
    public static Pair<String, Document> loadXMLDocument2(String filename, Context context) {
        // search order: external files dir, then internal files dir (Test-prefixed name first in each),
        // then assets
        ArrayList<File> dirs = new ArrayList<>();
        String[] files = new String[2];
        files[0] = "Test" + filename;
        files[1] = filename;
        // getExternalFilesDir can return null, for instance when shared storage is unavailable, so
        // each directory is added only if present.
        File dir = context.getExternalFilesDir(null);
        if(dir != null){
            dirs.add(dir);
        }
        if((dir = context.getFilesDir()) != null){
            dirs.add(dir);
        }
        if(dirs.size() > 0){
            for(File aDir: dirs){
                for(String aFile: files){
                    File file = new File(aDir, aFile);
                    if(file.exists() && file.isFile()){
                        Log.i(TAG, "Loading " + file.getAbsolutePath() + "");
                        Document doc = loadXMLDocument(file);
                        if(doc != null){
                            String tag;
                            // The tag reports which copy was used: "test" for the prefixed name
                            // and "files" for the plain name in either directory.
                            if(aFile .equals(files[0])){
                                tag = "test";
                            }else {
                                tag = "files";
                            }
                            return new Pair<>(tag, doc);
                        }
                    }
                }
            }
        }
        InputStream io = readFromAsset(filename, context);
        if(io != null){
            Log.i(TAG, "Loading asset " + filename + "");
            Document doc = getDomElement(io);
            closeQuietly(io);
            // Unlike the file branch, a parse failure here still returns a pair, with a null
            // document.
            return new Pair<>("assets", doc);
        }
        Log.i(TAG, "File not exit " + filename + "");
        return null;
    }

    /**
     * Any failure to open, such as a missing asset, is printed and yields null.
     */
    public static InputStream readFromAsset(String file, Context context){
        InputStream io;
        try{
            io = context.getResources().getAssets().open(file, Context.MODE_PRIVATE);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

        return io;
    }

    public static InputStream readFromFile(File file){
        InputStream io;
        try{
            io = new FileInputStream(file);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }

        return io;
    }

    /**
     * Close errors are printed and swallowed, because the document is already parsed by then.
     */
    private static void closeQuietly(InputStream io){
        try{
            io.close();
        }catch (IOException e){
            e.printStackTrace();
        }
    }
}
