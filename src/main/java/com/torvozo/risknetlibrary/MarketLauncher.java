package com.torvozo.risknetlibrary;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

/**
 * 应用市场跳转封装类. 
 */

public class MarketLauncher {

	public static int openActionOrMarket(Context ctx, boolean priority, String mainPackage, String mainAction) {
		Intent mainIntent = new Intent(getMainAction(ctx, mainAction));
		mainIntent.putExtra("EXTRA_PACKAGE", ctx.getPackageName());
		List<ResolveInfo> infos = ctx.getPackageManager().queryIntentActivities(mainIntent, 0);
		if (infos != null && infos.isEmpty()) {
			if (priority && !TextUtils.isEmpty(ctx.getPackageName())) {
				Intent intentToMarket = getMarketIntent(ctx, getMainPackage(ctx, mainPackage));
				if (intentToMarket != null) {
					ctx.startActivity(intentToMarket);
				} else {
					Toast.makeText(ctx, R.string.network_err, Toast.LENGTH_SHORT).show();
				}
			}
			return 0;
		}
		if (priority) {
			ctx.startActivity(mainIntent);
		}
		return infos == null ? 0 : infos.size();
	}

    public static Intent getMarketIntent(Context context, String pkg) {
        return MarketLauncher.getMarketIntent(context, pkg, true);
    }

    /**
     * Get market (appstore) intent.
     */
    private static Intent getMarketIntent(Context context, String pkg, boolean checkNetwork) {
        if (checkNetwork) {
            if (!isNetworkAvailable(context)) {
                return null;
            }
        }
        String cur = context.getPackageName();
        String referrer = "&referrer=utm_source%3D";
        String subCur = cur.length() > 4 ? cur.substring(4) : cur;
        final String utmSource = subCur.replace('.', '_');
        referrer = referrer + utmSource;
        String appId = pkg == null ? context.getPackageName() : (pkg + referrer);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + appId));

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo info : activities) {
            if (TextUtils.equals(info.activityInfo.applicationInfo.packageName, "com.android.vending")) {
                ActivityInfo activityInfo = info.activityInfo;
                intent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));
                break;
            }
        }

        return intent;
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = connectivity.getAllNetworks();
            NetworkInfo networkInfo;
            for (Network network : networks) {
                networkInfo = connectivity.getNetworkInfo(network);
                if (networkInfo != null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_VPN) {
                        continue;
                    }
                    if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        return true;
                    }
                }
            }
        } else {
            if (connectivity != null) {
                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                if (info == null) return false;
                for (NetworkInfo anInfo : info) {
                    if (anInfo.isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

	public static List<ResolveInfo> queryActionActivities(Context ctx, String mainAction) {
		Intent mainIntent = new Intent(getMainAction(ctx, mainAction));
		mainIntent.putExtra("EXTRA_PACKAGE", ctx.getPackageName());
		return ctx.getPackageManager().queryIntentActivities(mainIntent, 0);
	}

	private static String getMainPackage(Context context, String pkg) {
		return RemoteConfigLoader.getStringPref(context, "main_pack", pkg);
	}

	private static String getMainAction(Context context, String action) {
		return RemoteConfigLoader.getStringPref(context, "main_action", action);
	}
}
