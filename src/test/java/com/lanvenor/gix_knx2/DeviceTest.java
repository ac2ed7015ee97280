/*
 * Checks device parameter handling. It tests which devices' parameters the client fetches from
 * StandIn after login, that knx_dev.jsonify output round-trips through update_params, and how
 * update_params merges a partial list into existing parameters. It also checks that edit_device
 * reports an unknown device id.
 */
package com.lanvenor.gix_knx2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DeviceTest extends AppTestBase {

    @Test
    public void parameters_are_fetched_once_for_a_changed_version_only() throws Exception {
        start_logged_in();
        // The counts below are read only after at least three version requests, so a repeated
        // parameter fetch would already show in them.
        wait_until("three device lists", () -> server.count("DEVICE_VERSION") >= 3);

        // Exactly one fetch for device 11 and none for device 12 follow from the param_version
        // values each has in BUILDING.
        assertEquals(1, server.count("DEVICE_PARAMS 11"));
        assertEquals(0, server.count("DEVICE_PARAMS 12"));
        // dev[0] is expected to be device 11, the first entry in BUILDING's dev list.
        knx_dev dimmer = main.gix_receiver.comm.dev[0];
        assertEquals(2, dimmer.param_version);
        assertEquals(param_type.ENUMERATION, dimmer.param[0].type);
        assertEquals("Inverted", dimmer.param[0].enumeration[1].name);
        // Delay keeps both values in order: data_len 2 with data [0, 30].
        assertArrayEquals(new int[]{0, 30}, dimmer.param[1].data);
    }

    @Test
    public void jsonify_feeds_update_params_unchanged() throws Exception {
        knx_dev dev = new knx_dev();
        // Parses device 11's JSON directly, with no server involved.
        assertTrue(dev.update_params(new JSONObject(BUILDING).getJSONArray("dev").getJSONObject(0)));

        knx_dev copy = new knx_dev();
        assertTrue(copy.update_params(dev.jsonify()));
        // Identical JSON text on both sides means no field was lost or changed on the way through.
        assertEquals(dev.jsonify().toString(), copy.jsonify().toString());
        assertEquals(2, copy.param.length);
        assertEquals(1, copy.param[0].enumeration[1].index);
        assertArrayEquals(new int[]{1}, copy.param[0].enumeration[1].value);
    }

    @Test
    public void update_params_merges_by_id_maps_unknown_types_and_pads_data() throws Exception {
        knx_dev dev = new knx_dev();
        dev.update_params(new JSONObject("{\"param\":[{\"name\":\"A\",\"id\":1,\"type\":0,\"data_len\":1,\"data\":[65]},"
                + "{\"name\":\"B\",\"id\":2,\"type\":1,\"data_len\":1,\"data\":[2]}]}"));
        // The second list has only id 2. It replaces B and keeps A, maps the unknown type code 9
        // to UNKNOWN, and pads data [7] to data_len 3 as [7, 0, 0].
        assertTrue(dev.update_params(new JSONObject("{\"param\":[{\"name\":\"B2\",\"id\":2,\"type\":9,\"data_len\":3,\"data\":[7]}]}")));

        assertEquals(2, dev.param.length);
        assertEquals("A", dev.param[0].name);
        assertEquals("B2", dev.param[1].name);
        assertEquals(param_type.UNKNOWN, dev.param[1].type);
        assertArrayEquals(new int[]{7, 0, 0}, dev.param[1].data);
    }

    @Test
    public void an_unknown_device_id_shows_the_unknown_device_message() {
        // No credentials are saved, so only the handling of the EDIT_DEVICE broadcast for id 99 is
        // exercised.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.sendBroadcast(new Intent(main.getPackageName() + ".EDIT_DEVICE").putExtra("DEVICE_KNX_ID", 99));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        // The started intent carries DEVICE_ID 99 but no device JSON, so parsing fails and the
        // screen shows the unknown-device text with the id.
        edit_device device = Robolectric.buildActivity(edit_device.class, intent).setup().get();
        assertEquals(main.getString(R.string.device_unknown) + " [99]",
                ((TextView) device.findViewById(R.id.edit_device_info)).getText().toString());
    }
}
