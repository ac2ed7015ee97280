/*
 * Dispatches the app's package-prefixed broadcast actions against shared state that MainActivity
 * assigns before it registers the receiver: the gix_comm instance with its object and device
 * arrays, the preferences store, and the server_state string. Actions either edit that state
 * (favorites, object name and type, connection settings), show a toast or dialog, or open an
 * editor activity with extras copied from the matched object or device. Each action is tested by
 * its own if, and several branches return at once. A settings save reaches MainActivity's comm
 * thread by setting server_state, which that thread polls on every pass.
 */
package com.lanvenor.gix_knx2;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class GIX_Receiver extends BroadcastReceiver {

    /**
     * Assigned by MainActivity before registration; the favorite, editor, table, settings and
     * dialog branches read its object and device arrays or credentials.
     */
    public gix_comm comm;
    /**
     * Holds favorites under knx_address + "_FAVORITE" and the connection settings under the same
     * server_* keys that MainActivity.load_credentials reads.
     */
    public SharedPreferences mprefs;
    IntentFilter filter;
    public int the_oasch = 0;
    /**
     * MainActivity's RunnerMethod switches on this string each pass, so writing
     * STATE_REQUEST_CONNECT here makes it disconnect and attempt a new connection.
     */
    public String server_state;

    static String PREFIX = "GIX_RECEIVER";

    @Override
    public void onReceive(Context context, Intent received) {

        // Every action except MAIN_TABLE_UPDATE is logged on arrival.
        if(received.getAction().compareTo(context.getPackageName()+".MAIN_TABLE_UPDATE") != 0)
            Log.d(PREFIX, "Requested Action: [" + received.getAction() + "]");

        // A missing OBJ_KNX_ID defaults to -1 and is skipped; otherwise every object with that
        // knx_id is written, keyed by its KNX address, and commit() stores it synchronously.
        if (received.getAction().compareTo(context.getPackageName() + ".SAVE_FAVORITE") == 0) {
            int OBJ_KNX_ID = received.getIntExtra("OBJ_KNX_ID", -1);
            boolean favorite = received.getBooleanExtra("IS_FAVORITE", false);
            Log.d(PREFIX, "SAVING FAVORITE VALUE [" + favorite + "] FOR KNX_ID: [" + OBJ_KNX_ID + "]");
            if(OBJ_KNX_ID > -1)
            {
                for(int i = 0; i < comm.knx_object.obj.length; i++)
                {
                    if (comm.knx_object.obj[i].knx_id == OBJ_KNX_ID)
                        mprefs.edit().putBoolean(comm.knx_object.obj[i].knx_address + "_FAVORITE", favorite).commit();
                }
            }
        }

        // Copies the stored flag back into is_favorite, defaulting to false for an address never
        // saved; there is no return, so later branches are still tested.
        if (received.getAction().compareTo(context.getPackageName() + ".GET_FAVORITE") == 0) {
            int OBJ_KNX_ID = received.getIntExtra("OBJ_KNX_ID", -1);
            if(OBJ_KNX_ID > -1)
            {
                for(int i = 0; i < comm.knx_object.obj.length; i++)
                {
                    if (comm.knx_object.obj[i].knx_id == OBJ_KNX_ID)
                        comm.knx_object.obj[i].is_favorite = mprefs.getBoolean(comm.knx_object.obj[i].knx_address + "_FAVORITE", false);
                }
            }
        }

        // Inflates the gix_toast layout into a long, vertically centred toast; SUBACTION is read
        // only for the log line.
        if (received.getAction().compareTo(context.getPackageName()+".DISPLAY_GIX_TOAST") == 0) {

            int subaction = received.getIntExtra("SUBACTION", -1);
            String disptext = received.getStringExtra("TEXT");

            Log.d(PREFIX, "Requested Toast-Action: [" + subaction + "], Display-text: [" + disptext + "]");

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.gix_toast, null);
            TextView text = view.findViewById(R.id.gix_toast_text);
            text.setText(disptext);
            text.setTextColor(Color.BLACK);

            Toast toast = new Toast(context);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(view);
            toast.show();

            return;
        }
        // The click listener captures SUBACTION: value 1 opens Settings_New prefilled from comm's
        // current credentials, with UID and PORT passed as strings; any other value only closes
        // the dialog.
        if (received.getAction().compareTo(context.getPackageName()+".DISPLAY_GIX_DIALOG") == 0) {
            int subaction = received.getIntExtra("SUBACTION", -1);
            String disptext = received.getStringExtra("TEXT");
            String dialogTitle = received.getStringExtra("TITLE");


            final Dialog dialog = new Dialog(context);
            dialog.setTitle(dialogTitle);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.gix_dialog_ok, null);
            TextView dialog_text = view.findViewById(R.id.gix_dialog_ok_info);

            Button dialog_ok = view.findViewById(R.id.gix_dialog_ok_ok);
            dialog_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view1) {
                    Log.d(PREFIX, "OK Button pressed! [" + subaction + "]");
                    dialog.cancel();

                    if(subaction == 1)
                    {
                        Intent intent = new Intent(context, Settings_New.class);
                        intent.putExtra("UID", "" + comm.server_user);
                        intent.putExtra("PWD", comm.server_password);
                        intent.putExtra("SERVER", comm.server_name);
                        intent.putExtra("PORT", "" + comm.server_port);
                        intent.putExtra("CALL_MODE", "GIX_RECEIVER");

                        // The activity is started from the application context rather than an
                        // activity, which requires FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.getApplicationContext().startActivity(intent);
                    }
                }
            });

            dialog_text.setText(disptext);
            dialog.setContentView(view);
            dialog.show();
        }

        if (received.getAction().compareTo(context.getPackageName()+".OBJECT_EDITOR_UPDATE") == 0) {
            // Fetch extras from the broadcast
            int OBJ_INDEX = received.getIntExtra("OBJ_INDEX", -1);
            String Name = received.getStringExtra("NAME");
            int OBJ_type = received.getIntExtra("OBJECT_TYPE", -1);
            Log.d(PREFIX, "New Object-Type: [" + OBJ_type + "] Name: [" + Name + "] Index: [" + OBJ_INDEX + "]");
            // OBJ_INDEX is a raw array position, so it is bounds-checked; for example -1 from a
            // missing extra is rejected.
            if (OBJ_INDEX < 0 || OBJ_INDEX >= comm.knx_object.obj.length)
            {
                Log.d(PREFIX, "OBJECT_EDITOR_UPDATE for invalid Index [" + OBJ_INDEX + "]");
                return;
            }
            // Sets both the current and new_ fields plus data_change_requested, the same updates
            // MainActivity.onActivityResult makes for a saved object-editor result.
            comm.knx_object.obj[OBJ_INDEX].name = Name;
            comm.knx_object.obj[OBJ_INDEX].object_type = OBJ_type;
            comm.knx_object.obj[OBJ_INDEX].new_object_name = Name;
            comm.knx_object.obj[OBJ_INDEX].new_object_type = OBJ_type;
            comm.knx_object.obj[OBJ_INDEX].data_change_requested = true;
            return;

        }
        if (received.getAction().compareTo(context.getPackageName()+".MAIN_TABLE_UPDATE") == 0) {

            // The table lives in MainActivity, which onCreate sets as comm.ctx; the context handed
            // to the receiver may be the activity's base context instead.
            comm.knx_object.update_main_table((AppCompatActivity) comm.ctx);
        }

        // Takes a knx_id rather than an index and searches for its array position; the break makes
        // the first match win.
        if (received.getAction().compareTo(context.getPackageName()+".EDITOR_REQUEST") == 0) {

            int OBJ_KNX_ID = received.getIntExtra("OBJ_KNX_ID", -1);

            // Find index for KNX_ID
            int index;
            for( index = 0; index < comm.knx_object.obj.length; index++)
                if(OBJ_KNX_ID == comm.knx_object.obj[index].knx_id)
                    break;

            // index equals length only when no object has the id; for example, with 5 objects and
            // no match the loop ends with index 5.
            if(index == comm.knx_object.obj.length)
            {
                Log.d("Received Broadcast","EDITOR_REQUEST for invalid Object ["+OBJ_KNX_ID+"]");
                return;
            }

            Log.d("Received Broadcast", "Action: [" + received.getAction() + "] Current Objects: [" + comm.knx_object.obj.length + "] Requested Index: [" + index + "]");

            // Show Object-Editor Activity
            Intent intent = new Intent(context, ObjectEditor.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("OBJECT_INDEX", index);
            intent.putExtra("KNX_ID", comm.knx_object.obj[index].knx_id);
            intent.putExtra("KNX_ADDR", comm.knx_object.obj[index].knx_address);

            intent.putExtra("OWNING_KNX_ADDR", comm.knx_object.obj[index].owning_knx_address);
            String owningDeviceName = "";
            // There is no break, so if several devices share the owner id the last one's name is
            // sent; with no match the name stays empty.
            for(int i = 0; i < comm.dev.length; i++)
                if(comm.knx_object.obj[index].owning_knx_id == comm.dev[i].knx_id)
                    owningDeviceName = comm.dev[i].name;

            intent.putExtra("OWNING_KNX_NAME", owningDeviceName);
            intent.putExtra("OWNING_KNX_ID", comm.knx_object.obj[index].owning_knx_id);

            intent.putExtra("NAME", comm.knx_object.obj[index].name);
            intent.putExtra("OBJECT_TYPE", comm.knx_object.obj[index].object_type);

            context.getApplicationContext().startActivity(intent);

            Log.d(PREFIX, "Object-Editor called for Object: [" + comm.knx_object.obj[index].name + "]");
            return;

        }
        // The first device with the requested id supplies both JSON extras; if none matches, the
        // editor is still started with only DEVICE_ID.
        if (received.getAction().compareTo(context.getPackageName()+".EDIT_DEVICE") == 0)
        {
            Intent intent = new Intent(context, edit_device.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int DEVICE_KNX_ID = received.getIntExtra("DEVICE_KNX_ID", -1);
            intent.putExtra("DEVICE_ID", DEVICE_KNX_ID);


            // put json of selected device to intent...
            for(int i = 0; i < comm.dev.length; i++)
                if(comm.dev[i].knx_id == DEVICE_KNX_ID)
                {
                    intent.putExtra("DEVICE_BASICS_JSON", comm.dev[i].jsonify_basics().toString());
                    intent.putExtra("DEVICE_JSON", comm.dev[i].jsonify().toString());
                    break;
                }

            context.getApplicationContext().startActivity(intent);

            return;
        }

        if (received.getAction().compareTo(context.getPackageName()+".SAVE_SETTINGS_VALUES") == 0) {

            // Fetch extras from the broadcast
            comm.server_name = received.getStringExtra("SERVER");
            // Missing extras fall back to UID 0 and port 20315, the same port default that
            // load_credentials uses.
            comm.server_user = received.getIntExtra("UID", 0);

            comm.server_port = received.getIntExtra("PORT", 20315);
            comm.server_password = received.getStringExtra("PWD");

            // These are the keys load_credentials reads on startup, so the new values survive a
            // restart.
            mprefs.edit().putString("server_pwd", comm.server_password).commit();
            mprefs.edit().putString("server_name", comm.server_name).commit();
            mprefs.edit().putInt("server_port", comm.server_port).commit();
            mprefs.edit().putInt("server_uid", comm.server_user).commit();
            Log.d(PREFIX, "SAVED new Connection-Settings!");

            // Restarts connect_tries and requests a reconnect with the new values; if an attempt
            // is running, RunnerMethod sees the changed state when connect_server returns and
            // reconnects on its next pass.
            comm.connect_tries = 0;
            server_state = "STATE_REQUEST_CONNECT";
        }
    }
}
