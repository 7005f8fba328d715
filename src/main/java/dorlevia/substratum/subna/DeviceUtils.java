/*
 * Static helpers that take a Context and share no state. buildThemeKey turns a display label into
 * a resource-style key: it strips separators, swaps characters in fixed pairs and then wraps the
 * result in a prefix and suffix chosen by type. The other methods query the platform: who
 * installed the app, whether a service or package is present, whether overlays may be drawn, and
 * how tall the system bars are. getNavigationBarHeight is derived from the difference between
 * getDisplaySize and getRealDisplaySize.
 */
package dorlevia.substratum.subna;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceUtils
{
    /**
     * Lower-cases first, so "type2_" is removed in any case and wherever it occurs, not only as a
     * prefix. For example, "Type2_Red (Dark)" becomes "reddark", then "bmkk7bd" after the swap,
     * and "xrpbmkk7bdh1sbn" for type "home". A null key or type throws a NullPointerException.
     */
    public static String buildThemeKey(String key, String type)
	{
		String result = key.toLowerCase().replace("type2_", "");
		result = result.replace("_", "").replace("(", "").replace(")", "");
		result = result.replace(" ", "");
		char[] lock = result.toCharArray();
		// "bg" keys skip the swap, so "Type2_Red (Dark)" with "bg" gives "sbn_reddark_bg1".
		if (!type.equalsIgnoreCase("bg"))
		{
			// Substitute each character with its paired counterpart
			for (int i = 0; i < lock.length; i++)
			{
				// Each pair is mapped both ways, so running the swap twice gives back the input.
				// The continue after each match is required: without it, 'a' turned into '7' would
				// reach the later '7' check and turn back into 'a'. All 26 lowercase letters and
				// all 10 digits have a partner; any other character passes through unchanged.
				if (lock[i] == 'a')
				{
					lock[i] = '7';
					continue;
				}
				if (lock[i] == 'b')
				{
					lock[i] = 'r';
					continue;
				}
				if (lock[i] == 'c')
				{
					lock[i] = 'j';
					continue;
				}
				if (lock[i] == 'd')
				{
					lock[i] = 'k';
					continue;
				}
				if (lock[i] == 'e')
				{
					lock[i] = 'm';
					continue;
				}
				if (lock[i] == 'f')
				{
					lock[i] = '8';
					continue;
				}
				if (lock[i] == 'g')
				{
					lock[i] = 'x';
					continue;
				}
				if (lock[i] == 'h')
				{
					lock[i] = 'p';
					continue;
				}
				if (lock[i] == 'i')
				{
					lock[i] = '9';
					continue;
				}
				if (lock[i] == 'l')
				{
					lock[i] = '4';
					continue;
				}
				if (lock[i] == 'n')
				{
					lock[i] = 'o';
					continue;
				}
				if (lock[i] == 'q')
				{
					lock[i] = '3';
					continue;
				}
				if (lock[i] == 's')
				{
					lock[i] = '0';
					continue;
				}
				if (lock[i] == 't')
				{
					lock[i] = 'v';
					continue;
				}
				if (lock[i] == 'u')
				{
					lock[i] = 'y';
					continue;
				}
				if (lock[i] == 'w')
				{
					lock[i] = '2';
					continue;
				}
				if (lock[i] == 'z')
				{
					lock[i] = '1';
					continue;
				}
				if (lock[i] == '5')
				{
					lock[i] = '6';
					continue;
				}
				if (lock[i] == '7')
				{
					lock[i] = 'a';
					continue;
				}
				if (lock[i] == 'r')
				{
					lock[i] = 'b';
					continue;
				}
				if (lock[i] == 'j')
				{
					lock[i] = 'c';
					continue;
				}
				if (lock[i] == 'k')
				{
					lock[i] = 'd';
					continue;
				}
				if (lock[i] == 'm')
				{
					lock[i] = 'e';
					continue;
				}
				if (lock[i] == '8')
				{
					lock[i] = 'f';
					continue;
				}
				if (lock[i] == 'x')
				{
					lock[i] = 'g';
					continue;
				}
				if (lock[i] == 'p')
				{
					lock[i] = 'h';
					continue;
				}
				if (lock[i] == '9')
				{
					lock[i] = 'i';
					continue;
				}
				if (lock[i] == '4')
				{
					lock[i] = 'l';
					continue;
				}
				if (lock[i] == 'o')
				{
					lock[i] = 'n';
					continue;
				}
				if (lock[i] == '3')
				{
					lock[i] = 'q';
					continue;
				}
				if (lock[i] == '0')
				{
					lock[i] = 's';
					continue;
				}
				if (lock[i] == 'v')
				{
					lock[i] = 't';
					continue;
				}
				if (lock[i] == 'y')
				{
					lock[i] = 'u';
					continue;
				}
				if (lock[i] == '2')
				{
					lock[i] = 'w';
					continue;
				}
				if (lock[i] == '1')
				{
					lock[i] = 'z';
					continue;
				}
				// This is the last check, so no continue is needed before the loop ends.
				if (lock[i] == '6')
				{
					lock[i] = '5';
				}
			}
		}
		// From here the type only selects the affixes. The three button types share "xrp" and
		// differ by one letter in the suffix.
		result =String.copyValueOf(lock);
		if (type.equalsIgnoreCase("back"))
		{
			return "xrp" + result + "b1sbn";
		}
		if (type.equalsIgnoreCase("home"))
		{
			return "xrp" + result + "h1sbn";
		}
		if (type.equalsIgnoreCase("recent"))
		{
			return "xrp" + result + "r1sbn";
		}
		if (type.equalsIgnoreCase("bg"))
		{
			return "sbn_" + result + "_bg1";
		}
		// Any type other than the four named ones returns the swapped text with no prefix or
		// suffix.
		return result;
	}

	/**
	 * getInstallerPackageName returns null when the installer is unknown, for example for a
	 * sideloaded APK. The null check makes that case return false.
	 */
	public static boolean isInstalledFromPlayStore(Context context) {
		final List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
		final String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		return installer != null && validInstallers.contains(installer);
	}

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches on the fully qualified class name of each running service. The log tag records
		// the outcome of every call.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceClass.getName().equals(service.service.getClassName())) {
					Log.i("isMyServiceRunning?", "true");
					return true;
				}
		}
		Log.i("isMyServiceRunning?", "false");
		return false;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
	// The boxed value is set in both the try and the catch, so the unboxing on return never sees
	// null.
	Boolean install_status = null;
	PackageManager pm = context.getPackageManager();
	try {
            // Only the presence or absence of NameNotFoundException decides the result. The
            // requested PackageInfo itself is discarded.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            install_status = true;
        } catch (PackageManager.NameNotFoundException e) {
            install_status = false;
        }
	    return install_status;
	}
	public static boolean hasBlockedPackage(Context context) {
		Boolean app_status = null;
		// The || chain short-circuits, so lookups stop at the first installed package. The result
		// is true if any listed package is present.
		app_status = isPackageInstalled(context, "com.android.vending.billing.InAppBillingService.LOCK") ||
				isPackageInstalled(context, "com.android.vending.billing.InAppBillingService.LACK") ||
				isPackageInstalled(context, "ca.madkita.freedoa") ||
				isPackageInstalled(context, "zona.jasi216a.uretpatchea") ||
				isPackageInstalled(context, "urea.jasi216a.patchea") ||
				isPackageInstalled(context, "coa.dimonvidea.luckypatchea") ||
				isPackageInstalled(context, "coa.chelpua.lackypatca") ||
				isPackageInstalled(context, "coa.farpda.la") ||
				isPackageInstalled(context, "com.android.vending.billing.InAppBillingService.LUCK") ||
				isPackageInstalled(context, "a.jasi216a.ala") ||
				isPackageInstalled(context, "com.android.vending.billing.InAppBillingService.CLON") ||
				isPackageInstalled(context, "com.android.vending.billing.InAppBillingService.CRAC") ||
				isPackageInstalled(context, "coa.androia.vendina") ||
				isPackageInstalled(context, "coa.appcaka") ||
				isPackageInstalled(context, "aa.markea.stora") ||
				isPackageInstalled(context, "ora.sbtoola.gamehaca") ||
				isPackageInstalled(context, "coa.zuna.gamekillea") ||
				isPackageInstalled(context, "coa.aaa.killea") ||
				isPackageInstalled(context, "coa.killerapa.gamekillea") ||
				isPackageInstalled(context, "ca.la.sa") ||
				isPackageInstalled(context, "nea.schwarzia.gama_cia") ||
				isPackageInstalled(context, "ora.creeplaya.haca") ||
				isPackageInstalled(context, "coa.baseappfula.fwa") ||
				isPackageInstalled(context, "coa.zmapa") ||
				isPackageInstalled(context, "coa.da.marketmoa.installea") ||
				isPackageInstalled(context, "ora.mobilisa.androia") ||
				isPackageInstalled(context, "coa.blacamartalaha") ||
				isPackageInstalled(context, "ora.blackmara.markea");
	    return app_status;
	}

	public static boolean hasOverlayPermission(Context context) {
	     // Below API 23 the overlay permission is granted at install time, so the runtime check is
	     // skipped and the method returns true.
	     return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.canDrawOverlays(context);
	}

	/**
	 * Width is compared first, because in landscape the bar can sit on the side and shrink x
	 * instead of y. For example, a real size of 1080x1920 and a usable size of 1080x1794 give 126.
	 */
	public static int getNavigationBarHeight(Context context) {
		Point appUsableSize = getDisplaySize(context);
		Point realScreenSize = getRealDisplaySize(context);
		if(appUsableSize.x < realScreenSize.x){
		     return realScreenSize.x - appUsableSize.x;
		}
		if(appUsableSize.y < realScreenSize.y){
		      return realScreenSize.y - appUsableSize.y;
		}
	    // Also reached below API 17, where the real size stays (0,0) and neither comparison can
	    // succeed.
	    return 0;
	}

	public static Point getDisplaySize(Context context){
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		// getSize reports the area available to the app, which excludes system decoration such as
		// the navigation bar.
		display.getSize(size);
		return size;
	}

	public static Point getRealDisplaySize(Context context){
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		// getRealSize exists only from API 17. On older devices this method returns (0,0).
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
		  display.getRealSize(size);
		}
		return size;
	}

	public static int getStatusBarHeight(Context context)
	{
		int result = 0;
		// Looks up the framework dimension by name. getIdentifier returns 0 when it is not found,
		// which leaves the result at 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
       return result;
	}
}
