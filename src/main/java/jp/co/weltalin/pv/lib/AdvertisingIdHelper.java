/*
 * Derives a per-app hashed ID. It asks Google Play services for the advertising ID and falls back
 * to the system ANDROID_ID when that lookup fails. It then appends a fixed suffix and returns the
 * SHA-1 digest as 40 lowercase hex digits. getAdvertisingIdInfo turns its failures into a null
 * result, which getSeedId takes as the cue for the fallback, and each step logs through PvLog.
 */
package jp.co.weltalin.pv.lib;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * AdvertisingId周りの操作を実現するためのクラス
 */
public class AdvertisingIdHelper {
    /**
     * BCookieを紐づけるためにアプリケーション毎に固有のhashedIDを取得します。<br/>
     * AdvertisingIDが取得できた場合はAdvertisingIDのハッシュが返ります。<br />
     * AdvertisingIDが取得できない場合はAndroidIDのハッシュが返ります。<br />
     *
     * @param context AdvertisingIdClientオブジェクトを生成するためのコンテキスト
     * @return hashedID
     */
    public static String getHashedAdvertisingId(Context context) {
        String seedId = getSeedId(context);
        // Null only when the Play services info came back but its ID was null, because a null
        // ANDROID_ID is replaced by a constant.
        if (seedId == null) {
            return null;
        }
        return hashAdId(seedId);
    }

    private static String hashAdId(String seedId) {
        // "%040x" left-pads the hex of the 20 digest bytes to 40 digits, so leading zero bytes
        // survive: a digest starting 0x00 0x1f prints as "001f".
        String hashedId = computeDigest(seedId + "ysmaudid", "SHA-1", "%040x");
        PvLog.logDebug("Hashed ID is " + hashedId);
        return hashedId;
    }

    private static String computeDigest(String text, String algorithm, String format) {
        String hash = null;
        // Null or empty text gives a null hash; the appended suffix keeps hashAdId from ever
        // passing empty text.
        if (text != null && text.length() > 0) {
            try {
                MessageDigest md = MessageDigest.getInstance(algorithm);
                md.update(text.getBytes(), 0, text.length());
                // Signum 1 reads the digest bytes as a non-negative number, so the hex never
                // carries a minus sign.
                hash = String.format(format, new BigInteger(1, md.digest()));
            } catch (Exception e) {
                PvLog.logWarning("Could not generate hash of " + text, e);
            }
        }

        String msg = "create hash : " + hash;
        PvLog.logDebug(msg);

        return hash;
    }

    /**
     * AdvertisingId情報を取得します。
     * 取得に成功すると <code>AdvertisingIdClient.Info</code>が取得できます。
     * 取得に失敗した場合は<code>null</code>が返ります。
     *
     * @param context AdvertisingIdClientオブジェクトを生成するためのコンテキスト
     * @return AdvertisingIdInfo
     */
    public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
        } catch (GooglePlayServicesNotAvailableException
                | IOException
                | GooglePlayServicesRepairableException
                | RuntimeException e) {
            PvLog.logWarning("Can't get Advertising ID by " + e.getClass().getName());
        }

        String msg = "Advertising ID is " + ((idInfo != null) ? idInfo.getId() : "null");
        PvLog.logDebug(msg);

        return idInfo;
    }

    private static boolean isNull(String s) {
        return (s == null);
    }

    private static String getSeedId(Context context) {
        AdvertisingIdClient.Info idInfo = getAdvertisingIdInfo(context);
        String seedId;
        // Any non-null Info selects the advertising ID, even if its ID is null.
        if (idInfo != null) {
            seedId = idInfo.getId();
            PvLog.logDebug("BCookie Seed is : Advertising ID");
        } else {
            seedId = getAndroidId(context);
            PvLog.logDebug("BCookie Seed is : Android ID");
        }
        return seedId;
    }

    private static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String msg;
        if (isNull(androidId)) {
            // When the system gives null, a fixed constant is used, so every such device ends up
            // with the same seed and the same hash.
            androidId = "9774d56d682e549c";
            msg = "ANDROID_ID is " + androidId + " (dummy)";
        } else {
            msg = "ANDROID_ID is " + androidId;
        }
        PvLog.logDebug(msg);
        return androidId;
    }
}
