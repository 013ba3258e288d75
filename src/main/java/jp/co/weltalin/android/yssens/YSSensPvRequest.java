/*
 * Forwards page-view and browser-cookie calls to the shared PageViewTracker instance, passing the
 * Context given at construction and a test flag. The flag is fixed once, in the constructor, from
 * the SensManager environment, and every send uses it. Each method catches any Throwable, writes
 * its stack trace into a string and logs it through SensCommon instead of rethrowing.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.co.weltalin.pv.PageViewTracker;

public class YSSensPvRequest {
  private final PageViewTracker yjPvLibrary = PageViewTracker.getInstance();
  
  /**
   * True whenever the environment is anything other than "production", for example "staging";
   * stays false if reading the environment throws.
   */
  private boolean test = false;
  
  private Context mContext = null;
  
  public YSSensPvRequest(Context context) {
    try {
      // Set first so the context is kept even when the environment lookup that follows throws.
      this.mContext = context;
      if (!SensManager.getInstance().getEnvironment().equals("production"))
        this.test = true; 
    } catch (Throwable throwable) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      printWriter.flush();
      SensCommon.logErrorMessage(stringWriter.toString());
    } 
  }
  
  /**
   * Tries the tracker's in-memory value first and reads the stored one through the context only
   * when that is null; returns null if both give null or a call throws.
   */
  public final String getBcookie() {
    String bCookie = null;
    try {
      bCookie = this.yjPvLibrary.getBCookie();
      if (bCookie == null)
        bCookie = this.yjPvLibrary.getStoredBCookie(this.mContext); 
    } catch (Throwable throwable) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      printWriter.flush();
      SensCommon.logErrorMessage(stringWriter.toString());
    } 
    return bCookie;
  }
  
  /**
   * Same as the three-argument form with needFilter set to false.
   */
  public final void pvRequest(String contentId, String url) {
    try {
      pvRequest(contentId, url, false);
    } catch (Throwable throwable) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      printWriter.flush();
      SensCommon.logErrorMessage(stringWriter.toString());
    } 
  }
  
  /**
   * Hands contentId, url and needFilter to the tracker along with the stored context and test
   * flag.
   */
  public final void pvRequest(String contentId, String url, boolean needFilter) {
    try {
      this.yjPvLibrary.sendPageView(this.mContext, contentId, url, needFilter, this.test);
    } catch (Throwable throwable) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      printWriter.flush();
      SensCommon.logErrorMessage(stringWriter.toString());
    } 
  }
  
  public final void setYSSensPvRequestListener(YSSensPvRequestListener listener) {
    try {
      this.yjPvLibrary.setListener(listener);
    } catch (Throwable throwable) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      printWriter.flush();
      SensCommon.logErrorMessage(stringWriter.toString());
    } 
  }
  
  /**
   * Starting and stopping the sync both go through the context held since construction.
   */
  public final void startBcookieSync() {
    try {
      this.yjPvLibrary.syncBCookie(this.mContext);
    } catch (Throwable throwable) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      printWriter.flush();
      SensCommon.logErrorMessage(stringWriter.toString());
    } 
  }
  
  public final void stopBcookieSync() {
    try {
      this.yjPvLibrary.stopBCookieSync(this.mContext);
    } catch (Throwable throwable) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      printWriter.flush();
      SensCommon.logErrorMessage(stringWriter.toString());
    } 
  }
}
