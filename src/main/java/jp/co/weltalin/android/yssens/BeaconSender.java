/*
 * Builds and sends analytics beacons for page views, clicks, custom events, scroll positions and
 * link view times, all tagged with one generated session id (A_sid) and a numeric space id. Public
 * calls check and normalize their input, then pass it to sendBeacon, sendClickLog or sendViewLog,
 * which add A_sid and hand the result to the shared YSmartSensor instance. Per-instance maps hold
 * state between calls: link indexes per section, links now visible, and scroll and view-time text.
 * That text builds up until a 300-character cap or stop() flushes it. stop() closes every open
 * link view, flushes both buffers, sends the page end marker and then schedules a sensor flush.
 */
package jp.co.weltalin.android.yssens;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.http.conn.util.InetAddressUtils;

class BeaconSender {
    private Context context;
    private String spaceIdString;
    private String asid;
    YSmartSensor sensor;
    private SensManager sensorConfig;
    private long spaceId;
    private YSSensMap viewData;
    private YSSensPublishListener publishListener = null;

    /**
     * Maps a scroll key from makeScrollKey to all the scroll records joined so far for that key;
     * flushScrollPositions sends and clears them.
     */
    private HashMap scrollPositions = new HashMap();
    /**
     * Maps a section name to an ordered list of link keys; a link's one-based place in its list is
     * the "_p" index sent with views, clicks and view times.
     */
    private HashMap sectionIndexes = new HashMap();
    /**
     * Links reported visible by addLinkViews and not yet removed; stop() closes whatever is still
     * here.
     */
    private HashSet visibleLinkKeys = new HashSet();

    private String callingPackage = "";
    /**
     * Joined view-time segments, kept at or below 300 characters by appendViewTime and sent as one
     * l_viewtime beacon.
     */
    private String viewTimeBuffer = "";

    public BeaconSender() {
        initialize(null, "", "");
    }

    public BeaconSender(Context context, String spaceIdString) {
        initialize(context, spaceIdString, "");
    }

    public BeaconSender(Context context, String spaceIdString, String appSpaceId) {
        initialize(context, spaceIdString, appSpaceId);
    }

