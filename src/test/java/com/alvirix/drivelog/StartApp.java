/*
 * Runs the app on Robolectric as a scripted session rather than as a test of outcomes. The single
 * test grants permissions and a GPS fix, launches the splash screen, applies the steps one at a
 * time with a pause after each, then prints and renders the final screen. run maps each step to a
 * driver action, resolving view ids by their resource names through id. The row step relies on
 * visibleList to find the list that is showing and on clickable to find the view in the row that
 * handles the tap.
 */
package com.alvirix.drivelog;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.alvirix.drivelog.ui.MainActivity;
import com.alvirix.drivelog.ui.login.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app: the manifest's launcher activity on Robolectric (the Android host here), with
 * the API host from -Dapp.host stored as "app_mode" first. -Dapp.steps drives it like a user,
 * steps separated by ';': type:ID=TEXT, click:ID, menu:ID (toolbar item), row:N (tap row N of the
 * list), tab:N, back. Prints the screen it reaches and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        // When no host property is given, a default local host is used.
        AppDriver driver = new AppDriver(System.getProperty("app.host", "http://127.0.0.1:8080/"));
        // the host: the user allows what the app asks for, and the GPS has a fix
        shadowOf(driver.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The provider is enabled and the fix is set as the last known GPS location, so code
        // asking for a position gets these coordinates.
        LocationManager locationManager = (LocationManager) driver.app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(3.1590);
        fix.setLongitude(101.7130);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        driver.launch(SplashScreenActivity.class);
        // Gives the splash screen time to move on before the first step.
        driver.settle(3000);
        // An empty property splits into one blank entry, which is skipped, so no steps run.
        for (String step : System.getProperty("app.steps", "").split(";")) {
            if (!step.isBlank()) {
                System.out.println("step: " + step);
                run(driver, step.trim());
                driver.settle(1500);
            }
        }

        System.out.println("== screen: " + driver.screen());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== latest toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (driver.top() == null) {
            // A null top activity means no screen is showing.
            return; // the app was left, so there is no screen to save
        }
        View root = driver.top().getWindow().getDecorView();
        // Measuring and laying out at a fixed 1080 by 1920 gives the saved picture the same size
        // on every run.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png.getAbsolutePath());
    }

    private static void run(AppDriver driver, String step) {
        // arg is everything after the first colon; for type:ID=TEXT the id comes before the first
        // '=' and the text after it, so the text may contain further '=' signs.
        String arg = step.substring(step.indexOf(':') + 1);
        if (step.startsWith("type:")) {
            driver.type(id(driver, arg.substring(0, arg.indexOf('='))), arg.substring(arg.indexOf('=') + 1));
        } else if (step.startsWith("click:")) {
            driver.click(id(driver, arg));
        } else if (step.startsWith("menu:")) {
            Toolbar toolbar = driver.view(id(driver, "toolbar"));
            toolbar.getMenu().performIdentifierAction(id(driver, arg), 0);
        } else if (step.startsWith("tab:")) {
            ViewPager pager = driver.view(id(driver, "container"));
            pager.setCurrentItem(Integer.parseInt(arg));
        } else if (step.startsWith("row:")) {
            View screen = driver.top().getWindow().getDecorView();
            if (driver.top() instanceof MainActivity) {
                // Both pages of the pager are shown to the view tree; the current tab's is meant.
                MainActivity main = (MainActivity) driver.top();
                ViewPager pager = driver.view(id(driver, "container"));
                screen = (pager.getCurrentItem() == 0 ? main.refuelFragment : main.reportFragment).getView();
            }
            RecyclerView list = visibleList(screen);
            // Measuring and laying out the list makes its rows exist as children before one is
            // picked.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            // The click goes to the row or to the descendant that has a listener.
            clickable(list.getChildAt(Integer.parseInt(arg))).performClick();
        } else if (step.equals("back")) {
            driver.back();
        } else {
            // An unknown step stops the run instead of being ignored.
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private static int id(AppDriver driver, String name) {
        // getIdentifier returns 0 when no id has that name.
        return driver.app.getResources().getIdentifier(name, "id", driver.app.getPackageName());
    }

    /**
     * Depth-first search for the first RecyclerView that is visible and shown; a hidden view
     * prunes its whole subtree.
     */
    private static RecyclerView visibleList(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.isShown()) {
            return null;
        }
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = visibleList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View clickable(View view) {
        // Returns the view itself if it has a listener or has no children; otherwise it returns
        // the first descendant found with a listener, falling back to the view.
        if (view.hasOnClickListeners() || !(view instanceof ViewGroup)) {
            return view;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View child = clickable(((ViewGroup) view).getChildAt(i));
            if (child.hasOnClickListeners()) {
                return child;
            }
        }
        return view;
    }
}
