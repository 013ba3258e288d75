package jp.co.weltalin.android.yssens;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

import jp.co.weltalin.pv.PageViewTracker;

/**
 * Thin wrapper over PageViewTracker; every call catches all throwables and logs the stack trace
 * instead of propagating.
 */
public class YSSensPvRequest {
  private final PageViewTracker yjPvLibrary = PageViewTracker.getInstance();
  
  private boolean test = false;
  
  private Context mContext = null;
  
  public YSSensPvRequest(Context paramContext) {
    try {
      this.mContext = paramContext;
      // Any environment other than "production" sends page views flagged as test. If SensManager
      // throws here, test stays false and mContext is still set.
      if (!SensManager.getInstance().getEnvironment().equals("production"))
        this.test = true; 
    } catch (Throwable throwable) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      printWriter.flush();
      String str = stringWriter.toString();
      SensCommon.logErrorMessage(str);
    } 
  }
  
  /**
   * Falls back to the stored cookie when none is current; returns null if both are absent or a
   * call throws.
   */
  public final String getBcookie() {
    String str = null;
    try {
      String str1 = this.yjPvLibrary.getBCookie();
      str = str1;
      if (str1 == null)
        str = this.yjPvLibrary.getStoredBCookie(this.mContext); 
    } catch (Throwable throwable) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      printWriter.flush();
      String str1 = stringWriter.toString();
      SensCommon.logErrorMessage(str1);
    } 
    return str;
  }
  
  /**
   * Defaults the third flag to false.
   */
  public final void pvRequest(String paramString1, String paramString2) {
    try {
      pvRequest(paramString1, paramString2, false);
    } catch (Throwable throwable) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      printWriter.flush();
      String str = stringWriter.toString();
      SensCommon.logErrorMessage(str);
    } 
  }
  
  public final void pvRequest(String paramString1, String paramString2, boolean paramBoolean) {
    try {
      this.yjPvLibrary.sendPageView(this.mContext, paramString1, paramString2, paramBoolean, this.test);
    } catch (Throwable throwable) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      printWriter.flush();
      String str = stringWriter.toString();
      SensCommon.logErrorMessage(str);
    } 
  }
  
  public final void setYSSensPvRequestListener(YSSensPvRequestListener paramYSSensPvRequestListener) {
    try {
      this.yjPvLibrary.setListener(paramYSSensPvRequestListener);
    } catch (Throwable throwable) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      printWriter.flush();
      String str = stringWriter.toString();
      SensCommon.logErrorMessage(str);
    } 
  }
  
  public final void startBcookieSync() {
    try {
      this.yjPvLibrary.syncBCookie(this.mContext);
    } catch (Throwable throwable) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      printWriter.flush();
      String str = stringWriter.toString();
      SensCommon.logErrorMessage(str);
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
      String str = stringWriter.toString();
      SensCommon.logErrorMessage(str);
    } 
  }
}