    /**
     * Sets the application context, space ids and a new asid, then starts the shared sensor if
     * needed; returns -1 only when that start fails, otherwise 0.
     */
    private int initialize(Context liveContext, String spaceIdString, String appSpaceId) {
        Context applicationContext = null;
        if (liveContext != null) {
            // Only an Activity can report the package that started it; sendStartWithKeys uses this
            // as the "_R" referrer when no user referrer is given.
            if (liveContext instanceof Activity) {
                this.callingPackage = ((Activity)liveContext).getCallingPackage();
            }
            applicationContext = liveContext.getApplicationContext();
        }

        if (applicationContext != null) {
            setContext(applicationContext);
        }
        if (!YSmartSensor.isEmpty(spaceIdString)) {
            setSpaceIdString(spaceIdString);
        }
        if (!YSmartSensor.isEmpty(appSpaceId)) {
            setSpaceId(appSpaceId);
        }

        // Runs before the sensor is fetched; with no context, as from the no-argument constructor,
        // getPackageName throws inside genAsid and the asid comes from randomAsid.
        genAsid();
        this.sensor = YSmartSensor.getInstance();
        this.sensorConfig = SensManager.getInstance();

        boolean started = this.sensor.isStarted();
        if (!started) {
            boolean startSuccess = this.sensor.start(this.getContext(), null);
            if (!startSuccess) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Synchronized because views, clicks and link view times all read and grow the same
     * per-section lists.
     */
    private synchronized int nextIndex(String sec, String slk, String pos) {
        ArrayList indexes = (ArrayList) this.sectionIndexes.get(sec);
        // The key leaves its first part empty and keys only on link name and position, so the same
        // link gets the same index in clicks, views and view times within one section.
        TripleKey key = new TripleKey(this, "", slk, pos);

        if (indexes == null) {
            indexes = new ArrayList();
        }

        int index;
        // A known key keeps the index from its first sighting; a new key is appended, so for
        // example the third distinct link in a section gets 3.
        if (indexes.contains(key)) {
            index = indexes.indexOf(key) + 1;
        } else {
            indexes.add(key);
            this.sectionIndexes.put(sec, indexes);
            index = indexes.size();
        }

        return index;
    }

    /**
     * A null page id puts all scroll records under one "_global_" key; otherwise for example "pg"
     * and "top" give "pg:top".
     */
    private String makeScrollKey(String weId, String position) {
        return weId == null ? "_global_" : weId + ":" + position;
    }

    /**
     * Checks the caller's link data and returns a copy in which each link has a "params" map
     * carrying an "_p" index; returns null after logging the first structural error found.
     */
    private YSSensList convertLinkData(Object linkData) {
        YSSensList resultArray = new YSSensList();

        String errorMessage;
        if (!(linkData instanceof YSSensList)) {
            errorMessage = "SmartSensorError: Please check linkData.";
        } else {
            Iterator i = ((YSSensList)linkData).iterator();

            linkDataLoop:
            while (true) {
                if (!i.hasNext()) {
                    return resultArray;
                }

                Object object = i.next();
                if (!(object instanceof YSSensMap)) {
                    errorMessage = "SmartSensorError: Please check linkData's element.";
                    break;
                }

                YSSensMap linkMapInput = (YSSensMap)object;
                YSSensMap linkMapOutput = new YSSensMap();

                Object modValue = linkMapInput.get("mod");
                if (modValue == null) {
                    errorMessage = "SmartSensorError: Please check mod key's value.";
                    break;
                }

                // A "mod" that is a map gives its "name" as the section; a "mod" of any other type
                // still passes, with an empty section name.
                String linkName = "";
                String moduleName = "";
                if (modValue instanceof String) {
                    moduleName = (String)modValue;
                } else if (modValue instanceof YSSensMap) {
                    Object nameValue = ((YSSensMap)modValue).get("name");
                    moduleName = nameValue instanceof String ? (String)nameValue : "";
                }

                // The original "mod" value, string or map, is kept so sendViewLog can read the
                // module name and params from it.
                linkMapOutput.put("mod", modValue);

                YSSensList linksOutputArray = new YSSensList();

                Object linkValue = linkMapInput.get("links");
                if (!(linkValue instanceof YSSensList)) {
                    errorMessage = "SmartSensorError: Please input \"links\" key.";
                    break;
                }

                YSSensList linksInputArray = (YSSensList)linkValue;
                if (linksInputArray.size() <= 0) {
                    errorMessage = "SmartSensorError: Please check links key's value.";
                    break;
                }

                // the position carries over to following links of the same module
                String position = "";

                // Example: links ["a", {name:"b", params:{pos:"3"}}, "c"] in a new section give a
                // with position "" and index 1, b with "3" and index 2, and c with the carried "3"
                // and index 3.
                for (Object linkItem : linksInputArray) {
                    YSSensMap linkOutput = new YSSensMap();
                    YSSensMap linkParams = new YSSensMap();
                    if (linkItem instanceof String) {
                        linkName = (String)linkItem;
                        linkOutput.put("name", linkName);
                    } else if (linkItem instanceof YSSensMap) {
                        // For map links the output is the caller's own map, so putting "params"
                        // below replaces that map's params with the copy that holds "_p".
                        linkOutput = (YSSensMap)linkItem;

                        Object linkNameValue = linkOutput.get("name");
                        if (!(linkNameValue instanceof String)) {
                            errorMessage = "SmartSensorError: Please input link name with \"name\" key.";
                            break linkDataLoop;
                        }

                        linkName = (String)linkNameValue;

                        Object paramsValue = linkOutput.get("params");
                        if (paramsValue instanceof YSSensMap) {
                            // Copying the params lets "_p" be added without writing into the
                            // caller's params map.
                            linkParams = (YSSensMap)((YSSensMap)paramsValue).clone();
                            Object posValue = linkParams.get("pos");
                            if (posValue instanceof String) {
                                position = (String)posValue;
                            } else if (posValue != null) {
                                position = posValue.toString();
                            }
                        }
                    }

                    // Numbers each link within its module's section, so the index matches the "_p"
                    // a later click or view time reports for the same link.
                    int index = this.nextIndex(moduleName, linkName, position);
                    linkParams.put("_p", String.valueOf(index));
                    linkOutput.put("params", linkParams);
                    linksOutputArray.add(linkOutput);
                }

                linkMapOutput.put("links", linksOutputArray);
                resultArray.add(linkMapOutput);
            }
        }

        // Reached only through a break; returning null makes sendViewLog send the view with no
        // link modules instead of dropping it.
        SensCommon.logErrorMessage(errorMessage);
        return null;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Builds a throwaway sender with the app space id from SensManager, so each call also
     * generates its own asid.
     */
    public static void sendStart(Context context, String userRef, HashMap params) {
        String spaceId = SensManager.getInstance().getAppSpaceId();
        BeaconSender sender = new BeaconSender(context, "", spaceId);
        sender.sendStartWithKeys(userRef, params);
    }

    /**
     * Turns the checked view data into page params and one built link module per module map, then
     * logs a single view through the sensor.
     */
    private void sendViewLog(String weId, YSSensMap params, YSSensList linkData) {
        long spaceId = this.getSpaceId();
        // A space id never set stays 0, so views are dropped with a log message until a positive
        // space id is parsed.
        if (spaceId < 1L) {
            SensCommon.logErrorMessage("SpaceID is empty. Beacon was not send.");
            return;
        }

        if (linkData == null) {
            linkData = new YSSensList();
        }

        YSSensPageParams pageParams = new YSSensPageParams();
        Iterator i = params.entrySet().iterator();

        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            // Null values become empty strings and other values their toString form.
            pageParams.put((String)entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : "");
        }

        // Uses _put, as every beacon path here does, so the session id is added next to the
        // caller's keys.
        pageParams._put("A_sid", this.getAsid());

        EventList eventList = new EventList();

        // Entries that are not maps are skipped silently here, though convertLinkData already
        // rejects them.
        for (Iterator j = linkData.iterator(); j.hasNext(); ) {
            Object ldObject = j.next();
            if (!(ldObject instanceof YSSensMap)) {
                continue;
            }

            YSSensMap moduleMap = (YSSensMap)ldObject;
            LinkModuleCreatorInternal moduleBuilder = new LinkModuleCreatorInternal();

            Object modValue = moduleMap.get("mod");
            if (modValue instanceof String) {
                 moduleBuilder.setModule((String)modValue);
            } else {
                // A "mod" that is neither a string nor a map skips the whole module, while a map
                // without a String "name" still builds a module with no name set.
                if (!(modValue instanceof YSSensMap)) {
                    continue;
                }

                YSSensMap modMap = (YSSensMap) modValue;
                Object nameValue = modMap.get("name");
                if (nameValue instanceof String) {

                    Object paramValue = modMap.get("params");
                    if (paramValue instanceof YSSensMap) {

                        YSSensPageParams modParams = new YSSensPageParams();
                        Iterator modParamEntries = ((YSSensMap) paramValue).entrySet().iterator();

                        while(modParamEntries.hasNext()) {
                            Map.Entry modParamEntry = (Map.Entry)modParamEntries.next();
                            modParams.put((String)modParamEntry.getKey(), modParamEntry.getValue());
                        }

                        moduleBuilder.setModule((String)nameValue, modParams);
                    } else {
                        moduleBuilder.setModule((String)nameValue);
                    }
                }
            }

            // Links that are neither strings nor maps with a String "name" are left out, while the
            // module itself is still added.
            Object linksValue = moduleMap.get("links");
            if (linksValue instanceof YSSensList) {
                YSSensList linksArray = (YSSensList) linksValue;

                String linkName;
                for (Iterator k = linksArray.iterator(); k.hasNext(); ) {
                    Object linkValue = k.next();
                    YSSensPageParams linkOpt = null;

                    if (linkValue instanceof String) {
                        linkName = (String)linkValue;
                        moduleBuilder.addLink(linkName, linkOpt);
                    } else if (linkValue instanceof YSSensMap) {
                        YSSensMap linkNext = (YSSensMap)linkValue;
                        Object nameValue = linkNext.get("name");
                        if (nameValue instanceof String) {
                            linkName = (String)nameValue;

                            Object linkParam = linkNext.get("params");

                            if (linkParam instanceof YSSensMap) {
                                linkOpt = new YSSensPageParams();
                                Iterator linkParams = ((YSSensMap)linkParam).entrySet().iterator();

                                while(linkParams.hasNext()) {
                                    Map.Entry p = (Map.Entry)linkParams.next();
                                    linkOpt.put((String)p.getKey(), p.getValue());
                                }
                            }

                            moduleBuilder.addLink(linkName, linkOpt);
                        }
                    }
                }
            }

            eventList.add(moduleBuilder.build());
        }

        this.sensor.logView(weId, spaceId, pageParams, eventList);
    }

    /**
     * Sends one click: the caller's params plus A_sid as page params, and section, link name,
     * index and optional position as link info.
     */
    private void sendClickLog(HashMap params, HashMap clickParams) {
        long spaceId = this.getSpaceId();
        if (spaceId < 1L) {
            SensCommon.logErrorMessage("SpaceID is empty. Beacon was not send.");
            return;
        }

        YSSensPageParams pageParams = new YSSensPageParams();
        if (params != null) {
            pageParams.putAll(params);
        }

        pageParams._put("A_sid", this.getAsid());

        ClickInfo clickInfo = new ClickInfo();
        // These casts assume sendClick put String values here, as it always does.
        String sec = (String)clickParams.get("sec");
        String slk = (String)clickParams.get("slk");
        String _p = (String)clickParams.get("_p");
        clickInfo.setLinkInfo(sec, slk, _p);
        // An empty position is left out of the click info, so clicks without a position carry only
        // sec, slk and _p.
        if (clickParams.get("pos") != null && !"".equals(clickParams.get("pos"))) {
            clickInfo.put("pos", (String)clickParams.get("pos"));
        }

        this.sensor.logClick(spaceId, pageParams, clickInfo);
    }

    private void setSpaceIdString(String spaceIdString) {
        this.spaceIdString = spaceIdString;
    }

    private void putScrollPosition(String weId, String position) {
        this.scrollPositions.put(weId, position);
    }

    private void setViewData(YSSensMap viewData) {
        this.viewData = viewData;
    }

    /**
     * Long.parseLong throws NumberFormatException for non-numeric text; the initialize call does
     * not catch it.
     */
    private void setSpaceId(String spaceIdString) {
        if (YSmartSensor.isEmpty(spaceIdString)) {
            SensCommon.logErrorMessage("SpaceID is empty.");
        } else {
            this.spaceId = Long.parseLong(spaceIdString);
        }
    }

    /**
     * Shows a debug toast on the main thread only when the manager is initialized and log
     * reporting is on; callers also check isLogReport first.
     */
    private void postTask(String eventType, String detail) {
        if (this.sensorConfig.isInitialized() && this.sensorConfig.isLogReport()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new DebugToastTask(this.context, this.spaceId, eventType, detail));
        }
    }

    /**
     * Common path for all event beacons (start, scrnpos, l_viewtime, p_viewtime and custom names);
     * it copies customParams, so the caller's map is not changed.
     */
    private void sendBeacon(String eventName, HashMap customParams) {
        long spaceId = this.getSpaceId();
        if (spaceId < 1L) {
            SensCommon.logErrorMessage("SpaceID is empty. Beacon was not send.");
            return;
        }

        YSSensPageParams pageParams = new YSSensPageParams();
        if (customParams != null) {
            pageParams.putAll(customParams);
        }

        pageParams._put("A_sid", this.getAsid());

        this.sensor.logEvent(eventName, spaceId, pageParams);
    }

    private void setAsid(String asid) {
        this.asid = asid;
    }

    private String getScrollPosition(String weId) {
        return (String) this.scrollPositions.get(weId);
    }

    private YSSensMap getViewData() {
        return this.viewData;
    }

    private Context getContext() {
        return this.context;
    }

    private void removeScrollPosition(String weId) {
        this.scrollPositions.remove(weId);
    }

    private long getSpaceId() {
        return this.spaceId;
    }

    private void setViewTimeBuffer(String viewTimeBuffer) {
        this.viewTimeBuffer = viewTimeBuffer;
    }

    private String getAsid() {
        return this.asid;
    }

    /**
     * Appends a segment to the view-time buffer and flushes first when the sum would pass 300
     * characters; for example 290 buffered plus a 20-character segment sends the 290 and keeps
     * only the new 20.
     */
    private synchronized void appendViewTime(String timeSegment) {
        String vtb = this.getViewTimeBuffer();
        if (vtb.length() + timeSegment.length() > 300) {
            this.flushViewTime();
            vtb = "";
        }

        vtb = vtb + timeSegment;
        this.setViewTimeBuffer(vtb);
    }

    private String getViewTimeBuffer() {
        return this.viewTimeBuffer;
    }

    /**
     * Does nothing on an empty buffer, so stop() can call it without sending an empty l_viewtime
     * beacon.
     */
    private synchronized void flushViewTime() {
        if (YSmartSensor.isEmpty(this.getViewTimeBuffer())) {
            return;
        }

        HashMap customParams = new HashMap();
        customParams.put("viewtime", this.getViewTimeBuffer());
        this.sendBeacon("l_viewtime", customParams);
        this.setViewTimeBuffer("");
    }

    /**
     * Sends one scrnpos beacon per scroll key, then clears them all so stop() does not send
     * records twice.
     */
    private synchronized void flushScrollPositions() {
        Set set = this.scrollPositions.entrySet();
        Iterator i = set.iterator();

        while(i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            String weKey = (String)entry.getKey();
            HashMap customParams = new HashMap();
            customParams.put("scrnpos", entry.getValue());
            // Splits on the first colon only, so key "pg:a:b" sends parameter "pg" with value
            // "a:b"; "_global_" records carry no page parameter.
            if (!"_global_".equals(weKey)) {
                String[] weInfo = weKey.split(":", 2);
                if (weInfo.length == 2) {
                    customParams.put(weInfo[0], weInfo[1]);
                }
            }

            this.sendBeacon("scrnpos", customParams);
        }

        this.scrollPositions.clear();
    }

    /**
     * Builds a 24-character id from a SHA1PRNG generator seeded with the time, hashes of package
     * name and version, and a device address; any failure that leaves it empty falls back to
     * randomAsid.
     */
    private void genAsid() {
        String asid = "";

        try {
            PRNGFixes.apply();

            // seed from time, package, version and device address
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            // The current time makes the seed differ between instances created on the same device
            // and app version.
            out.writeLong(System.currentTimeMillis());
            out.write(digest.digest(this.getPackageName().getBytes()));
            out.write(digest.digest(this.getAppVersion().getBytes()));
            out.writeInt(this.getDeviceIp());

            out.close();

            // Calling setSeed before the first output makes the generator use this seed.
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.setSeed(byteOut.toByteArray());

            // Six draws of four characters each give 24 characters.
            for(int i = 0; i < 6; ++i) {
                int r = random.nextInt(Integer.MAX_VALUE);

                for(int n = 0; n < 4; ++n) {
                    // Each character is the draw modulo 62 in a 62-character alphabet, after which
                    // the draw is divided by 62; four divisions leave the characters from the low
                    // part of each draw.
                    asid = asid + "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(r % 62);
                    r /= 62;
                }
            }
        } catch (SecurityException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (Exception e) {
            SensCommon.logException("YSSensBeaconerImple.genAsid", e);
        }

        // reset() sets asid to null before calling here, but this method always ends by setting a
        // non-empty value.
        this.setAsid(asid == null || YSmartSensor.isEmpty(asid) ? this.randomAsid() : asid);
    }

    /**
     * Returns the current milliseconds as decimal text followed by 24 characters from
     * java.util.Random, built the same way as in genAsid.
     */
    private String randomAsid() {
        String asid = String.valueOf(System.currentTimeMillis());

        try {
            Random random = new Random();

            for(int i = 0; i < 6; ++i) {
                int r = random.nextInt(Integer.MAX_VALUE);

                for(int n = 0; n < 4; ++n) {
                    asid = asid + "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(r % 62);
                    r /= 62;
                }
            }
        } catch (Exception e) {
            SensCommon.logException("YSSensBeaconerImple.genAsidWithRandom", e);
        }

        return asid;
    }

    private String getPackageName() {
        return this.getContext().getPackageName();
    }


    /**
     * Any failure to find the package gives "", which still hashes into the asid seed.
     */
    private String getAppVersion() {
        String appVersion = "";

        try {
            Context ctx = this.getContext();
            String packageName = this.getPackageName();
            PackageManager packageManager = ctx.getPackageManager();
            // Only versionName is read, and a null one gives "".
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            if (packageInfo.versionName != null) {
                appVersion = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            SensCommon.logException("YSSensBeaconerImple.getApplicationVersion", e);
        }

        return appVersion;
    }

    /**
     * Tries the Wi-Fi address when ACCESS_WIFI_STATE is granted, then
     * the interfaces. It never returns 0, so the asid seed always has a non-zero address part.
     */
    private int getDeviceIp() {
        int deviceIp = 0;

        try {
            // The permission check uses the SensManager's context, while the Wi-Fi lookup below
            // uses this sender's own context.
            SensManager ysc = SensManager.getInstance();
            PackageManager pm = ysc.context.getPackageManager();
            String packageName = ysc.context.getPackageName();
            int perm = pm.checkPermission("android.permission.ACCESS_WIFI_STATE", packageName);
            // Skipped when this sender has no context, which leaves the interface scan as the only
            // source.
            if (perm == PackageManager.PERMISSION_GRANTED && this.context != null) {
                WifiManager wifiMan = (WifiManager)this.getContext().getSystemService("wifi");
                if (wifiMan != null) {
                    WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                    if (wifiInfo != null) {
                        deviceIp = wifiInfo.getIpAddress();
                    }
                }
            }

            // A zero Wi-Fi address, as when not connected, falls through to scanning network
            // interfaces.
            if (deviceIp == 0) {
                deviceIp = this.getNetworkIp();
            }
        } catch (Exception e) {
            SensCommon.logException("YSSensBeaconerImple.getDeviceIP", e);
        }

        if (deviceIp == 0) {
            // fall back to 1.1.1.1
            deviceIp = 0x01010101;
        }

        return deviceIp;
    }

    /**
     * Returns the last non-loopback IPv4 address seen across all interfaces, packed with the first
     * octet in the low byte, or 0 when none is found.
     */
    private int getNetworkIp() {
        int ipInt = 0;

        try {

            Enumeration en;
            try {
                en = NetworkInterface.getNetworkInterfaces();

                if(en == null) {
                    return ipInt;
                }
            } catch (SocketException se) {
                return ipInt;
            }

            while(en.hasMoreElements()) {
                NetworkInterface nint = (NetworkInterface) en.nextElement();
                Enumeration enumIpAddr = nint.getInetAddresses();

                while(enumIpAddr.hasMoreElements()) {
                    InetAddress mInetAddress =(InetAddress) enumIpAddr.nextElement();
                    if(!mInetAddress.isLoopbackAddress()) {
                        if(InetAddressUtils.isIPv4Address(mInetAddress.getHostAddress())) {
                            String host = mInetAddress.getHostAddress();
                            String[] hosts = host.split("\\.");
                            int ip1 = Integer.valueOf(hosts[0]).intValue();
                            int ip2 = Integer.valueOf(hosts[1]).intValue();
                            int ip3 = Integer.valueOf(hosts[2]).intValue();
                            int ip4 = Integer.valueOf(hosts[3]).intValue();
                            ipInt = ip1 << 0 |
                                    ip2 << 8 |
                                    ip3 << 16 |
                                    ip4 << 24;
                        }
                    }
                }
            }
        } catch (Exception e) {
            SensCommon.logException("YSSensBeaconerImple.getIPAddress", e);
        }

        return ipInt;
    }

    public void setPublishListener(YSSensPublishListener publishBeaconListener) {}

    /**
     * Starts a new session: clears scroll records, link indexes and visible links, then makes a
     * new asid; the view-time buffer is kept.
     */
    public void reset() {
        this.setAsid(null);
        this.scrollPositions.clear();
        this.sectionIndexes.clear();
        this.visibleLinkKeys.clear();
        this.genAsid();
    }

    /**
     * Appends one scroll record to the buffer for this page and position, sending the old buffer
     * first if the sum would pass 300 characters.
     */
    public synchronized void sendScrollBeacon(Point contentOffset, String weId, String position) {
        if (contentOffset == null) {
            SensCommon.logErrorMessage("point is invalid. Beacon was not send.");
            return;
        }


        // Page ids longer than 8 characters are rejected, and that length check is the only one
        // made here.
        if (weId != null && weId.length() > 8) {
            SensCommon.logErrorMessage("pageKey is invalid. Beacon was not send.");
            return;
        }

        if (position == null) {
            position = "";
        }

        // A missing context makes the orientation lookup throw; it is logged and the record says
        // portrait (0).
        int isLandscape = 0;

        try {
            int orientation = this.getContext().getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                isLandscape = 1;
            }
        } catch (Exception e) {
            SensCommon.logException("YSSensBeaconerImple.doScrollBeacon", e);
        }

        // Example: offset (0, 450) in portrait at time 1700000000.123 gives
        // "#1700000000.123@0:450~0".
        String scrollRecord = "#" + this.getTimeString() + "@" + String.valueOf(contentOffset.x) + ":" + String.valueOf(contentOffset.y) + "~" + isLandscape;

        String weKey = this.makeScrollKey(weId, position);
        String oldScrollRecord = this.getScrollPosition(weKey);
        if (oldScrollRecord == null) {
            oldScrollRecord = "";
        }

        // The full buffer is sent with the page id as a parameter key, the same shape
        // flushScrollPositions builds when splitting the key.
        if (oldScrollRecord.length() + scrollRecord.length() > 300) {
            HashMap sendParams = new HashMap();
            if (weId != null) {
                sendParams.put(weId, position);
            }

            sendParams.put("scrnpos", oldScrollRecord);
            this.sendBeacon("scrnpos", sendParams);
            this.removeScrollPosition(weKey);
            oldScrollRecord = "";
        }

        oldScrollRecord = oldScrollRecord + scrollRecord;
        this.putScrollPosition(weKey, oldScrollRecord);
    }

    /**
     * Sends whatever view data is stored, then clears it, so a second call sends a view with no
     * keys or links.
     */
    public void sendViewPage(String weId) {
        this.sendViewMap(weId, this.getViewData());
        this.setViewData(null);
    }

    /**
     * Logs a click on link slk in section sec; a null sec or slk only logs an error.
     */
    public void sendClick(String weId, String sec, String slk, String position, HashMap params) {
        String errorMessage;
        if (sec == null) {
            errorMessage = "SmartSensorError: Please check sec.";
        } else if (slk == null) {
            errorMessage = "SmartSensorError: Please check slk.";
        } else {
            if (position == null) {
                position = "";
            }

            // Removes keys that isValidPageParamKey rejects straight from the caller's map before
            // it is sent.
            if (params != null) {
                Set set = params.entrySet();
                Iterator iterator = set.iterator();

                while(iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    String key = (String)entry.getKey();
                    if (!YSSensULTUtil.isValidPageParamKey(key)) {
                        iterator.remove();
                    }
                }
            }

            HashMap clickParams = new HashMap();
            clickParams.put("sec", sec);
            clickParams.put("slk", slk);
            clickParams.put("pos", position);
            // Uses the shared per-section index, so a click on a link already shown in a view or
            // view time reports the same "_p".
            int p = this.nextIndex(sec, slk, position);
            clickParams.put("_p", String.valueOf(p));
            if (this.sensorConfig.isLogReport()) {
                this.postTask("Click", DebugToastTask.formatLinkInfo(sec, slk, position, params));
            }

            this.sendClickLog(params, clickParams);
            return;
        }

        SensCommon.logErrorMessage(errorMessage);
    }

    /**
     * A null event name is refused; a null params map is passed on and sendBeacon then sends only
     * A_sid.
     */
    public void sendEvent(String eventName, HashMap params) {
        if (eventName == null) {
            SensCommon.logErrorMessage("eventName is empty. Beacon was not sent.");
            return;
        }

        if (params != null) {
            Set set = params.entrySet();
            Iterator iterator = set.iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                String key = (String)entry.getKey();
                if (!YSSensULTUtil.isValidPageParamKey(key)) {
                    iterator.remove();
                }
            }
        }

        if (this.sensorConfig.isLogReport()) {
            this.postTask("Event", DebugToastTask.formatEventInfo(eventName, params));
        }

        this.sendBeacon(eventName, params);
    }

    /**
     * Sends a view with links and no page keys.
     */
    public void sendViewWithLinks(String weId, YSSensList linkData) {
        YSSensMap jsonData = new YSSensMap();
        jsonData.put("linkData", linkData);
        this.sendViewMap(weId, jsonData);
    }


    /**
     * Values must be Strings or null, since each is cast to String; null becomes "".
     */
    public void sendViewWithKeys(String weId, YSSensList linkData, HashMap ksValue) {
        if (ksValue == null) {
            ksValue = new HashMap();
        }

        YSSensMap keys = new YSSensMap();
        Set set = ksValue.entrySet();
        Iterator iterator = set.iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            keys.put(entry.getKey(), entry.getValue() != null ? (String)entry.getValue() : "");
        }

        YSSensMap jsonData = new YSSensMap();
        jsonData.put("linkData", linkData);
        jsonData.put("keys", keys);
        this.sendViewMap(weId, jsonData);
    }

