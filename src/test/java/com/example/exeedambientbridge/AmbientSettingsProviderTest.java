/*
 * Exercises a settings-writing content provider under Robolectric, reached either through
 * ContentResolver.call on its authority or through its static validate method. Before each test
 * the test context poses as the owner package: the write permission is granted, a package is
 * installed under uid 10123 and mapped to that uid, and the binder calling uid is set to it.
 * Provider tests call "ready" or "put" and then read Settings.System to see what was stored.
 * Validation tests probe validate directly, key by key, for accepted and rejected values.
 */
package com.example.exeedambientbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public final class AmbientSettingsProviderTest {
    private static final Uri AUTHORITY = Uri.parse("content://com.example.exeedambientbridge.ambient");
    private static final String OWNER = "com.example.instrumentawdprobe";
    private static final String PERMISSION = "com.example.exeedambientbridge.permission.WRITE_AMBIENT";
    private static final String MODE = "SELECT_ATMOSPHERE_MODE_KEY";
    /**
     * Shared by the installed package, the uid-to-package mapping and the binder calling uid;
     * onlyTheOwnerGetsIn shifts it by one to pose as another app.
     */
    private static final int OWNER_UID = 10123;

    private Application application;
    private ContentResolver resolver;

    // Plays the owner app: granted the permission, installed under its uid, and the caller.
    @Before
    public void actAsOwner() {
        application = RuntimeEnvironment.getApplication();
        resolver = application.getContentResolver();
        shadowOf(application).grantPermissions(PERMISSION);
        PackageInfo owner = new PackageInfo();
        owner.packageName = OWNER;
        owner.applicationInfo = new ApplicationInfo();
        owner.applicationInfo.packageName = OWNER;
        owner.applicationInfo.uid = OWNER_UID;
        shadowOf(application.getPackageManager()).installPackage(owner);
        shadowOf(application.getPackageManager()).setPackagesForUid(OWNER_UID, OWNER);
        // Without this the provider would see Robolectric's default calling uid, which the setup
        // never maps to the owner package.
        ShadowBinder.setCallingUid(OWNER_UID);
    }

    /**
     * Sends the setting name as the call's arg and the value under the extras key "value",
     * returning the provider's reply bundle.
     */
    private Bundle put(String key, String value) {
        Bundle extras = new Bundle();
        extras.putString("value", value);
        return resolver.call(AUTHORITY, "put", key, extras);
    }

    /**
     * The null check shows a refused call left the mode key unwritten, so callers must make the
     * refused call before any successful write in the same test.
     */
    private void assertRefusedWithoutWrite(Class<? extends Throwable> expected, ThrowingRunnable call) {
        assertThrows(expected, call);
        assertNull(Settings.System.getString(resolver, MODE));
    }

    @Test
    public void readyAnswersTheOwner() {
        // "ready" needs no arg or extras; the owner gets ok=true and version 1 back.
        Bundle answer = resolver.call(AUTHORITY, "ready", null, null);
        assertTrue(answer.getBoolean("ok"));
        assertEquals(1, answer.getInt("version"));
    }

    @Test
    public void putWritesOnlyCheckedValues() {
        // Runs before the valid write so the null check is meaningful; 350 lies within 100..600
        // but is not one of the accepted steps.
        assertRefusedWithoutWrite(IllegalArgumentException.class, () -> put(MODE, "350"));

        assertTrue(put(MODE, "300").getBoolean("ok"));
        assertEquals("300", Settings.System.getString(resolver, MODE));
    }

    @Test
    public void onlyTheOwnerGetsIn() {
        // Three refusal paths, each restored before the next so only one condition fails at a
        // time: permission denied, a calling uid of 10124 that maps to no package, and the owner
        // package removed.
        shadowOf(application).denyPermissions(PERMISSION);
        assertRefusedWithoutWrite(SecurityException.class, () -> put(MODE, "300"));
        shadowOf(application).grantPermissions(PERMISSION);

        ShadowBinder.setCallingUid(OWNER_UID + 1);
        assertRefusedWithoutWrite(SecurityException.class, () -> put(MODE, "300"));
        ShadowBinder.setCallingUid(OWNER_UID);

        shadowOf(application.getPackageManager()).removePackage(OWNER);
        assertRefusedWithoutWrite(SecurityException.class, () -> put(MODE, "300"));
    }

    /**
     * The message key=value names which case failed when one value in the list is unexpectedly
     * accepted.
     */
    private static void assertInvalid(String key, String... values) {
        for (String value : values) {
            assertThrows(key + "=" + value, IllegalArgumentException.class,
                    () -> AmbientSettingsProvider.validate(key, value));
        }
    }

    @Test
    public void rangeKeysTakeOnlyStepsWithinBounds() {
        AmbientSettingsProvider.validate(MODE, "100");
        AmbientSettingsProvider.validate(MODE, "600");
        assertInvalid(MODE, "0", "700", "350", "bright");
    }

    @Test
    public void choiceKeysTakeOnlyTheirTwoValues() {
        AmbientSettingsProvider.validate("ASSOCIATED_DRIVING_MODE_KEY", "1");
        AmbientSettingsProvider.validate("ASSOCIATED_DRIVING_MODE_KEY", "2");
        // The driving-mode key takes 1 and 2, while the zone key below takes 0 and 1, so each
        // choice key has its own pair.
        assertInvalid("ASSOCIATED_DRIVING_MODE_KEY", "0", "3");

        AmbientSettingsProvider.validate("ZONE_FRONT_STATE_KEY", "0");
        AmbientSettingsProvider.validate("ZONE_FRONT_STATE_KEY", "1");
        assertInvalid("ZONE_FRONT_STATE_KEY", "2");
    }

    @Test
    public void lightingStateNeedsItsObjectWithinTheCap() {
        String key = "ATMOSPHERE_LAST_BEAN_KEY";
        AmbientSettingsProvider.validate(key, "{\"atmosphereLastBeanInfo\":{}}");
        // Valid JSON that holds the required object but runs past 4096 characters, so its
        // rejection shows the length cap applies even to well-formed input.
        String padded = "{\"atmosphereLastBeanInfo\":{},\"pad\":\"" + "x".repeat(4096) + "\"}";
        assertInvalid(key, "{\"other\":{}}", "not json", padded);
    }

    @Test
    public void keysAreCheckedBeforeValues() {
        // An unlisted key fails with SecurityException rather than IllegalArgumentException, and a
        // null key fails as a bad argument.
        assertThrows(SecurityException.class,
                () -> AmbientSettingsProvider.validate("SCREEN_BRIGHTNESS", "1"));
        assertThrows(IllegalArgumentException.class,
                () -> AmbientSettingsProvider.validate(null, "1"));
        // A null value skips each kind of check.
        AmbientSettingsProvider.validate(MODE, null);
        AmbientSettingsProvider.validate("ASSOCIATED_MUSIC_KEY", null);
        AmbientSettingsProvider.validate("ATMOSPHERE_LAST_BEAN_KEY", null);
    }

    @Test
    public void otherCallsAreUnsupported() {
        // The bundle lacks "value", so "put" is refused as unsupported just like "delete", with
        // the same message.
        Bundle noValue = new Bundle();
        for (String method : new String[] {"put", "delete"}) {
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                    () -> resolver.call(AUTHORITY, method, MODE, noValue));
            assertEquals("Unsupported operation", error.getMessage());
        }
    }
}
