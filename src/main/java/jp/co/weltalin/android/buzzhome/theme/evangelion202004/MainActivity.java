/*
 * Activity built on HomepackLibActivity that configures the SSensHelper singleton with the spaceid
 * string resource and TEST_MODE before the base onCreate runs; onClickedApply only defers to the
 * base class.
 */
package jp.co.weltalin.android.buzzhome.theme.evangelion202004;

import android.os.Bundle;

import com.quabevik.homepack.lib.app.HomepackLibActivity;
import com.quabevik.homepack.lib.yjssens.SSensHelper;

public class MainActivity extends HomepackLibActivity {
    public static final boolean TEST_MODE = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SSensHelper.getInstance().setInitialSetting(MainActivity.this, getString(R.string.spaceid), TEST_MODE);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClickedApply() {
        super.onClickedApply();
    }
}