    /**
     * Copies every page param as-is into "keys" and goes through the same path as
     * sendViewWithKeys.
     */
    @Deprecated
    public void sendViewWithParams(String weId, YSSensList linkData, YSSensPageParams pageParams) {
        if (pageParams == null) {
            pageParams = new YSSensPageParams();
        }

        YSSensMap keys = new YSSensMap();
        Set entrySet = pageParams.entrySet();
        Iterator iterator = entrySet.iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            keys.put(entry.getKey(), entry.getValue());
        }

        YSSensMap jsonData = new YSSensMap();
        jsonData.put("linkData", linkData);
        jsonData.put("keys", keys);
        this.sendViewMap(weId, jsonData);
    }

    /**
     * Filters the "keys" map, converts "linkData" and sends one view; a null jsonData sends a view
     * with no keys and no links.
     */
    public void sendViewMap(String weId, YSSensMap jsonData) {
        if (this.sensorConfig.isLogReport()) {
            this.postTask("View", DebugToastTask.formatLinkData(jsonData));
        }

        YSSensMap paramToSend = new YSSensMap();
        if (jsonData == null) {
            jsonData = new YSSensMap();
        }

        // The "keys" map inside jsonData is used directly, so rejected keys are removed from the
        // caller's map.
        Object keysObjectValue = jsonData.get("keys");
        if (keysObjectValue instanceof YSSensMap) {
            paramToSend = (YSSensMap)keysObjectValue;

            Set entrySet = paramToSend.entrySet();

            Iterator iterator = entrySet.iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                String key = (String)entry.getKey();
                if (!YSSensULTUtil.isValidPageParamKey(key)) {
                    iterator.remove();
                }
            }
        }

        // A bad or missing linkData makes convertLinkData return null after logging, and the view
        // still goes out without links.
        YSSensList linkData = this.convertLinkData(jsonData.get("linkData"));
        this.sendViewLog(weId, paramToSend, linkData);
    }

    /**
     * Starts a view-time record for each link not already visible, all with the same timestamp;
     * each element must be a map with String "sec", "slk" and optional "pos".
     */
    public void addLinkViews(ArrayList views) {
        if (views == null) {
            return;
        }

        String timeString = this.getTimeString();
        Iterator iterator = views.iterator();

        while(iterator.hasNext()) {
            HashMap linkInfo = (HashMap)iterator.next();
            String section = (String)linkInfo.get("sec");
            String linkName = (String)linkInfo.get("slk");
            if (YSmartSensor.isEmpty(section) || YSmartSensor.isEmpty(linkName)) {
                SensCommon.logErrorMessage("Some sec(s) or slk(s) are empty. Beacon was not send.");
                continue;
            }

            String position = (String)linkInfo.get("pos");
            if (position == null) {
                position = "";
            }

            // A link already in the visible set is skipped, so repeated reports of the same link
            // add no record.
            TripleKey tk = new TripleKey(this, section, linkName, position);
            if (this.visibleLinkKeys.contains(tk)) {
                continue;
            }

            this.visibleLinkKeys.add(tk);
            int index = this.nextIndex(section, linkName, position);
            // Example: section "top", index 2 and time 1700000000.123 give
            // "+top:2#1700000000.123"; "#" marks the start of a view.
            this.appendViewTime(String.format(Locale.getDefault(), "+%s:%s%s%s", section, String.valueOf(index), "#", timeString));
        }

    }

    /**
     * Sends the page start marker "#" plus the time; stop() later sends the matching "~" end
     * marker.
     */
    public void sendPageViewTime() {
        String timeString = this.getTimeString();
        HashMap customParams = new HashMap();
        customParams.put("viewtime", "#" + timeString);
        this.sendBeacon("p_viewtime", customParams);
    }

    /**
     * Ends the view-time record of each given link with "~"; links not in the visible set are
     * ignored.
     */
    public void removeLinkViews(ArrayList views) {
        if (views == null) {
            return;
        }

        String timeString = this.getTimeString();
        Iterator iterator = views.iterator();

        while(iterator.hasNext()) {
            HashMap linkInfo = (HashMap)iterator.next();
            String section = (String)linkInfo.get("sec");
            String linkName = (String)linkInfo.get("slk");
            if (YSmartSensor.isEmpty(section) || YSmartSensor.isEmpty(linkName)) {
                SensCommon.logErrorMessage("Some sec(s) or slk(s) are empty. Beacon was not send.");
                continue;
            }

            String position = (String)linkInfo.get("pos");
            if (position == null) {
                position = "";
            }

            // Only links added by addLinkViews get an end record, so each "~" segment follows a
            // "#" segment for the same link.
            TripleKey tk = new TripleKey(this, section, linkName, position);
            if (this.visibleLinkKeys.contains(tk)) {
                this.visibleLinkKeys.remove(tk);
                int index = this.nextIndex(section, linkName, position);
                this.appendViewTime(String.format(Locale.getDefault(), "+%s:%s%s%s", section, String.valueOf(index), "~", timeString));
            }
        }

    }

    /**
     * Sends the "start" beacon, after removing rejected keys from the caller's map; a non-empty
     * userRef is sent as "_R", or else the calling package when known.
     */
    public void sendStartWithKeys(String userRef, HashMap params) {
        if (params == null) {
            params = new HashMap();
        }

        Set set = params.entrySet();
        Iterator iterator = set.iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String key = (String)entry.getKey();
            if (!YSSensULTUtil.isValidPageParamKey(key)) {
                iterator.remove();
            }
        }


        if (YSmartSensor.isEmpty(userRef)) {
            if (!YSmartSensor.isEmpty(this.callingPackage)) {
                params.put("_R", this.callingPackage);
            }
        } else {
            params.put("_R", userRef);
        }

        this.sendBeacon("start", params);
    }

    /**
     * Ends the page: closes every still-visible link, flushes scroll and view-time buffers, sends
     * the "~" page end and schedules a sensor flush.
     */
    public void stop() {
        HashMap params;
        if (this.visibleLinkKeys.size() > 0) {
            ArrayList views = new ArrayList();

            // The loop only copies visibleLinkKeys, because removeLinkViews changes that set.
            for(Iterator iterator = this.visibleLinkKeys.iterator(); iterator.hasNext(); views.add(params)) {
                TripleKey tk = (TripleKey)iterator.next();
                params = new HashMap();
                params.put("sec", tk.name);
                params.put("slk", tk.category);
                params.put("pos", tk.detail);
            }

            // Runs before flushViewTime so the end records it appends go out in the final
            // l_viewtime beacon.
            this.removeLinkViews(views);
        }

        this.flushScrollPositions();
        this.flushViewTime();
        String timeString = this.getTimeString();
        params = new HashMap();
        params.put("viewtime", "~" + timeString);
        this.sendBeacon("p_viewtime", params);
        // The no-argument Handler binds to the calling thread's Looper, so stop() must be called
        // from a thread that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new SensorFlushTask(this), 500L);
    }

    /**
     * Returns "seconds.millis" with 3-digit milliseconds. Example: 1700000000123 ms gives
     * "1700000000.123".
     */
    String getTimeString() {
        long now = System.currentTimeMillis();
        int unixTime = (int)(now / 1000L);
        int mSec = (int)(now % 1000L);
        return String.format(Locale.US, "%d.%03d", unixTime, mSec);
    }

}
