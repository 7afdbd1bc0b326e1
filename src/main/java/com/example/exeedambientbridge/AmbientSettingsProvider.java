/*
 * Lets one installed, same-signed package write a fixed set of ambient lighting values into the
 * system settings, through the provider's call interface only. Each call first checks the caller's
 * permission, uid and signature, then clears the calling identity so that the settings work runs
 * as this app, and restores it in finally. "ready" reports whether this app may write system
 * settings. "put" checks the key and value with validate before writing. The Uri-based operations
 * all throw, except getType.
 */
package com.example.exeedambientbridge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONObject;

public final class AmbientSettingsProvider extends ContentProvider {
    /**
     * The caller's uid must equal the uid of this installed package.
     */
    private static final String OWNER = "com.example.instrumentawdprobe";
    private static final String PERMISSION = "com.example.exeedambientbridge.permission.WRITE_AMBIENT";

    @Override public boolean onCreate() { return true; }

   @Override
public Bundle call(String method, String key, Bundle extras) {
    // The check must come before clearCallingIdentity, because after it getCallingUid would report
    // this process instead of the caller.
    enforceOwner();

    // The token is restored in finally, so identity comes back on every path, including thrown
    // exceptions.
    long token = Binder.clearCallingIdentity();

    try {
        Bundle result = new Bundle();

        if ("ready".equals(method)) {
            // Below API 23 there is no runtime write-settings grant to check, so ok is true;
            // otherwise it reflects whether this app holds the grant.
            boolean ok = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || Settings.System.canWrite(getContext());

            result.putBoolean("ok", ok);
            result.putInt("version", 1);
            return result;
        }

        // A put with no extras, or no "value" entry, falls through to the unsupported error. A
        // "value" that is null or not a String gives null, which validate accepts for every listed
        // key.
        if ("put".equals(method)
                && extras != null
                && extras.containsKey("value")) {

            String value = extras.getString("value");

            // Throws before anything is written. Non-numeric text raises NumberFormatException, a
            // subclass of IllegalArgumentException.
            validate(key, value);

            boolean written = Settings.System.putString(
                    getContext().getContentResolver(),
                    key,
                    value
            );

            result.putBoolean("ok", written);
            return result;
        }

        throw new IllegalArgumentException("Unsupported operation");

    } finally {
        Binder.restoreCallingIdentity(token);
    }
}

    private void enforceOwner() {
        // Throws SecurityException unless the caller holds PERMISSION.
        getContext().enforceCallingPermission(PERMISSION, "Road Assistant signature required");

        try {
            int uid = Binder.getCallingUid();
            int ownerUid = getContext().getPackageManager()
                    .getApplicationInfo(OWNER, 0).uid;

            // Both the uid match and a signature match with this app's own uid are required.
            if (uid != ownerUid
                    || getContext().getPackageManager()
                    .checkSignatures(uid, android.os.Process.myUid())
                    != PackageManager.SIGNATURE_MATCH) {
                throw new SecurityException("Road Assistant only");
            }
        } catch (PackageManager.NameNotFoundException error) {
            // If the owner package is not installed, every call is refused.
            throw new SecurityException("Road Assistant missing", error);
        }
    }

    /**
     * Unknown keys throw SecurityException, and bad values throw IllegalArgumentException. A null
     * value passes for every listed key.
     */
    static void validate(String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("Missing key");
        }

        final int minimum;
        final int maximum;
        final int step;

        // Range keys set minimum, maximum and step, then leave the switch for the final check. The
        // other cases return inside their block.
        switch (key) {
            case "SELECT_ATMOSPHERE_MODE_KEY" -> {
                minimum = 100;
                maximum = 600;
                step = 100;
            }

            case "ATMOSPHERE_DYNAMIC_MODE_KEY" -> {
                minimum = 100;
                maximum = 500;
                step = 100;
            }

            case "ASSOCIATED_DRIVING_MODE_KEY",
                    "ATMOSPHERE_LAMP_SWITCH_KEY" -> {

                if (value == null) return;

                int selection = Integer.parseInt(value);

                if (selection != 1 && selection != 2) {
                    throw new IllegalArgumentException("Invalid ambient lighting value");
                }

                return;
            }

            case "ATMOSPHERE_LAMP_COLOR_KEY" -> {
                minimum = 1;
                maximum = 255;
                step = 1;
            }

            case "ATMOSPHERE_LAMP_BRIGHTNESS_KEY" -> {
                minimum = 0;
                maximum = 4;
                step = 1;
            }

            case "ASSOCIATED_MUSIC_KEY",
                    "ZONE_FRONT_STATE_KEY",
                    "ZONE_BEHIND_STATE_KEY" -> {

                if (value == null) return;

                int selection = Integer.parseInt(value);
                if (selection != 0 && selection != 1) {
                    throw new IllegalArgumentException("Invalid ambient lighting value");
                }

                return;
            }

            case "ATMOSPHERE_LAST_BEAN_KEY" -> {
                if (value == null) return;
                // The limit counts chars, not bytes.
                if (value.length() > 4096) {
                    throw new IllegalArgumentException("Oversized lighting state");
                }

                try {
                    // The value must parse as a JSON object holding an object under
                    // atmosphereLastBeanInfo. That inner object's content is not checked.
                    new JSONObject(value).getJSONObject("atmosphereLastBeanInfo");
                } catch (Exception error) {
                    throw new IllegalArgumentException("Invalid lighting state", error);
                }

                return;
            }

            default -> throw new SecurityException("Not an ambient lighting key");
        }

        // Reached only by the integer mode keys above.
        if (value == null) {
            return;
        }

        int selection = Integer.parseInt(value);

        // For SELECT_ATMOSPHERE_MODE_KEY, "300" passes because (300-100)%100 is 0. "250" fails
        // because 150%100 is 50, and "700" fails because it is above 600.
        if (
                selection < minimum
                        || selection > maximum
                        || (selection - minimum) % step != 0
        ) {
            throw new IllegalArgumentException("Invalid ambient lighting value");
        }
    }

    /**
     * Only call is served. These overrides throw, and getType returns null.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { throw new UnsupportedOperationException(); }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
