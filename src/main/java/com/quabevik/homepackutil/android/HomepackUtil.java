/*
 * Finds this app's homepack assets and connects it to launchers. The asset folder is chosen by the
 * default locale's country, falling back to a plain folder, and the homepack id and XML are read
 * from it. The same import intent, carrying package name and homepack id, is used both to find
 * launchers that accept it and to start the import. Market intents are started with a web
 * fallback.
 */
package com.quabevik.homepackutil.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.quabevik.aqua.homepackxml.XHomepack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HomepackUtil {
    private static final String HOMEPACK_IMPORT_ACTION = "com.quabevik.aqua.launcher.home.intent.action.IMPORT_HOMEPACK_APK";
    private static final String HOMEPACK_DIR = "homepack";
    private static final String HOMEPACK_PATH_DELIMITER = "_";

    public enum MarketKind {
        PLAYSTORE, TSTORE, WANDOUJIA
    }

    private PackageManager pm;
    private Context context;

    public HomepackUtil(Context context) {
        pm = context.getPackageManager();
        this.context = context;
    }

    private Intent createHomepackApplyIntent() {
        // Builds a fresh intent on each call, so getHomepackId rereads the assets every time.
        Intent intent = new Intent(HOMEPACK_IMPORT_ACTION);
        intent.putExtra("packageName", context.getPackageName());
        intent.putExtra("homepackId", getHomepackId());
        return intent;
    }

    public String getCountry() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        // An empty country is returned as is, giving the folder name homepack_ below.
        if (!TextUtils.isEmpty(country)) {
            return country.toUpperCase(Locale.ENGLISH);
        }
        return country;
    }

    public List<ResolveInfo> getHomepackImportableLaunchers() {
        Intent intent = createHomepackApplyIntent();
        return pm.queryIntentActivities(intent, 0);
    }

    public XHomepack getXHomepack(File xmlFile) throws Exception {
        InputStream inputStream = new FileInputStream(xmlFile);
        return getXHomepack(inputStream);
    }

    public XHomepack getXHomepack(InputStream inputStream) throws Exception {
        Reader reader = new InputStreamReader(inputStream, "UTF-8");
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(reader);

        XHomepack homepack = new XHomepack();
        homepack.unmarshal(parser);
        // The reader is closed only after unmarshalling finishes; closing it also closes the
        // underlying stream.
        reader.close();
        return homepack;
    }

    public String findHomepackAssetFolderPath() {
        // Example: country JP gives homepack_jp; if the asset root has no such entry, the default
        // homepack folder is used.
        String localeHomepackDir = HOMEPACK_DIR + HOMEPACK_PATH_DELIMITER + getCountry().toLowerCase(Locale.ENGLISH);
        
        // check existence of the country-specific folder
        if (isExistInAssetRoot(localeHomepackDir))
            return localeHomepackDir;
    
        // return default
        return HOMEPACK_DIR;
    }

    public boolean isExistInAssetRoot(String assetId) {
        AssetManager assetManager = context.getAssets();
        try {
            // Only top-level asset names are compared, exactly and case-sensitively; a listing
            // error counts as absent.
            String[] assets = assetManager.list("");
            return Arrays.asList(assets).contains(assetId);
        } catch (IOException e) {
            e.printStackTrace();
        }
    
        return false;
    }

    public String getHomepackId() {
        String homepackPath = findHomepackAssetFolderPath();
        String homepackIdFilePath = homepackPath + File.separator + "homepack_id.xml";

        String homepackId = null;

        try {
            InputStream inputStream = context.getAssets().open(homepackIdFilePath);
            Reader reader = new InputStreamReader(inputStream, "UTF-8");

            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(reader);
                int event = parser.getEventType();
                // Walks the whole document and keeps the last text node seen, so the id is the
                // final text content in the file.
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.TEXT) {
                        homepackId = parser.getText();
                    }
                    event = parser.next();
                }
            } finally {
                reader.close();
            }
            return homepackId;
        } catch (Exception e) {
            return homepackId;
        }
    }

    public void downloadBuzzLauncher(Context context, MarketController marketController) {
        // The store app is tried first; the web page opens only if starting the app throws.
        boolean isOpened = startActivitySafetely(marketController.getMarketAppIntent(context));
        if (!isOpened) {
            startActivitySafetely(marketController.getMarketWebIntent(context));
        }
    }

    /**
     * Nothing is reported if no launcher handles the import intent.
     */
    public void applyHomepackToBuzzLauncher() {
        startActivitySafetely(createHomepackApplyIntent());
    }

    /**
     * Any exception from startActivity, such as no matching activity, becomes false instead of
     * propagating.
     */
    private boolean startActivitySafetely(Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
