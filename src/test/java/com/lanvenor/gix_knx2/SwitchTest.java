package com.lanvenor.gix_knx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Switch;

import org.junit.Test;

public class SwitchTest extends AppTestBase {

    @Test
    public void tapping_a_switch_requests_the_value_and_the_next_list_shows_it() throws Exception {
        start_logged_in();

        // Child 1 of a row is its switch; the press state brackets the click as a touch would.
        Switch motor = (Switch) row("Motor").getChildAt(1);
        motor.setPressed(true);
        motor.performClick();
        motor.setPressed(false);

        // Row text joins icon, value, name and heart with " | ". Only Motor's address 1/2/1 may
        // receive the value 1, and Light's 1/1/1 must get nothing.
        wait_until("motor on", () -> row_text(row("Motor")).equals("engine_green_small | on | Motor | heart_black"));
        assertEquals(1, server.count("OBJECT_DATA_REQUEST|1/2/1|1,"));
        assertEquals(0, server.count("OBJECT_DATA_REQUEST|1/1/1|1,"));
    }

    @Test
    public void all_off_and_all_on_request_shown_objects_below_type_0x10() throws Exception {
        start_logged_in();

        main.findViewById(R.id.button_all_off).performClick();
        // Wait for each button's effect before pressing the next, so the counts below see one
        // request per address and value.
        wait_until("light off", () -> row_text(row("Light")).startsWith("bulb_black_small_2 | off"));
        main.findViewById(R.id.button_all_on).performClick();
        wait_until("motor on", () -> row_text(row("Motor")).startsWith("engine_green_small | on"));

        assertEquals(1, server.count("OBJECT_DATA_REQUEST|1/1/1|0,"));
        assertEquals(1, server.count("OBJECT_DATA_REQUEST|1/1/1|1,"));
        assertEquals(1, server.count("OBJECT_DATA_REQUEST|1/2/1|0,"));
        assertEquals(1, server.count("OBJECT_DATA_REQUEST|1/2/1|1,"));
        // Rows at 1/3/1 and 1/4/1 must get no request from either button.
        assertFalse(server.requests.stream().anyMatch(r -> r.contains("1/3/1") || r.contains("1/4/1")));
    }

    @Test
    public void favourites_are_stored_read_back_and_can_be_shown_alone() throws Exception {
        // Set before start, so the first list already marks Motor as a favourite.
        prefs().edit().putBoolean("1/2/1_FAVORITE", true).commit();
        start_logged_in();
        assertEquals("heart_red", drawable_name(row("Motor").getChildAt(3)));
        assertEquals("heart_black", drawable_name(row("Light").getChildAt(3)));

        row("Light").getChildAt(3).performClick();
        // Idling the main looper lets the click's view and preference update run before checking.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("heart_red", drawable_name(row("Light").getChildAt(3)));
        assertTrue(prefs().getBoolean("1/1/1_FAVORITE", false));
        row("Light").getChildAt(3).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("heart_black", drawable_name(row("Light").getChildAt(3)));
        assertFalse(prefs().getBoolean("1/1/1_FAVORITE", true));

        // With only favourites shown, Light (unset again above) and Alarm hide while Motor stays.
        shadowOf(main).clickMenuItem(R.id.menu_only_favorites);
        wait_until("others hidden", () -> row("Light").getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row("Motor").getVisibility());
        assertEquals(View.GONE, row("Alarm").getVisibility());

        main.findViewById(R.id.button_all_on).performClick();
        wait_until("motor on", () -> row_text(row("Motor")).startsWith("engine_green_small | on"));
        // All on leaves the hidden Light alone: no value-1 request for 1/1/1.
        assertEquals(0, server.count("OBJECT_DATA_REQUEST|1/1/1|1,"));
    }
}
