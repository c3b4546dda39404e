/*
 * Checks that the manifest declares exactly one MAIN/LAUNCHER activity in the app's own package,
 * that it is M3UListActivity, and that Robolectric can take it through create, start and resume
 * without it finishing. The class is found through the package manager, so a manifest change is
 * caught even when the class itself is unchanged.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** The launcher activity as the manifest declares it (MAIN/LAUNCHER). */
    static Class<? extends Activity> launcher() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // No launcher entry, or more than one, fails here before any class is loaded.
        assertEquals(1, found.size());
        // asSubclass throws ClassCastException if the manifest names a class that is not an
        // Activity.
        return Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
    }

    @Test
    public void launcherResolvesFromTheManifestAndOpens() throws Exception {
        Class<? extends Activity> type = launcher();
        assertEquals(M3UListActivity.class, type);
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // An activity that calls finish while being set up would report isFinishing true and fail
        // this check.
        assertFalse(activity.isFinishing());
    }
}
