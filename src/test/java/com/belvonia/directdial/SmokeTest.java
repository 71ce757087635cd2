package com.belvonia.directdial;

import static org.junit.Assert.*;
import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void strings() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("BELVONIA", app.getString(R.string.app_name));
        assertEquals("DIALHUB", app.getString(R.string.app_name_customer));
        assertNotNull(app.getDrawable(R.drawable.ic_tile));
        SetupActivity a = Robolectric.buildActivity(SetupActivity.class).setup().get();
        System.out.println(a.getWindow().getDecorView());
    }
}
