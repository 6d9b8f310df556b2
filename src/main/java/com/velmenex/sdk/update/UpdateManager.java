/*
 * Checks an update server for a newer app build or resource set, downloads the listed files with
 * resumable, block-checksummed transfers, and runs unzip, patch, move, delete and checksum jobs as
 * AsyncTasks that report to one UpdateListener. The constructor turns application meta-data into
 * query fields; checkForNewVersion or askForNewResources sends a GET whose XML reply
 * parseUpdateResult turns into mFiles and the stored latest version. downloadFile(UpdateFile) runs
 * VerifyFileTask when a partial file and its state file exist, then streams the rest through
 * downloadFile(DownloadState). Tasks registered in mTasks are stopped by cancel(), and download
 * progress is posted through mHandler.
 */
package com.velmenex.sdk.update;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>自动升级。 <br />
 *	1.支持增量更新。需要通过后台服务支持。<br />
 *	2.支持资源文件更新。  生产相应的资源文件即可。<br />
 *  3.支持checksum校验和断点续传。<br />
 *
 */
public class UpdateManager {
	private static String TAG = "UpdateManager";
	/**
	 * Name of the resource manifest, read from the external files directory and written into the
	 * stage directory by generateResourceManifest.
	 */
	private static String MANIFEST = "manifest.properties";
	private static String RESOURCES = "resources";		// resources folder
	/**
	 * Preference keys: setLastVersion writes LAST_VERSION through LAST_CHECK_VERSION only for the
	 * APK action, and setLastExternalFilesDirectory writes LAST_EXTFILES_DIR.
	 */
	private static String LAST_VERSION = "lastVersion";	
	private static String LAST_VERSION_NAME = "lastVersionName";
	private static String LAST_VERSION_SIZE = "lastVersionSize";
	private static String LAST_RES_VERSION = "lastResourceVersion";
	private static String LAST_CHECK_VERSION = "lastCheckVersion";
	private static String LAST_EXTFILES_DIR = "lastExtFilesDir";

	/**
	 * UPDATE_DIR is created beside the external files directory, with DOWNLOAD_DIR and STAGE_DIR
	 * inside it.
	 */
	private static String UPDATE_DIR = "update";
	private static String DOWNLOAD_DIR = "download";
	private static String STAGE_DIR = "stage";
	
	
	private String mApkName;
	/**
	 * Version sent as version= in every query and compared with server and resource versions as a
	 * string; it falls back to the versionCode when V_version is missing.
	 */
	private String mVersionString;
	/**
	 * Query prefix from updateURL meta-data; getUpdateUrl appends game=... directly, so the value
	 * must already end where a parameter can begin, such as after '?'. An empty value disables
	 * updates.
	 */
	private String mUpdateUrl;
	private String mGame;				// game
	private String mCompany;			// company
	private String mRemoter;			//remoter=msremote3
	private String mLang;				//lang=zh_cn
	private String mAuth;				// use_auth
	private String mNetwork;			//use_network=nonetwork
	private String mAndroidId;		//device
	/**
	 * Cleared by the constructor when updateClient is not true or updateURL is empty;
	 * checkForNewVersion and checkForNewResources then return at once, while the other operations
	 * do not read it.
	 */
	private boolean mUpdateEnabled = true;
	/**
	 * Read only by isResourcesUpdated; when false, resources always count as up to date.
	 */
	private boolean mExternalResource = false;
	private boolean mDefaultChannel = true;	
	private Context mContext;
	private SharedPreferences mPreferences;
	private AsyncHttpClient mHttpClient = new AsyncHttpClient();
	/**
	 * File list from the last successful parseUpdateResult; askForNewResources sets it to null
	 * before querying, so a failed query leaves it null.
	 */
	private ArrayList<UpdateFile> mFiles;
	/**
	 * Chooses between APK and resource updates: it decides what isNewVersionAvailable compares,
	 * whether setLastVersion persists anything, and names the download subfolder ("0" or "1").
	 */
	private int mAction = Action.UPDATE_APK;
	private UpdateListener mUpdateListener = null;
	/**
	 * In-memory latest version from the last parsed reply, set for both actions;
	 * generateResourceManifest writes it as the staged resource version, and it is "" until a
	 * reply is parsed.
	 */
	private String mLastVersion = "";
	/**
	 * Optional vendorResourcesDir meta-data; may be null, and is used by getExternalFilesDir only
	 * when the context has no external files directory.
	 */
	private String mVendorResourcesDir = "";
	
	/**
	 * When true, getUpdateUrl appends action=current.
	 */
	private boolean mCurrentAppVersionOnly = false;	//return current application version
	
	/**
	 * Values for mAction and for the action extra passed to UpdateActivity.
	 */
	public class Action {
		/** action, update apk */
		public static final int UPDATE_APK = 0;
		/** action, update resources */
		public static final int UPDATE_RESOURCE = 1;
	}

	/**
	 * One downloadable item from the server reply. mUrls holds the candidate locations in the
	 * order DownloadState tries them, with mUrl (base URL plus path) always last; mMD5 is
	 * lower-case hex and mSize the exact byte count the download must reach.
	 */
	public class UpdateFile {
		public static final int TYPE_PATCH = 0x01;
		public static final int TYPE_APK	 = 0x02;
		public static final int TYPE_PACKAGE = 0x03;
		public int mType;
		public String mName;
		public long mSize;
		public String mMD5;
		public String mUrl;
		public String[] mUrls;
	}
	
	/**
	 * Callbacks for every asynchronous step; the manager calls them only when a listener is set.
	 * AsyncTask results and progress arrive through onPostExecute and onProgressUpdate, and
	 * download progress through mHandler.
	 */
	public interface UpdateListener {

		/** check for new version finished */
		public void onNewVersionAvailable();

		/** check for new version finished */
		public void onNoVersionAvailable();

		public void onMoveProgress(MoveState state, int progress);

		public void onMoveSuccessed();

		public void onMoveFailed();
		
		public void onUnzipProgress(UnzipState state, int progress);

		public void onUnzipSuccessed(UnzipState state);

		public void onUnzipFailed(UnzipState state);

		public void onPatchProgress(PatchState state, int progress);

		public void onPatchSuccessed(PatchState state);

		public void onPatchFailed(PatchState state);

		/**
		 * progress is the absolute number of bytes of the file now on disk, including any resumed
		 * prefix.
		 */
		public void onDownloadProgress(UpdateFile file, long progress);

		public void onDownloadSuccess(UpdateFile file, File localFile);

		public void onDownloadError(UpdateFile file, File localFile);
		
		public void onQueryResourcesFailed();

		public void onQueryResourcesSuccessed();
		
		public void onResourcesOutdated();

		public void onResourcesUpdated();
		
		public void onChecksumProgress(ChecksumState state, int progress);

		public void onChecksumFinished(ChecksumState state);

		public void onChecksumCancelled(ChecksumState state);
		
		public void onMovePrepareProgress(MovePrepareState state, int progress);
		public void onMovePrepared(MovePrepareState state);
		
		// delete finished
		public void onDeleteFinished(DeleteState[] states);
	}
	
	/**
	 * No-op implementation of every callback, so a subclass overrides only the events it needs.
	 */
	public static abstract class DefaultUpdateListener implements UpdateListener {

		@Override
		public void onNewVersionAvailable() {
		}

		@Override
		public void onNoVersionAvailable() {
		}

		@Override
		public void onMoveProgress(MoveState state, int progress) {
		}

		@Override
		public void onMoveSuccessed() {
		}

		@Override
		public void onMoveFailed() {
		}
		
		@Override
		public void onUnzipProgress(UnzipState state, int progress) {
		}

		@Override
		public void onUnzipSuccessed(UnzipState state) {
		}

		@Override
		public void onUnzipFailed(UnzipState state) {
		}

		@Override
		public void onPatchProgress(PatchState state, int progress) {
		}

		@Override
		public void onPatchSuccessed(PatchState state) {
		}

		@Override
		public void onPatchFailed(PatchState state) {
		}

		@Override
		public void onDownloadProgress(UpdateFile file, long progress) {
		}

		@Override
		public void onDownloadSuccess(UpdateFile file, File localFile) {
		}

		@Override
		public void onDownloadError(UpdateFile file, File localFile) {
		}

		@Override
		public void onQueryResourcesFailed() {
		}

		@Override
		public void onQueryResourcesSuccessed() {
		}

		@Override
		public void onResourcesOutdated() {
		}

		@Override
		public void onResourcesUpdated() {
		}

		@Override
		public void onDeleteFinished(DeleteState[] states) {
		}
		
		@Override
		public void onChecksumProgress(ChecksumState state, int progress) {
		}

		@Override
		public void onChecksumFinished(ChecksumState state) {
		}

		@Override
		public void onChecksumCancelled(ChecksumState state) {
		}

		@Override
		public void onMovePrepareProgress(MovePrepareState state,
				int progress) {
		}

		@Override
		public void onMovePrepared(MovePrepareState state) {
		}

		public void onDeleteFinished(DeleteState state){
		}
	}
	
