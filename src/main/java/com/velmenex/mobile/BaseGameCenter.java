/*
 * Fetches, parses and holds a product catalogue for a game-center implementation whose account
 * methods are placeholders. queryProducts or queryProductCfg sends the request parameters to the
 * live or test config URL through a ConfigInfoTask and passes this object as the listener.
 * onGotConfigInfo then parses the returned XML with loadProductCfg and hands the result to
 * onProductCfg. mConfigInfoTask is non-null only while a request is in flight, and that allows one
 * request at a time. Switching the TestMode property cancels any pending request and queries
 * again, so the URL chosen by queryProductCfg follows the new mode.
 */
package com.velmenex.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.velmenex.httpdns.AssetLoader;
import com.velmenex.mobile.util.ConfigInfoListener;
import com.velmenex.mobile.util.ConfigInfoTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Account hooks such as login, logout and the user getters return false or empty strings here.
 * isCompoundItemAllowed and onProductCfg are protected hooks that change which products are kept
 * and receive the parsed result.
 */
public class BaseGameCenter extends GameCenterFactory.DefaultGameCenter implements ConfigInfoListener {

    private static String TAG = "BaseGameCenter";
    protected Context mContext;

    protected ConfigInfoTask mConfigInfoTask;
    protected String mProductCfgURL;
    protected String mTestProductCfgURL;

    /**
     * Read by queryProductCfg to pick the test URL, and exposed as the string property "TestMode".
     */
    protected boolean mTestMode = false;

    /**
     * When this equals "test", queryProducts sends no request.
     */
    protected String mProductCfgSource;

    public BaseGameCenter(Context context) {
        mContext = context;
    }

    public Extension getAnalyticsExtension() {
        // Requires mContext to be a MainActivity; any other Context makes this cast throw
        // ClassCastException.
        return ((MainActivity) mContext).getExtensionManager().getExtensionByType("ANALYTICS");
    }

    /**
     * Builds the parameter map that queryProductCfg() sends with each request. Version values come
     * from the package manager, falling back to 0 and "" as described at getVersionCode and
     * getVersionName.
     */
    protected void fillProductCfgParams(Map<String, String> params) {
        params.put("app_name", mContext.getPackageName());
        params.put("version", String.valueOf(getVersionCode()));
        params.put("version_name", getVersionName());
        params.put("channel", getProperty("Channel"));
        params.put("update_channel", getProperty("UpdateChannel"));
        params.put("name", getName());
    }

