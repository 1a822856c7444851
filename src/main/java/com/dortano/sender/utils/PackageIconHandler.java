package com.dortano.sender.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

/**
 * Picasso handler that turns pname:<package> URIs into that package's icon bitmap, falling back to
 * the system default app icon.
 */
public class PackageIconHandler extends RequestHandler{

    private final PackageManager packageManager;
    private final int densityDpi;
    private Bitmap defaultIcon;

    public PackageIconHandler(Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Every icon lookup uses the launcher large-icon density, including the default icon.
        densityDpi = am.getLauncherLargeIconDensity();
        packageManager = context.getPackageManager();
    }

    /**
     * Non-bitmap drawables are drawn onto a new ARGB_8888 bitmap. A zero or negative intrinsic
     * size (a ColorDrawable reports -1) becomes 1 px so createBitmap does not throw.
     */
    static Bitmap drawableToBitmap (Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        if (drawable instanceof PictureDrawable) {
            PictureDrawable pictureDrawable = (PictureDrawable)drawable;
            Bitmap bitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(), pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888) ;
            Canvas canvas = new Canvas(bitmap);
            canvas.drawPicture(pictureDrawable.getPicture());
            return bitmap ;
        }

        int intrisicWidth = drawable.getIntrinsicWidth() ;
        intrisicWidth = intrisicWidth>0 ? intrisicWidth : 1 ;
        int intrisicHeight = drawable.getIntrinsicHeight() ;
        intrisicHeight = intrisicHeight>0 ? intrisicHeight : 1 ;

        Bitmap bitmap = Bitmap.createBitmap(intrisicWidth, intrisicHeight, Bitmap.Config.ARGB_8888) ;
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        drawable.draw(canvas);
        return bitmap ;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return data.uri != null
                && TextUtils.equals(data.uri.getScheme(), "pname");
    }

    @Override
    public Result load(Request request, int i) {
        // request.uri has the form pname:<package name>
        try {
        // split(":")[1] is the text after the scheme, since a package name holds no colon. An
        // unknown package gives a null result, not the default icon. Picasso gets a copy, as it
        // recycles a handler's bitmap after resizing it, and the icon's own bitmap is shared.
        Bitmap icon = getIconForPackage(request.uri.toString().split(":")[1]);
        return new RequestHandler.Result(icon.copy(icon.getConfig(), false), Picasso.LoadedFrom.DISK);
        } catch (PackageManager.NameNotFoundException e) {
            // todo: log package not found error.
            return null;
        }
    }

    /**
     * Return the system's default app icon, cached after the first call.
     */
    private Bitmap getDefaultIcon() {
        if (defaultIcon == null) {
            // getDrawableForDensity exists from API 15; older versions take the drawable at the
            // device's own density.
            if (Build.VERSION.SDK_INT >= 15) {
                defaultIcon = drawableToBitmap(Resources.getSystem().getDrawableForDensity(android.R.mipmap.sym_def_app_icon, densityDpi));
            } else {
                defaultIcon = drawableToBitmap(Resources.getSystem().getDrawable(android.R.drawable.sym_def_app_icon));
            }
        }
        return defaultIcon;
    }

    /**
     * Look up the icon for the package with name packageName.
     *
     * @return Returns the package's icon drawable.
     * @param packageName the package to lookup
     */
    private Bitmap getIconForPackage(String packageName) throws PackageManager.NameNotFoundException {
        final PackageManager manager = packageManager;
        return getAppIcon(manager.getApplicationInfo(packageName, 0));
    }

    /**
     * Return the application's icon, or the default icon if it has none.
     */
    private Bitmap getAppIcon(ApplicationInfo info) {
        try {
            // A NameNotFoundException here falls back to the default icon, unlike
            // getIconForPackage, where it fails the load.
            final Resources resources = packageManager.getResourcesForApplication(info.packageName);
            if (resources != null) {
                final int iconId = info.icon;
                // An icon id of 0 means the app declares no icon of its own.
                if (iconId != 0) {
                    return getDensityIcon(resources, iconId);
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return getDefaultIcon();
    }

    /**
     * Load the icon at the launcher icon density.
     *
     * @param resources the resources to check
     * @param iconId the icon id to check for
     * @return the icon found, or the default icon if the resource is missing
     */
    private Bitmap getDensityIcon(Resources resources, int iconId) {
        Drawable icon;
        try {
            // API 22 adds a Theme parameter; null loads the drawable without a theme.
            if (Build.VERSION.SDK_INT >= 22) {
                icon = resources.getDrawableForDensity(iconId, densityDpi, null);
            } else if (Build.VERSION.SDK_INT >= 15) {
                icon = resources.getDrawableForDensity(iconId, densityDpi);
            } else {
                icon = resources.getDrawable(iconId);
            }
        } catch (Resources.NotFoundException e) {
            return getDefaultIcon();
        }
        return drawableToBitmap(icon);
    }
}
