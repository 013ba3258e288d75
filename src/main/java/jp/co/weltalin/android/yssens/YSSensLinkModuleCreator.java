package jp.co.weltalin.android.yssens;

/**
 * Builds a map with "mod" for the section and "links" for a list of link maps each holding "name"
 * and optional "params".
 */
public class YSSensLinkModuleCreator {
  private YSSensMap yssensMap = new YSSensMap();
  
  private YSSensList yssensList = new YSSensList();
  
  public YSSensLinkModuleCreator() {}
  
  public YSSensLinkModuleCreator(String paramString) {
    setSec(paramString);
  }
  
  public YSSensLinkModuleCreator(String paramString, YSSensMap paramYSSensMap) {
    setSec(paramString, paramYSSensMap);
  }
  
  /**
   * Null or empty names are ignored so no nameless link entry is added.
   */
  public YSSensLinkModuleCreator addLinks(String paramString) {
    try {
      if (paramString == null || paramString.equals(""))
        return this; 
      YSSensMap ySSensMap = new YSSensMap();
      ySSensMap.put("name", paramString);
      this.yssensList.add(ySSensMap);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensLinkModuleCreator.addLinks", throwable);
    } 
    return this;
  }
  
  public YSSensLinkModuleCreator addLinks(String paramString1, String paramString2) {
    try {
      if (!SensCommon.isNotEmpty(paramString1))
        return this; 
      YSSensMap ySSensMap = new YSSensMap();
      ySSensMap.put("name", paramString1);
      // The params map with "pos" is only attached when a position is given.
      if (SensCommon.isNotEmpty(paramString2)) {
        YSSensMap ySSensMap1 = new YSSensMap();
        ySSensMap1.put("pos", paramString2);
        ySSensMap.put("params", ySSensMap1);
      } 
      this.yssensList.add(ySSensMap);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensLinkModuleCreator.addLinks", throwable);
    } 
    return this;
  }
  
  public YSSensLinkModuleCreator addLinks(String paramString1, String paramString2, YSSensMap paramYSSensMap) {
    try {
      if (!SensCommon.isNotEmpty(paramString1))
        return this; 
      YSSensMap ySSensMap = new YSSensMap();
      ySSensMap.put("name", paramString1);
      // The caller's map is modified in place when non-null, so adding "pos" is visible to the
      // caller.
      paramYSSensMap = (paramYSSensMap == null) ? new YSSensMap() : paramYSSensMap;
      if (SensCommon.isNotEmpty(paramString2))
        paramYSSensMap.put("pos", paramString2); 
      ySSensMap.put("params", paramYSSensMap);
      this.yssensList.add(ySSensMap);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensLinkModuleCreator.addLinks", throwable);
    } 
    return this;
  }
  
  public YSSensLinkModuleCreator addLinks(String paramString, YSSensMap paramYSSensMap) {
    try {
      if (paramString == null || paramString.equals(""))
        return this; 
      YSSensMap ySSensMap = new YSSensMap();
      ySSensMap.put("name", paramString);
      if (paramYSSensMap != null)
        ySSensMap.put("params", paramYSSensMap); 
      this.yssensList.add(ySSensMap);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensLinkModuleCreator.addLinks", throwable);
    } 
    return this;
  }
  
  /**
   * Re-puts the same list each call, so links added after an earlier get are still included.
   */
  public YSSensMap get() {
    try {
      this.yssensMap.put("links", this.yssensList);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensLinkModuleCreator.get", throwable);
    } 
    return this.yssensMap;
  }
  
  public YSSensLinkModuleCreator setSec(String paramString) {
    try {
      if (paramString == null || paramString.equals(""))
        return this; 
      this.yssensMap.put("mod", paramString);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensLinkModuleCreator.setSec", throwable);
    } 
    return this;
  }
  
  /**
   * Without params "mod" is a plain string; with params it becomes a nested map of name and
   * params. Null or empty section leaves "mod" unchanged.
   */
  public YSSensLinkModuleCreator setSec(String paramString, YSSensMap paramYSSensMap) {
    if (paramString != null)
      try {
        if (!paramString.equals("")) {
          if (paramYSSensMap == null) {
            this.yssensMap.put("mod", paramString);
          } else {
            YSSensMap ySSensMap = new YSSensMap();
            ySSensMap.put("name", paramString);
            ySSensMap.put("params", paramYSSensMap);
            this.yssensMap.put("mod", ySSensMap);
          } 
        } else {
          return this;
        } 
      } catch (Throwable throwable) {
        SensCommon.logException("YSSensLinkModuleCreator.setSec", throwable);
      }  
    return this;
  }
}