    @Override
    public int getLoginState() {
        // Maps the boolean login state to 1 for logged in and 0 otherwise; with isLoggedIn
        // returning false here, this gives 0.
        return isLoggedIn() ? 1 : 0;
    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

    @Override
    public boolean login() {
        return false;
    }

    @Override
    public boolean login(int type) {
        // The login type is ignored and the call falls through to the no-argument login.
        return login();
    }

    @Override
    public boolean logout() {
        return false;
    }

    @Override
    public boolean register(String type) {
        return false;
    }

    @Override
    public boolean reportEvent(GameCenter.Event event) {
        Extension ext = getAnalyticsExtension();
        // Without an analytics extension the event is dropped and the caller sees false.
        if (ext == null) {
            return false;
        }

        // Only the event name and ext1 are forwarded; other fields of the event are not sent.
        return ext.sendMessage(event.event, event.ext1);
    }

    @Override
    public boolean switchAccount() {
        return false;
    }

    public boolean isQueryingProductCfg() {
        return mConfigInfoTask != null;
    }

    @Override
    public boolean isQueryingProducts() {
        return isQueryingProductCfg();
    }

    @Override
    public void onGotConfigInfo(String xml) {
        // Cleared before parsing so isQueryingProductCfg turns false even when the XML is null or
        // fails to parse, and a later query can start.
        mConfigInfoTask = null;

        if (xml != null) {
            Document doc = AssetLoader.getDomElement(xml);
            if (doc != null) {
                ProductCfg productCfg = loadProductCfg(doc);
                if (productCfg != null) {
                    // Marks the config as fetched over the network, unlike file loads, which take
                    // their source from AssetLoader.
                    productCfg.mSource = "server";
                    onProductCfg(productCfg);
                }
            }
        }
    }

    /**
     * Empty hook that receives each successfully parsed server config.
     */
    protected void onProductCfg(ProductCfg productCfg) {
    }

    public void queryProductCfg() {
        HashMap<String, String> params = new HashMap<String, String>();
        fillProductCfgParams(params);
        queryProductCfg(params);
    }

    public void queryProductCfg(Map<String, String> params) {
        // Ignores the call while a request is still pending, so overlapping queries never start a
        // second task.
        if (mConfigInfoTask == null) {
            Log.i(TAG, "ProductCfgURL: " + mProductCfgURL);
            Log.i(TAG, "TestProductCfgURL: " + mTestProductCfgURL);

            String productCfgURL = mProductCfgURL;
            // The test URL wins only in test mode and only when it is non-empty; an empty test URL
            // falls back to the live one.
            if (mTestMode) {
                if (!TextUtils.isEmpty(mTestProductCfgURL)) {
                    productCfgURL = mTestProductCfgURL;
                }
            }

            // With no usable URL no task is created, mConfigInfoTask stays null, and onProductCfg
            // is never called.
            if (!TextUtils.isEmpty(productCfgURL)) {
                mConfigInfoTask = ConfigInfoTask.newInstance();
                mConfigInfoTask.doRequest(mContext, productCfgURL, params, this);
            }
        }
    }

    @Override
    public void queryProducts() {
        // A null source still queries; only the exact value "test" suppresses the request.
        if (mProductCfgSource == null || !mProductCfgSource.equals("test")) {
            queryProductCfg();
        }
    }

    public void reloadProducts() {
        queryProducts();
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public String getUserName() {
        return "";
    }

    @Override
    public String getUserTag() {
        return "";
    }

    @Override
    public String getUserAvatar() {
        return "";
    }

    @Override
    public String getSessionId() {
        return "";
    }

    @Override
    public String getAuthToken() {
        return "";
    }

    @Override
    public String getProxyUrl(String appUrl) {
        return "";
    }

    public int getVersionCode() {
        int v = 0;
        try {
            // Returns 0 when the package name cannot be found.
            v = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return v;
    }

    public String getVersionName() {
        String v = "";
        try {
            // Returns "" when the package cannot be found, instead of throwing.
            v = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return v;
    }

    @Override
    public String getProperty(String key) {
        if (key.equals("TestMode")) {
            // TestMode is answered from the field and never reaches the superclass, which is also
            // why hasProperty reports it as present.
            return String.valueOf(mTestMode);
        }
        return super.getProperty(key);
    }

    @Override
    public boolean hasProperty(String key) {
        if (key.equals("TestMode")) {
            return true;
        }
        return super.hasProperty(key);
    }

    @Override
    public boolean setProperty(String key, String value) {
        Log.i(TAG, "setProperty: " + key + " => " + value);

        if (key.equals("TestMode")) {
            boolean testModeOld = mTestMode;
            // Boolean.valueOf yields true only for "true" in any letter case; any other value,
            // null included, turns test mode off.
            mTestMode = Boolean.valueOf(value);

            // Setting the same mode again does nothing, so only a real change cancels the pending
            // request and queries again.
            if (testModeOld != mTestMode) {
                Log.i(TAG, "Reloading product list...");
                if (mConfigInfoTask != null) {
                    // The task is cancelled and cleared first because queryProductCfg would
                    // otherwise see it as pending and skip the new request.
                    mConfigInfoTask.doCancel();
                    mConfigInfoTask = null;
                }

                reloadProducts();
            }

            return true;
        }
        return super.setProperty(key, value);
    }

    protected ProductCfg loadProductCfg(String filePath, Context context) {
        Pair<String, Document> xmlCfg = AssetLoader.loadXMLDocument2(filePath, context);
        ProductCfg productCfg = null;
        // A missing pair or a missing document yields null, the same as a parse that produces no
        // config.
        if (xmlCfg != null && xmlCfg.second != null) {
            productCfg = loadProductCfg(xmlCfg.second);
            if (productCfg != null) {
                // The first element of the pair replaces the empty default source.
                productCfg.mSource = xmlCfg.first;
            }
        }
        return productCfg;
    }

    protected ProductCfg loadProductCfg(Document doc) {

        if (doc == null) {
            return null;
        }

        // A document without Products or Product elements still yields an empty, non-null config.
        ProductCfg productCfg = new ProductCfg();

        NodeList nlProducts = doc.getElementsByTagName("Products");
        if (nlProducts != null && nlProducts.getLength() != 0) {
            // Only the first Products element is read; the three named attributes are also copied
            // into extras by the loop below.
            Element product = (Element) nlProducts.item(0);
            if (product.hasAttribute("customer_service")) {
                productCfg.mCustomerService = product.getAttribute("customer_service");
            }
            if (product.hasAttribute("provider")) {
                productCfg.mProvider = product.getAttribute("provider");
            }
            if (product.hasAttribute("app_name")) {
                productCfg.mAppName = product.getAttribute("app_name");
            }

            NamedNodeMap attributes = product.getAttributes();
            if (attributes != null) {
                for (int i = 0; i < attributes.getLength(); i++) {
                    Node attr = attributes.item(i);
                    productCfg.put(attr.getNodeName(), attr.getNodeValue());
                }
            }
        }

        NodeList nl = doc.getElementsByTagName("Product");

        if (nl != null && nl.getLength() != 0) {
            // Each Product element becomes one ProductConfig unless the compound-item check below
            // skips it.
            for (int i = 0; i < nl.getLength(); i++) {

                Element product = (Element) nl.item(i);

                String productId = product.getAttribute("identifier");
                String productPrice = product.getAttribute("price");
                String productRewards = product.getAttribute("detail");
                String productDesc = product.getAttribute("desc");
                String productCurrency = product.getAttribute("currency");

                String productPriority = product.getAttribute("priority");
                String productExt1 = product.getAttribute("ext1");
                String productExt2 = product.getAttribute("ext2");
                String productUrl = product.getAttribute("url");
                String productImage = product.getAttribute("image");

                // Quantity defaults to 1 when there is no amount attribute.
                String productAmount = "1";
                String productName = product.getAttribute("itemName");
                String productItemCount = product.getAttribute("itemCount");

                if (product.hasAttribute("amount")) {
                    productAmount = product.getAttribute("amount");
                }

                // The pay code falls back to the identifier when there is no paycode attribute.
                String productPayCode = productId;

                if (product.hasAttribute("paycode")) {
                    productPayCode = product.getAttribute("paycode");
                }

                // A product is skipped only when it has both amount and paycode, compound items
                // are not allowed, and amount is above 1. For example amount="3" with paycode="A"
                // is skipped, while amount="3" without paycode is kept with quantity 3.
                if (product.hasAttribute("amount") && product.hasAttribute("paycode")) {
                    String amount = product.getAttribute("amount");
                    if (!isCompoundItemAllowed()) {
                        if (Float.valueOf(amount) > 1) {
                            Log.i(TAG, "Ignored " + productId + " " + productPrice + " => " + productRewards);
                            continue;
                        }
                    }
                }

                Log.i(TAG, productId + " " + productPrice + " => " + productRewards);

                // The detail attribute is passed as the amount argument, so price and detail must
                // both parse as floats. An empty or non-numeric value makes Float.valueOf throw
                // NumberFormatException, and nothing here catches it.
                ProductConfig pc = new ProductConfig(productId, productPrice, productRewards, productDesc, productCurrency);
                pc.payCode = productPayCode;
                pc.quantity = Float.valueOf(productAmount);

                if (!TextUtils.isEmpty(productPriority)) {
                    // Left at the int default 0 when the attribute is empty or missing; a
                    // non-integer value throws NumberFormatException.
                    pc.priority = Integer.valueOf(productPriority);
                }
                if (!TextUtils.isEmpty(productExt1)) {
                    pc.ext1 = productExt1;
                }
                if (!TextUtils.isEmpty(productExt2)) {
                    pc.ext2 = productExt2;
                }
                if (!TextUtils.isEmpty(productUrl)) {
                    pc.url = productUrl;
                }

                if (!TextUtils.isEmpty(productImage)) {
                    pc.image = productImage;
                }

                if (!TextUtils.isEmpty(productName)) {
                    pc.name = productName;
                }
                if (!TextUtils.isEmpty(productItemCount)) {
                    // Stays at the constructor default of 1 when the attribute is empty or
                    // missing.
                    pc.itemCount = Integer.valueOf(productItemCount);
                }

                // Every attribute, including those already mapped to fields, is also stored in
                // extras under its own name, so callers can read attributes this parser does not
                // map.
                NamedNodeMap attributes = product.getAttributes();
                if (attributes != null) {
                    Log.i(TAG, "extras: ");
                    for (int j = 0; j < attributes.getLength(); j++) {
                        Node attr = attributes.item(j);
                        pc.put(attr.getNodeName(), attr.getNodeValue());
                        Log.i(TAG, String.format("\t%s => %s", attr.getNodeName(), attr.getNodeValue()));
                    }
                }

                productCfg.mProducts.add(pc);
            }
        }

        return productCfg;
    }

    public void setupProductCfgURL(String configKey) {
        if (!TextUtils.isEmpty(configKey)) {
            String testConfigKey = "";
            // Derives the test key by inserting "Test" before each "CfgURL" in the key. For
            // example "ProductCfgURL" becomes "ProductTestCfgURL". A key without "CfgURL" gives an
            // empty test key, and the test URL is then left unchanged.
            if (configKey.contains("CfgURL")) {
                testConfigKey = configKey.replace("CfgURL", "TestCfgURL");
            }

            setupProductCfgURL(configKey, testConfigKey);
        }
    }

    public void setupProductCfgURL(String configKey, String testConfigKey) {
        if (!TextUtils.isEmpty(configKey)) {
            // An absent metadata entry gives "" because "" is passed as the default, and
            // queryProductCfg treats an empty URL as no URL.
            String productCfgURL = MetadataHelper.getAppMetaData(mContext, configKey, "");
            setProductCfgURL(productCfgURL);

            if (!TextUtils.isEmpty(testConfigKey)) {
                String testProductCfgURL = MetadataHelper.getAppMetaData(mContext, testConfigKey, "");
                setTestProductCfgURL(testProductCfgURL);
            }

            Log.i(TAG, "ProductCfgURL: " + mProductCfgURL);
            Log.i(TAG, "TestProductCfgURL: " + mTestProductCfgURL);
        }
    }

    public String getProductCfgURL() {
        return mProductCfgURL;
    }

    public void setProductCfgURL(String productCfgURL) {
        mProductCfgURL = productCfgURL;
    }

    public String getTestProductCfgURL() {
        return mTestProductCfgURL;
    }

    public void setTestProductCfgURL(String testProductCfgURL) {
        mTestProductCfgURL = testProductCfgURL;
    }

    /**
     * When this returns false, products with both paycode and an amount above 1 are dropped while
     * parsing.
     */
    protected boolean isCompoundItemAllowed() {
        return false;
    }

    public String getProductCfgSource() {
        return mProductCfgSource;
    }

    public void setProductCfgSource(String productCfgSource) {
        mProductCfgSource = productCfgSource;
    }

    /**
     * Parsed catalogue: the attributes of the first Products element plus one ProductConfig per
     * Product element that was kept. Every field starts non-null.
     */
    public static class ProductCfg {
        public String mSource;
        public String mProvider;
        public String mCustomerService;
        public String mAppName;

        public ArrayList<ProductConfig> mProducts;

        public Map<String, String> mExtras;

        public ProductCfg() {
            mSource = "";
            mProvider = "";
            mCustomerService = "";
            mAppName = "";
            mProducts = new ArrayList<ProductConfig>();
            mExtras = new HashMap<String, String>();
        }

        /**
         * The default is returned only when the key is absent; a key stored with a null value
         * returns null.
         */
        public String get(String key, String defVal) {
            if (mExtras.containsKey(key)) {
                return mExtras.get(key);
            }

            return defVal;
        }

        public void put(String key, String val) {
            mExtras.put(key, val);
        }
    }

    /**
     * One catalogue entry, with attribute values converted to typed fields and every raw attribute
     * kept in extras.
     */
    static class ProductConfig {

        public String id;

        public float price;

        /**
         * Filled from the detail attribute when built by loadProductCfg.
         */
        public float amount; // ChargeAmount

        public float quantity; // 默认为1

        public String description;

        public String currency;

        public String payCode;

        public int priority;

        // 扩展
        public String ext1;

        public String ext2;

        public String url;

        public String image;

        public String name;

        public int itemCount;

        // 扩展
        public Map<String, String> extras;

        /**
         * Numeric constructor: quantity and itemCount start at 1 and the other strings start
         * empty.
         */
        public ProductConfig(String pId, float pPrice, float pAmount, String pDescription) {
            id = pId;
            price = pPrice;
            amount = pAmount;
            description = pDescription;
            currency = "";
            payCode = "";
            quantity = 1.0f;
            ext1 = "";
            ext2 = "";
            url = "";
            image = "";

            name = "";
            itemCount = 1;
            extras = new HashMap<String, String>();
        }

        public ProductConfig(String pId, String pPrice, String pAmount, String pDescription, String pCurrency) {
            id = pId;
            // Both numeric arguments must parse as floats; null or text throws here.
            price = Float.valueOf(pPrice);
            amount = Float.valueOf(pAmount);
            description = pDescription;
            currency = pCurrency;

            payCode = "";
            quantity = 1.0f;
            ext1 = "";
            ext2 = "";
            url = "";
            image = "";

            name = "";
            itemCount = 1;
            extras = new HashMap<String, String>();
        }

        public String get(String key, String defVal) {
            if (extras.containsKey(key)) {
                return extras.get(key);
            }

            return defVal;
        }

        public void put(String key, String val) {
            extras.put(key, val);
        }
    }
}
