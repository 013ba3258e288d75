package jp.co.weltalin.android.yssens;

import android.content.Context;

import java.util.HashMap;

/**
 * Beacon API for the app; each call is passed to BeaconSender, and any failure is logged instead
 * of propagating.
 */
public class YSSensBeaconer {
  private BeaconSender beaconer = null;
  
  public YSSensBeaconer(Context paramContext, String paramString1, String paramString2) {
    try {
      this.beaconer = new BeaconSender(paramContext, paramString1, paramString2);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensBeaconer.YSSensBeaconer", throwable);
    } 
  }
  
  public void doViewBeacon(String paramString, YSSensList paramYSSensList, YSSensPageParams paramYSSensPageParams) {
    try {
      this.beaconer.sendViewWithParams(paramString, paramYSSensList, paramYSSensPageParams);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensBeaconer.doViewBeacon", throwable);
    } 
  }
  
  public void doClickBeacon(String paramString1, String paramString2, String paramString3, String paramString4) {
    try {
      this.beaconer.sendClick(paramString1, paramString2, paramString3, paramString4, null);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensBeaconer.doClickBeacon", throwable);
    } 
  }
  
  public void doEventBeacon(String paramString, HashMap paramHashMap) {
    try {
      this.beaconer.sendEvent(paramString, paramHashMap);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensBeaconer.doEventBeacon", throwable);
    } 
  }
}
