/*
 * Answers whether the app holds the default SMS role and whether it could hold it. It also builds
 * the system intent that asks the user to hand the role over. Android 10 and later go through
 * RoleManager. Older versions, or devices where the role is unavailable, use the Telephony
 * default-package mechanism. Both checks turn any exception into false.
 */
package app.huma.messenger.sms;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;

/**
 * Controle en aanvraag van de standaard-smsapp-rol (ROLE_SMS /
 * ACTION_CHANGE_DEFAULT).
 */
public final class SmsRole {

    private SmsRole() {}

    public static boolean isDefault(Context ctx) {
        // Eerst de rol-API (Q+), anders het standaard-SMS-pakket.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                RoleManager rm = ctx.getSystemService(RoleManager.class);
                // If the role is unavailable on Q and later, this falls through to comparing the
                // default SMS package name with this app's.
                if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_SMS))
                    return rm.isRoleHeld(RoleManager.ROLE_SMS);
            }
            String def = Telephony.Sms.getDefaultSmsPackage(ctx);
            return def != null && def.equals(ctx.getPackageName());
        } catch (Exception e) { return false; }
    }

    /** Mag dit toestel/deze app überhaupt standaard-smsapp worden? */
    public static boolean available(Context ctx) {
        try {
            boolean telephony = ctx.getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            // Three conditions must all hold: a telephony feature, SEND_SMS requested in the
            // manifest, and on Q and later an available SMS role. Before Q the first two suffice.
            if (!telephony) return false;
            // SEND_SMS moet in de manifest staan.
            boolean send = false;
            PackageInfo pi = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null) for (String p : pi.requestedPermissions)
                if (Manifest.permission.SEND_SMS.equals(p)) send = true;
            if (!send) return false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
            RoleManager rm = ctx.getSystemService(RoleManager.class);
            return rm != null && rm.isRoleAvailable(RoleManager.ROLE_SMS);
        } catch (Exception e) { return false; }
    }

    /** Systeemdialoog-intent voor de standaard-app-overdracht. */
    public static Intent requestIntent(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager rm = ctx.getSystemService(RoleManager.class);
            // When RoleManager is missing even on Q and later, the legacy change-default intent
            // below is returned instead.
            if (rm != null) return rm.createRequestRoleIntent(RoleManager.ROLE_SMS);
        }
        Intent i = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        i.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, ctx.getPackageName());
        return i;
    }
}
