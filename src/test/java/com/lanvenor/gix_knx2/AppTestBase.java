/*
 * Base class for Robolectric tests that run MainActivity against a StandIn server loaded with
 * BUILDING. A test creates the server, either directly or through start_logged_in, and then starts
 * the activity. The activity's connection reports back through broadcasts, so wait_until keeps
 * running the main looper until the expected result shows. table, row, row_text and drawable_name
 * read the status table back as strings that tests can compare. stop_server shuts the server down
 * after each test that created one.
 */
package com.lanvenor.gix_knx2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as a user with saved credentials would, against its own stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** User 7 / "secret"; objects of types 0, 1, 16 (alarm) and 255; device 11 with a changed
     * parameter version, device 12 with version 0, as new devices start in the app. */
    static final String BUILDING = """
            {"users": [{"uid": 7, "pwd": "secret"}],
             "object_version_low": 5, "object_version_high": 0,
             "obj": [
              {"knxaddr": "1/1/1", "name": "Light", "obj_type": 0, "data": [1], "requested_data": [1],
               "data_type": 1, "knx_id": 101, "owning_knx_id": 11, "owning_knx": "1.1.1"},
              {"knxaddr": "1/2/1", "name": "Motor", "obj_type": 1, "data": [0], "requested_data": [0],
               "data_type": 1, "knx_id": 102, "owning_knx_id": 11, "owning_knx": "1.1.1"},
              {"knxaddr": "1/3/1", "name": "Alarm", "obj_type": 16, "data": [0], "requested_data": [0],
               "data_type": 1, "knx_id": 103, "owning_knx_id": 12, "owning_knx": "1.1.2"},
              {"knxaddr": "1/4/1", "name": "Switch", "obj_type": 255, "data": [0], "requested_data": [0],
               "data_type": 1, "knx_id": 104, "owning_knx_id": 12, "owning_knx": "1.1.2"}],
             "dev": [
              {"knx_id": 11, "knx_addr": "1.1.1", "device_name": "Dimmer", "device_xml": "DIM-1",
               "param_version": 2, "xml_version": 4, "param": [
                {"name": "Mode", "id": 1, "type": 3, "data_len": 1, "data": [1], "enumeration": [
                  {"index": 0, "name": "Normal", "data_len": 1, "data": [0]},
                  {"index": 1, "name": "Inverted", "data_len": 1, "data": [1]}]},
                {"name": "Delay", "id": 2, "type": 1, "data_len": 2, "data": [0, 30]}]},
              {"knx_id": 12, "knx_addr": "1.1.2", "device_name": "Sensor", "device_xml": "SEN-1",
               "param_version": 0, "xml_version": 1, "param": []}]}
            """;

    /**
     * Null unless the test creates one; stop_server checks for that before stopping it.
     */
    StandIn server;
    /**
     * Kept so a test can recreate the same activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @After
    public void stop_server() {
        if (server != null) server.stop();
    }

    /**
     * Robolectric builds a fresh application for each test, so these preferences start empty every
     * time.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gix_knx_2", Context.MODE_PRIVATE);
    }

    /** Saves the credentials under the keys MainActivity.load_credentials reads. */
    static void save_credentials(String server, int port, int uid, String pwd) {
        // commit writes synchronously, unlike apply, so the values are stored before the activity
        // is built and reads them.
        prefs().edit().putString("server_name", server).putInt("server_port", port)
                .putInt("server_uid", uid).putString("server_pwd", pwd).commit();
    }

    /** Saves the credentials as Settings_New once did, then starts MainActivity. */
    MainActivity start_main(int port, int uid, String pwd) {
        save_credentials("localhost", port, uid, pwd);
        // setup drives create, start, resume and visible, so the activity's start-up code has run
        // when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return main = controller.get();
    }

    /** Starts the stand-in and MainActivity logged in to it, its table filled. */
    MainActivity start_logged_in() throws Exception {
        server = new StandIn(BUILDING);
        start_main(server.port, 7, "secret");
        // Four rows, one per object in BUILDING, show that login and the object list both went
        // through.
        wait_until("table filled", () -> table().getChildCount() == 4);
        return main;
    }

    /** Runs the main looper, which gets the comm thread's broadcasts, until the condition holds. */
    static void wait_until(String what, BooleanSupplier condition) {
        // A wall-clock deadline of 20 seconds, because the connection's thread runs in real time
        // while the looper is run by hand.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // idle runs every task queued on the main looper, including broadcasts posted from the
            // other thread, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // The pause gives the other thread time to work, so the condition is rechecked
                // about every 50 ms.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the test then fails through the call
                // below.
                break;
            }
        }
        fail("timed out waiting for: " + what);
    }

    TableLayout table() {
        return (TableLayout) main.findViewById(R.id.main_status_table);
    }

    TableRow row(String name) {
        for (int r = 0; r < table().getChildCount(); r++) {
            TableRow row = (TableRow) table().getChildAt(r);
            // Column 2 holds the object's name. contentEquals compares the CharSequence's text,
            // the first matching row is returned, and no match throws.
            if (name.contentEquals(((TextView) row.getChildAt(2)).getText())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    /** "symbol | on, off or none | name | heart", from the views that knx_obj.update_table_row builds. */
    static String row_text(TableRow row) {
        View control = row.getChildAt(1);
        // A row whose column 1 is not a Switch reads "none", as the Alarm row does.
        String sw = control instanceof Switch ? (((Switch) control).isChecked() ? "on" : "off") : "none";
        return drawable_name(row.getChildAt(0)) + " | " + sw + " | " + ((TextView) row.getChildAt(2)).getText()
                + " | " + drawable_name(row.getChildAt(3));
    }

    static String drawable_name(View image) {
        ImageView view = (ImageView) image;
        // An ImageView with no drawable is shown as "-".
        if (view.getDrawable() == null) return "-";
        // The name comes from the resource id Robolectric recorded when the drawable was loaded,
        // such as bulb_green_small_2.
        return view.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
