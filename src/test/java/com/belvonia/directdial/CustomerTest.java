package com.belvonia.directdial;

import static org.junit.Assert.*;
import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomerTest {
    @Test public void locked() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("PKG " + app.getPackageName());
        assertTrue(License.locked(app));
    }
}
