/*
 * Fetches a bucket test ID from a remote endpoint and caches it, with the time it was fetched, in
 * private SharedPreferences. updateTestId drives the flow. It checks that the manager is started
 * and applies the interval and timeout options. It skips the request while the saved ID is younger
 * than the interval, then requires a B cookie and a network connection before asking the server.
 * Each step returns zero to continue or a YSSensBucket status that tells whether a saved ID is
 * kept or none exists. reportError logs the message mapped to an internal code string.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class BucketTestImpl {

	private final String host;
	private final String prefsName;
	private final String updatedTimeKey;
	private final String testIdKey;
	private final String contentType;
	private final String userAgentHeader;
	private final String cookieHeader;
	/**
	 * Refresh interval in seconds; the default of 24*60*60 gives 86400, one day.
	 */
	private double intervalSeconds;
	/**
	 * Used only when the HTTP client is first built, so a timeout option applied after the first
	 * request does not change the client.
	 */
	private int timeoutMillis;
	/**
	 * Looked up by reportError with code strings such as "-200" to get the warning text.
	 */
	private final HashMap errorMessages;
	private HttpClient httpClient = null;
	private SensManager config = null;
	private SharedPreferences prefs = null;
	/**
	 * Epoch seconds of the current updateTestId call; the age check uses it and it is saved as the
	 * fetch time.
	 */
	private long lastCheckTime;
	
	public BucketTestImpl() {
		this.host = "tssensor.weltalin.co.jp";
		this.prefsName = "YSSensBucket";
		this.updatedTimeKey = "updated_time";
		this.testIdKey = "vtestid";
		this.contentType = "application/x-www-form-urlencoded";
		this.userAgentHeader = "User-Agent";
		this.cookieHeader = "Cookie";
		this.intervalSeconds = 24.0 * 60.0 * 60.0;
		this.timeoutMillis = 1000;
		this.errorMessages = new ErrorMessages(this);
		config = SensManager.getInstance();
		this.lastCheckTime = 0;

		// prefs stays null when the manager is not initialized yet; checkEnabled opens it later.
		if(config != null && config.isInitialized()) {
			this.prefs = config.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
		}
	}

	/**
	 * The option is given in hours and stored as whole seconds, so "1.5" gives round(1.5*3600) =
	 * 5400. Empty, non-numeric or negative input returns invalidOption and leaves the interval
	 * unchanged. Zero is accepted and means the saved ID is always treated as due.
	 */
	int parseIntervalOption(String value) {
		double tmpInterval = 0;
		boolean isEmpty = value.equals("");

		if(isEmpty) {
			reportError("-200");
			return YSSensBucket.invalidOption;
		}
			
		// On a parse failure -200 is returned and the interval is left as it was.
		try {
			tmpInterval = Double.valueOf(value);
		} catch(NumberFormatException e) {
			SensCommon.logException("YSSensBucketImpl.checkOptionInterval", e);
			reportError("-200");
			return YSSensBucket.invalidOption;
		}
		
		if(tmpInterval < 0) {
			reportError("-200");
			return YSSensBucket.invalidOption;
		}
		
		
		intervalSeconds = Math.round( tmpInterval * 60 * 60 );
		
		return 0;
	}

	/**
	 * The option is given in seconds and stored as milliseconds, so "2.5" gives 2500. Empty,
	 * non-numeric, zero or negative input returns invalidOption.
	 */
	int checkOptionTimeout(String value) {
		int errorCode = 0;
		boolean isEmpty = value.equals("");
		double tmpTimeout = 0;
		
		if(isEmpty) {
			reportError("-200");
			return YSSensBucket.invalidOption;
		}
		
		try {
			tmpTimeout = Double.valueOf(value);
		} catch(NumberFormatException e) {
			SensCommon.logException("YSSensBucketImpl.checkOptionTimeout", e);
			reportError("-200");
			errorCode = YSSensBucket.invalidOption;
		}
		
		if(tmpTimeout <= 0) {
			reportError("-200");
			return YSSensBucket.invalidOption;
		}
		
		tmpTimeout = tmpTimeout * 1000;
		
		// A value whose millisecond count reaches Integer.MAX_VALUE would not fit the int field,
		// so it is ignored and the old timeout stays while 0 is returned.
		if(Math.round(tmpTimeout) < Integer.MAX_VALUE) {
			String tmpTimeoutString = Long.toString(Math.round(tmpTimeout));
			this.timeoutMillis = Integer.valueOf(tmpTimeoutString);
		}

		return errorCode;
	}
	
	/**
	 * The interval is applied before the timeout, and an interval error returns before the timeout
	 * is read. A null properties object means there are no options.
	 */
	int applyProperties(Properties properties) {
		
		if(properties == null) {
			return 0;
		}

		String intervalOption = 
			properties.getProperty("YSSensBucketConfigKeyIntervalInHour");
		if(intervalOption != null) {
			int errorCode = parseIntervalOption(intervalOption);
			if(errorCode != 0) {
				return errorCode;
			}
		}
		
		String timeoutOption =
			properties.getProperty("YSSensBucketConfigKeyTimeoutInSec");
		if(timeoutOption != null) {
			int errorCode = checkOptionTimeout(timeoutOption);
			if(errorCode != 0) {
				return errorCode;
			}
		}
		return 0;
	}

	// Runs the checks in order; the first non-zero result is returned,
	// otherwise a new test ID is requested
	int updateTestId(Properties properties) {
		// Stamped before any check, so the age comparison and the stored fetch time use the same
		// instant.
		this.lastCheckTime = System.currentTimeMillis() / 1000;
		int result = checkEnabled();
		if(result != 0) {
			return result;
		}
		result = applyProperties(properties);
		if(result != 0) {
			return result;
		}
		result = checkSavedTime();
		if(result != 0) {
			return result;
		}
		result = checkCookie();
		if(result != 0) {
			return result;
		}
		result = checkConnection();
		if(result != 0) {
			return result;
		}
		return requestTestId();
	}

	String getTestId() {
		return getSavedTestId();
	}

	/**
	 * Returns 0, letting the request go ahead, when nothing was saved or the saved ID is older
	 * than the interval. Example: interval 86400, saved at 1000 and checked at 90000 gives an age
	 * of 89000, so a refresh is due. An age equal to the interval is not yet due. When no refresh
	 * is due, it returns keepWithSuccess if an ID is stored, else emptyWithFailure.
	 */
	int checkSavedTime() {
		int result = 0;
		long updatedTime = getSavedTime();

		if(updatedTime == 0 || intervalSeconds < (lastCheckTime - updatedTime)) {
			result = 0;
		} else {
			if( getSavedTestId().equals("")) {
				reportError("-100");
				result = YSSensBucket.emptyWithFailure;
			} else {
				result = YSSensBucket.keepWithSuccess;
			}
		}
		return result;
	}

	void reportError(String errorCode) {
		SensCommon.logWarning((String)this.errorMessages.get(errorCode));
	}
	
	/**
	 * A missing or empty B cookie stops the request; the status then depends on whether an earlier
	 * ID is still stored.
	 */
	int checkCookie() {
		int result;
		
		String cookie = SensCommon.getCookieB();
		if (cookie == null || cookie.equals("")){
			if(getSavedTestId().equals("")) {
				reportError("-101");
				result = YSSensBucket.emptyWithFailureNoBCookie;
			} else {
				reportError("-1");
				result = YSSensBucket.keepWithFailureNoBCookie;
			}
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Applies the same kept-or-empty split as checkCookie when the device is offline.
	 */
	int checkConnection() {
		int result;
		
		if(!config.isNetworkConnected()) {
			if(getSavedTestId().equals("")) {
				reportError("-102");
				result = YSSensBucket.emptyWithFailureOffline;
			} else {
				reportError("-2");
				result = YSSensBucket.keepWithFailureOffline;
			}
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Synchronized on this instance, so only one request and one lazy client setup run at a time.
	 */
	synchronized int requestTestId() {
		int result;
		try {
			initHttpClient();
			HttpGet request = new HttpGet(buildRequestUri());
			String userAgent = SensCommon.getUserAgent();
			if(userAgent != null) {
				request.setHeader(userAgentHeader, userAgent);
			}
			// Called through updateTestId, checkCookie has already ensured that the B cookie is
			// non-empty.
			String modifCookie = "B=" + SensCommon.getCookieB();
			request.setHeader(cookieHeader, modifCookie);
			HttpResponse response = httpClient.execute(request);
			
			Integer statusCode = response.getStatusLine().getStatusCode();
			// The body is read before the status check; a status other than 200 throws and is
			// handled by the catch below like any other failure.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if(statusCode != 200) {
				throw new Exception("BucketTest: response status is not 200.");
			}
			// The body must be a JSON object with a string under the vtestid key; a missing key
			// throws and counts as a request error.
			JSONObject bodyContent = new JSONObject(body);
			this.saveTestData(
				bodyContent.getString(this.testIdKey),
				this.lastCheckTime
			);
			result = YSSensBucket.updateWithSuccess;
		} catch(Throwable t) {
			SensCommon.logException("YSSensBucketImpl.execRequestTestID", t);
			if(getSavedTestId().equals("")) {
				reportError("-103");
				result = YSSensBucket.emptyWithFailureRequestError;
			} else {
				reportError("-3");
				result = YSSensBucket.keepWithFailureRequestError;
			}
		}
		return result;
	}
	
	URI buildRequestUri() throws URISyntaxException {
		String protocol;
		if(config.isSecureTransport()) {
			protocol = "https://";
		} else {
			protocol = "http://";
		}
		String  requestUrl = 
			protocol + host + "/" + "Android" + "/" + config.context.getPackageName() + "/" + config.getAppVersion();
		return new URI(requestUrl);
	}
	
	/**
	 * Built once and then reused; only the connection timeout is set, from the value current at
	 * this first call.
	 */
	void initHttpClient() {
		if(httpClient != null) {
			return;
		}
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
			new Scheme("http", PlainSocketFactory.getSocketFactory(), 80)
		);
		schemeRegistry.register(
			new Scheme("https", SSLSocketFactory.getSocketFactory(), 443)
		);
		
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
		
		SingleClientConnManager manager = 
				new SingleClientConnManager(params, schemeRegistry);
		
		httpClient = new DefaultHttpClient(manager, params);
	}
	
	/**
	 * Returns "" instead of a value when there is no manager, nothing is stored, or prefs is null
	 * and the call throws; callers compare with "" to mean no ID.
	 */
	String getSavedTestId() {
		try {
			if(this.config == null) {
				return "";
			}
			return this.prefs.getString(this.testIdKey, "");
		} catch(Throwable t) {
			SensCommon.logException("YSSensBucketImpl.getSavedTestID", t);
			return "";
		}
	}

	void saveTestData(String testID, long nowTime) {
		try {
			if(this.config == null) {
				return;
			}
			// prefs is set once the manager is initialized, at construction or by checkEnabled;
			// before that this throws and the catch logs it.
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putString(this.testIdKey, testID);
			editor.putLong(this.updatedTimeKey, nowTime);
			editor.commit();
		} catch(Throwable t) {
			SensCommon.logException("YSSensBucketImpl.saveTestDataInPreference", t);
		}
	}
	
	/**
	 * Zero means nothing was saved; checkSavedTime then treats a refresh as due.
	 */
	long getSavedTime() {
		try {
			if(this.config == null) {
				return 0;
			}
			return this.prefs.getLong(this.updatedTimeKey, 0);
		} catch(Throwable t) {
			SensCommon.logException("YSSensBucketImpl.getSavedTime", t);
			return 0;
		}
	}
	
	/**
	 * Returns YSmartSensorNotStarted until the manager is initialized; after that it opens prefs
	 * if the constructor could not.
	 */
	int checkEnabled() {
		int result = 0;
		if(!config.isInitialized()) {
			reportError("-201");
			result = YSSensBucket.YSmartSensorNotStarted;
		} else if(this.prefs == null) {
			this.prefs = config.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
		}
		return result;
	}

}
