/*
 * Singleton facade over a SensManager that must be started once before any logging call. start()
 * fetches the manager into a static volatile field and initialises it with a Context and
 * Properties. Every other method first checks isStarted() and, if the manager is missing or
 * uninitialised, logs an ordering error and returns false. logClick, logEvent and logView each
 * come in a form taking an explicit space ID and one that reads the app-wide ID from the manager,
 * and all hand their data to addEvent with their own event type.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;
import android.util.Log;

import java.util.Observer;
import java.util.Properties;

public class YSmartSensor {
  public static final Boolean ADVIEW_TESTING = Boolean.valueOf(false);
  
  public static final String CONFIG_KEY_APP_NAME = "CONFIG_KEY_APP_NAME";
  
  public static final String CONFIG_KEY_APP_SPACEID = "CONFIG_KEY_APP_SPACEID";
  
  public static final String CONFIG_KEY_APP_VERSION = "CONFIG_KEY_APP_VERSION";
  
  public static final String CONFIG_KEY_COMPRESSION = "CONFIG_KEY_COMPRESSION";
  
  public static final String CONFIG_KEY_CONSOLE_LOG = "CONFIG_KEY_CONSOLE_LOG";
  
  public static final String CONFIG_KEY_FLUSH_FREQUENCY_SECONDS = "CONFIG_KEY_FLUSH_FREQUENCY_SECONDS";
  
  public static final String CONFIG_KEY_LOG_REPORT = "CONFIG_KEY_LOG_REPORT";
  
  public static final String CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS = "CONFIG_KEY_MAX_DATABASE_BUFFER_ROWS";
  
  public static final String CONFIG_KEY_SECURE_TRANSPORT = "CONFIG_KEY_SECURE_TRANSPORT";
  
  public static final String CONFIG_KEY_YQL_DEBUG = "CONFIG_KEY_YQL_DEBUG";
  
  public static final String CONFIG_KEY_YQL_SERVER_PRODUCTION = "CONFIG_KEY_YQL_SERVER_PRODUCTION";
  
  public static final String CONFIG_VALUE_YQL_SERVER_DEVELOPMENT = "development";
  
  public static final String CONFIG_VALUE_YQL_SERVER_PRODUCTION = "production";
  
  public static final String CONFIG_VALUE_YQL_SERVER_STAGING = "staging";
  
  public static final String KEY_KEYS = "keys";
  
  public static final String KEY_LINKDATA = "linkData";
  
  public static final String KEY_LINKS = "links";
  
  public static final String KEY_MOD = "mod";
  
  public static final String KEY_NAME = "name";
  
  public static final String KEY_PARAMS = "params";
  
  public static final String KEY_POS = "pos";
  
  /**
   * KEY_SEC and KEY_SECTION share the value "sec", as KEY_SLK and KEY_SECTION_LINK share "slk", so
   * either name reads or writes the same key.
   */
  public static final String KEY_SEC = "sec";
  
  public static final String KEY_SECTION = "sec";
  
  public static final String KEY_SECTION_LINK = "slk";
  
  public static final String KEY_SECTION_LINK_PARAM = "_p";
  
  public static final String KEY_SLK = "slk";
  
  public static final String KEY_SPACEID = "spaceId";
  
  public static final String SDK_RELEASE_VER = "2.2.5";
  
  /**
   * Filled lazily by the synchronized getInstance, which yields a single shared instance unless a
   * subclass assigns this protected field.
   */
  protected static YSmartSensor _instance;
  
  /**
   * Static and volatile, so the manager assigned by start() on one thread is seen by the checks on
   * any instance and thread; null until start() first runs.
   */
  private static volatile SensManager yssp;
  
  protected YSmartSensor() {}
  
  public static synchronized YSmartSensor getInstance() {
    if (_instance == null)
      _instance = new YSmartSensor(); 
    return _instance;
  }
  
  public static String getSdkVersion() {
    return SDK_RELEASE_VER;
  }
  
  static boolean isEmpty(String value) {
    return (value == null || value.length() == 0);
  }
  
  private void logActivityEmpty() {
    Log.e("YSmartSensor", SdkErrorKind.USAGE + " " + LogCategory.MSTPARAM + " メソッド start() のパラメータ Context activity は指定必須です。");
    Log.e("YSmartSensor", "start() メソッドが完了しなかったため、全てのログが取得・送信されません。");
  }
  
  private void logMustParamEmpty(String methodName, String paramName) {
    SensCommon.logEnumError(SdkErrorKind.USAGE, LogCategory.MSTPARAM, "メソッド " + methodName + " のパラメータ " + paramName + " は指定必須です");
  }
  
  private void logNoSpaceID(String methodName) {
    SensCommon.logEnumError(SdkErrorKind.USAGE, LogCategory.CONFIG, "アプリ共通のSpaceIDを設定しなかった場合、SpaceIDを引数で指定しない " + methodName + " は実行できません。");
  }
  
  private void logNotStarted(String methodName) {
    Log.e("YSmartSensor", SdkErrorKind.USAGE + " " + LogCategory.ORDER + " YSmartSensor.start() を実行してからメソッド " + methodName + " を呼んで下さい。");
  }
  
  /**
   * Unlike flush and the batch-parameter methods, this has no try block, so an error from the
   * manager reaches the caller.
   */
  public void addObserver(Observer observer) {
    if (!isStarted()) {
      logNotStarted("addObserver()");
      return;
    } 
    yssp.addObserver(observer);
  }
  
  public boolean flush() {
    try {
      SensCommon.logDebug("YSmartSensorのメソッド flush() が呼ばれました。");
      if (!isStarted()) {
        logNotStarted("flush()");
        return false;
      } 
      return yssp.requestFlush();
    } catch (Throwable throwable) {
      SensCommon.logException("YSmartSensor.flush", throwable);
      return false;
    } 
  }
  
  /**
   * False both before start() and after a start() that assigned the manager but did not reach
   * init, such as one given a null Context.
   */
  public boolean isStarted() {
    return (yssp == null) ? false : yssp.isInitialized();
  }
  
  boolean logClick(long spaceId, YSSensPageParams pageParams, ClickInfo clickInfo) {
    if (!isStarted()) {
      logNotStarted("logClick()");
      return false;
    } 
    return yssp.addEvent(EventType.CLICK, spaceId, pageParams, null, clickInfo);
  }
  
  boolean logClick(YSSensPageParams pageParams, ClickInfo clickInfo) {
    if (!isStarted()) {
      logNotStarted("logClick()");
      return false;
    } 
    // The spaceId-less forms fall back to the manager's app space ID, converted with Long.valueOf,
    // and fail with a config error when none was set.
    if (!yssp.isSpaceIdSet()) {
      logNoSpaceID("logClick()");
      return false;
    } 
    return logClick(Long.valueOf(yssp.getAppSpaceId()).longValue(), pageParams, clickInfo);
  }
  
  boolean logEvent(String name, long spaceId, YSSensPageParams pageParams) {
    if (!isStarted()) {
      logNotStarted("logEvent()");
      return false;
    } 
    if (name == null) {
      logMustParamEmpty("logEvent()", "String name");
      return false;
    } 
    // A null pageParams is replaced with a new one; otherwise the caller's object is modified,
    // gaining the name under "_E".
    if (pageParams == null)
      pageParams = new YSSensPageParams(); 
    pageParams._put("_E", name);
    return yssp.addEvent(EventType.EVENT, spaceId, pageParams, null, null);
  }
  
  boolean logEvent(String name, YSSensPageParams pageParams) {
    if (!isStarted()) {
      logNotStarted("logEvent()");
      return false;
    } 
    if (!yssp.isSpaceIdSet()) {
      logNoSpaceID("logEvent()");
      return false;
    } 
    return logEvent(name, Long.valueOf(yssp.getAppSpaceId()).longValue(), pageParams);
  }
  
  boolean logView(String name, long spaceId, YSSensPageParams pageParams, EventList linkData) {
    if (!isStarted()) {
      logNotStarted("logView()");
      return false;
    } 
    // Unlike logEvent, an empty name passes the null check but is not written under "_sn";
    // linkData is passed through for the LINKVIEWS event.
    if (name == null) {
      logMustParamEmpty("logView()", "String name");
      return false;
    } 
    if (pageParams == null)
      pageParams = new YSSensPageParams(); 
    if (!name.equals(""))
      pageParams._put("_sn", name); 
    return yssp.addEvent(EventType.LINKVIEWS, spaceId, pageParams, linkData, null);
  }
  
  boolean logView(String name, YSSensPageParams pageParams, EventList linkData) {
    if (!isStarted()) {
      logNotStarted("logView()");
      return false;
    } 
    if (!yssp.isSpaceIdSet()) {
      logNoSpaceID("logView()");
      return false;
    } 
    return logView(name, Long.valueOf(yssp.getAppSpaceId()).longValue(), pageParams, linkData);
  }
  
  public boolean setBatchParam(String key, String value) {
    try {
      SensCommon.logDebug("YSmartSensorのメソッド setBatchParam() が呼ばれました");
      if (!isStarted()) {
        logNotStarted("setBatchParam()");
        return false;
      } 
      return yssp.setBatchParam(key, value);
    } catch (Exception exception) {
      SensCommon.logException("YSmartSensor.setBatchParam", exception);
      return false;
    } 
  }
  
  /**
   * Returns true only on the call that initialises the manager. A call after a successful start
   * logs that start() must run once and returns false, while a null Context returns false and
   * leaves the manager uninitialised, so start() can be called again.
   */
  public boolean start(Context context, Properties properties) {
    try {
      // The manager is assigned before the Context check, so isStarted() has to rely on
      // isInitialized() and not only on a non-null field.
      if (yssp == null)
        yssp = SensManager.getInstance(); 
      if (!yssp.isInitialized()) {
        if (context == null) {
          logActivityEmpty();
          return false;
        } 
        yssp.init(context, properties);
        return true;
      } 
      SensCommon.logEnumError(SdkErrorKind.USAGE, LogCategory.ORDER, "YSmartSensor.start() はアプリから1度だけ実行して下さい。");
      return false;
    } catch (Throwable throwable) {
      SensCommon.logException("YSmartSensor.start", throwable);
      return false;
    } 
  }
  
  /**
   * Passes the key to the manager's unsetBatchParam; returns false before start() or on any
   * Throwable.
   */
  public boolean unsetBatchParam(String key) {
    try {
      SensCommon.logDebug("YSmartSensorのメソッド unsetBatchParam() が呼ばれました");
      if (!isStarted()) {
        logNotStarted("unsetBatchParam()");
        return false;
      } 
      return yssp.unsetBatchParam(key);
    } catch (Throwable throwable) {
      SensCommon.logException("YSmartSensor.unsetBatchParam", throwable);
      return false;
    } 
  }
}
