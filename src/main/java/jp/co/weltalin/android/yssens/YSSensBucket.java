/*
 * Wraps a BucketTestImpl to read and refresh a test ID, turning any Throwable from it into a
 * logged exception and a fallback value. The int constants are the result codes a request may
 * return: zero and one for success, negative values for failures. -201 is also the fallback when
 * the call throws.
 */
package jp.co.weltalin.android.yssens;

import java.util.Properties;

public class YSSensBucket {
  public static final String CONFIG_KEY_INTERVAL_IN_HOUR = "YSSensBucketConfigKeyIntervalInHour";
  
  public static final String CONFIG_KEY_TIMEOUT_IN_SEC = "YSSensBucketConfigKeyTimeoutInSec";
  
  public static final int YSmartSensorNotStarted = -201;
  
  public static final int emptyWithFailure = -100;
  
  public static final int emptyWithFailureNoBCookie = -101;
  
  public static final int emptyWithFailureOffline = -102;
  
  public static final int emptyWithFailureRequestError = -103;
  
  public static final int invalidOption = -200;
  
  public static final int keepWithFailureNoBCookie = -1;
  
  public static final int keepWithFailureOffline = -2;
  
  public static final int keepWithFailureRequestError = -3;
  
  public static final int keepWithSuccess = 1;
  
  public static final int updateWithSuccess = 0;
  
  /**
   * Package-private and created per YSSensBucket, so each wrapper talks to its own implementation
   * object.
   */
  BucketTestImpl bucketImpl = new BucketTestImpl();
  
  /**
   * Returns an empty string rather than null when the lookup throws.
   */
  public String getTestID() {
    try {
      return this.bucketImpl.getTestId();
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensBucket.getTestID", throwable);
      return "";
    } 
  }
  
  /**
   * Passes null properties; a thrown error yields YSmartSensorNotStarted (-201), not a code from
   * the implementation.
   */
  public int requestTestID() {
    try {
      return this.bucketImpl.updateTestId(null);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensBucket.requestTestID", throwable);
      return YSmartSensorNotStarted;
    } 
  }
  
  /**
   * Same as the no-argument form but forwards the caller's properties to updateTestId.
   */
  public int requestTestID(Properties properties) {
    try {
      return this.bucketImpl.updateTestId(properties);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensBucket.requestTestID", throwable);
      return YSmartSensorNotStarted;
    } 
  }
}
