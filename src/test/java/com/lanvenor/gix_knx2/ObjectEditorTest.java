/*
 * Tests ObjectEditor through both of its callers after a login to StandIn. When the editor is
 * opened by tapping a row's name, the save reaches the server through the broadcast. When it is
 * opened by MainActivity.start_object_editor, the save returns as an activity result. A third test
 * follows the owning-device button through to edit_device. tap_name opens the editor as a user
 * would, and type_object fills in and saves it.
 */
package com.lanvenor.gix_knx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ObjectEditorTest extends AppTestBase {

    /** Taps an object's name, as a user opens its editor, once the devices are known. */
    Intent tap_name(String name) {
        // BUILDING has two devices; the tests then read the owning device's name and address from
        // the started intent.
        wait_until("devices", () -> main.gix_receiver.comm.dev.length == 2);
        // Column 2 is the name view that takes the tap.
        row(name).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static ObjectEditor type_object(Intent intent, String name, String type) {
        // setup runs onCreate, so the fields are filled from the intent before the new text
        // replaces them.
        ObjectEditor editor = Robolectric.buildActivity(ObjectEditor.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.object_editor_name)).setText(name);
        ((EditText) editor.findViewById(R.id.object_editor_type)).setText(type);
        // Presses save as a user would; the editor finishes only if the type parses.
        editor.findViewById(R.id.object_editor_save).performClick();
        return editor;
    }

    @Test
    public void name_tap_opens_the_editor_whose_save_reaches_the_server() throws Exception {
        start_logged_in();
        Intent intent = tap_name("Motor");
        assertEquals(ObjectEditor.class.getName(), intent.getComponent().getClassName());
        // Motor is the second object, index 1, and it is owned by device 11, the Dimmer.
        assertEquals(1, intent.getIntExtra("OBJECT_INDEX", -1));
        assertEquals(102, intent.getIntExtra("KNX_ID", -1));
        assertEquals("1/2/1", intent.getStringExtra("KNX_ADDR"));
        assertEquals("Dimmer", intent.getStringExtra("OWNING_KNX_NAME"));
        assertEquals("1.1.1", intent.getStringExtra("OWNING_KNX_ADDR"));
        assertEquals(11, intent.getIntExtra("OWNING_KNX_ID", -1));
        assertEquals(1, intent.getIntExtra("OBJECT_TYPE", -1));

        // Type "x" does not parse, so the editor stays open and shows a toast.
        ObjectEditor refused = type_object(intent, "Blind", "x");
        assertFalse(refused.isFinishing());
        assertEquals(main.getString(R.string.object_type_not_a_number), ShadowToast.getTextOfLatestToast());

        assertTrue(type_object(intent, "Blind", "0").isFinishing());
        // The server receives the address, the new type and the name, joined by "|".
        wait_until("update sent", () -> server.count("OBJECT_UPDATE|1/2/1|0|Blind") == 1);
        // Type 0 with data 0 now shows a black bulb and an unchecked switch in row 1.
        wait_until("new type shown", () -> row_text((TableRow) table().getChildAt(1))
                .equals("bulb_black_small_2 | off | Blind | heart_black"));
    }

    @Test
    public void start_object_editor_result_flags_the_object_for_the_server() throws Exception {
        start_logged_in();
        // obj[0] is Light; this path passes KNX_ID as the string "101".
        main.start_object_editor(main.gix_receiver.comm.knx_object.obj[0]);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("101", intent.getStringExtra("KNX_ID"));

        ObjectEditor editor = type_object(intent, "Ceiling", "0");
        // Robolectric does not deliver the result by itself, so the test hands it to MainActivity.
        shadowOf(main).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        wait_until("update sent", () -> server.count("OBJECT_UPDATE|1/1/1|0|Ceiling") == 1);
        // Light keeps type 0 and data 1, so only the name changes.
        wait_until("row renamed", () -> row_text((TableRow) table().getChildAt(0))
                .equals("bulb_green_small_2 | on | Ceiling | heart_black"));
    }

    @Test
    public void owning_device_button_shows_the_device_and_its_parameters() throws Exception {
        start_logged_in();
        ObjectEditor editor = Robolectric.buildActivity(ObjectEditor.class, tap_name("Light")).setup().get();
        // Clicking the device button leads to an activity started with DEVICE_ID 11.
        editor.findViewById(R.id.object_editor_device).performClick();
        // idle delivers the broadcast, and handling it starts the device screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(11, intent.getIntExtra("DEVICE_ID", -1));

        edit_device device = Robolectric.buildActivity(edit_device.class, intent).setup().get();
        String text = ((TextView) device.findViewById(R.id.edit_device_info)).getText().toString();
        assertTrue(text, text.startsWith("Dimmer @ 1.1.1\n"));
        // Mode's data [1] matches the Inverted enumeration; Delay is a NUMBER, so its data is
        // shown joined by a comma.
        assertTrue(text, text.contains("Mode (ENUMERATION): Inverted\n"));
        assertTrue(text, text.contains("Delay (NUMBER): 0,30\n"));
    }
}
