/*
 * Lets the user edit connection credentials, prefilled from the UID, PWD, SERVER and PORT string
 * extras. onCreate records CALL_MODE, which save_settings later uses to choose the output. In one
 * mode the parsed values leave as a broadcast with int uid and port. In the other they leave as an
 * activity result with all four values as strings. Any CALL_MODE other than GIX_RECEIVER,
 * including a missing one, takes the result path.
 */
package com.lanvenor.gix_knx2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings editor for user id, password, server and port. In CALL_MODE "UI" MainActivity waits
 * for the result; in "GIX_RECEIVER" nobody does, so the values go to GIX_Receiver as a
 * SAVE_SETTINGS_VALUES broadcast instead.
 */
public class Settings_New extends AppCompatActivity {

    private String PREFIX = "SETTINGS_NEW";
    /**
     * Null when the CALL_MODE extra is missing. save_settings calls equals on the literal, so null
     * needs no separate check.
     */
    String call_mode;
    EditText uid_field;
    EditText pwd_field;
    EditText server_field;
    EditText port_field;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_new);

        uid_field = findViewById(R.id.settings_uid);
        pwd_field = findViewById(R.id.settings_pwd);
        server_field = findViewById(R.id.settings_server);
        port_field = findViewById(R.id.settings_port);

        Intent intent = getIntent();
        call_mode = intent.getStringExtra("CALL_MODE");
        uid_field.setText(intent.getStringExtra("UID"));
        pwd_field.setText(intent.getStringExtra("PWD"));
        server_field.setText(intent.getStringExtra("SERVER"));
        port_field.setText(intent.getStringExtra("PORT"));
        Log.d(PREFIX, "Settings-Editor called in Mode: [" + call_mode + "]");
    }

    /**
     * User id and port must be decimal numbers, since MainActivity parses them with
     * Integer.parseInt; otherwise a message shows and the screen stays.
     */
    public void save_settings(View view) {
        int uid;
        int port;
        try {
            uid = Integer.parseInt(uid_field.getText().toString().trim());
            // Both fields are parsed before anything is sent, so one bad value, such as port
            // "abc", blocks saving all four. Numbers outside the int range, such as "99999999999",
            // also throw NumberFormatException.
            port = Integer.parseInt(port_field.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.not_a_number, Toast.LENGTH_LONG).show();
            return;
        }
        // The password is not trimmed, so surrounding spaces stay part of it; the server name is
        // trimmed.
        String pwd = pwd_field.getText().toString();
        String server = server_field.getText().toString().trim();

        // Only the exact text "GIX_RECEIVER" takes the broadcast path; "UI" or null goes to the
        // result branch.
        if ("GIX_RECEIVER".equals(call_mode)) {
            Intent send_intent = new Intent();
            send_intent.setAction(getPackageName() + ".SAVE_SETTINGS_VALUES");
            send_intent.putExtra("UID", uid);
            send_intent.putExtra("PWD", pwd);
            send_intent.putExtra("SERVER", server);
            send_intent.putExtra("PORT", port);
            // No setResult on this path, so the activity ends with the default cancelled result.
            sendBroadcast(send_intent);
        } else {
            Intent result = new Intent();
            // Numbers are written back as normalized text, so an input of " 7 " returns as "7".
            result.putExtra("UID", "" + uid);
            result.putExtra("PWD", pwd);
            result.putExtra("SERVER", server);
            result.putExtra("PORT", "" + port);
            setResult(RESULT_FIRST_USER, result);
        }
        // Only the user id is logged, never the password.
        Log.d(PREFIX, "Saved Settings (UID: " + uid + ")");
        finish();
    }

    public void cancel_settings(View view) {
        // Finishing without a result or a broadcast leaves the stored settings unchanged.
        finish();
    }
}
