/*
 * Assembles one ContextParams that describes a module and its links. setModule stores the module
 * name under "m" and optional parameters under "ylk". Each addLink appends a node holding the link
 * parameters as strings plus the link name under "slk". build attaches the link list under "l" and
 * returns the held rootItem itself, not a new object.
 */
package jp.co.weltalin.android.yssens;

import java.util.HashMap;
import java.util.Map;

/*!
 @class LinkModuleCreatorInternal
 @brief モジュールとリンクの引数を組み立てる
 */
class LinkModuleCreatorInternal
{
	ContextParams rootItem;
	EventList links;

    /*! 
     コンストラクタ。
     */
    public LinkModuleCreatorInternal() {
    	this.rootItem = new ContextParams();
        this.links = new EventList();
    }

    /**
     * Values become strings, with null turned into "". If iteration fails, the error is logged and
     * the entries copied so far are returned.
     */
    private HashMap convertPageParams(YSSensPageParams pageParams) {
    	HashMap map = new HashMap();
        try {
        	for(Map.Entry<String, Object> entry: pageParams.entrySet()) {
        		map.put(entry.getKey(), (entry.getValue() != null ? entry.getValue().toString() : ""));
        	}
        } catch (Exception e) {
            String methodName = "YSSensLinkModuleCreatorInternal.convertPageParamToHashMap";
            SensCommon.logException(methodName, e);
        }
        return map;
    }

    /**
     * An empty module name changes nothing and returns false. A second call replaces "m", but
     * "ylk" is replaced only when new parameters are given, so a later call without parameters
     * keeps the earlier ones.
     */
    private boolean setInternalModule(String moduleName, YSSensPageParams moduleParams) {
        boolean isSuccess = false;
        try {
            if (SensCommon.isNotEmpty(moduleName) == true) {
            	if(moduleParams != null) {
					this.rootItem.put("ylk", moduleParams);
            	}

    			this.rootItem._put("m", moduleName);
                isSuccess = true;
            }
        } catch (Exception e) {
            String methodName = "YSSensLinkModuleCreatorInternal.setInternalMod";
            SensCommon.logException(methodName, e);
        }
        return isSuccess;
    }

    /**
     * An empty link name adds nothing and returns false. Each successful call appends one node, so
     * the same name can appear several times.
     */
    private boolean addInternalLink(String linkName, YSSensPageParams linkParams) {
        boolean isSuccess = false;
        try {
            if (SensCommon.isNotEmpty(linkName) == true) {
                YSSensPageParams params = new YSSensPageParams();
                if(linkParams != null) {
                	params.putAll(linkParams.get());
                }
    			// Set after the caller's parameters have been copied in.
    			params._put("slk", linkName);

                // 作成された引数をリンク一覧に追加
                ContextParams node = new ContextParams();
                node.putAll(this.convertPageParams(params));
                this.links.add(node);
                isSuccess = true;
            }
        } catch (Exception e) {
            String methodName = "YSSensLinkModuleCreatorInternal.addInternalLinks";
            SensCommon.logException(methodName, e);
        }
        return isSuccess;
    }

    /*!
     作成した引数を取得する。
     */
    public ContextParams build() {
		// Each call puts the same links list again, so links added after an earlier build are
		// included.
		this.rootItem._put("l", this.links);
		return this.rootItem;
    }

    public boolean setModule(String moduleName) {
    	return this.setInternalModule(moduleName, null);
    }

    public boolean setModule(String moduleName, YSSensPageParams moduleParams) {
    	return this.setInternalModule(moduleName, moduleParams);
    }

    public boolean addLink(String linkName, YSSensPageParams linkParams) {
    	return this.addInternalLink(linkName, linkParams);
    }
}
