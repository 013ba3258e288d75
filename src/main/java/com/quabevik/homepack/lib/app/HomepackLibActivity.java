/*
 * Shows a homepack theme preview and sends the user either to apply it through an importable
 * launcher or to the store to get or update one. onCreate picks one of three modes from intent
 * extras: a screen-on dialog, a notification hop straight to the store, or the full preview.
 * Preview mode runs HomepackLoadTask, whose callback builds one page per desktop child, fills each
 * with a ScreenshotLoadTask, and wires the apply button. The referrer medium feeds the store
 * link's campaign parameters. It is read from preferences at creation and updated by the receiver
 * registered between onStart and onStop.
 */
package com.quabevik.homepack.lib.app;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabevik.aqua.homepackxml.XDesktop;
import com.quabevik.aqua.homepackxml.XHomepack;
import com.quabevik.homepack.lib.R;
import com.quabevik.homepack.lib.common.InstallReferrerReceiver;
import com.quabevik.homepack.lib.common.PreferenceManager;
import com.quabevik.homepack.lib.view.PagedView;
import com.quabevik.homepack.lib.view.PreviewView;
import com.quabevik.homepack.lib.yjssens.SSensHelper;
import com.quabevik.homepackutil.android.HomepackLoadTask;
import com.quabevik.homepackutil.android.HomepackUtil;
import com.quabevik.homepackutil.android.ReferrerUrlParam;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class HomepackLibActivity extends Activity implements InstallReferrerReceiver.Listener {
    /**
     * Prepended to the homepack id to form the campaign content value in createUrlParam.
     */
    public static final String HOMEPACK_ID_PREFIX = "homepack_";
    /**
     * Prepended to this app's package name to form the value passed to setCampaignBuzz.
     */
    public static final String HOMEPACK_APK_PREFIX = "hpkapk_";

    // Buzz launcher versions below this need an update to apply homepacks of UNI_HOMEPACK_VERSION or newer
    private static final int UNI_BUZZHOME_VERSIONCODE = 1070307 ;
    private static final int UNI_HOMEPACK_VERSION = 13 ;

    public static final String ACTION_SCREENON = "action_screenon";
    public static final String ACTION_NOTIFY = "com.quabevik.homepack.lib.ACTION_NOTIFY";
    private static final String DEFAULT_LAUNCHER_PACKAGENAME = "com.quabevik.aqua.launcher";


    private PreviewView previewView;
    private View applyButton;

    private HomepackLoadTask loadTask;

    /**
     * Empty means createUrlParam falls back to the utm_medium string resource.
     */
    private String mUtmMedium = "";
    /**
     * Non-null only between onStart and onStop, while the receiver is registered.
     */
    private InstallReferrerReceiver mInstallReferrerReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen-on is tested first, so when both extras are true the notify branch never runs.
        boolean isScreenOnMode = getIntent().getBooleanExtra(ACTION_SCREENON, false);
        boolean isNotifyMode = getIntent().getBooleanExtra(ACTION_NOTIFY, false);

        PreferenceManager settingsMgr = new PreferenceManager(this, getPackageName());
        final String preferenceInstallReferrer = settingsMgr.getPreferenceInstallReferrer();

        // Applied before any branch so store links built later carry the stored medium;
        // setUtmMedium also sends the referrer event on each creation.
        if (!TextUtils.isEmpty(preferenceInstallReferrer)) {
            setUtmMedium(preferenceInstallReferrer);
        }

        if(isScreenOnMode) {
            // Screen-on mode has nothing to offer once a compatible launcher exists, so the
            // activity closes before any beacon or layout.
            if(hasImportableLauncher(this)) {
                finish();
                return;
            }

            SSensHelper.getInstance().setYSSensBeaconerInstance(this);
            SSensHelper.getInstance().doPvRequest(this);
            SSensHelper.getInstance().doViewBeaconScreenonPopup(this);

            setContentView(R.layout.activity_main_dialog_view);
            PackageManager pm = getPackageManager();
            ImageView iconImage = (ImageView)findViewById(R.id.app_icon);

            // If the package manager cannot find this package, the icon view is hidden rather than
            // left empty.
            try {
                Drawable iconDrawable = pm.getApplicationIcon(getPackageName());
                iconImage.setImageDrawable(iconDrawable);
                iconImage.setVisibility(View.VISIBLE);
            } catch (PackageManager.NameNotFoundException e) {
                iconImage.setVisibility(View.GONE);
            }

            findViewById(R.id.download_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPlayStore();
                    SSensHelper.getInstance().doClickBeaconScreenonDialogDlBtn(getApplicationContext());
                }
            });

            findViewById(R.id.other_theme_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPromoPage();
                    SSensHelper.getInstance().doClickBeaconScreenonDialogOtherThemeBtn(getApplicationContext());
                }
            });

        } else if(isNotifyMode){
            // Notify mode never sets a layout: it records the click, opens the store and closes.
            SSensHelper.getInstance().setYSSensBeaconerInstance(this);
            SSensHelper.getInstance().doViewBeaconNotificationClick(this);
            startPlayStore();
            finish();
        } else {
            SSensHelper.getInstance().setYSSensBeaconerInstance(this);
            SSensHelper.getInstance().doPvRequest(this);

            setContentView(R.layout.activity_main);
            setupViews();
            loadHomepack();
            // The load task runs asynchronously, so this timestamp is normally stored before
            // setupHomepack runs.
            settingsMgr.setPreferenceStartAppTime();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check prevents a second registration, and onStop clears the field so the next
        // onStart registers a fresh receiver.
        if(mInstallReferrerReceiver == null) {
            mInstallReferrerReceiver = new InstallReferrerReceiver();
            mInstallReferrerReceiver.registerReceiver(this, this);
        }
    }

    @Override
    protected void onStop() {
        if(mInstallReferrerReceiver != null) {
            mInstallReferrerReceiver.unregisterReceiver(this);
            mInstallReferrerReceiver = null;
        }
        super.onStop();
    }

    @Override
    public void onPreferenceChangedReferrer(String preferenceInstallReferrer) {
        setUtmMedium(preferenceInstallReferrer);
    }

    private void setupViews() {
        // Checked once here for the initial texts; the apply click checks again, since the result
        // can change while the screen is open.
        final boolean hasImportableLauncher = hasImportableLauncher(this);
        SSensHelper.getInstance().doViewBeaconPreview(this, hasImportableLauncher);

        previewView = (PreviewView)findViewById(R.id.preview_view);
        applyButton = findViewById(R.id.apply_button);
        // Without a launcher the info text and button switch to install wording; setupHomepack may
        // later replace them with update wording.
        if(!hasImportableLauncher) {
            ((TextView) findViewById(R.id.info)).setText(R.string.press_download_button);
            ((TextView) applyButton).setText(R.string.install);
        }

        final View splashGroup = findViewById(R.id.splash_group);
        // The splash stays fully visible for 2000 ms, then fades to alpha 0 over the
        // splash_screen_duration resource.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                splashGroup.animate().alpha(0f).setDuration(getResources().getInteger(R.integer.splash_screen_duration))
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Hiding it after the fade removes it from layout and drawing
                                // instead of leaving a transparent view on top.
                                splashGroup.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        }).start();
            }
        }, 2000);
    }

    private void loadHomepack() {
        // A failure is only logged: the preview stays empty and the apply button keeps no click
        // listener, so taps do nothing.
        loadTask = new HomepackLoadTask(this, new HomepackLoadTask.OnHomepackLoadCompleteListener() {
            @Override
            public void onFailed(Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onComplete(XHomepack homepack, List<HomepackLoadTask.ImportableLauncherInfo> importableLaunchers, String assetDir) {
                setupHomepack(homepack, importableLaunchers, assetDir);
            }
        });
        loadTask.execute();
    }

    private void setupHomepack(XHomepack homepack, List<HomepackLoadTask.ImportableLauncherInfo> importableLauncherInfos, String homepackAssetDir) {
        PagedView pageView = previewView.getPagedView();
        // Clears earlier pages so a repeated load does not append duplicates.
        pageView.removeAllViews();

        XDesktop desktop = homepack.getWorkspace().getDesktop();
        for(int i=0,count=desktop.getChildCount(); i<count; i++) {
            String screenshotUri = desktop.getChildAt(i).getScreenshot();
            // Only the file name is kept and resolved inside the asset directory; for example
            // "a/b/shot1.png" gives "shot1.png".
            String filename = Uri.parse(screenshotUri).getLastPathSegment();

            ImageView imageView = new ImageView(this);
            // The view is added before its bitmap loads, so page order matches child order
            // whichever decode finishes first.
            pageView.addView(imageView);
            new ScreenshotLoadTask(homepackAssetDir, imageView).execute(filename);
        }

        // A null list counts the same as an empty one.
        final boolean noLauncher = importableLauncherInfos == null || importableLauncherInfos.size() == 0;
        // Short-circuiting keeps isNeedToBuzzHOMEUpdate from iterating a null list.
        final boolean needToUpdateBuzzHOME = !noLauncher && isNeedToBuzzHOMEUpdate(importableLauncherInfos, homepack);


        if(needToUpdateBuzzHOME) {
            ((TextView) findViewById(R.id.info)).setText(R.string.press_update_button);
            ((TextView) applyButton).setText(R.string.update);
        }

        View.OnClickListener applyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are fixed when the load completed; onApplyButtonClicked re-checks
                // installation only when no launcher was found then.
                onApplyButtonClicked(!noLauncher, needToUpdateBuzzHOME);
            }
        };

        applyButton.setOnClickListener(applyClickListener);
    }

    private boolean isNeedToBuzzHOMEUpdate(List<HomepackLoadTask.ImportableLauncherInfo> importableLauncherInfos,
                                           XHomepack homepack) {

        for(HomepackLoadTask.ImportableLauncherInfo launcherInfo : importableLauncherInfos) {
            String pkgName = launcherInfo.getPackageName();

            // This returns true at the first launcher whose package name contains buzzhome, whose
            // versionCode is strictly below UNI_BUZZHOME_VERSIONCODE, and whose homepack version
            // parses to at least UNI_HOMEPACK_VERSION. Example: versionCode 1070306 with version
            // "13" gives true, but versionCode 1070307 or version "12" gives false.
            if(pkgName != null && pkgName.contains("buzzhome"))
            {
                // E.g. versionCode = 1070307
                if(UNI_BUZZHOME_VERSIONCODE > launcherInfo.getVersionCode() && UNI_HOMEPACK_VERSION <= Integer.valueOf(homepack.getVersion()))
                {
                    return true;
                }
            }
        }

        return false;
    }

    protected void onApplyButtonClicked(boolean hasImportableLauncher, boolean needToUpdateBuzzHOME) {
        // Re-checks installation, so a launcher installed after the preview loaded is used instead
        // of sending the user to the store again.
        if(!hasImportableLauncher) {
            hasImportableLauncher = hasImportableLauncher(this);

            if(needToUpdateBuzzHOME) {
                startPlayStore();
            } else if(!hasImportableLauncher) {
                startPlayStore();
            } else {
                HomepackUtil util = new HomepackUtil(this);
                util.applyHomepackToBuzzLauncher();
            }
        } else if(needToUpdateBuzzHOME) {
            startPlayStore();
        } else {
            HomepackUtil util = new HomepackUtil(this);
            util.applyHomepackToBuzzLauncher();
        }

        // When the captured flag was false, the beacon receives the re-checked value.
        SSensHelper.getInstance().doClickBeaconPreview(this, hasImportableLauncher);
        onClickedApply();
    }

    /**
     * Empty hook that runs after every apply click, whichever branch was taken; subclasses can
     * override it.
     */
    public void onClickedApply() {
    }

    private void startPromoPage() {
        // The URL comes from a string resource and opens in whatever handles ACTION_VIEW.
        final String url = getString(R.string.other_theme_url);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void startPlayStore() {
        HomepackUtil util = new HomepackUtil(this);

        String launcherPkg = getResources().getString(R.string.launcher_packagename);
        if (TextUtils.isEmpty(launcherPkg)) {
            launcherPkg = DEFAULT_LAUNCHER_PACKAGENAME;
        }
        // The controller carries the campaign parameters from createUrlParam;
        // HomepackUtil.downloadBuzzLauncher decides how the download proceeds.
        util.downloadBuzzLauncher(this, new PlayStoreMarketController(createUrlParam(util)));
    }

    private ReferrerUrlParam createUrlParam(HomepackUtil util) {
        final String referAppId = getPackageName();
        final String utmContent = HOMEPACK_ID_PREFIX + util.getHomepackId();
        final String referBuzzApp = HOMEPACK_APK_PREFIX + referAppId;

        final Resources res = getResources();
        // The referrer medium wins over the resource default.
        final String utmMedium = TextUtils.isEmpty(mUtmMedium) ? res.getString(R.string.utm_medium) : mUtmMedium;
        // Both campaign values derive from one id; for id "x", content is "homepack_x" and name is
        // "x".
        final String utmCampaign = util.getHomepackId();
        final String utmTerm = res.getString(R.string.utm_term);

        ReferrerUrlParam.Builder builder = new ReferrerUrlParam.Builder();
        builder.setCampaignSource("homepack_play");
        builder.setCampaignMedium(utmMedium);
        builder.setCampaignContent(utmContent);
        builder.setCampaignTerm(utmTerm);
        builder.setCampaignName(utmCampaign);
        builder.setCampaignBuzz(referBuzzApp);
        return builder.create();
    }


    public void setUtmMedium(String utmMedium) {
        mUtmMedium = utmMedium;
        // An empty value still clears mUtmMedium, which restores the resource fallback, but sends
        // no event.
        if (!TextUtils.isEmpty(utmMedium)) {
            SSensHelper.getInstance().doEventBeaconInstallReferrer(utmMedium);
        }
    }


    // 정상이면 true 텅텅 비어 있으면 false를 리턴한다.
    public boolean hasImportableLauncher(Context context) {
        // Any Throwable from the launcher query counts as no launcher, as does a null list.
        try {
            HomepackUtil homepackUtil = new HomepackUtil(context);
            List<ResolveInfo> importableLaunchers = homepackUtil.getHomepackImportableLaunchers();

            if (importableLaunchers != null) {
                return !importableLaunchers.isEmpty();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    /**
     * Inner (non-static) so it can read the activity's assets and reach the ImageView it fills.
     */
    class ScreenshotLoadTask extends AsyncTask<String, Void, Bitmap> {
        private String homepackAssetDir;
        private ImageView imageView;

        ScreenshotLoadTask(String homepackAssetDir, ImageView imageView) {
            this.homepackAssetDir = homepackAssetDir;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... files) {
            // Only the first argument is used; for asset dir "d" and file "shot1.png" it opens
            // "d/shot1.png".
            String filePath = homepackAssetDir + File.separator + files[0];

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving each
                // screenshot's memory; dithering softens the reduced colour depth.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                // A null result from a failed decode or an IOException leaves the ImageView blank.
                InputStream inputStream = getAssets().open(filePath);
                try {
                    return BitmapFactory.decodeStream(inputStream, null, options);
                } finally {
                    // The finally block closes the stream even when decoding throws.
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread, so the view can be updated here.
            imageView.setImageBitmap(result);
        }
    }

}
