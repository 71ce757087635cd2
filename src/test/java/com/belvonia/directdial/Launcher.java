/*
 * The start command, not a test (surefire runs it only with -Pstart): under Robolectric
 * it resolves the manifest's MAIN/LAUNCHER activity, starts it as Android would, follows the
 * screens it opens, and prints the texts of the screen that stays.
 */
package com.belvonia.directdial;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        Activity shown = null;
        while (intent != null) {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            shown = Robolectric.buildActivity(c, intent).setup().get();
            intent = Shadows.shadowOf(shown).getNextStartedActivity();
        }
        System.out.println("== " + app.getPackageName() + ": " + shown.getClass().getSimpleName());
        System.out.print(JobsTest.text(shown));
    }
}
