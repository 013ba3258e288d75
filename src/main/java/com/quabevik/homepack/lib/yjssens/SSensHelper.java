/*
 * Wraps a third-party analytics library in a process-wide singleton that reports page views,
 * screen views, button clicks and an install event. setInitialSetting must run first: it starts
 * the shared sensor once with the space id and batch parameters, and it creates the beaconer that
 * every view, click and event method uses, which would otherwise be null. Each view beacon pairs a
 * page type with link modules naming the buttons shown. The matching click beacon repeats the same
 * module and button names, with the theme derived from the package name.
 */
package com.quabevik.homepack.lib.yjssens;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Properties;

import jp.co.weltalin.android.yssens.YSSensBeaconer;
import jp.co.weltalin.android.yssens.YSSensLinkModuleCreator;
import jp.co.weltalin.android.yssens.YSSensList;
import jp.co.weltalin.android.yssens.YSSensMap;
import jp.co.weltalin.android.yssens.YSSensPageParams;
import jp.co.weltalin.android.yssens.YSSensPvRequest;
import jp.co.weltalin.android.yssens.YSSensPvRequestErrorInfo;
import jp.co.weltalin.android.yssens.YSSensPvRequestListener;
import jp.co.weltalin.android.yssens.YSmartSensor;

public class SSensHelper {

    private static final String SSENS_VALUE_SERVICE = "buzzhome_theme";
    private static final String SSENS_VALUE_OPTTYPE = "smartphone";
    private static final String SSENS_VALUE_PAGETYPE_PREVIEW = "preview";
    private static final String SSENS_VALUE_PAGETYPE_NOTIFICATION_CLICK = "notification_click";
    private static final String SSENS_VALUE_PAGETYPE_SCREENON_DIALOG = "screenon_dialog";

    private static final String SSENS_BPARAM_SERVICE = "service";
    private static final String SSENS_BPARAM_OPTTYPE = "opttype";
    private static final String SSENS_BPARAM_CONTTYPE = "conttype";
    private static final String SSENS_BPARAM_PAGETYPE = "pagetype";

    private static final String DL_BTN = "dl_btn";
    private static final String APPLY_BTN = "apply_btn";
    private static final String EVENT_START_APP = "start_app";
    private static final String EVENT_KEY_REFERRER = "referrer";

    private static final String PREVIEW = "preview";
    private static final String SCREENON_DIALOG = "screenon_dialog";
    private static final String NOTIFICATION = "notification";
    private static final String NOTIFICATION_CLICK = "notification_click";
    private static final String OTHER_THEME = "other_theme";
    private static final String REPLACE_PKG_NAME = "jp.co.weltalin.android.buzzhome.theme.";

    private YSSensBeaconer mBeaconer;
    /**
     * Public and mutable; setInitialSetting overwrites both, but keeps this id when given a null
     * or empty one.
     */
    public boolean mTestMode = false;
    public String mSpaceId = "YOUR_SPACE_ID";


    private static final SSensHelper INSTANCE = new SSensHelper();

    private SSensHelper(){}

    public static SSensHelper getInstance() {
        return INSTANCE;
    }

    public void setInitialSetting(Context context, String spaceId, boolean testMode){
        mTestMode = testMode;
        if(!TextUtils.isEmpty(spaceId)){
            mSpaceId = spaceId;
        }

        // The sensor is shared and started once per process, so the test-mode properties and batch
        // parameters only take effect on the first call; later calls just replace the beaconer.
        if(!YSmartSensor.getInstance().isStarted()) {

            Properties mProps = new Properties();
            mProps.setProperty("CONFIG_KEY_APP_SPACEID", mSpaceId);
            if(mTestMode) {
                mProps.setProperty("CONFIG_KEY_FLUSH_FREQUENCY_SECONDS", "0");
                mProps.setProperty("CONFIG_KEY_YQL_SERVER_PRODUCTION", "development");
                mProps.setProperty("CONFIG_KEY_SECURE_TRANSPORT", "0");
                mProps.setProperty("CONFIG_KEY_CONSOLE_LOG", "1");
                mProps.setProperty("CONFIG_KEY_LOG_REPORT", "1");
            }

            YSmartSensor mSensor = YSmartSensor.getInstance();
            mSensor.start(context, mProps);
            mSensor.setBatchParam(SSENS_BPARAM_SERVICE, SSENS_VALUE_SERVICE);
            mSensor.setBatchParam(SSENS_BPARAM_OPTTYPE, SSENS_VALUE_OPTTYPE);
            // The content type is the theme name, the same value getTheme computes.
            mSensor.setBatchParam(SSENS_BPARAM_CONTTYPE, context.getPackageName().replace(REPLACE_PKG_NAME, ""));
        }

        mBeaconer = new YSSensBeaconer(context,"", mSpaceId);

    }

    /**
     * Rebuilds the beaconer with the current space id, leaving the sensor and its settings
     * untouched.
     */
    public void setYSSensBeaconerInstance(Context context) {
        mBeaconer = new YSSensBeaconer(context,"", mSpaceId);
    }

    public String getSpaceId() { return mSpaceId; }

