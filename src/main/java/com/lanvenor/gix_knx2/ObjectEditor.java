/*
 * Shows one KNX object's address and owning device and lets the user change its name and type, all
 * filled from the starting intent's extras. onCreate must run first, because it stores the object
 * index, owning device id and KNX id that the button handlers later send. save_object checks the
 * type, then sends a broadcast, sets an activity result and finishes. edit_owning_device only
 * broadcasts a request and leaves the editor open, and cancel_object finishes without a result.
 */
package com.lanvenor.gix_knx2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Edits an object's name and type. Save answers both callers: GIX_Receiver through an
 * OBJECT_EDITOR_UPDATE broadcast (by OBJECT_INDEX), MainActivity through RESULT_FIRST_USER (by KNX_ID).
 */
public class ObjectEditor extends AppCompatActivity {

    private String PREFIX = "OBJECT_EDITOR";
    /**
     * Read from the OBJECT_INDEX extra, with -1 when that extra is absent; save_object sends it
     * back under the key OBJ_INDEX.
     */
    int object_index;
    int owning_knx_id;
    String knx_id;
    EditText name_field;
    EditText type_field;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.object_editor);

        Intent intent = getIntent();
        // GIX_Receiver sends KNX_ID as an int, MainActivity.start_object_editor as a string.
        knx_id = "" + intent.getExtras().get("KNX_ID");
        object_index = intent.getIntExtra("OBJECT_INDEX", -1);
        // -1 when the extra is absent; edit_owning_device forwards the value unchanged.
        owning_knx_id = intent.getIntExtra("OWNING_KNX_ID", -1);

        ((TextView) findViewById(R.id.object_editor_knx_addr)).setText(intent.getStringExtra("KNX_ADDR"));
        ((TextView) findViewById(R.id.object_editor_owner)).setText(getString(R.string.owning_device) + ": "
                + intent.getStringExtra("OWNING_KNX_NAME") + " [" + intent.getStringExtra("OWNING_KNX_ADDR") + "]");

        name_field = findViewById(R.id.object_editor_name);
        type_field = findViewById(R.id.object_editor_type);
        name_field.setText(intent.getStringExtra("NAME"));
        // Shows the type as decimal text, 0 when OBJECT_TYPE is absent, so save_object can parse
        // it back.
        type_field.setText("" + intent.getIntExtra("OBJECT_TYPE", 0));
    }

    /**
     * A type that is not a decimal number shows a message and the screen stays.
     */
    public void save_object(View view) {
        int object_type;
        try {
            // trim accepts surrounding spaces, so " 16 " saves as 16; empty text or "x" throws and
            // goes to the catch.
            object_type = Integer.parseInt(type_field.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.object_type_not_a_number, Toast.LENGTH_LONG).show();
            // Returning before setResult and finish keeps the editor open with the user's input.
            return;
        }
        String name = name_field.getText().toString();

        Intent send_intent = new Intent();
        send_intent.setAction(getPackageName() + ".OBJECT_EDITOR_UPDATE");
        send_intent.putExtra("OBJ_INDEX", object_index);
        send_intent.putExtra("NAME", name);
        send_intent.putExtra("OBJECT_TYPE", object_type);
        // This broadcast goes out on every successful save, whichever screen started the editor,
        // before the result is set.
        sendBroadcast(send_intent);

        Intent result = new Intent();
        result.putExtra("KNX_ID", knx_id);
        // The result carries the type and KNX id as strings, unlike the broadcast's int extras;
        // type 0 becomes "0".
        result.putExtra("OBJECT_TYPE", "" + object_type);
        result.putExtra("NAME", name);
        // RESULT_FIRST_USER, which is 1, marks a save.
        setResult(RESULT_FIRST_USER, result);
        Log.d(PREFIX, "Saved Object: [" + name + "] Type: [" + object_type + "]");
        finish();
    }

    public void edit_owning_device(View view) {
        Intent send_intent = new Intent();
        send_intent.setAction(getPackageName() + ".EDIT_DEVICE");
        // The editor does not finish here, so unsaved edits stay in its fields.
        send_intent.putExtra("DEVICE_KNX_ID", owning_knx_id);
        sendBroadcast(send_intent);
    }

    public void cancel_object(View view) {
        // Finishing without setResult gives the caller RESULT_CANCELED and sends no broadcast.
        finish();
    }
}
