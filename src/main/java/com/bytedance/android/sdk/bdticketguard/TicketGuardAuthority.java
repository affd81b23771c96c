/*
 * Looks up the authority of the TicketGuardProvider declared in the app's own package by scanning
 * its providers for that class name. Lookup failures are logged, and the method then falls back to
 * a default authority built from the package name.
 */
package com.bytedance.android.sdk.bdticketguard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.text.TextUtils;
import android.util.Log;

public final class TicketGuardAuthority {
   public static final String getProviderAuthority(Context context) {
      if (context == null) {
         return "";
      }
      String authority = null;
      try {
         // If the package declares no providers, this array can be null, and the loop's exception
         // is caught here, which leads to the fallback.
         ProviderInfo[] providers = context.getPackageManager()
               .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
         for (ProviderInfo info : providers) {
            if (TextUtils.equals(info.name, "com.bytedance.android.sdk.bdticketguard.TicketGuardProvider")) {
               authority = info.authority;
               break;
            }
         }
      } catch (Exception e) {
         String message = "get authority failed, e=" + Log.getStackTraceString(e);
         TicketGuardLog.logger.log(message);
      }

      // Fall back to the default authority derived from the package name.
      if (authority == null || authority.length() == 0) {
         // For example, package "com.example.app" gives
         // "com.example.app.auth_token.SHARE_PROVIDER_AUTHORITY".
         authority = context.getPackageName() + ".auth_token.SHARE_PROVIDER_AUTHORITY";
      }

      // Logged on every call with a context, whether the authority was found or came from the
      // fallback.
      String message = "getProviderAuthority, authority=" + authority;
      TicketGuardLog.logger.log(message);
      return authority;
   }
}
