/*
 * Static helpers shared across the SDK: console logging gated by the manager's console-log flag,
 * exception reporting, string joining, cookie and user-agent lookup, and small format checks. The
 * B cookie and the user agent are cached in static fields after the first lookup that succeeds.
 * logException prints to the console and also sends a trimmed stack trace as an event through
 * YSmartSensor.
 */
package jp.co.weltalin.android.yssens;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.weltalin.pv.PageViewTracker;
import jp.co.weltalin.pv.lib.Base64Encoder;

class SensCommon {
    private static String cachedCookieB = null;
    static String userAgent = null;
    
    /**
     * Returns the UTC offset in hours with two decimals. For example, +9h is 32400000 ms, which
     * rounds to 900 and prints as "9.00", while -3:30 gives -350 and prints as "-3.50".
     */
    static String getTimezoneOffset() {
		Date date = new Date();
		double tzOffset = TimeZone.getDefault().getOffset(date.getTime());
		// offset in hundredths of an hour
		double hourOffset = Math.round( tzOffset / 36000.0 );
		double formattedOffset = hourOffset / 100;
		return String.format(Locale.US, "%.2f", formattedOffset);
	}
	
	static String stackTraceToString(Throwable e) {
		try {
			StringWriter w = new StringWriter();
			PrintWriter pw = new PrintWriter(w);
			e.printStackTrace(pw);
			pw.flush();
			return w.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
	}
    
	/**
	 * Calls toString on each element, so a null element throws. An empty collection gives "". The
	 * separator goes only between items, so [a, b] with ',' gives "a,b".
	 */
	static String joinWithSeparator(Collection objs, char separator) {
		if(objs == null) {
			return "";
		}
		String result = "";
		int counter = 0;
		int length = objs.size();
		for(Object obj : objs) {
			result = result.concat( obj.toString() );
			if(++counter < length) {
				result = result.concat( Character.toString(separator) );
			}
		}
		return result;
	}
	
	static String encodeBase64(byte[] bytes) {
		if(bytes == null) {
			return "";
		}
		return Base64Encoder.encode(bytes, 2);
	}
	/**
	 * Trims a stack trace for sending: at most ten lines, each followed by '|'. It stops after the
	 * line that pushes the running length past 1000, so the result can go slightly over 1000
	 * characters.
	 */
	static String joinWithPipes(String[] aryST) {

		final int MaxLines = 10;


		if(aryST == null) {
			return "";
		}
		String result = "";
		int counter = 0;
		int lineCount = 0;
		for(String stackTraceLine : aryST) {
			if(lineCount++ >= MaxLines) break;
			
			result = result + stackTraceLine + "|";
			counter = counter + stackTraceLine.length() + 1;
			if( counter > 1000) break;
		}
		return result;
	}
	static void logDebug(String message) {
		SensManager config = SensManager.getInstance();

		if(!config.isConsoleLog()) return;
		Log.d("YSmartSensor", message);
	}

	/**
	 * Sends the method name and stack text as parameters of a smartsensor_exception event, and
	 * does nothing when there is no sensor instance.
	 */
	static void logSmartSensorException(String method, String stackTrace, YSmartSensor sensorLibrary) {
		if(sensorLibrary != null) {
			YSSensPageParams ssrp = new YSSensPageParams();
			ssrp._put("_err_mtd", method);
			ssrp._put("_err_st", stackTrace);
			sensorLibrary.logEvent("smartsensor_exception", 2080370568L, ssrp);
		}
		return;
	}
	/**
	 * Prints the full trace to the console, then reports a pipe-joined, trimmed copy; an Exception
	 * during this is printed and not rethrown.
	 */
	static void logException(String method, Throwable t) {
		if(t != null) {
			try {
				String stack_trace = stackTraceToString(t);
				logErrorMessage("StackTrace MethodName : " + method);
				logErrorMessage(stack_trace);

				String[] aryST = splitLines(stack_trace);
				String slimmedSt = joinWithPipes(aryST);
				logSmartSensorException(method, slimmedSt, YSmartSensor.getInstance());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return;
	}
	static void logEnumError(SdkErrorKind kind, LogCategory category, String message) {
		SensManager config = SensManager.getInstance();

		if(!config.isConsoleLog()) return;
		Log.e("YSmartSensor", kind.toString() + " " + category.toString() + " " + message);
	}
	/**
	 * Syncs and reads the WebView cookie store for the SDK domain. Spaces are removed, pairs are
	 * split on ';', and only the first '=' separates name from value. A B entry from the store is
	 * skipped; the cached B cookie is added in its place when one exists.
	 */
	static HashMap getCookies() {
		HashMap<String, String> cookies = new HashMap<String, String>();
		CookieSyncManager.createInstance(SensManager.getInstance().context);
		CookieSyncManager.getInstance().sync();
		CookieManager cookieManager = CookieManager.getInstance();
		String cookiesString = cookieManager.getCookie("weltalin.co.jp");

		if( cookiesString != null) {
			String[] pairs = cookiesString.replaceAll(" ", "").split(";");
			for(String pair : pairs) {
				String[] cookie = pair.split("=", 2);
				if(cookie.length == 2 && !"B".equals(cookie[0])) {
					cookies.put(cookie[0], cookie[1]);
				}
			}
		}

		if (cachedCookieB == null)
			loadCookieB();
		if (cachedCookieB != null){
			cookies.put("B", cachedCookieB);
		}

		return cookies;
	}
	static void logWarning(String message) {
		SensManager config = SensManager.getInstance();
		if(!config.isConsoleLog()) return;

		Log.w("YSmartSensor", message);
	}

	/**
	 * Stays null when the tracker has no stored cookie, so a later call tries to load it again.
	 */
	static String getCookieB() {
		if(cachedCookieB == null)
			loadCookieB();
		return cachedCookieB;
	}
	static void logErrorMessage(String message) {
		SensManager config = SensManager.getInstance();
		if(!config.isConsoleLog()) return;
		
		Log.e("YSmartSensor", message);
	}

	/**
	 * The first call posts UserAgentTask to the main thread and waits up to one second. If
	 * userAgent is still null after that, a string built from Build is used. Called on the main
	 * thread, the posted task cannot run during the wait, so the fallback is used. Synchronized,
	 * so concurrent callers share one lookup.
	 */
	static synchronized String getUserAgent() {
    	if(userAgent == null) {
    		CountDownLatch latch = new CountDownLatch(1);
    		Handler handle = new Handler(Looper.getMainLooper());
    		
    		handle.post(new UserAgentTask(latch));
    		
    		try {
    			latch.await(1000, TimeUnit.MILLISECONDS);
    		} catch (InterruptedException e) {
    			logException("YSSensCommon.getUserAgent(2nd)", e);
    		}
    		
			if(userAgent == null) {
				userAgent = buildUserAgent() + " YSmartSensor/" + YSmartSensor.getSdkVersion();
			}
		}
    	return userAgent;
	}
    
	static boolean isNotEmpty(String strValue) {
		if(strValue == null || strValue.equals("")) {
			return false;
		}
		return true;
	}
    
	/**
	 * Accepts "0", or an optional minus followed by digits with no leading zero, so "-0", "007"
	 * and "+5" are rejected; a null argument throws.
	 */
	static boolean isInteger(String x) {
		if(x.equals("0")) {
			return true;
		} else {
			Pattern p = Pattern.compile("^[-]?[1-9][0-9]*$");
			Matcher m = p.matcher(x);
			return m.find();
		}
	}
	/**
	 * Produces "Mozilla/5.0 (Linux; U; Android <release>; <lang>-<country>; <model> Build/<id>)"
	 * from Build and the default locale. An empty release becomes "1.0", an empty model or build
	 * ID is left out, and any exception returns "".
	 */
	static String buildUserAgent() {
		try {
			StringBuffer buf = new StringBuffer();
			String model = Build.MODEL;
			String id = Build.ID;
			String androidVersion = Build.VERSION.RELEASE;
			if(androidVersion.length() <= 0) {
				androidVersion = "1.0";
			}
			    buf.append(androidVersion).append("; ");
	   
			Locale ld = Locale.getDefault();
			String lang = ld.getLanguage();
			if (lang != null){
				buf.append(lang.toLowerCase());
			    String country = ld.getCountry();
				if (country != null){
					buf.append("-").append(country.toLowerCase());
				}
			}
			else {
				buf.append("ja-jp");
			}
			
			if(model.length() > 0) {
				buf.append("; ").append(model);
			}

			if(id.length() > 0) {
				buf.append(" Build/").append(id);
			}
		
			return String.format("Mozilla/5.0 (Linux; U; Android %s)", buf.toString());
		} catch(Exception ex) {
			SensCommon.logErrorMessage( stackTraceToString(ex) );
			return "";
		}
	}
	
	/**
	 * Null becomes an empty array element, and tabs become spaces so the frames read on one line
	 * once joined with pipes.
	 */
	static String[] splitLines(String stack_trace) {
		stack_trace = stack_trace == null ? "" : stack_trace;
		stack_trace = stack_trace.replaceAll("\t", " ");
		return stack_trace.split("\n");
	}
	
    /**
     * Asks PageViewTracker for the stored B cookie using the manager's context; an exception is
     * logged and leaves the cache as it was.
     */
    static void loadCookieB() {
    	if(cachedCookieB == null || userAgent == null) {
			try {
				cachedCookieB = PageViewTracker.getInstance().getStoredBCookie( SensManager.getInstance().context );
			} catch(Exception e) {
				logErrorMessage( stackTraceToString(e) );
			}
		} 
    	return;
    }

}
