/*
 * Checks that the package's launcher intent resolves to MainActivity, and that its two buttons
 * start OfflineMenu and History.
 */
package py.com.mambo.zartan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensSessionSetupAndHistory() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("py.com.mambo.zartan");
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are clicked.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        main.findViewById(R.id.offlineButton).performClick();
        // Robolectric records started activities instead of launching them, and
        // getNextStartedActivity takes the oldest recorded one.
        assertEquals(OfflineMenu.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.historyButton).performClick();
        assertEquals(History.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