	/**
	 * Reads the app's meta-data once; every query field is fixed here except the channel, which
	 * setChannel can change later. The HTTP client gets a 3000 ms timeout, and mHandler, created
	 * with this object, is bound to the Looper of the constructing thread.
	 */
	public UpdateManager(Context context) {
		mHttpClient.setTimeout(3000);
		mContext = context;
		mPreferences = mContext.getSharedPreferences("com.trans.update", Context.MODE_PRIVATE);
		mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		ApplicationInfo appinfo = null;
		try {
			appinfo = mContext.getPackageManager().getApplicationInfo(
					mContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
		}
		Bundle metaData = appinfo.metaData;
		// Without meta-data every string field stays null, mUpdateUrl counts as empty and the
		// check below disables updating.
		if(metaData!=null){
			// updateClient must be explicitly true; otherwise updating is disabled but the
			// remaining fields are still read.
			if (!metaData.getBoolean("updateClient", false)) {
				// refuse to update
				Log.e("UpdateManager",
						"Auto-update disabled in AndroidManifest.xml.");
				mUpdateEnabled = false;
			}
			
			final String defaultChannel = "trans";
			// Channel precedence: V_company meta-data, then the vendor text from the bundled
			// manifest.xml asset, then "trans".
			String channel = getChannelFromManifest();
			if (TextUtils.isEmpty(channel))
				channel = defaultChannel;
			mApkName = getString(metaData, "V_apkname", "");
			mVersionString = getString(metaData, "V_version", "");
			mUpdateUrl = getString(metaData, "updateURL", "");
			mGame = getString(metaData, "V_game", "");
			mCompany = getString(metaData, "V_company", channel);
			mRemoter = getString(metaData, "V_remoter", "msremote3");
			mLang = getString(metaData, "V_lang", "zh_cn");
			mAuth = getString(metaData, "V_use_auth", "noauth");
			mNetwork = getString(metaData, "V_use_network", "nonetwork");
			
			//set default
			if (TextUtils.isEmpty(mVersionString)) {
				// For example a versionCode of 42 gives "42".
				mVersionString = String.valueOf( getVersionCode() ); //default versionstring is versionCode
			}
			if (TextUtils.isEmpty(mApkName)) {
				mApkName = mContext.getPackageName() + ".apk";
			}
			if (TextUtils.isEmpty(mGame)) {
				mGame = mContext.getPackageName();
			}
			// True only when V_company is absent, even if the channel came from manifest.xml.
			mDefaultChannel = !metaData.containsKey("V_company");
			
			mExternalResource = metaData.getBoolean("externalResource", false);
			mVendorResourcesDir = metaData.getString("vendorResourcesDir");
		}
		if (TextUtils.isEmpty(mUpdateUrl)) {
			// missing metadata
			Log.e("UpdateManager",
					"Missing metadata in AndroidManifest.xml, auto-update disabled.");
			mUpdateEnabled = false;
		}
	}

	/**
	 * 获取版本号
	 * 
	 * @return 当前应用的版本号
	 */
	public int getVersionCode() {
		// Returns 0 when the package info can't be found.
		int versionCode = 0;
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	public String getVersionName() {
		String versionName = "";
		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}
	
	public String getVersion(){
		return mVersionString;
	}
	
	public String getLastVersionName(){
		return mPreferences.getString(LAST_VERSION_NAME, "");
	}
	
	public String getLastVersion(){
		return mLastVersion;
	}
	
	public String getLastResourceVersion(){
		return mPreferences.getString(LAST_RES_VERSION, "");
	}
	
	public long getLastVersionSize(){
		return mPreferences.getLong(LAST_VERSION_SIZE, 0);
	}
	
	/**
	 * Getter for the flag set by the overload below.
	 */
	public boolean setCurrentAppVersionOnly(){
		return mCurrentAppVersionOnly;
	}
	
	public void setCurrentAppVersionOnly(final boolean currentAppVersionOnly){
		mCurrentAppVersionOnly = currentAppVersionOnly;
	}
	
	/**
	 * Builds the version-check query: the fixed fields plus board=android, the Wi-Fi MAC address,
	 * ANDROID_ID and the telephony device ID. Each device lookup that throws, for instance for a
	 * missing permission, leaves an empty value, and values are inserted as they are.
	 */
	public String getUpdateUrl(){
		String macaddr = "";
		try{
		    WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		    WifiInfo info = wifi.getConnectionInfo();
		    macaddr = info.getMacAddress();
		}
		catch(Exception e){}
		String imei = "";
		try{
			TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		}
		catch(Exception e){}
		String value = String.format("%sgame=%s&company=%s&remoter=%s&lang=%s&use_auth=%s&use_network=%s&version=%s&board=android&macaddr=%s&device=%s&imei=%s",
				mUpdateUrl, mGame, mCompany, mRemoter, mLang, mAuth, mNetwork, mVersionString, macaddr, mAndroidId, imei);
		if(mCurrentAppVersionOnly){
			value += "&action=current";
		}
		return value;
	}
	
	/**
	 * Same query as getUpdateUrl plus old_version and action; action=current is never added here,
	 * since action carries what.
	 */
	public String getUrl(String what, String oldVersion){
		String macaddr = "";
		try{
		    WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		    WifiInfo info = wifi.getConnectionInfo();
		    macaddr = info.getMacAddress();
		}
		catch(Exception e){}
		String imei = "";
		try{
			TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		}
		catch(Exception e){}
		String value = String.format("%sgame=%s&company=%s&remoter=%s&lang=%s&use_auth=%s&use_network=%s&version=%s&board=android&macaddr=%s&device=%s&imei=%s&old_version=%s&action=%s",
				mUpdateUrl, mGame, mCompany, mRemoter, mLang, mAuth, mNetwork, mVersionString, macaddr, mAndroidId, imei, oldVersion, what);
		return value;
	}
	
	/**
	 * Resource query with action=resources; oldVersion is the installed manifest version, or ""
	 * when none is installed.
	 */
	public String getResourcesUrl(String oldVersion){		// oldversion for get new resources
		return getUrl(RESOURCES, oldVersion);
	}
	
	/**
	 * @return true if auto-update is enabled
	 */
	public boolean isUpdateEnabled() {
		return mUpdateEnabled;
	}
	
	public int getAction(){
		return mAction;
	}
	
	public void setAction(int action){
		mAction = action;
	}

	public String getChannel(){
		return mCompany;
	}
	
	public boolean isDefaultChannel(){
		return mDefaultChannel;
	}
	
	/**
	 * An empty or null channel is ignored; any other value replaces the company and marks the
	 * channel as non-default.
	 */
	public void setChannel(String channel){
		if(!TextUtils.isEmpty(channel)){
			mCompany = channel;
			mDefaultChannel = false;
		}
	}
	
	/**
	 * Returns defaultValue when the key is missing or not a string.
	 */
	public static String getString(Bundle bundle, String key, String defaultValue){
		String value = bundle.getString(key);
		return value!=null?value:defaultValue;
	}
	
	/**
	 * Looks for manifest.xml, then files/manifest.xml, in the assets, and returns the trimmed text
	 * of the first vendor element inside the first manifest element. A missing asset, unparsable
	 * XML or missing elements give ""; an open error other than not-found stops the search.
	 */
	public String getChannelFromManifest(){
		String channel = "";
		AssetManager asset= mContext.getResources().getAssets();
		InputStream config = null;
		try {
			config = asset.open("manifest.xml");
		}catch (FileNotFoundException e) {
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		if (config==null) {
			try {
				config = asset.open("files/manifest.xml");
			} catch (FileNotFoundException e) {
			}catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		}
		if(config==null){
			return "";
		}
		Document doc = getDomElement(config);
		try {
			config.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (doc==null)
			return channel;
		NodeList nmlist = doc.getElementsByTagName("manifest");
		if (nmlist!=null && nmlist.getLength()>0) {
			Element e = (Element) nmlist.item(0);
			nmlist = e.getElementsByTagName("vendor");
			if (nmlist!=null && nmlist.getLength()>0) {
				e = (Element) nmlist.item(0);
				channel = e.getTextContent();
				if(channel!=null){
					channel = channel.trim();
				}
			}
		}
		return channel;
	}
	
	/**
	 * check if there is new available version
	 * @return true for new version
	 */
	public boolean isNewVersionAvailable() {
		// APK action: compares the version stored by the last check with the running version, but
		// only if that check ran under the same running version. Example: running "42", a reply of
		// "43" stores lastCheckVersion "42" and lastVersion "43", so this is true; once "43" runs,
		// lastCheckVersion no longer matches and this is false until a new check. Resource action
		// compares the installed manifest version instead. Any non-empty different string counts
		// as new; no ordering is applied.
		String versionString = "";
		if(getAction()==Action.UPDATE_APK){
			String checkVersionString = mPreferences.getString(LAST_CHECK_VERSION, "");
			if(!checkVersionString.equals(mVersionString)){
				// the last check was made by another app version
				return false;
			}
			versionString = mPreferences.getString(LAST_VERSION, "");
		}
		else{
			versionString = getResourceVersion();
		}
		if (versionString.length() == 0 || versionString.equals(mVersionString))	// no new version available
			return false;
		
		return true;
	}
	
	/**
	 * 检查网络是否连接
	 * @return 网络是否连接
	 */
	public boolean isOnline() {
		// Starts true so that a SecurityException from a missing permission reports online; only a
		// missing or disconnected active network gives false.
		boolean result = true;
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		try{
			NetworkInfo netinfo = cm.getActiveNetworkInfo();
			if (netinfo == null || !netinfo.isConnectedOrConnecting()) {
				result = false;
			}		
		}
		catch(SecurityException e){
			
		}
		return result;
	}
	
	public boolean isResourcesAvailable(){
		return true;
	}
	
	public boolean isResourcesUpdated(){
		// The expected resource version is the last server resource version, or the app version
		// when none is stored; the match ignores case. Example: stored "" and app "42" with
		// manifest "42" gives true.
		if (!mExternalResource) {
			return true;
		}
		String resourceVersion = getResourceVersion();
		String lastResourceVersion = getLastResourceVersion();
		String expectedVersion = TextUtils.isEmpty(lastResourceVersion) ? mVersionString : lastResourceVersion;
		return resourceVersion.equalsIgnoreCase(expectedVersion);
	}
	
	public File getExternalFilesDir(){
		return getExternalFilesDir(true);
	}
	
	/**
	 * Tries in order: the remembered directory from preferences if it still is a directory; the
	 * context's external files directory; <vendorResourcesDir>/<package>/files; and, only when
	 * create is true, a resources folder beside the app's internal files directory. The
	 * do/while(false) lets each success break straight to the return. Nothing found here is saved
	 * to preferences.
	 */
	public File getExternalFilesDir(boolean create){
		String lastExternalFilesDirtory = getLastExternalFilesDirtory();
		File externalFilesDir = null;
		if(lastExternalFilesDirtory.length()>0){
			externalFilesDir = new File(lastExternalFilesDirtory);
			if(externalFilesDir.exists() && externalFilesDir.isDirectory()){
				return externalFilesDir;
			}
		}
		do{
			externalFilesDir = mContext.getExternalFilesDir(null);
			if (externalFilesDir!=null) {
				break;
			}
			if (mVendorResourcesDir!=null && mVendorResourcesDir.length()>0) {
				File vendorResourcesDir = new File(mVendorResourcesDir);
				if (vendorResourcesDir.exists() && vendorResourcesDir.isDirectory()) {
					externalFilesDir = new File(vendorResourcesDir, mContext.getPackageName() + "/files");
					externalFilesDir.mkdirs();
					if(externalFilesDir.exists() && externalFilesDir.isDirectory()){
						break;
					}
				}
			}
			// Without create, returns null or a vendor path that could not be created, instead of
			// the internal fallback.
			if (!create) {
				return externalFilesDir;
			}
			externalFilesDir = mContext.getFilesDir();
			if (externalFilesDir != null) {
				File parent = externalFilesDir.getParentFile();
				// Example: an internal files directory of <data>/files gives <data>/resources.
				externalFilesDir = new File(parent, RESOURCES);	// use the app data folder
				externalFilesDir.mkdirs();
			}		
		}while(false);
		return externalFilesDir;
	}
	
	public File getResourceManifestFile(){
		File externalFilesDir = getExternalFilesDir();
		return new File(externalFilesDir, MANIFEST);	//manifest.properties
	}
	
	public ArrayList<UpdateFile> getFileList(){
		return mFiles;
	}
	
	// query the server for the resources of the installed resource version
	public void askForNewResources(){
		// The installed manifest's version becomes old_version; with no manifest it is "".
		Properties values = parseResourceManifest();
		String oldVersion = "";
		if(values!=null){
			oldVersion = values.getProperty("version", "");
		}
		String url = getResourcesUrl( oldVersion );
		Log.d(TAG, "Querying resources location: " + url);
		mFiles = null;
		mHttpClient.get(mContext, url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				// A null body fires neither callback.
				if (content != null) {
					System.out.println(content);
					// A successful parse also replaces mFiles and records the latest version
					// through setLastVersion.
					if(!parseUpdateResult(content)){
						onQueryResourcesFailed();
					}
					else{
						onQueryResourcesSuccessed();
					}
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Log.e(TAG, "Failure: " + error);
				onQueryResourcesFailed();
			}

		});
	}
	
	/**
	 * Returns "" when no readable manifest exists or it has no version.
	 */
	public String getResourceVersion(){
		Properties values = parseResourceManifest();
		if(values!=null){
			return values.getProperty("version", "");
		}
		return "";
	}
	
	// compare the resource manifest version with the app version
	public void checkForNewResources(){
		// No manifest counts as outdated; otherwise the manifest version must equal the app
		// version, ignoring case, for onResourcesUpdated.
		if (!mUpdateEnabled) return;
		Properties values = parseResourceManifest();
		if(values==null){
			onResourcesOutdated();
			return;
		}
		String version = values.getProperty("version", "");
		if(version.equalsIgnoreCase(mVersionString)){
			onResourcesUpdated();
		}
		else{
			onResourcesOutdated();
		}
	}
	
	/**
	 * Reports onNewVersionAvailable only when the reply parses and isNewVersionAvailable agrees; a
	 * parse error, an unchanged version and a network failure all end in onNoVersionAvailable.
	 */
	public void checkForNewVersion() {
		if (!mUpdateEnabled) return;
		final String url = getUpdateUrl();
		Log.d(TAG, "Checking for new version: " + url);
		mHttpClient.get(mContext, url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				if (content != null) {
					System.out.println(content);
					if(parseUpdateResult(content) && isNewVersionAvailable()){
						onNewVersionAvailable();
					}
					else{
						onNoVersionAvailable();
					}
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Log.e(TAG, "Failure: " + error);
				onNoVersionAvailable();
			}

		});
	}

	/**
	 * Creates the external files directory, then returns the update folder beside it, e.g.
	 * <ext>/files gives <ext>/update; the update folder itself is created by the overload below.
	 */
	public File getUpdateDir(){
		File externalFilesDir = getExternalFilesDir();
		externalFilesDir.mkdirs();
		return new File(externalFilesDir.getParent(), UPDATE_DIR);
	}
	
	/**
	 * mkdirs creates the update folder and the named child together.
	 */
	public File getUpdateDir(String name){
		File dir = new File(getUpdateDir().getAbsolutePath(), name);
		dir.mkdirs();
		return dir;
	}
	
	public File getDownloadDir(){
		return getUpdateDir(DOWNLOAD_DIR);
	}

	public File getStageDir(){
		return getUpdateDir(STAGE_DIR);
	}
	
	/**
	 * mCurrent counts 10 units per zip entry, with a file's bytes interpolated inside its 10.
	 */
	class UnzipProgress{
		UnzipState mState;
		int mCurrent;
	}
	
	/**
	 * mFiles lists the extracted file paths and is null after a failure; mTotalFiles counts
	 * non-directory entries before extraction starts.
	 */
	public class UnzipState{
		public File mOutputDir;
		public UpdateFile mUpdateFile;
		public File mFile;
		public ArrayList<String> mFiles;	// the unzipped files location
		public long mTotalFiles;
	}
	
	/**
	 * Extracts into the stage directory on an UnzipTask; results arrive through onUnzipSuccessed
	 * or onUnzipFailed.
	 */
	public void unzipFile(UpdateFile updateFile, File file) throws FileNotFoundException, IOException, NoSuchAlgorithmException{
		Log.i(TAG, "Unzipping " + updateFile.mUrl );
		File outputDir = getStageDir();
		outputDir.mkdirs();
		
		UnzipState state = new UnzipState();
		state.mUpdateFile = updateFile;
		state.mFile = file;
		state.mOutputDir = outputDir;
		
		UnzipTask task = new UnzipTask();
		task.execute(state);
		// Registering the task lets cancel() stop it; the task removes itself when it finishes or
		// is cancelled.
		addTask(task);
	}
	
	public void onMovePrepared(MovePrepareState state){
		if(mUpdateListener!=null){
			mUpdateListener.onMovePrepared(state);
		}
	}
	
	public void onMovePrepareProgress(MovePrepareState state, int progress){
		if(mUpdateListener!=null){
			mUpdateListener.onMovePrepareProgress(state, progress);
		}
	}
	
	/**
	 * Overload for MoveState that forwards to onMoveProgress.
	 */
	public void onMovePrepareProgress(MoveState state, int progress){
		if(mUpdateListener!=null){
			mUpdateListener.onMoveProgress(state, progress);
		}
	}
	
	/**
	 * Splits the 64-bit size into two ints and posts it to mHandler. Example: 5368709120 bytes is
	 * 2^32 + 2^30, so arg1 is 1 and arg2 is 1073741824; handleMessage rebuilds the long from them.
	 */
	public void sendDownloadProgress(UpdateFile updateFile, long downloadedSize){
		// the size is split into the two int arguments of the message
		Message msg = mHandler.obtainMessage(MSG_DOWNLOAD_PROGRESS, (int) (downloadedSize >> 32), (int) (~0L & downloadedSize), updateFile);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * cancel(true) may interrupt running work; the set is cleared here, and tasks also remove
	 * themselves in onCancelled.
	 */
	public void cancelAllTasks(){
		for(AsyncTask task : mTasks){
			task.cancel(true);
		}
		mTasks.clear();
	}
	
	public void onPause(){
	}
	
	/**
	 * Stops registered tasks, aborts every HTTP request started with this context and drops queued
	 * progress messages; tasks not in mTasks keep running.
	 */
	public void cancel(){
		cancelAllTasks();
		mHttpClient.cancelRequests(mContext, true);
		if(mHandler!=null){
			mHandler.removeMessages(MSG_DOWNLOAD_PROGRESS);
		}
	}
	
	public void onResume(){
	}
	
	public void onStart(){
		
	}

	public void onStop(){
		
	}
	
	/**
	 * Among these lifecycle hooks only onDestroy does work: it cancels everything.
	 */
	public void onDestroy(){
		cancel();
	}
	
	/**
	 * Per-download progress: mFile is the target, mStateFile its .st file, mLastSize the byte
	 * offset where the next request starts (the verified or saved prefix), mDigest the running MD5
	 * over all bytes up to the current position, and mChecksums the recorded blocks in file order.
	 */
	class DownloadState {
		final static int MAX_RETRY = 5;
		UpdateFile mUpdateFile;
		File mFile;
		File mStateFile;
		long mLastSize;
		MessageDigest mDigest;
		ArrayList<FileChecksum> mChecksums;
		
		int mIndex;		// current url index
		int mRetry;		// retry times for current url
		
		/**
		 * A range [start, end) of the file; md5 is the MD5 of the whole prefix from byte 0 to end,
		 * because the running digest is never reset between blocks.
		 */
		public class FileChecksum {
			long start;
			long end;
			String md5;
		}
		
		public DownloadState(UpdateFile updateFile, File file, File stateFile) throws NoSuchAlgorithmException {
			mUpdateFile = updateFile;
			mFile = file;
			mStateFile = stateFile;
			mLastSize = 0;
			mDigest = getMD5MessageDigest();
			mChecksums = new ArrayList<FileChecksum>();
			mIndex = 0;
			// Each location gets MAX_RETRY attempts before next() moves on.
			mRetry = MAX_RETRY;
		}
		
		/**
		 * Callers check isURLAvailable first; once mIndex reaches mUrls.length an array lookup
		 * here would go past the end.
		 */
		public String getURL() {
			if (mUpdateFile == null) return null;
			if (mUpdateFile.mUrls == null) return mUpdateFile.mUrl;	// default location
			return mUpdateFile.mUrls[mIndex];
		}

		public boolean isTooManyTries() {
			return mRetry <= 0;
		}
		
		/**
		 * False when mUrls is null, so downloadFile(DownloadState) reports an error for such a
		 * file; true while mIndex points inside mUrls.
		 */
		public boolean isURLAvailable() {
			if (mUpdateFile == null) return false;
			if (mUpdateFile.mUrls == null) return false;
			if (mIndex < mUpdateFile.mUrls.length) return true;
			return false;
		}
		
		/**
		 * Advances to the next location with a fresh try count; mIndex can reach mUrls.length,
		 * which makes isURLAvailable false.
		 */
		public void next() {
			if (mUpdateFile == null) return;
			if (mUpdateFile.mUrls == null) return;
			if (mIndex < mUpdateFile.mUrls.length) {
				mIndex++;
				mRetry = MAX_RETRY;
			}
		}
		
		/**
		 * Consumes one try and moves on when none remain. Traced from 5: failures take the count
		 * to 4, 3, 2, 1, then the fifth failure reaches 0 and calls next(), so each location is
		 * fetched five times in all.
		 */
		public void retry() {
			if (mRetry <= 0) {
				next();
			} else {
				if (--mRetry <= 0) {
					next();
				}
			}
		}
	}
	
	/**
	 * Re-hashes a partly downloaded file against the block checksums saved in its state file,
	 * keeps the longest matching prefix, truncates the rest and then resumes the download from
	 * there in onPostExecute.
	 */
	protected class VerifyFileTask extends AsyncTask<DownloadState, Integer, DownloadState> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected DownloadState doInBackground(DownloadState... params) {
			DownloadState state = params[0];
			// An empty list after parsing means the state file was missing, malformed or written
			// for another version of the file.
			parseStateFile(state);
			do {
				if (isCancelled()) break;
				if (state.mChecksums.isEmpty()) {
					// no valid state exists, delete state
					state.mStateFile.delete();
					break;
				}
				
				MessageDigest digest = state.mDigest;
				RandomAccessFile file;
				try {
					file = new RandomAccessFile(state.mFile, "rw");
				} catch (FileNotFoundException e2) {
					e2.printStackTrace();
					break;
				}
				
				// mLastSize restarts at 0 and grows with each block that matches, so it always
				// marks the end of the verified prefix.
				state.mLastSize = 0;
				// One buffer of BLOCK_SIZE (2 MiB) fits any recorded block.
				byte[] buffer = new byte[BLOCK_SIZE];	// max number in checksum blocks
				long fileOffset = 0;
				ArrayList<DownloadState.FileChecksum> checksums = state.mChecksums;	// get checksums
				int checksumIndex = 0;
				MessageDigest clonedDigest = null;
				try {
					while (true) {
						if (isCancelled()) break;
						if (checksumIndex >= checksums.size()) break;
						int verifyCount = checksumIndex + 1;
						DownloadState.FileChecksum checksum = checksums.get(checksumIndex);
						int length = (int) (checksum.end - checksum.start);
						assert(file.getFilePointer() == checksum.start);
						assert(length <= BLOCK_SIZE);
						assert(checksum.start % BLOCK_SIZE == 0);
						// A short or empty read happens when the file is shorter than the recorded
						// block; a short read won't match the saved MD5 and an empty one ends
						// verification.
						int count = file.read(buffer, 0, length);		// current file may not downloaded
						if (count > 0) {
							fileOffset += count;
							try {
								// The clone taken before hashing this block lets a mismatch roll
								// the running digest back to the end of the last good block.
								clonedDigest = (MessageDigest) digest.clone();		// save current digest
							} catch (CloneNotSupportedException e1) {
								e1.printStackTrace();
							}
							digest.update(buffer, 0, count);
							String digestString = digest(digest);	// file block checksum
							Log.i(TAG, String.format("# %d, %s vs %s", verifyCount, digestString, checksum.md5));
							if (digestString.equalsIgnoreCase(checksum.md5)) {		// valid file chunk
								checksumIndex = verifyCount;
								state.mLastSize = file.getFilePointer();
								continue;
							}
							// checksum failed, use old digest and drop this block and all blocks after it
							state.mDigest = clonedDigest;
							// Example with three blocks where block 2 fails: verifyCount is 2, so
							// blocks 3 and 2 are removed, leaving block 1 and mLastSize at
							// 2097152.
							while (checksums.size() >= verifyCount) {
								checksums.remove(checksums.size() - 1);
							}
						}
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						// Cutting the file to the verified prefix in finally keeps file length and
						// mLastSize equal even after a read error.
						file.setLength(state.mLastSize);
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						file.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} while (false);
			return state;
		}

		/**
		 * A cancelled verification reports nothing to the listener.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			removeTask(this);
		}

		/**
		 * onPostExecute runs only when not cancelled; an exception from starting the download,
		 * such as the file failing to open, is reported as onDownloadError.
		 */
		@Override
		protected void onPostExecute(DownloadState state) {
			super.onPostExecute(state);
			removeTask(this);
			try {
				downloadFile(state);	// continue to download file
			} catch (Exception e) {
				e.printStackTrace();
				UpdateFile updateFile = state.mUpdateFile;
				if(mUpdateListener!=null){
					mUpdateListener.onDownloadError(updateFile, state.mFile);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		void parseStateFile(DownloadState state) {
			// parse file state
			ArrayList<DownloadState.FileChecksum> checksums = state.mChecksums;
			checksums.clear();
			UpdateFile updateFile = state.mUpdateFile;
			
			FileInputStream fis = null;
			BufferedReader reader = null;
			try {
				fis = new FileInputStream(state.mStateFile);
				InputStreamReader ir = new InputStreamReader(fis);
				reader = new BufferedReader(ir);	// buffer read in lines
				String version = reader.readLine();	// first line is version
				if (version == null) return;
				if (Integer.valueOf(version) != 1) return;
				String checksum = reader.readLine();	// second line is md5 checksum for the whole file
				if (checksum == null) return;
				String ss[] = checksum.split(",");
				long minChecksumSize = Long.valueOf(ss[0]);	// start
				long maxChecksumSize = Long.valueOf(ss[1]);	// end
				String md5 = ss[2].trim();					// md5
				// A header for another size or MD5 means the server file changed, so no blocks are
				// kept.
				if (minChecksumSize != 0 || maxChecksumSize != updateFile.mSize || !md5.equalsIgnoreCase(updateFile.mMD5)) {
					return;	// file state is not identical to file info
				}
				while (true) {
					String block = reader.readLine();
					if (block == null) break;
					ss = block.split(",");
					if (ss.length != 3) break;	// failed
					DownloadState.FileChecksum fileChecksum = state.new FileChecksum();
					fileChecksum.start = Long.valueOf(ss[0]);
					fileChecksum.end = Long.valueOf(ss[1]);
					fileChecksum.md5 = ss[2].trim();
					if (checksums.isEmpty()) {
						if (fileChecksum.start != 0) break;
					} else {
						DownloadState.FileChecksum last = checksums.get(checksums.size() - 1);
						if (fileChecksum.start != last.end) break;
					}
					checksums.add(fileChecksum);
				}
			} catch (Exception e) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}	
	}
	
	/**
	 * Verification is needed only when both the partial file and its state file exist.
	 */
	public boolean needVerifyFile(DownloadState state){
		return state.mFile.exists() && state.mStateFile.exists();
	}
	
	/**
	 * Downloads to <update>/download/<action>/<name>, with the state in <name>.st beside it; for
	 * example a resource file res.zip goes to download/1/res.zip. mUrls must be non-null, since
	 * the logging loop walks it. With a saved state, VerifyFileTask runs first and resumes the
	 * download itself; otherwise the download starts at byte 0.
	 */
	public void downloadFile(UpdateFile updateFile) throws FileNotFoundException, IOException, NoSuchAlgorithmException{
		Log.i(TAG, "Downloading " + updateFile.mUrl);
		for (String url : updateFile.mUrls) {
			Log.i(TAG, "Avaiable location: " + url);
		}
		
		File downloadDir = getDownloadDir();
		File dir = new File(downloadDir.getAbsoluteFile(), "" + getAction());
		dir.mkdirs();
		
		File file = new File(dir, updateFile.mName);
		File stateFile = new File(dir, updateFile.mName + FILE_STATE_EXTENSION);
		DownloadState state = new DownloadState(updateFile, file, stateFile);
		
		if(needVerifyFile(state)){
			VerifyFileTask task = new VerifyFileTask();
			mTasks.add(task);
			task.execute(state);
		}
		else{
			Log.i(TAG, "No previous saved state for " + updateFile.mName);
			downloadFile(state);
		}
	}
	
	private boolean retryToDownloadFile(DownloadState state) throws FileNotFoundException, IOException {
		return retryToDownloadFile(state, false);
	}
	
	/**
	 * With skipTryTimes the current location is dropped at once; otherwise one try is consumed.
	 * Returns false when no location remains, leaving the error report to the caller.
	 */
	private boolean retryToDownloadFile(DownloadState state, boolean skipTryTimes) throws FileNotFoundException, IOException {
		if (skipTryTimes) {
			state.next();
		} else {
			state.retry();
		}
		if (!state.isURLAvailable()) {
			return false;
		}
		downloadFile(state);
		return true;
	}
	
	/**
	 * Rewrites the whole state file each time in the format parseStateFile reads; failures are
	 * only logged, in which case a later resume may find no usable state and start from byte 0.
	 */
	private void saveDownloadState(DownloadState state) {
		Log.i(TAG, "Saving download state for " + state.mUpdateFile.mName);
		UpdateFile updateFile = state.mUpdateFile;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(state.mStateFile);
			fos.write("1\n".getBytes("UTF-8"));	// version
			// the whole file, then one line per checksum block
			fos.write(String.format(Locale.US, "%d,%d,%s\n", 0, updateFile.mSize, updateFile.mMD5).getBytes("UTF-8"));
			for (DownloadState.FileChecksum checksum : state.mChecksums) {
				fos.write(String.format(Locale.US, "%d,%d,%s\n", checksum.start, checksum.end, checksum.md5).getBytes("UTF-8"));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Log.i(TAG, "Saved download state for " + state.mUpdateFile.mName);
	}
	
	/**
	 * Opens the target, cuts it to mLastSize and seeks there, so any unverified tail is discarded
	 * before writing. It then reports an error when no location remains, reports success without a
	 * request when the prefix already has the full size, handles inline data locations, and
	 * otherwise starts a streaming GET.
	 */
	private void downloadFile(DownloadState state) throws FileNotFoundException, IOException {
		Log.i(TAG, "Downloading " + state.getURL());
		final UpdateFile updateFile = state.mUpdateFile;
		final File file = state.mFile;
		RandomAccessFile raf = new RandomAccessFile(state.mFile, "rw");
		raf.setLength(state.mLastSize);	// Cut the file at the start position
		raf.seek(state.mLastSize);	// Seek to start position
		
		if (!state.isURLAvailable()) {
			onDownloadError(updateFile, file);
			try {
				raf.close();
			} catch (IOException e) {
			}
			return;
		}
		// For example, verification matched every block of a fully downloaded file.
		if (state.mLastSize == updateFile.mSize) {
			onDownloadSuccess(updateFile, file);
			try {
				raf.close();
			} catch (IOException e) {
			}
			return;
		}
		
		final String url = state.getURL();
		// An inline data location is accepted only if the decoded bytes number exactly mSize and
		// have the expected MD5; they are then written from offset 0.
		if (url.startsWith(LOCATION_DATA_BASE64)) {
			try {
				byte[] content = Base64.decode(url.substring(LOCATION_DATA_BASE64.length()));
				if (content != null && content.length == updateFile.mSize) {
					MessageDigest md5 = null;
					try {
						md5 = getMD5MessageDigest();
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
					md5.update(content);
					String md5digest = hexify(md5.digest());
					if (md5digest.equalsIgnoreCase(updateFile.mMD5)) {
						raf.seek(0);						// full content file
						// The running state is cleared because the file was written in one piece;
						// no state file is written for it.
						state.mLastSize = 0;
						state.mChecksums.clear();
						raf.write(content);
						raf.close();
						onDownloadSuccess(updateFile, file);
						return;
					}
				}
			} catch (Exception e) {
				// A decode or write exception consumes one try and fetches again.
				try {
					raf.close();
				} catch (IOException e1) {
				}
				if (!retryToDownloadFile(state)) {
					onDownloadError(updateFile, file);
				}
				return;
			}
		}
		
		final ArrayList<DownloadState.FileChecksum> checksums = state.mChecksums;
		StreamingHttpResponseHandler fileDownloadHandler = new StreamingHttpResponseHandler(null) {
			// totalCount counts bytes received in this request only; a fresh handler, and so a
			// zero count, is created for every request.
			long totalCount = 0;
			int statusCode = 0;
			long contentLength = 0;
			
			// Keeps the status code and content length so onProgress can check them for each
			// chunk.
			@Override
			protected void sendResponseMessage(int statusCode, long length) {
				super.sendResponseMessage(statusCode, length);
				this.statusCode = statusCode;
				this.contentLength = length;
			}
			
			@Override
			public void onResponse(int statusCode, long length) {
				Log.i("UpdateManager", "StatusCode: " + statusCode + " Length: " + length);
			}
			
			// Drops all progress and deletes the partial file, so the next request starts at byte
			// 0; the state file itself is left in place.
			void resetFileState() {
				// restart download
				state.mLastSize = 0;
				state.mChecksums.clear();
				state.mDigest.reset();
				file.delete();
			}

			@Override
			public void onProgress(byte[] buffer, int length) {
				// Rejected responses interrupt the thread delivering the chunks and write nothing.
				if (this.statusCode != 200 && this.statusCode != 206) {
					// error status code
					Thread.currentThread().interrupt();
					return;
				}
				// A resumed body must exactly fill the rest of the file. Example: size 5000000
				// with mLastSize 2097152 needs a content length of 2902848.
				if (this.contentLength != 0 && this.contentLength + state.mLastSize != updateFile.mSize) {
					// error for contentLength does not match update file size
					Thread.currentThread().interrupt();
					return;
				}
				// A missing length is accepted only for a download starting at byte 0.
				if (this.contentLength == 0 && state.mLastSize != 0) {
					// resume task get invalid content length, restart download
					Thread.currentThread().interrupt();
					return;
				}
				try {
					raf.write(buffer, 0, length);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				DownloadState.FileChecksum lastChecksum = null;
				if (!checksums.isEmpty()) {
					lastChecksum = checksums.get(checksums.size() - 1);
				}
				int bufferOffset = 0;
				// totalCountNow is the file offset where this chunk begins and endCount where it
				// ends; blocks are cut at multiples of BLOCK_SIZE.
				long totalCountNow = state.mLastSize + this.totalCount;	// with previous download file size
				long endCount = state.mLastSize + this.totalCount + length;
				long remain = 0;
				boolean checksumUpdate = false;
				// A last block shorter than BLOCK_SIZE was saved by updateFileState after a failed
				// request. When this chunk crosses that block's 2 MiB boundary, only the bytes up
				// to it are hashed and the block is closed. Example: block 2097152-3000000 and a
				// 4096-byte chunk at 4193000 give d = 2097152 - 2095848 = 1304, and the block ends
				// at 4194304.
				if (lastChecksum != null) {
					remain = lastChecksum.end - lastChecksum.start;
					assert(remain <= BLOCK_SIZE);
					if (remain < BLOCK_SIZE) {	// last block does not finished yet
						if (endCount >= lastChecksum.start + BLOCK_SIZE) {
							// # update digest
							int d = (int) (BLOCK_SIZE - totalCountNow % BLOCK_SIZE);
							state.mDigest.update(buffer, 0, d);	// udpate digest to BLOCK_SIZE
							bufferOffset += d;
							assert(bufferOffset <= length);
							Log.i(TAG, "Digest updating " + d);
							lastChecksum.end = lastChecksum.start + BLOCK_SIZE;
							lastChecksum.md5 = digest(state.mDigest);
							Log.i(TAG, String.format("New block: %d - %d %s",
									lastChecksum.start,
									lastChecksum.end,
									lastChecksum.md5));
							checksumUpdate = true;
						}
					}
				}
				// Whole blocks beyond the last closed block are cut here. Example, fresh download:
				// a 4096-byte chunk at 2095104 ends at 2099200, so d is 2048, block 0-2097152 is
				// recorded, and the remaining 2048 bytes go into the digest below.
				long pendingCount = endCount;	// bytes after the last finished block
				if (lastChecksum != null) {
					pendingCount -= lastChecksum.end;
				}
				while (pendingCount >= BLOCK_SIZE) {
					int md = (int) totalCountNow % BLOCK_SIZE;	// previous digested count
					int d = md == 0 ? BLOCK_SIZE : (BLOCK_SIZE - md);
					state.mDigest.update(buffer, bufferOffset, d);
					bufferOffset += d;
					assert(bufferOffset <= length);
					pendingCount -= BLOCK_SIZE;
					totalCountNow += d;

					DownloadState.FileChecksum checksum = state.new FileChecksum();
					if (lastChecksum != null) {
						checksum.start = lastChecksum.end;
						checksum.end = checksum.start + BLOCK_SIZE;
					} else {
						checksum.start = 0;
						checksum.end = BLOCK_SIZE;
					}
					checksum.md5 = digest(state.mDigest);
					checksums.add(checksums.size(), checksum);
					lastChecksum = checksum;
					Log.i(TAG, String.format("New block: %d - %d %s",
							checksum.start,
							checksum.end,
							checksum.md5));
					checksumUpdate = true;
				}
				// Bytes after the last boundary feed the running digest without starting a block
				// yet.
				if (bufferOffset < length) {
					int d = length - bufferOffset;
					state.mDigest.update(buffer, bufferOffset, d);
				}
				
				this.totalCount += length;	// accumulate previous download file size
				// At the declared size a final block up to endCount closes the file; a larger
				// total resets everything and reports an error.
				if (endCount >= updateFile.mSize) {
					if (endCount != updateFile.mSize) {
						// invalid file size, restart download
						Log.i(TAG, "The file size is too large!");
						resetFileState();
						if(mUpdateListener!=null){
							mUpdateListener.onDownloadError(updateFile, file);
						}
					} else {
						DownloadState.FileChecksum checksum = state.new FileChecksum();
						if (lastChecksum != null) {
							checksum.start = lastChecksum.end;
						} else {
							checksum.start = 0;
						}
						checksum.end = endCount;	// total count
						checksum.md5 = digest(state.mDigest);
						checksums.add(checksums.size(), checksum);
						assert(checksum.end - checksum.start <= BLOCK_SIZE);
						Log.i(TAG, String.format("New block: %d - %d %s",
								checksum.start,
								checksum.end,
								checksum.md5));
						checksumUpdate = true;
					}
				}
				// The state file is rewritten only when a block was recorded, about once per 2
				// MiB, so an interruption loses at most the bytes since the last boundary; on
				// resume verification cuts them off.
				if (checksumUpdate) {
					saveDownloadState(state);
				}
				
				// Progress counts the resumed prefix too.
				sendDownloadProgress(updateFile, state.mLastSize + this.totalCount);	// totalCountNow is Ok, too
			}

			// The MD5 of the whole stream decides the result; a mismatch throws away all progress
			// and moves straight to the next location.
			@Override
			public void onSuccess() {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				String digest = digest(state.mDigest);
				if(digest.equalsIgnoreCase(updateFile.mMD5)){
					onDownloadSuccess(updateFile, file);
				}
				else {
					// digest is wrong
					try {
						resetFileState();
						if(!retryToDownloadFile(state, true)) {
							onDownloadError(updateFile, file);
						}
					} catch (Exception e) {
						e.printStackTrace();
						onDownloadError(updateFile, file);
					}
				}
			}

			// Called on a retryable failure: records the bytes received since the last block as a
			// partial block, moves mLastSize to the current end and saves the state, so the retry
			// resumes with a Range request. Example: a failure at 3000000 after block 0-2097152
			// adds 2097152-3000000 and sets mLastSize to 3000000.
			void updateFileState() {
				// update all download message to state file
				DownloadState.FileChecksum lastChecksum = null;
				if (!checksums.isEmpty()) {
					lastChecksum = checksums.get(checksums.size() - 1);
				}
				
				long totalCountNow = state.mLastSize + this.totalCount;
				long endCount = totalCountNow;	// the end of last checksum block, may be 0
				// Nothing received and nothing resumed leaves no state to save.
				if (endCount == 0) {
					return;
				}
						
				// Skipped when the last block already ends at the current offset.
				if (lastChecksum == null || lastChecksum.end != endCount) {
					DownloadState.FileChecksum checksum = state.new FileChecksum();
					if (lastChecksum != null) {
						assert(endCount - lastChecksum.end <= BLOCK_SIZE);
						checksum.start = lastChecksum.end;
						checksum.end = endCount;
					} else {
						assert(endCount <= BLOCK_SIZE);
						checksum.start = 0;
						checksum.end = endCount;
					}
					checksum.md5 = digest(state.mDigest);
					checksums.add(checksums.size(), checksum);
					state.mLastSize = endCount;
					saveDownloadState(state);
				}
			}
			
			@Override
			public void onFailure(Throwable error) {
				Log.e(TAG, "Failure: " + error);
				if (error != null) {
					error.printStackTrace();
				}
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Not-found, connection-refused, timeout and socket errors retry while a location
				// remains, after saving the partial state; any other failure reports an error at
				// once.
				if ((this.statusCode == 404 || error instanceof HttpHostConnectException || error instanceof SocketTimeoutException || error instanceof SocketException) && state.isURLAvailable()) {	// not found
					try {
						updateFileState();
						if (!retryToDownloadFile(state)) {
							onDownloadError(updateFile, file);
						}
					} catch (Exception e) {
						e.printStackTrace();
						onDownloadError(updateFile, file);
					}
					return;
				}
				onDownloadError(updateFile, file);
			}
		};
		// Example: mLastSize 2097152 sends "Range: bytes=2097152-".
		if (state.mLastSize != 0) {		// use resume instead
			Log.i(TAG, "Resume from " + state.mLastSize);
			String range = String.format(Locale.US, "bytes=%d-", state.mLastSize);
			Header[] headers = {
				new BasicHeader("Range", range)
			};
			mHttpClient.get(mContext, state.getURL(), headers, null, fileDownloadHandler);
		} else {
			mHttpClient.get(mContext, state.getURL(), fileDownloadHandler);
		}
	}
	
	private void onDownloadSuccess(UpdateFile updateFile, File file){
		if(mUpdateListener!=null){
			mUpdateListener.onDownloadSuccess(updateFile, file);
		}
	}
	
	private void onDownloadError(UpdateFile updateFile, File file){
		if(mUpdateListener!=null){
			mUpdateListener.onDownloadError(updateFile, file);
		}
	}
	
	/**
	 * Each forwarder here and below does nothing when no listener is set.
	 */
	public void onQueryResourcesFailed(){
		if(mUpdateListener!=null){
			mUpdateListener.onQueryResourcesFailed();
		}
	}
	
	public void onQueryResourcesSuccessed(){
		if(mUpdateListener!=null){
			mUpdateListener.onQueryResourcesSuccessed();
		}
	}
	
	public void onResourcesOutdated(){
		if(mUpdateListener!=null){
			mUpdateListener.onResourcesOutdated();
		}
	}
	
	public void onResourcesUpdated(){
		if(mUpdateListener!=null){
			mUpdateListener.onResourcesUpdated();
		}
	}
	
	private void onNewVersionAvailable() {
		Log.i(TAG, "New version is available.");
		if(mUpdateListener!=null){
			mUpdateListener.onNewVersionAvailable();
		}
	}
	
	private void onNoVersionAvailable(){
		Log.i(TAG, "This is the lastest version.");
		if(mUpdateListener!=null){
			mUpdateListener.onNoVersionAvailable();
		}
	}
	
	/**
	 * mLastVersion is set for both actions; only the APK action persists the reply.
	 * LAST_CHECK_VERSION records the running version, which isNewVersionAvailable uses to ignore
	 * replies stored before the app itself changed.
	 */
	private void setLastVersion(String lastVersion, String lastVersionName, String lastResourceVersion, long versionSize) {
		mLastVersion = lastVersion;
		if(getAction()==Action.UPDATE_APK){
			SharedPreferences.Editor editor = mPreferences.edit();			
			editor.putString(LAST_VERSION, lastVersion);
			editor.putString(LAST_VERSION_NAME, lastVersionName);
			editor.putLong(LAST_VERSION_SIZE, versionSize);
			editor.putString(LAST_RES_VERSION, lastResourceVersion);
			editor.putString(LAST_CHECK_VERSION, mVersionString);
			applySharedPreferencesEditor(editor);
		}
	}

	/**
	 * While this directory exists, getExternalFilesDir returns it before any other choice.
	 */
	@SuppressLint("CommitPrefEdits")
	public void setLastExternalFilesDirectory(String dir){
		SharedPreferences.Editor editor = mPreferences.edit();	
		editor.putString(LAST_EXTFILES_DIR, dir);
		applySharedPreferencesEditor(editor);
	}
	
	public String getLastExternalFilesDirtory(){
		return mPreferences.getString(LAST_EXTFILES_DIR, "");
	}
	
	/**
	 * Expects exactly one update element whose version and name attributes give the latest
	 * version, an optional resources element with a version, and any number of file and patch
	 * elements. Returns false, leaving mFiles unchanged, when the XML can't be parsed or the
	 * update count isn't one.
	 */
	private boolean parseUpdateResult(String content) {
		Log.i(TAG, "Response: " + content);
		Document doc = getDomElement(content);
		if (doc == null) {
			Log.e(TAG, "Failed to parse response from server.");
			return false;	// error
		}
		NodeList nlist = doc.getElementsByTagName("update");
		if (nlist.getLength() == 1) {
			Element e = (Element) nlist.item(0);
			String versionCode = e.getAttribute("version");	// version code
			String versionName = e.getAttribute("name");	// version name
			if(versionName==null){
				versionName = "";
			}
			String resourceVersion = "";
			
			NodeList resNodeList =  doc.getElementsByTagName(RESOURCES);
			if(resNodeList!=null && resNodeList.getLength()>0){
				Element resElement = (Element) resNodeList.item(0);
				if(resElement.hasAttribute("version")){
					resourceVersion = resElement.getAttribute("version");
				}
			}
			
			// The base is the query URL's scheme, "://", host with port and "/"; file paths and
			// relative locations resolve against it.
			String baseUrl = "";		// basic location url
			try {
				URL url = new URL(getUpdateUrl());
				baseUrl = url.getProtocol() + "://" + url.getAuthority() + "/"; // host with port
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
			// update folder file list
			mFiles = new ArrayList<UpdateFile>();
			NodeList files = doc.getElementsByTagName("file");
			for (int i = 0; files != null && i < files.getLength(); i++) {
				e = (Element) files.item(i);
				UpdateFile file = new UpdateFile();
				String name = e.getAttribute("name");
				String path = e.getAttribute("path");
				String size = e.getAttribute("size");
				String md5 = e.getAttribute("md5");
				String type = e.getAttribute("type");
				ArrayList<String> urlList = parseLocations(baseUrl, e);
				// Known type values map to a kind and any other value skips the file; with no
				// type, a path containing ".apk" means an APK and anything else a package.
				if (type.length() != 0) {
					if (type.equalsIgnoreCase("apk")) {
						file.mType = UpdateFile.TYPE_APK;
					} else if (type.equalsIgnoreCase("zip")) {
						file.mType = UpdateFile.TYPE_PACKAGE;
					} else if (type.equalsIgnoreCase("patch")) {
						file.mType = UpdateFile.TYPE_PATCH;
					} else {
						continue;
					}
				} else {
					if (path.indexOf(".apk") != -1) {
						file.mType = UpdateFile.TYPE_APK;
					} else {
						file.mType = UpdateFile.TYPE_PACKAGE;
					}
				}
				FileName positionName = new FileName(path);
				// Without a name the last path segment is used, e.g. path "pkg/res.zip" gives
				// "res.zip".
				if (name == null || name.length() == 0) {
					file.mName = positionName.name();
				}
				else {
					file.mName = name;
				}
				// Files lacking size or MD5 are dropped. The default location is appended after
				// the server-listed ones, so it is tried last.
				if (!size.isEmpty() && !md5.isEmpty()) {
					file.mSize = Long.valueOf(size);
					file.mMD5 = md5.toLowerCase(Locale.US);
					file.mUrl = baseUrl + path;
					urlList.add(file.mUrl);
					file.mUrls = urlList.toArray(new String[urlList.size()]);
					mFiles.add(file);
				}
			}
			
			// read patches
			NodeList patches = doc.getElementsByTagName("patch");
			// Patch elements always become TYPE_PATCH entries named after their path's last
			// segment, with size parsed as given.
			for (int i = 0; patches != null && i < patches.getLength(); i++) {
				e = (Element) patches.item(i);
				UpdateFile file = new UpdateFile();
				String path = e.getAttribute("path");
				String size = e.getAttribute("size");
				String md5 = e.getAttribute("md5");
				ArrayList<String> urlList = parseLocations(baseUrl, e);
				
				file.mType = UpdateFile.TYPE_PATCH;
				FileName positionName = new FileName(path);
				file.mName = positionName.name();
				file.mSize = Long.valueOf(size);
				file.mMD5 = md5.toLowerCase(Locale.US);
				file.mUrl = baseUrl + path;
				urlList.add(file.mUrl);
				file.mUrls = urlList.toArray(new String[urlList.size()]);
				mFiles.add(file);
			}
			// Picks the size to store by keeping the smaller value: a 3 MiB patch and a 20 MiB APK
			// give 3 MiB.
			long totalSize = 0;
			for(UpdateFile file : mFiles){
				Log.i(TAG, String.format("Update size: %d %d",totalSize, file.mSize));
				if(totalSize==0 || file.mSize<totalSize){
					totalSize = file.mSize;
				}
			}
			Log.e(TAG, String.format("The lastest version: %s(%s) %s",versionCode, versionName, FileSizeFormatter.formatFileSize(totalSize)));

			setLastVersion(versionCode, versionName, resourceVersion, totalSize);
			return true;
		} else {
			Log.e(TAG, "Unexpected rensponse from server.");
			return false; 	// error
		}
	}
	
	ArrayList<String> parseLocations(String baseUrl, Element e) {
		ArrayList<String> urlList = new ArrayList<String>();
		URL url = null;
		try {
			url = new URL(baseUrl);
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		}
		// try to get locations
		NodeList locations = e.getElementsByTagName("location");
		if (locations == null) return urlList;
		for (int j = 0; locations != null && j < locations.getLength(); j++) {
			Element l = (Element) locations.item(j);
			String locationUrl = l.getAttribute("url");
			String encoding = l.getAttribute("encoding");
			if (locationUrl.length() > 0) {
				try {
					locationUrl = new URL(url, locationUrl).toString();
					urlList.add(locationUrl);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
			} 
			else if (encoding.equalsIgnoreCase("base64")) {			
				String content = l.getTextContent();
				// Whitespace is stripped so a wrapped body becomes one token.
				content = content.replaceAll("\\s", "");	// remove white space
				if (content.length() > 0 ) {
					urlList.add(LOCATION_DATA_BASE64 + content);
				}
			}
		}
		return urlList;
	}

	public class MoveState {
		public File mBaseDir;
		public File mOutputDir;
		public ArrayList<String> mFiles;
	}

	/**
	 * mTopLevelFiles holds the first path segment of each staged file; mOptimizedFiles holds
	 * either whole top-level entries in the stage directory or the original file list.
	 */
	public class MovePrepareState {
		public File mBaseDir;
		public File mOutputDir;
		public ArrayList<String> mFiles;
		
		public ArrayList<String> mTopLevelFiles;
		public ArrayList<String> mOptimizedFiles;
	}
	
	class MoveProgress {
		MoveState mState;
		int mCurrent;
	}
	
	class MovePrepareProgress {
		MovePrepareState mState;
		int mCurrent;
	}
	
	class MoveResult{
		MoveState[] mStates;
		boolean mResult;
	}
	
	/**
	 * Moves stage-directory files into outputDir, keeping their paths relative to the stage
	 * directory. The task is not registered in mTasks, so cancel() doesn't stop it.
	 */
	public void moveFiles(ArrayList<String> files, File outputDir) {
		Log.i(TAG, "Moving files to" + outputDir.getPath());
		outputDir.mkdirs();
		final File baseDir = getStageDir();
		MoveState state = new MoveState();
		state.mFiles = files;
		state.mBaseDir = baseDir;
		state.mOutputDir = outputDir;
		new MoveTask().execute(state);
	}
	
	public void moveFiles(MoveState... states) {
		new MoveTask().execute(states);
	}
	
	/**
	 * Only plans the move: onMovePrepared receives the state, and the caller can pass
	 * mOptimizedFiles to moveFiles.
	 */
	public void optimizeMove(ArrayList<String> files, File outputDir) {
		Log.i(TAG, "Moving files to" + outputDir.getPath());
		outputDir.mkdirs();
		final File baseDir = getStageDir();
		MovePrepareState state = new MovePrepareState();
		state.mFiles = files;
		state.mBaseDir = baseDir;
		state.mOutputDir = outputDir;
		MovePrepareTask task = new MovePrepareTask();
		task.execute(state);
		addTask(task);
	}

	protected class MoveTask extends AsyncTask<MoveState, MoveProgress, MoveResult> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * Stops at the first state that fails; earlier moves stay done.
		 */
		@Override
		protected MoveResult doInBackground(MoveState... states) {
			MoveResult result = new MoveResult();
			result.mStates = states;
			result.mResult = true;
			for (MoveState state : states) {
				if (!moveFiles(state)){
					result.mResult = false;
					break;
				}
			}
			return result;
		}

		/**
		 * Each path is made relative to the canonical base directory, any existing target is
		 * deleted, its parent created, and the file renamed; the first failed rename aborts with
		 * earlier files already moved. Example: base <s>/stage and <s>/stage/data/a.png give
		 * <out>/data/a.png. renameTo can fail, for instance across file systems.
		 */
		boolean moveFiles(MoveState state) {
			MoveProgress progress = new MoveProgress();
			progress.mState = state;
			progress.mCurrent = 0;

			String baseDirPath = state.mBaseDir.getAbsolutePath();
			try {
				baseDirPath = state.mBaseDir.getCanonicalPath();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			Iterator<String> itor = state.mFiles.iterator();
			while (itor.hasNext()) {
				String path = itor.next();
				String relpath = getRelativePath(path, baseDirPath, File.separator);
				File file = new File(state.mOutputDir, relpath);
				new File(file.getAbsolutePath()).delete(); // remove existing file
				String dir = file.getParent();
				if (dir != null) {
					new File(dir).mkdirs();
				}
				File src = new File(path);
				if (!src.renameTo(file)) {
					return false;
				}
				progress.mCurrent++;
				publishProgress(progress);
			}
			return true;
		}

		/**
		 * A cancelled move is reported as failed.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			removeTask(this);
			onMoveFailed();
		}

		@Override
		protected void onPostExecute(MoveResult result) {
			super.onPostExecute(result);
			removeTask(this);
			if (result.mResult)
				onMoveSuccessed();
			else
				onMoveFailed();
		}

		@Override
		protected void onProgressUpdate(MoveProgress... progress) {
			MoveProgress p = progress[0];
			MoveState state = p.mState;
			onMoveProgress(state, p.mCurrent);
		}
	}
	
	protected class MovePrepareTask extends AsyncTask<MovePrepareState, MovePrepareProgress, MovePrepareState> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected MovePrepareState doInBackground(MovePrepareState... params) {
			MovePrepareState state = params[0];
			MovePrepareProgress progress = new MovePrepareProgress();
			progress.mState = state;
			progress.mCurrent = 0;

			String baseDirPath = state.mBaseDir.getAbsolutePath();
			try {
				baseDirPath = state.mBaseDir.getCanonicalPath();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			// Example: files stage/data/a, stage/data/b and stage/ui/c give roots data and ui; if
			// neither exists as a non-empty directory in the output, mOptimizedFiles becomes
			// stage/data and stage/ui, so whole folders can be renamed instead of each file. A
			// root that exists there with content forces the file-by-file list. HashSet order
			// makes the order of both lists arbitrary.
			ArrayList<String> fileList = new ArrayList<String>();
			HashSet<String> rootSet = new HashSet<String>();
			Iterator<String> itor = state.mFiles.iterator();
			while (itor.hasNext()) {
				String path = itor.next();
				String relpath = getRelativePath(path, baseDirPath, File.separator);
				fileList.add(relpath);
				File file = new File(state.mOutputDir, relpath);
				String[] segments = relpath.split(File.separator);
				rootSet.add(segments[0]);
				progress.mCurrent++;
				publishProgress(progress);
			}
			// top level directories can be moved as a whole only if none of them has content in the output
			boolean canMove = true;
			Iterator<String> rootItor = rootSet.iterator();
			while (rootItor.hasNext()) {
				String root = rootItor.next();
				File rootFile = new File(state.mOutputDir, root);
				if (rootFile.exists() && rootFile.isDirectory()) {
					String[] files = rootFile.list();
					if (files != null && files.length > 0) {
						canMove = false;
						break;
					}
				}
			}
			
			state.mTopLevelFiles = new ArrayList<String>();	// top level output files
			rootItor = rootSet.iterator();
			while (rootItor.hasNext()) {
				String root = rootItor.next();
				state.mTopLevelFiles.add(root);
			}
			
			if (canMove){
				// rename all root directories
				state.mOptimizedFiles = new ArrayList<String>();
				rootItor = rootSet.iterator();
				while (rootItor.hasNext()) {
					String root = rootItor.next();
					File rootFile = new File(state.mBaseDir, root);
					state.mOptimizedFiles.add(rootFile.getAbsolutePath());
				}
			} else {
				state.mOptimizedFiles = state.mFiles;
			}
			return state;
		}

		/**
		 * Cancellation is reported as a move failure, not as a prepare event.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			removeTask(this);
			onMoveFailed();
		}

		@Override
		protected void onPostExecute(MovePrepareState state) {
			super.onPostExecute(state);
			removeTask(this);
			onMovePrepared(state);
		}

		@Override
		protected void onProgressUpdate(MovePrepareProgress... progress) {
			MovePrepareProgress p = progress[0];
			MovePrepareState state = p.mState;
			onMovePrepareProgress(state, p.mCurrent);
		}
	}
	
	public void onMoveSuccessed(){
		if(mUpdateListener!=null){
			mUpdateListener.onMoveSuccessed();
		}
	}
	
	public void onMoveFailed(){
		if(mUpdateListener!=null){
			mUpdateListener.onMoveFailed();
		}
	}
	
	public void onMoveProgress(MoveState state, int progress){
		if(mUpdateListener!=null){
			mUpdateListener.onMoveProgress(state, progress);
		}
	}
	
	/**
	 * mRecord set with a file as mBaseDir selects single-file mode; otherwise mPatch lists the
	 * added and changed files. mFiles holds the output paths, or null on failure.
	 */
	public class PatchState{
		public File mBaseDir;
		public File mOutputDir;
		public File mPatchFile;
		public SolarPatch mPatch;
		public SolarPatch.Record mRecord;
		public ArrayList<String> mFiles;
	}
	
	class PatchProgress{
		PatchState mState;
		int mCurrent;
	}
	
	// applies a patch to a single file or to a directory
	protected class PatchTask extends AsyncTask<PatchState, PatchProgress, PatchState> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * Copies until length bytes are written or the input ends, and returns the count written;
		 * with Long.MAX_VALUE it copies to the end.
		 */
		private long copyFile(OutputStream out, InputStream in, long length, byte[] buffer) throws IOException {
			int total = 0;
			while (length > 0) {
				int l = buffer.length;
				l = l < length ? l : (int) length;
				int count = in.read(buffer, 0, l);
				if (count < 0) break;
				out.write(buffer, 0, count);
				total += count;
				length -= count;
			}
			return total;
		}

		/**
		 * mFiles starts null and is set only after all work succeeds, so any IOException reports
		 * onPatchFailed; files written before it stay on disk.
		 */
		@Override
		protected PatchState doInBackground(PatchState... params) {
			PatchState state = params[0];
			PatchProgress progress = new PatchProgress();
			progress.mState = state;
			progress.mCurrent = 0;
			state.mFiles = null;
			String baseDirPath = state.mBaseDir.getAbsolutePath();
			try {
				baseDirPath = state.mBaseDir.getCanonicalPath();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			do {
				try {
					// Single-file mode applies the record's slice of the patch file to mBaseDir,
					// writing mOutputDir as a file, and reports progress 0 then 100.
					if ( state.mBaseDir.isFile() && state.mRecord != null) {
						// patch a single file
						SolarPatch.Record record = state.mRecord;
						Log.i(TAG, String.format("Applying patch to %s from %s[%d:%d]",
								record.mName,
								state.mBaseDir.getAbsolutePath(),
								record.mOffset, 
								record.mSize));
						progress.mCurrent = 0;
						publishProgress(progress);
						new BsPatch(state.mBaseDir, state.mOutputDir, state.mPatchFile,
								record.mOffset, record.mSize).applyPatch();
						state.mFiles = new ArrayList<String>();
						state.mFiles.add(state.mOutputDir.getAbsolutePath());
						progress.mCurrent = 100;
						publishProgress(progress);
						break;
					}
					// Directory mode reports the percent of added plus changed files done.
					// Example: 3 added and 1 changed give 25, 50, 75, 100. With no entries neither
					// loop runs, so no division by zero occurs.
					int total = 0;
					// total files to patch
					total += state.mPatch.getAddedFiles().size();
					total += state.mPatch.getChangedFiles().size();
					
					int totalCount = 0;
					ArrayList<SolarPatch.Record> addedfiles = state.mPatch.getAddedFiles();
					ArrayList<String> outputFiles = new ArrayList<String>();
					byte[] buffer = new byte[1048576];
					Iterator<SolarPatch.Record> iter = addedfiles.iterator();
					while (iter.hasNext()) {
						SolarPatch.Record record = iter.next();
						// resolveEntryFile throws when a record name leads outside the output
						// directory, which fails the whole patch.
						File file = resolveEntryFile(state.mOutputDir, record.mName);
						file.getParentFile().mkdirs();
						
						LimitFileInputStream pin = new LimitFileInputStream(state.mPatchFile, record.mOffset, record.mSize);
						FileOutputStream fout = new FileOutputStream(file);
						InputStream in = pin;
						// Bit 1 of mFlags marks an added file stored gzip-compressed in the patch
						// file.
						long length = record.mSize;
						// compressed content
						if ((record.mFlags & 1) != 0) {
							in = new GZIPInputStream(pin);
							// The decompressed length is unknown, so the copy runs to end of
							// stream.
							length = Long.MAX_VALUE;
						}
						copyFile(fout, in, length, buffer);
						in.close();
						fout.close();
						outputFiles.add(file.getAbsolutePath());
						
						totalCount++;
						progress.mCurrent = totalCount * 100 / total;
						publishProgress(progress);
					}
					iter = state.mPatch.getChangedFiles().iterator();
					while (iter.hasNext()) {
						SolarPatch.Record record = iter.next();
						File file = resolveEntryFile(state.mOutputDir, record.mName);
						// The old file comes from the base directory under the same name.
						File oldFile = resolveEntryFile(state.mBaseDir, record.mName);
						// For changed files bit 1 selects a BsPatch diff against the old file;
						// otherwise the record's bytes are copied as they are.
						file.getParentFile().mkdirs();
						Log.i(TAG, "" + file.getParent());
						if ((record.mFlags & 1) != 0) {	// patch
							new BsPatch(oldFile, file, state.mPatchFile, record.mOffset, record.mSize).applyPatch();
						} else {														// copy
							LimitFileInputStream pin = new LimitFileInputStream(state.mPatchFile, record.mOffset, record.mSize);
							FileOutputStream fout = new FileOutputStream(file);
							copyFile(fout, pin, record.mSize, buffer);
							pin.close();
							fout.close();
						}
						outputFiles.add(file.getAbsolutePath());
						totalCount++;
						progress.mCurrent = totalCount * 100 / total;
						publishProgress(progress);
					}
					state.mFiles = outputFiles;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} while (false);
			return state;
		}

		/**
		 * Cancellation is reported as a failure.
		 */
		@Override
		protected void onCancelled(PatchState state) {
			super.onCancelled(state);
			removeTask(this);
			onPatchFailed(state);
		}

		@Override
		protected void onPostExecute(PatchState state) {
			super.onPostExecute(state);
			removeTask(this);
			if (state.mFiles == null) {
				onPatchFailed(state);
				return;
			}
			onPatchSuccessed(state);
		}

		@Override
		protected void onProgressUpdate(PatchProgress... progress) {
			PatchProgress p = progress[0];
			PatchState state = p.mState;
			onPatchProgress(state, p.mCurrent);
		}
	}
	
	// bspatch
	public void applyPatch(File patchFile, SolarPatch patch, SolarPatch.Record record, File baseDir, File outDir) {
		// record may be null; PatchTask uses single-file mode only when baseDir is a file and
		// record is non-null.
		PatchState state = new PatchState();
		state.mPatchFile = patchFile;
		state.mPatch = patch;
		state.mRecord = record;
		state.mOutputDir = outDir;
		state.mBaseDir = baseDir;
		
		PatchTask task = new PatchTask();
		task.execute(state);
		addTask(task);
	}
	
	public void onPatchSuccessed(PatchState state){
		if(mUpdateListener!=null){
			mUpdateListener.onPatchSuccessed(state);
		}
	}
	
	public void onPatchFailed(PatchState state){
		if(mUpdateListener!=null){
			mUpdateListener.onPatchFailed(state);
		}
	}
	
	public void onPatchProgress(PatchState state, int progress){
		if(mUpdateListener!=null){
			mUpdateListener.onPatchProgress(state, progress);
		}
	}
	
	public void onUnzipSuccessed(UnzipState state){
		if(mUpdateListener!=null){
			mUpdateListener.onUnzipSuccessed(state);
		}
	}
	
	public void onUnzipFailed(UnzipState state){
		if(mUpdateListener!=null){
			mUpdateListener.onUnzipFailed(state);
		}
	}
	
	public void onUnzipProgress(UnzipState state, int progress){
		if(mUpdateListener!=null){
			mUpdateListener.onUnzipProgress(state, progress);
		}
	}
	
	protected class UnzipTask extends AsyncTask<UnzipState, UnzipProgress, UnzipState>{		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected UnzipState doInBackground(UnzipState... params) {
			
			UnzipState state = params[0];
			state.mFiles = null;
			state.mTotalFiles = 0;
			
			// count all files
			try {
				// The first pass counts non-directory entries with ZipFile; a failure here is only
				// logged and leaves mTotalFiles at 0.
				ZipFile zip = new ZipFile(state.mFile);
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while(entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					if (entry.isDirectory()) {
						continue;
					}
					state.mTotalFiles++;
				}
				zip.close();
			} catch (ZipException e2) {
				e2.printStackTrace();
			} catch (IOException e2) {
				e2.printStackTrace();
			}

			FileInputStream fis;
			try {
				fis = new FileInputStream(state.mFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// mFiles is still null, so onPostExecute reports onUnzipFailed.
				return state;
			}

			ZipInputStream zipStream = new ZipInputStream(fis);
			ZipEntry entry;

			state.mFiles = new ArrayList<String>();
			UnzipProgress progress = new UnzipProgress();
			progress.mState = state;
			progress.mCurrent = 0;
			BufferedOutputStream fileout = null;
			try {
				entry = zipStream.getNextEntry();
				while (entry != null) {
					// Each entry advances mCurrent by 10; inside a file the step is scaled by
					// bytes written over the entry size. Example: the third file (start 20) half
					// written gives 25. Directory entries add 10 as well.
					int currentProgres = progress.mCurrent;
					// Cancelling stops extraction; onCancelled then reports onUnzipFailed.
					if(isCancelled()){
						break;
					}
					// Entries resolving outside the stage directory throw IOException, which ends
					// extraction with mFiles null.
					File file = resolveEntryFile(state.mOutputDir, entry.getName());
					if(!entry.isDirectory()){
						state.mFiles.add(file.getAbsolutePath());
						file.getParentFile().mkdirs();	// zips need not list their folders
					}					
					else{
						file.mkdirs();
						progress.mCurrent = currentProgres+10;
						publishProgress(progress);
						entry = zipStream.getNextEntry();
						continue;
					}
					FileOutputStream fout = new FileOutputStream(file);
					fileout = new BufferedOutputStream(fout, BUFFER_SIZE);
					int oldProgress = progress.mCurrent;
					long count;
					int iTotalSize = 0;
					byte data[] = new byte[BUFFER_SIZE];
					while (!isCancelled() && (count = zipStream.read(data, 0, BUFFER_SIZE)) >= 0) {
						fileout.write(data, 0, (int) count);
						iTotalSize += count;
						progress.mCurrent = (int) (currentProgres + (iTotalSize*10 / entry.getSize()));
						if (oldProgress != progress.mCurrent) {
							publishProgress(progress);
						}
					}
					fileout.flush();
					fileout.close();
					progress.mCurrent = currentProgres+10;
					publishProgress(progress);
					entry = zipStream.getNextEntry();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Any read or write error fails the whole unzip, though files already written
				// remain.
				state.mFiles = null;
				try {
					if (fileout != null) fileout.close();	// the zip stream is closed below
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			try {
				zipStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return state;
		}

		@Override
		protected void onCancelled(UnzipState state) {
			super.onCancelled(state);
			removeTask(this);
			onUnzipFailed(state);
		}
		
		@Override
		protected void onPostExecute(UnzipState state) {
			super.onPostExecute(state);
			removeTask(this);
			if (state.mFiles == null) {
				onUnzipFailed(state);
				return;
			}
			onUnzipSuccessed(state);
		}

		@Override
		protected void onProgressUpdate(UnzipProgress... progress) {
			UnzipProgress p = progress[0];
			onUnzipProgress(p.mState,  p.mCurrent);
		}
	}
	
	// read the installed resource manifest from the external files directory
	public Properties parseResourceManifest(){
		// Returns null when the manifest can't be opened or loaded; getExternalFilesDir may create
		// the resources folder on the way.
		File dir = getExternalFilesDir();
		File resManifest = new File(dir, MANIFEST);
		InputStream content = null;
		
		try {
			content = new FileInputStream(resManifest);
		} catch (FileNotFoundException e) {
			Log.i(TAG, "Couldn't open: " + resManifest.getPath());
			return null;
		}
		Properties values = parseProperties(content);
		try {
			if(content!=null){
				content.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return values;
	}

	/**
	 * Returns null when loading fails; the caller closes the stream.
	 */
	public Properties parseProperties(InputStream is){
		Properties props = new Properties();
		try {
		    props.load(is); 
		    return props;
		} catch (IOException e) { 
		    e.printStackTrace(); 
		    return null;
		}
	}
	
	private static final int MSG_DOWNLOAD_PROGRESS = 0;
	
	/**
	 * Formats with 1024-based units, rounded to the nearest whole unit: 1023 gives "1023B", 1536
	 * gives "2kB" and 3500000 gives "3MB".
	 */
	public static class FileSizeFormatter {
		private static final String BYTES = "B";
		private static final String KILOBYTES = "kB";
		private static final String MEGABYTES = "MB";
		private static final String GIGABYTES = "GB";
		
		private static final long KILO = 1024;
		private static final long MEGA = KILO * KILO;
		private static final long GIGA = KILO * MEGA;
		
		public static String formatFileSize(long size) {
			String result = null;
			
			if (size < KILO){
				result = size + BYTES;
			}
			else if (size < MEGA){
				result = (int)((double)size / KILO + 0.5) + KILOBYTES;
			}
			else if (size < GIGA){
				result = (int)((double)size / MEGA + 0.5) + MEGABYTES;
			}
			else {
				result = (int)((double)size / GIGA + 0.5) + GIGABYTES;
			}
			
			return result;
		}
	}
	
	/**
	 * A class for manipulating file paths.
	 * 
	 */
	class FileName {
		/**
		 * Splits a path string with '/' and '.' by default.
		 */
		private String fullPath;
		private char pathSeparator, extensionSeparator;
 
		public FileName(String str) {
			fullPath = str;
			pathSeparator = '/';
			extensionSeparator = '.';
		}
 
		public FileName(String str, char sep, char ext) {
			fullPath = str;
			pathSeparator = sep;
			extensionSeparator = ext;
		}
 
		/**
		 * Without an extension separator lastIndexOf gives -1 and the whole string is returned.
		 */
		public String extension() {
			int dot = fullPath.lastIndexOf(extensionSeparator);
			return fullPath.substring(dot + 1);
		}
 
		// gets filename without extension
		public String filename() {
			int dot = fullPath.lastIndexOf(extensionSeparator);
			int sep = fullPath.lastIndexOf(pathSeparator);
			return fullPath.substring(sep + 1, dot);
		}
 
		/**
		 * "a/b/c.zip" gives "c.zip"; a string without a separator is returned whole.
		 */
		public String name() {
			int sep = fullPath.lastIndexOf(pathSeparator);
			return sep >= 0 ? fullPath.substring(sep + 1) : fullPath;
		}
 
		/**
		 * "a/b/c.zip" gives "a/b".
		 */
		public String path() {
			int sep = fullPath.lastIndexOf(pathSeparator);
			return fullPath.substring(0, sep);
		}
	}
	
	/**
	 * get md5 digest
	 * @return
	 * @throws NoSuchAlgorithmException 
	 */
	synchronized MessageDigest getMD5MessageDigest() throws NoSuchAlgorithmException {
		// The first call decides once, under the lock, whether the default MD5 can be cloned; a
		// non-null mSecurityProvider marks that the choice is made. Cloning is needed because
		// digest() and VerifyFileTask read intermediate hashes without finishing the running
		// digest.
		MessageDigest result = null;
		if (mSecurityProvider == null) {
			mSecurityProvider = SecurityProvider.getInstance();
			result = MessageDigest.getInstance("MD5");
			try {
				// test whether the default digest can be cloned
				result.clone();
				mMessageDigesterIsCloneable = true;
			} catch (CloneNotSupportedException e) {
				// Later calls then also use the SecurityProvider.
				mMessageDigesterIsCloneable = false;
				// fall back to the own security provider
				result = MessageDigest.getInstance("MD5", 
						SecurityProvider.getInstance());
			}
		} else {
			// if we can't clone, we're using the own provider
			if (mMessageDigesterIsCloneable) {
				result = MessageDigest.getInstance("MD5");
			} else {
				result = MessageDigest.getInstance("MD5", mSecurityProvider);
			}
		}
		return result;
	}
	
	/**
	 * Size of a checksum block
	 */
	static final int BLOCK_SIZE = 2097152;
	/**
	 * Length of read buffer
	 */
	static final int BUFFER_SIZE = 4096;
	/**
	 * file state extension
	 */
	private static final String FILE_STATE_EXTENSION = ".st";
	/**
	 * Location url
	 */
	private static final String LOCATION_DATA_BASE64 = "data://";
	
	/**
	 * Security provider shared by all digests that cannot use the default provider.
	 */
	static SecurityProvider mSecurityProvider = null;
	/**
	 * Whether the default MD5 digests can be cloned.
	 */
	static boolean mMessageDigesterIsCloneable = true;
	
	/**
	 * @param digest
	 * @return a string containing the hexadecimal representation of the digest
	 */
	public static String digest(MessageDigest digest) {
		// Finishes a copy so the running digest keeps absorbing data. Example: after 2 MiB it
		// yields the MD5 of those bytes while the original continues with the next ones.
		MessageDigest workDigest = null;
		try {
			workDigest = (MessageDigest) digest.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return hexify(workDigest.digest());
	}
	
	/**
	 * @param bytes
	 * @return Converts a byte array into a String of hexadecimal characters.
	 */
	public static String hexify(byte bytes[]) {
		// Lower-case hex, two characters per byte: 0x3f gives "3f"; MD5 comparisons elsewhere
		// ignore case anyway.
		if (bytes == null)
			return null;
		
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		
		StringBuilder buf = new StringBuilder(bytes.length * 2);
		
		for ( int i = 0; i < bytes.length; ++i ) {
			buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
			buf.append(hexDigits[bytes[i] & 0x0f]);
		}
		
		return buf.toString();
	}
	
	/**
	 * @param baseDir directory the entry belongs to
	 * @param name entry name relative to baseDir
	 * @return the entry file, which must lie inside baseDir
	 * @throws IOException if the entry resolves outside of baseDir
	 */
	private static File resolveEntryFile(File baseDir, String name) throws IOException {
		// Canonical paths resolve ".." and links before the check. The trailing separator keeps a
		// sibling such as stage2 from passing as inside stage, and a name like "../x" is rejected.
		File file = new File(baseDir, name);
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target directory: " + name);
		}
		return file;
	}
	
	 /**
	 * @param a pointer to original file
	 * @param b pointed file
	 * @param separator separator of path elems
	 * @return relative path
	 */
	public static String getRelativePath(String a, String b, String separator) {
		// Splits both paths on the literal separator and counts shared leading segments; none
		// shared returns a unchanged. Otherwise it adds ".." for each extra segment of b (one
		// fewer when a is not a directory) and appends the rest of a. Example: a
		// "/s/stage/data/x.png" and b "/s/stage" share three segments, the first empty, and give
		// "data/x.png".
		boolean isDir = new File(a).isDirectory();
		String[] sb = b.split(Pattern.quote(separator), -1);
		String[] sa = a.split(Pattern.quote(separator), 0);
		
		String commonPrefix = "";
		String relativePath;
		int same = 0;
		for (int i = 0; i < sa.length && i < sb.length; ++i) {
			if (sa[i].equals(sb[i])) {
				commonPrefix += sa[i] + separator;
				++same;
			} else
				break;
		}
		
		relativePath = "";
		if (same == 0)
			return a;
		if (sb.length != same) {
			for (int i = 1; i <= sb.length - same - (isDir ? 0 : 1); ++i)
				relativePath += ".." + separator;
			if (a.length() > commonPrefix.length())
				relativePath += a.substring(commonPrefix.length());
		} else if (a.length() > commonPrefix.length()) {
			relativePath += a.substring(commonPrefix.length());
		}
		return relativePath;
	}
	
	/**
	 * mRemoveSelf false keeps the directory itself and deletes only its contents.
	 */
	public class DeleteState{
		public File mFile;
		public boolean mRemoveSelf = true;
		public boolean mCancelable = false;
	}
	
	protected class DeleteTask extends AsyncTask<DeleteState, Void, DeleteState[]> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * Deletes recursively, always removing subdirectories; single delete failures are ignored
		 * and the result only reflects deleting directory itself, or is true when deleteSelf is
		 * false.
		 */
		public boolean deleteDirectory( File directory, boolean deleteSelf) {
			if(directory.exists()){
				File[] files = directory.listFiles();
				if(files!=null) {
					for(int i=0; i<files.length; i++) {
						if(files[i].isDirectory()) {
							deleteDirectory(files[i], true);
						}
						else {
							files[i].delete();
						}
					}
				}
			}
			if(deleteSelf){
				return(directory.delete());
			}
			return true;
		}

		/**
		 * Returns the same states whether or not the deletions succeeded.
		 */
		@Override
		protected DeleteState[] doInBackground(DeleteState... params) {
			for(DeleteState state : params){
				deleteDirectory(state.mFile, state.mRemoveSelf);
			}
			return params;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			removeTask(this);
		}

		@Override
		protected void onPostExecute(DeleteState[] result) {
			super.onPostExecute(result);
			removeTask(this);
			onDeleteFinished(result);
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
		}
	}
	/**
	 * Works on a plain file too: listFiles gives null and only the final delete runs; the result
	 * reflects that last delete.
	 */
	public static boolean deleteDirectory(File file){
		if(file.exists()){
		    File[] files = file.listFiles();
		    if(files!=null) {
			    for(int i=0; i<files.length; i++) {
			       if(files[i].isDirectory()) {
			         deleteDirectory(files[i]);
			       }
			       else {
			         files[i].delete();
			       }
			    }
		    }
		}
		return(file.delete());
	}
	
	/**
	 * Always returns true, even if some deletions fail.
	 */
	public static boolean deleteDirectoryContent(File file){
		if(file.exists()){
		    File[] files = file.listFiles();
		    if(files!=null) {
			    for(int i=0; i<files.length; i++) {
			       if(files[i].isDirectory()) {
			         deleteDirectory(files[i]);
			       }
			       else {
			         files[i].delete();
			       }
			    }
		    }
		}
		return true;
	}
	
	/**
	 * An empty call does nothing. Unlike deleteContent, this task is not registered in mTasks, so
	 * cancel() doesn't stop it.
	 */
	public void delete(File... files){
		if(files.length==0){
			return;
		}
		DeleteState[] states = new DeleteState[files.length];
		int index = 0;
		for(File file : files){
			states[index] = new DeleteState();
			states[index].mFile = file;
			index++;
		}
		DeleteTask task = new DeleteTask();
		task.execute(states);
	}
	
	public void deleteContent(File... files){
		if(files.length==0){
			return;
		}
		DeleteState[] states = new DeleteState[files.length];
		int index = 0;
		for(File file : files){
			states[index] = new DeleteState();
			states[index].mFile = file;
			states[index].mRemoveSelf = false;
			index++;
		}
		DeleteTask task = new DeleteTask();
		task.execute(states);
		addTask(task);
	}
	
	/**
	 * Tasks remove themselves in onPostExecute or onCancelled.
	 */
	public void addTask(AsyncTask task){
		mTasks.add(task);
	}
	
	public void removeTask(AsyncTask task){
		mTasks.remove(task);
	}
	
	public class ChecksumState {
		public File mFile;
		public byte[] mDigest;
		public String mHexDigest;
	}
	
	public void checksum(File file){
		ChecksumState state = new ChecksumState();
		state.mFile = file;
		ChecksumTask task = new ChecksumTask();
		task.execute(state);
		addTask(task);
	}
	
	static class ChecksumProgress{
		public ChecksumState mState;
		int mCurrent;
	}
	
	protected class ChecksumTask extends AsyncTask<ChecksumState, ChecksumProgress, ChecksumState> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected ChecksumState doInBackground(ChecksumState... params) {
			ChecksumState state = params[0];
			if (isCancelled()) return state;
			 
			MessageDigest digest = null;
			try {
				digest = getMD5MessageDigest();
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
			}
			RandomAccessFile file;
			try {
				file = new RandomAccessFile(state.mFile, "r");
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
				// A missing file returns with mDigest null, and onChecksumFinished still fires.
				return state;
			}
			
			byte[] buffer = new byte[1048576];
			ChecksumProgress progress = new ChecksumProgress();
			progress.mState = state;
			progress.mCurrent = 0;
			
			long length = state.mFile.length();
			long offset = 0;
			try {
				while (true) {
					if (isCancelled()) break;
					
					int count = file.read(buffer);
					if (count <= 0)
						break;
					offset += count;
					digest.update(buffer, 0, count);
					progress.mCurrent = (int) (offset * 100 / length);
					publishProgress(progress);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			state.mDigest = digest.digest();
			state.mHexDigest = hexify(state.mDigest);
			return state;
		}

		@Override
		protected void onCancelled(ChecksumState state) {
			super.onCancelled(state);
			removeTask(this);
			onChecksumCancelled(state);
		}

		@Override
		protected void onPostExecute(ChecksumState state) {
			super.onPostExecute(state);
			removeTask(this);
			onChecksumFinished(state);
		}

		@Override
		protected void onProgressUpdate(ChecksumProgress... progress) {
			ChecksumProgress p = progress[0];
			ChecksumState state = p.mState;
			onChecksumProgress(state, p.mCurrent);
		}
	}

	public void onChecksumProgress(ChecksumState state, int progress){
		if(mUpdateListener!=null){
			mUpdateListener.onChecksumProgress(state, progress);
		}
	}
	
	public void onChecksumFinished(ChecksumState state){
		if(mUpdateListener!=null){
			mUpdateListener.onChecksumFinished(state);
		}
	}
	
	public void onChecksumCancelled(ChecksumState state){
		if(mUpdateListener!=null){
			mUpdateListener.onChecksumCancelled(state);
		}
	}
	
	public void onDeleteFinished(DeleteState[] results){
		if(mUpdateListener!=null){
			mUpdateListener.onDeleteFinished(results);
		}
	}
	
	/**
	 * Tasks that cancel() can stop.
	 */
	private HashSet<AsyncTask> mTasks = new HashSet<AsyncTask>();
	
	public void setListener(UpdateListener listener){
		mUpdateListener = listener;
	}
	/**
	 * Created with the manager, so download progress is delivered on the constructing thread's
	 * Looper.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_PROGRESS:
				// The mask stops arg2 from sign-extending when its low word is 2^31 or more.
				final long downloadSize = ((long)msg.arg1 << 32) | ((long)msg.arg2 & 0xFFFFFFFFL);
				if(mUpdateListener!=null){
					mUpdateListener.onDownloadProgress((UpdateFile) msg.obj, downloadSize);
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	/**
	 * Uses asynchronous apply when reflection found it, falling back to synchronous commit when it
	 * is missing or the call fails.
	 */
	public static void applySharedPreferencesEditor(SharedPreferences.Editor editor){
		if(sApplyMethod!=null){
			try {
				sApplyMethod.invoke(editor);
				return;
			} catch (InvocationTargetException unused) {
	        } catch (IllegalAccessException unused) {
	        }
		}
		editor.commit();
	}
	
	private static final Method sApplyMethod = findApplyMethod();

	/**
	 * Looked up once when the class loads.
	 */
	private static Method findApplyMethod() {
        try {
            Class cls = SharedPreferences.Editor.class;
            return cls.getMethod("apply");
        } catch (NoSuchMethodException unused) {
        }
        return null;
    }
	
	/**
	 * Prefers android.os.FileUtils.setPermissions through reflection, passing -1 for the last two
	 * arguments; without it, runs chmod with the mode in octal, e.g. 493 gives "0755". Returns the
	 * method's result or the command's exit code.
	 */
	public int chmod(File file, int mode) throws Exception {
		Method setPermissions = null;
		Class fileUtils = Class.forName("android.os.FileUtils");
		if (fileUtils != null) {
			try {
				setPermissions = fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class);
			} catch (Exception e) {
			}
		}
		int result;
		if (setPermissions != null) {
			result = (Integer) setPermissions.invoke(null, file.getAbsolutePath(), mode, -1, -1);
		} else {
			// fall back to the chmod command
			String[] command = {"chmod", "0" + Integer.toOctalString(mode), file.getAbsolutePath()};
			result = Runtime.getRuntime().exec(command).waitFor();
		}
		return result;
	}
	
	/**
	 * Sums sizes of non-directory entries; on an error the sum so far is returned, 0 if the
	 * archive can't be opened.
	 */
	long getZipUncompressedSize(File file) {
		long size = 0;
		try {
			ZipFile zip = new ZipFile(file);
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
					size += entry.getSize();
				}
			}
			zip.close();
			return size;
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return size;
	}
		
	/**
	 * Returns null on any parse or I/O error; the caller closes the stream.
	 */
	public static Document getDomElement(InputStream config){       
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {             
            DocumentBuilder db = dbf.newDocumentBuilder();            
            doc = db.parse(config); 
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
	 * Parses an XML string, returning null on any error.
	 */
	public Document getDomElement(String xml){       
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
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
	 * Writes manifest.properties into the stage directory with mLastVersion and the files' paths
	 * relative to it, so the manifest moves along with the staged files.
	 */
	public String generateResourceManifest(ArrayList<String> files) throws IOException{
		File out = getStageDir();
		File manifest = new File(out, MANIFEST);
		ArrayList<String> relativeFiles = new ArrayList<String>();	// where the staged files end up
		String stageDirPath = out.getCanonicalPath();
		for (String file : files) {
			relativeFiles.add(getRelativePath(file, stageDirPath, File.separator));
		}
		return generateResourceManifest(manifest, mLastVersion, relativeFiles);
	}
	
	/**
	 * Stores version and a comma-joined files list, and returns the manifest's absolute path.
	 */
	public String generateResourceManifest(File manifest, String version, ArrayList<String> files) throws IOException{
		String[] fileArray = files.toArray(new String[files.size()]);
		Properties values = new Properties();
		values.setProperty("version", version);
		values.setProperty("files", join(fileArray, ","));
		FileOutputStream out = new FileOutputStream(manifest);
		values.store(out, "#Don't Modify this file.");
		out.close();
		return manifest.getAbsolutePath();
	}
	
	/**
	 * Appends the delimiter after each entry and trims the last one: ["a","b"] gives "a,b", an
	 * empty array "".
	 */
	public static String join(String[] entries, String delimiter){
		final StringBuilder builder = new StringBuilder();
		for (final String entry : entries) {
			builder.append(entry);
			builder.append(delimiter);
		}
		final int length = builder.length();
		if (length > 0)
			builder.setLength(length - delimiter.length());
		return builder.toString();
	}

	/**
	 * Starts UpdateActivity without an action extra; returns false when the activity isn't
	 * declared.
	 */
	public boolean updateApp(Context context) {
		try {
			Intent intent = new Intent(context, UpdateActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Same as updateApp but asks the activity for a resource update.
	 */
	public boolean updateResource(Context context) {
		try {
			Intent intent = new Intent(context, UpdateActivity.class);
			intent.putExtra(UpdateActivity.EXTRA_ACTION, Action.UPDATE_RESOURCE);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}
}
