/*
 * Runs one app launch for a person to look at, not to assert on. start() reads mode, launcher and
 * click from system properties and builds the launch intent. It then uses settle() to let the main
 * looper and background threads run, and show() to print what is visible and to save a picture.
 * installLauncher is shared with MainActivityTest, and IMPORT_ACTION is the action its fake
 * launcher answers.
 */
package jp.co.weltalin.android.buzzhome.theme.evangelion202004;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabevik.homepack.lib.app.HomepackLibActivity;
import com.quabevik.homepack.lib.yjssens.SSensHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.BeaconServer;
import stubs.BucketServer;
import stubs.PageViewServer;
import stubs.StatsServer;

/**
 * The app's start on its host, Robolectric, standing for the device (surefire skips it; the README
 * runs it): mvn -B -q test -Dtest=StartApp -Dmode=preview|screenon|notify [-Dlauncher=versionCode]
 * [-Dclick=viewIdName]. It starts the stand-in servers, puts the sensor in its test mode (development
 * server, plain http), launches MainActivity, lets the background work finish, then prints the
 * screen's texts and the intents the app started and writes target/start-MODE.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    static final String IMPORT_ACTION = "com.quabevik.aqua.launcher.home.intent.action.IMPORT_HOMEPACK_APK";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A device's package manager hands out the icon of the installed app.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.drawable.ic_launcher));
        BeaconServer.start();
        BucketServer.start();
        PageViewServer.start();
        StatsServer.start();
        // true puts the sensor into its test mode before MainActivity starts it.
        SSensHelper.getInstance().setInitialSetting(app, app.getString(R.string.spaceid), true);

        // Any mode other than screenon or notify gives the plain preview launch.
        String mode = System.getProperty("mode", "preview");
        Intent intent = new Intent(app, MainActivity.class);
        if ("screenon".equals(mode)) {
            intent.putExtra(HomepackLibActivity.ACTION_SCREENON, true);
        } else if ("notify".equals(mode)) {
            intent.putExtra(HomepackLibActivity.ACTION_NOTIFY, true);
        }
        String launcher = System.getProperty("launcher", "");
        if (!launcher.isEmpty()) {
            // The launcher property is a version code; a value that is not a number makes parseInt
            // throw and the run fail.
            installLauncher(app, app.getString(R.string.launcher_packagename), Integer.parseInt(launcher));
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        show(app, activity, mode);

        String click = System.getProperty("click", "");
        if (!click.isEmpty()) {
            // getIdentifier returns 0 for an unknown name, and the click is reported and skipped
            // when no view is found.
            View view = activity.findViewById(app.getResources().getIdentifier(click, "id", app.getPackageName()));
            System.out.println("== click " + click + (view == null ? ": no such view on screen" : ""));
            if (view != null) {
                view.performClick();
                settle();
                // The second picture is named after mode and click, so it does not overwrite the
                // first.
                show(app, activity, mode + "-" + click);
            }
        }
    }

    /** Installs a launcher package whose activity answers IMPORT_HOMEPACK_APK (the tests use it too). */
    static void installLauncher(Application app, String packageName, int versionCode) {
        // A bare PackageInfo with only a name and version code is enough for the version checks.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".ImportHomepackActivity");
        pm.addActivityIfNotPresent(component);
        // The activity and filter let an intent with IMPORT_ACTION resolve to this package.
        pm.addIntentFilterForActivity(component, new IntentFilter(IMPORT_ACTION));
    }

    /** Runs the main looper through 6 s of the app's time while the background work goes on. */
    private static void settle() throws InterruptedException {
        // 60 steps of 100 ms give 6 s of looper time, with 50 ms of real sleep each, about 3 s in
        // all, for background threads.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    private static void show(Application app, MainActivity activity, String name) throws Exception {
        System.out.println("== screen " + name + (activity.isFinishing() ? " (activity finished)" : ""));
        View decor = activity.getWindow().getDecorView();
        printTexts(app, decor);
        // Taking each started intent off the queue means a later show() prints only newer ones.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + started.toUri(0));
        }
        // Width and height are at least 1, since a bitmap cannot be created with zero size.
        int width = Math.max(decor.getWidth(), 1);
        int height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png.getAbsolutePath());
    }

    private static void printTexts(Application app, View view) {
        // A view that is not visible is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // The resource name of the id is printed when the view has one.
            String id = view.getId() == View.NO_ID ? "" : app.getResources().getResourceEntryName(view.getId()) + ": ";
            System.out.println("text " + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(app, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
