/*
 * Per-store source of the intents, message resource and store kind used to send users to a
 * launcher download.
 */
package com.quabevik.homepackutil.android;

import android.content.Context;
import android.content.Intent;

public interface MarketController {
    public Intent getMarketAppIntent(Context context);
    public Intent getMarketWebIntent(Context context);
    public int getDownloadBuzzLauncherMessageResId();
    public HomepackUtil.MarketKind getMarketKind();
}
