/*
 * Builds a nested YSSensMap describing one module and its links. setSec stores the module under
 * "mod", each addLinks appends a map with "name" and optional "params" to an internal list, and
 * get() attaches that list under "links". Every method returns this for chaining and logs, rather
 * than throws, any Throwable. A null or empty name adds no entry.
 */
package jp.co.weltalin.android.yssens;

public class YSSensLinkModuleCreator {
  private YSSensMap yssensMap = new YSSensMap();
  
  private YSSensList yssensList = new YSSensList();
  
  public YSSensLinkModuleCreator() {}
  
  public YSSensLinkModuleCreator(String sec) {
    setSec(sec);
  }
  
  public YSSensLinkModuleCreator(String sec, YSSensMap params) {
    setSec(sec, params);
  }
  
  public YSSensLinkModuleCreator addLinks(String name) {
    try {
      if (name == null || name.equals(""))
        return this; 
      YSSensMap link = new YSSensMap();
      link.put("name", name);
      this.yssensList.add(link);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensLinkModuleCreator.addLinks", throwable);
    } 
    return this;
  }
  
  /**
   * Adds a "params" map only when pos is non-empty; for example ("home", "2") gives {name=home,
   * params={pos=2}}.
   */
  public YSSensLinkModuleCreator addLinks(String name, String pos) {
    try {
      if (!SensCommon.isNotEmpty(name))
        return this; 
      YSSensMap link = new YSSensMap();
      link.put("name", name);
      if (SensCommon.isNotEmpty(pos)) {
        YSSensMap linkParams = new YSSensMap();
        linkParams.put("pos", pos);
        link.put("params", linkParams);
      } 
      this.yssensList.add(link);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensLinkModuleCreator.addLinks", throwable);
    } 
    return this;
  }
  
  /**
   * Writes "pos" into the caller's own params map, so a map shared across calls carries the last
   * pos; with null params a new map is made, so here "params" is present on every link added,
   * unlike the two-argument form.
   */
  public YSSensLinkModuleCreator addLinks(String name, String pos, YSSensMap params) {
    try {
      if (!SensCommon.isNotEmpty(name))
        return this; 
      YSSensMap link = new YSSensMap();
      link.put("name", name);
      params = (params == null) ? new YSSensMap() : params;
      if (SensCommon.isNotEmpty(pos))
        params.put("pos", pos); 
      link.put("params", params);
      this.yssensList.add(link);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensLinkModuleCreator.addLinks", throwable);
    } 
    return this;
  }
  
  public YSSensLinkModuleCreator addLinks(String name, YSSensMap params) {
    try {
      if (name == null || name.equals(""))
        return this; 
      YSSensMap link = new YSSensMap();
      link.put("name", name);
      if (params != null)
        link.put("params", params); 
      this.yssensList.add(link);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensLinkModuleCreator.addLinks", throwable);
    } 
    return this;
  }
  
  /**
   * Returns the internal map itself, not a copy; each call puts the current list under "links"
   * again.
   */
  public YSSensMap get() {
    try {
      this.yssensMap.put("links", this.yssensList);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensLinkModuleCreator.get", throwable);
    } 
    return this.yssensMap;
  }
  
  public YSSensLinkModuleCreator setSec(String sec) {
    try {
      if (sec == null || sec.equals(""))
        return this; 
      this.yssensMap.put("mod", sec);
    } catch (Throwable throwable) {
      SensCommon.logException("YSSensLinkModuleCreator.setSec", throwable);
    } 
    return this;
  }
  
  /**
   * With null params "mod" holds the plain name, as in setSec(String); otherwise it holds a map of
   * name and params. A later call replaces whichever was stored, and a null sec is skipped before
   * the try block.
   */
  public YSSensLinkModuleCreator setSec(String sec, YSSensMap params) {
    if (sec != null)
      try {
        if (!sec.equals("")) {
          if (params == null) {
            this.yssensMap.put("mod", sec);
          } else {
            YSSensMap module = new YSSensMap();
            module.put("name", sec);
            module.put("params", params);
            this.yssensMap.put("mod", module);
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
