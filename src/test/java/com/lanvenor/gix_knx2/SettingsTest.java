/*
 * Tests Settings_New in both call modes and its refusal of bad input. Opened from the menu in UI
 * mode, a save returns an activity result that MainActivity stores and reconnects with. Opened
 * from the refused-login dialog in GIX_RECEIVER mode, a save sends a broadcast instead, and that
 * broadcast alone must bring the login about. type_settings fills all four fields, always with
 * server localhost, and presses save.
 */
package com.lanvenor.gix_knx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

    static Settings_New type_settings(Intent intent, String uid, String pwd, String port) {
        Settings_New settings = Robolectric.buildActivity(Settings_New.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.settings_uid)).setText(uid);
        ((EditText) settings.findViewById(R.id.settings_pwd)).setText(pwd);
        ((EditText) settings.findViewById(R.id.settings_server)).setText("localhost");
        ((EditText) settings.findViewById(R.id.settings_port)).setText(port);
        // Save parses the uid and port first, and the editor finishes only when both are numbers.
        settings.findViewById(R.id.settings_save).performClick();
        return settings;
    }

    @Test
    public void settings_from_the_menu_are_saved_and_reconnect() throws Exception {
        server = new StandIn(BUILDING);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Discards the settings editor that the first start opens because no credentials are
        // saved.
        shadowOf(main).getNextStartedActivity();
        // The menu item starts a second editor, this time in UI mode.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("UI", intent.getStringExtra("CALL_MODE"));

        Settings_New settings = type_settings(intent, "7", "secret", "" + server.port);
        assertTrue(settings.isFinishing());
        // 1 is RESULT_FIRST_USER, which save_settings sets in UI mode.
        assertEquals(1, shadowOf(settings).getResultCode());
        // Robolectric does not route results, so the result is handed to MainActivity as it would
        // arrive.
        shadowOf(main).receiveResult(intent, 1, shadowOf(settings).getResultIntent());

        // The result is written to preferences and also applied to the live connection's settings.
        assertEquals(server.port, prefs().getInt("server_port", 0));
        assertEquals(7, prefs().getInt("server_uid", 0));
        assertEquals("secret", main.gix_receiver.comm.server_password);
        assertEquals("localhost", main.gix_receiver.comm.server_name);
        wait_until("logged in", () -> "STATE_LOGGED_IN".equals(main.gix_receiver.server_state));
        wait_until("table filled", () -> table().getChildCount() == 4);
    }

    @Test
    public void refused_login_dialog_opens_settings_whose_save_reconnects() throws Exception {
        server = new StandIn(BUILDING);
        // The password is wrong, because StandIn knows user 7 only with "secret".
        start_main(server.port, 7, "wrong");
        // Both the dialog and the failure state are awaited, since either may appear first.
        wait_until("dialog after login failure", () -> ShadowDialog.getLatestDialog() != null
                && "STATE_LOGIN_FAILURE".equals(main.gix_receiver.server_state));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.login_error),
                ((TextView) dialog.findViewById(R.id.gix_dialog_ok_info)).getText().toString());
        // The dialog's OK button is what opens the settings editor.
        dialog.findViewById(R.id.gix_dialog_ok_ok).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings_New.class.getName(), intent.getComponent().getClassName());
        // Opened from the dialog, the editor runs in GIX_RECEIVER mode, prefilled with the saved
        // values including the wrong password.
        assertEquals("GIX_RECEIVER", intent.getStringExtra("CALL_MODE"));
        assertEquals("localhost", intent.getStringExtra("SERVER"));
        assertEquals("" + server.port, intent.getStringExtra("PORT"));
        assertEquals("7", intent.getStringExtra("UID"));
        assertEquals("wrong", intent.getStringExtra("PWD"));

        // In this mode there is no result to hand over, so the broadcast alone must update the
        // credentials and reconnect.
        assertTrue(type_settings(intent, "7", "secret", "" + server.port).isFinishing());
        wait_until("logged in", () -> "STATE_LOGGED_IN".equals(main.gix_receiver.server_state));
        // The corrected password reaches preferences through the broadcast path.
        assertEquals("secret", prefs().getString("server_pwd", ""));
        wait_until("table filled", () -> table().getChildCount() == 4);
    }

    @Test
    public void a_port_that_is_no_number_is_refused() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();

        // A port that is not a number is refused before anything is saved or sent.
        Settings_New settings = type_settings(intent, "7", "secret", "abc");
        assertFalse(settings.isFinishing());
        assertEquals(main.getString(R.string.not_a_number), ShadowToast.getTextOfLatestToast());
        // Nothing reached preferences, and the connection state stays disconnected.
        assertFalse(prefs().contains("server_port"));
        assertEquals("STATE_DISCONNECTED", main.gix_receiver.server_state);
    }
}
