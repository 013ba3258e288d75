/*
 * Loads, off the main thread, the list of installed launchers that accept this homepack's import
 * intent and the homepack XML from the locale-chosen asset folder, then reports on the main
 * thread. doInBackground fills the fields below and onPostExecute reads them. Success is decided
 * only by whether the XML parsed: launchers that fail to load are skipped and never cause failure.
 */
package com.quabevik.homepackutil.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.quabevik.aqua.homepackxml.XHomepack;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HomepackLoadTask extends AsyncTask<Void, Void, Void> {
    public interface OnHomepackLoadCompleteListener {
        /**
         * homepackDir is the asset folder the XML was read from.
         */
        public void onComplete(XHomepack xhomepack, List<ImportableLauncherInfo> importableLauncherInfoList, String homepackDir);
        public void onFailed(Throwable cause);
    }

    /**
     * A non-static inner class, so instances exist only through a task; they are made in
     * doInBackground.
     */
    public class ImportableLauncherInfo {
        private Drawable icon;
        private String label;
        private String packageName;
        private int versionCode;

        public Drawable getIcon() {
            return icon;
        }
        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public String getLabel() {
            return label;
        }
        public void setLabel(String label) {
            this.label = label;
        }

        public String getPackageName() {
            return packageName;
        }
        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }
        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }
        public int getVersionCode() {
            return versionCode;
        }
    }

    private static final String XML_FILE_NAME = "homepack.xml";

    private XHomepack xhomepack;
    private OnHomepackLoadCompleteListener loadListener;
    /**
     * Created empty, so onComplete receives an empty list rather than null when no launcher
     * qualifies.
     */
    private List<ImportableLauncherInfo> importableLauncherInfoList = new ArrayList<ImportableLauncherInfo>();
    private Context context;
    private Throwable errorCause;
    private String homepackDir;

    /**
     * The context is held for the task's life and used in the background for package and asset
     * lookups.
     */
    public HomepackLoadTask(Context context, OnHomepackLoadCompleteListener loadListener) {
        this.context = context;
        this.loadListener = loadListener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HomepackUtil homepackUtil = new HomepackUtil(context);
        PackageManager pm = context.getPackageManager();

        List<ResolveInfo> resolveInfoList = homepackUtil.getHomepackImportableLaunchers();
        // Each launcher is read separately, so a missing package or a label failure drops only
        // that entry.
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            for (ResolveInfo resolveInfo : resolveInfoList) {
                try {
                    PackageInfo pi = pm.getPackageInfo(resolveInfo.activityInfo.packageName, 0);
                    ImportableLauncherInfo info = new ImportableLauncherInfo();
                    info.setPackageName(resolveInfo.activityInfo.packageName);
                    info.setLabel(resolveInfo.loadLabel(pm).toString());
                    info.setIcon(resolveInfo.loadIcon(pm));
                    info.setVersionCode(pi.versionCode);

                    importableLauncherInfoList.add(info);
                } catch (Throwable e) {
                    // ignore
                    e.printStackTrace();
                }
            }
        }

        homepackDir = homepackUtil.findHomepackAssetFolderPath();
        // Asset paths are relative, e.g. homepack_jp/homepack.xml for a JP locale when that folder
        // exists, otherwise homepack/homepack.xml.
        String homepackPath = homepackDir + File.separator;
        String xmlPath = homepackPath + XML_FILE_NAME;
    
        try {
            AssetManager am = context.getAssets();
            InputStream inputStream = am.open(xmlPath);
            xhomepack = homepackUtil.getXHomepack(inputStream);
        } catch (Throwable t) {
            // Any failure, including a missing asset or bad XML, leaves xhomepack null and keeps
            // the cause for onFailed.
            xhomepack = null;
            errorCause = t;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // A null listener silently drops the result either way.
        if (xhomepack != null) {
            if (loadListener != null) {
                loadListener.onComplete(xhomepack, importableLauncherInfoList, homepackDir);
            }
        } else {
            if (loadListener != null) {
                loadListener.onFailed(errorCause); 
            }
        }
    }
}
