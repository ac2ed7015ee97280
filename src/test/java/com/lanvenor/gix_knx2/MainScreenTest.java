/*
 * Tests MainActivity's start-up and connection handling. The cases are a first start without
 * credentials, a successful login that fills the status table, recreating the activity, a
 * certificate issued for another host name, and a port with nothing listening. Each test that
 * needs a server creates its own StandIn from BUILDING.
 */
package com.lanvenor.gix_knx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

public class MainScreenTest extends AppTestBase {

    @Test
    public void first_start_opens_settings_editor_under_the_main_screen() {
        // No credentials were saved, so start-up opens Settings_New.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings_New.class.getName(), settings.getComponent().getClassName());
        assertEquals("UI", settings.getStringExtra("CALL_MODE"));
        // "20315" is the port prefilled when none is saved.
        assertEquals("20315", settings.getStringExtra("PORT"));
        assertEquals(MainActivity.REQUEST_CODE_SETTINGS, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // The settings editor is started over MainActivity, whose own views stay shown.
        assertTrue(main.findViewById(R.id.toolbar).isShown());
        assertTrue(table().isShown());
        assertTrue(main.findViewById(R.id.button_all_on).isShown());
        assertTrue(main.findViewById(R.id.button_all_off).isShown());
        assertEquals("STATE_DISCONNECTED", main.gix_receiver.server_state);
    }

    @Test
    public void saved_credentials_log_in_and_fill_the_table() throws Exception {
        start_logged_in();

        assertEquals("STATE_LOGGED_IN", main.gix_receiver.server_state);
        // Type 0 with data 1 shows a green bulb and a checked switch; type 1 shows an engine, 16
        // an alarm with no switch, and 255 a switch icon.
        assertEquals("bulb_green_small_2 | on | Light | heart_black", row_text(row("Light")));
        assertEquals("engine_black_small | off | Motor | heart_black", row_text(row("Motor")));
        assertEquals("alarm_red_small | none | Alarm | heart_black", row_text(row("Alarm")));
        assertEquals("sw_off_black | off | Switch | heart_black", row_text(row("Switch")));
        // Rebuilding the table must not add views to existing rows, so the Alarm row still has 4
        // children.
        main.gix_receiver.comm.knx_object.update_main_table(main);
        assertEquals(4, row("Alarm").getChildCount());
        // The login line holds the device's language code, the user id and the password; exactly
        // one login is expected.
        assertEquals(1, server.count("LOGIN " + java.util.Locale.getDefault().getLanguage() + " 7 secret"));
    }

    @Test
    public void a_recreated_main_screen_leaves_one_connection_and_receiver() throws Exception {
        start_logged_in();
        MainActivity old = main;
        // recreate destroys the old activity and builds a new one through the same controller.
        main = controller.recreate().get();

        // The old activity's connection must close once that activity is destroyed.
        wait_until("old connection closed", () -> !old.gix_receiver.comm.server_connected);
        wait_until("table filled again", () -> table().getChildCount() == 4);
        // Counting registered receivers of this class shows the old activity's receiver was
        // unregistered.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof GIX_Receiver).count());
    }

    @Test
    public void a_certificate_for_another_host_is_refused() throws Exception {
        server = new StandIn(BUILDING);
        // The stand-in's certificate names localhost only.
        save_credentials("127.0.0.1", server.port, 7, "secret");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        wait_until("login failure", () -> "STATE_LOGIN_FAILURE".equals(main.gix_receiver.server_state));
        // No login line shows the connection was dropped before any credentials were sent.
        assertEquals(0, server.count("LOGIN " + java.util.Locale.getDefault().getLanguage() + " 7 secret"));
    }

    @Test
    public void nothing_listening_stays_in_login_failure() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system, and closing the socket leaves nothing
        // listening there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        start_main(port, 7, "secret");

        wait_until("login failure", () -> "STATE_LOGIN_FAILURE".equals(main.gix_receiver.server_state));
        // After 2.5 s the state is checked again to show that nothing queued in the meantime
        // changed it.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STATE_LOGIN_FAILURE", main.gix_receiver.server_state);
        // With no login there are no objects, so the table stays empty.
        assertEquals(0, table().getChildCount());
    }
}
