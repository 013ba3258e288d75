/*
 * Public facade that creates one BeaconSender in its constructor and forwards view, click and
 * event beacons to it. Each method catches Throwable and passes it to SensCommon.logException,
 * tagged with class and method name. doClickBeacon passes null as its fifth argument.
 */
package jp.co.weltalin.android.yssens;

import android.content.Context;

import java.util.HashMap;

/**
 * Beacon API for the app; each call is passed to BeaconSender, and any failure is logged instead
 * of propagating.
 */
public class YSSensBeaconer {
  /**
   * Stays null if the BeaconSender constructor throws; each later call then raises a
   * NullPointerException, which that method's catch logs.
   */
  private BeaconSender beaconer = null;
  
  public YSSensBeaconer(Context context, String spaceId, String appSpaceId) {
    try {
      this.beaconer = new BeaconSender(context, spaceId, appSpaceId);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensBeaconer.YSSensBeaconer", throwable);
    } 
  }
  
  public void doViewBeacon(String weId, YSSensList linkData, YSSensPageParams pageParams) {
    try {
      this.beaconer.sendViewWithParams(weId, linkData, pageParams);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensBeaconer.doViewBeacon", throwable);
    } 
  }
  
  public void doClickBeacon(String weId, String sec, String slk, String position) {
    try {
      this.beaconer.sendClick(weId, sec, slk, position, null);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensBeaconer.doClickBeacon", throwable);
    } 
  }
  
  public void doEventBeacon(String eventName, HashMap params) {
    try {
      this.beaconer.sendEvent(eventName, params);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensBeaconer.doEventBeacon", throwable);
    } 
  }
}
