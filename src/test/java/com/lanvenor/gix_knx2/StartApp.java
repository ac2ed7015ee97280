package com.lanvenor.gix_knx2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as its host; not a test (surefire's includes skip the name).
 * Settings: gix.server, gix.port, gix.uid, gix.pwd (saved as a user who saved them before; with no
 * gix.uid nothing is saved) and gix.seconds to run. README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String uid = System.getProperty("gix.uid", "");
        if (!uid.isEmpty()) {
            AppTestBase.save_credentials(System.getProperty("gix.server", "localhost"),
                    Integer.parseInt(System.getProperty("gix.port", "20315")), Integer.parseInt(uid),
                    System.getProperty("gix.pwd", ""));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("gix.seconds", "5"));
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("Title: " + ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        System.out.println("State: " + main.gix_receiver.server_state);
        TableLayout table = (TableLayout) main.findViewById(R.id.main_status_table);
        for (int r = 0; r < table.getChildCount(); r++)
            System.out.println("Row: " + AppTestBase.row_text((TableRow) table.getChildAt(r)));
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started != null)
            System.out.println("Started: " + started.getComponent().getShortClassName() + " " + started.getExtras());
    }
}