    public void doPvRequest(Context context) {
        YSSensPvRequest mRequest = new YSSensPvRequest(context);
        // Every callback is empty, so the request's outcome is neither reported nor retried.
        mRequest.setYSSensPvRequestListener(new YSSensPvRequestListener() {

            @Override
            public void requestStart() {
            }

            @Override
            public void requestSuccess() {
            }

            @Override
            public void requestFail(YSSensPvRequestErrorInfo errorInfo) {
            }
        });

        // The space id passed here is whatever setInitialSetting left, or the default if it never
        // ran.
        mRequest.pvRequest(mSpaceId,null);
    }

    public void doViewBeaconPreview(Context context, boolean hasImportableLauncher) {

        YSSensLinkModuleCreator creator = new YSSensLinkModuleCreator(PREVIEW);

        // The button reported depends on whether any launcher can import the homepack;
        // doClickBeaconPreview must get the same flag so the click names the link that was shown.
        if(hasImportableLauncher) {
            creator.addLinks(APPLY_BTN, getTheme(context.getPackageName()));
        } else {
            creator.addLinks(DL_BTN, getTheme(context.getPackageName()));
        }

        YSSensMap map = creator.get();

        YSSensList list = new YSSensList();
        list.add(map);

        YSSensPageParams params = new YSSensPageParams();
        params.put(SSENS_BPARAM_PAGETYPE, SSENS_VALUE_PAGETYPE_PREVIEW);

        mBeaconer.doViewBeacon("",list, params);
    }

    public void doClickBeaconPreview(Context context, boolean hasImportableLauncher) {

        if(hasImportableLauncher) {
            mBeaconer.doClickBeacon("", PREVIEW, APPLY_BTN, getTheme(context.getPackageName()));
        } else {
            mBeaconer.doClickBeacon("", PREVIEW, DL_BTN, getTheme(context.getPackageName()));
        }

    }

    public void doViewBeaconScreenonPopup(Context context) {

        YSSensLinkModuleCreator creator = new YSSensLinkModuleCreator(SCREENON_DIALOG);
        creator.addLinks(DL_BTN, getTheme(context.getPackageName()));
        creator.addLinks(OTHER_THEME, getTheme(context.getPackageName()));

        YSSensMap dialogLinks = creator.get();

        // The creator is replaced, not reused, so the notification module holds only its own
        // download link.
        creator = new YSSensLinkModuleCreator(NOTIFICATION);
        creator.addLinks(DL_BTN, getTheme(context.getPackageName()));
        YSSensMap notiLinks = creator.get();


        // One view beacon carries both modules, the dialog's two buttons and the notification's
        // download button, under the screen-on dialog page type.
        YSSensList list = new YSSensList();
        list.add(dialogLinks);
        list.add(notiLinks);

        YSSensPageParams params = new YSSensPageParams();
        params.put(SSENS_BPARAM_PAGETYPE, SSENS_VALUE_PAGETYPE_SCREENON_DIALOG);

        mBeaconer.doViewBeacon("",list, params);

    }

    /**
     * Click methods need no page parameters; they pass the module and button names used by the
     * view beacons above.
     */
    public void doClickBeaconScreenonDialogDlBtn(Context context) {
        mBeaconer.doClickBeacon("",SCREENON_DIALOG,DL_BTN, getTheme(context.getPackageName()));
    }

    public void doClickBeaconScreenonDialogOtherThemeBtn(Context context) {
        mBeaconer.doClickBeacon("",SCREENON_DIALOG,OTHER_THEME, getTheme(context.getPackageName()));
    }

    public void doClickBeaconNotification(Context context) {
        mBeaconer.doClickBeacon("",NOTIFICATION,DL_BTN, getTheme(context.getPackageName()));
    }

    public void doViewBeaconNotificationClick(Context context) {

        // Same shape as the preview beacon, but with a fixed download link under the
        // notification-click page type.
        YSSensLinkModuleCreator creator = new YSSensLinkModuleCreator(NOTIFICATION_CLICK);
        creator.addLinks(DL_BTN, getTheme(context.getPackageName()));

        YSSensMap links = creator.get();

        YSSensList list = new YSSensList();
        list.add(links);

        YSSensPageParams params = new YSSensPageParams();
        params.put(SSENS_BPARAM_PAGETYPE, SSENS_VALUE_PAGETYPE_NOTIFICATION_CLICK);

        mBeaconer.doViewBeacon("",list, params);
    }

    public void doEventBeaconInstallReferrer(String referrer) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        // The referrer is sent as given, null included, since HashMap accepts null values.
        parameters.put(EVENT_KEY_REFERRER, referrer);

        mBeaconer.doEventBeacon(EVENT_START_APP,parameters);
    }


    /**
     * get theme name from package name. <br>
     * ex. jp.co.weltalin.android.buzzhome.theme.buzztest --> buzztest
     */
    public String getTheme(String pkgName) {
        // String.replace removes every occurrence of the prefix, not just a leading one; a package
        // without it comes back unchanged.
        return pkgName.replace(REPLACE_PKG_NAME, "");
    }
}
