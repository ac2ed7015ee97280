package com.lanvenor.gix_knx2;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * Main screen. Owns the broadcast receiver and a background thread that runs the server connection
 * state machine once per second. Settings live in the private preferences "gix_knx_2".
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Used to tell results apart in onActivityResult; only RESULT_FIRST_USER carries data.
     */
    static int REQUEST_CODE_OBJECT = 1001;
    static int REQUEST_CODE_SETTINGS = 1000;
    private String PREFIX = "MAIN_THREAD";
    public boolean server_running;
    public int tick_counter = 0;
    private Thread comm_thread;
    public TableLayout main_status_table = null;
    boolean timer_busy = false;
    public GIX_Receiver gix_receiver = null;
    public IntentFilter filter;

    /**
     * Login Credentials
     */
    public int uid;
    public String pwd;
    public String server;
    public int port;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setTitle("GIX KNX V2.00");

        server_running = false;

        Log.d(PREFIX, "Starting APP...");

        // The receiver and its prefs must exist before load_credentials, which reads through
        // gix_receiver.mprefs. comm is built after that because its constructor takes the loaded
        // credentials.
        gix_receiver = new GIX_Receiver();
        gix_receiver.mprefs = getSharedPreferences("gix_knx_2", MODE_PRIVATE);

        // Load Credentials from storage
        load_credentials();

        /**
         * Check for user credentials, if not present present user Settings Editor and wait for user to enter credentials.
         */
        gix_receiver.server_state = "STATE_DISCONNECTED";

        // uid 0 is load_credentials' default, meaning nothing was saved. The state then stays
        // STATE_DISCONNECTED, which RunnerMethod's switch ignores, so nothing connects until
        // settings are saved.
        if(uid == 0)
        {
            // We assume a newly installed app, so we start the settings editor
            start_settings_editor();
        }
        else // At this point uid contains a user-id, so we connect...
            gix_receiver.server_state = "STATE_REQUEST_CONNECT";

        // comm is created even when uid is 0, because the settings result later writes into it.
        gix_receiver.comm = new gix_comm(server, port, uid, pwd);
        gix_receiver.comm.package_name = getPackageName();
        gix_receiver.comm.ctx = this;
        gix_receiver.comm.knx_object.ctx = this;

        init_filters();
        // RECEIVER_NOT_EXPORTED means only this app's broadcasts reach the receiver.
        ContextCompat.registerReceiver(this, gix_receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        Log.d(PREFIX, "MAIN-STATUS-TABLE CREATED!!!");

        /**
         * Create Thread for communications with GIX_KNX server
         */
        comm_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Do something long running here
                RunnerMethod();
            }
        });
        // Started last because RunnerMethod dereferences gix_receiver.comm at once. The loop ends
        // once this activity is destroyed, e.g. when it is recreated on rotation.
        comm_thread.start();

        Log.d("BROADCASTER", "Package-Name: [" + getPackageName() + "]");
    }

    @Override
    protected void onDestroy() {
        // The comm thread sees isDestroyed and ends its loop; a recreated activity registers anew.
        unregisterReceiver(gix_receiver);
        super.onDestroy();
    }

    /**
     * REQUEST_CONNECT leads, through CONNECTING, to LOGGED_IN or LOGIN_FAILURE. LOGIN_FAILURE and
     * DISCONNECTED have no case and idle until something sets REQUEST_CONNECT. In LOGGED_IN every
     * pass polls objects and devices, then sends requests and updates.
     */
    private void RunnerMethod() {
        // We are working in another thread (not in UI)
        Log.d("--------","This task is NOT running in UI!!!");

        while(!isDestroyed())
        {
            if(gix_receiver.server_state != "STATE_LOGGED_IN")
                Log.d(PREFIX,"Current Server-State: [" + gix_receiver.server_state + "]");

            switch(gix_receiver.server_state)
            {
                case "STATE_REQUEST_CONNECT":

                    // Reset connection variables and disconnect (if not already done)
                    gix_receiver.comm.disconnect_server();

                    // Disconnecting first drops any stale connection before a new attempt.
                    // Settings saved during the attempt set STATE_REQUEST_CONNECT again; that request
                    // is kept for the next pass instead of this attempt's result.
                    gix_receiver.server_state = "STATE_CONNECTING";
                    boolean connected = gix_receiver.comm.connect_server();
                    if(gix_receiver.server_state != "STATE_CONNECTING")
                        break;
                    if(!connected)
                        gix_receiver.server_state = "STATE_LOGIN_FAILURE";
                    else
                        gix_receiver.server_state = "STATE_LOGGED_IN";
                    break;

                case "STATE_LOGGED_IN":
                    // A failed object list schedules a reconnect, but the remaining requests of
                    // this pass still run.
                    if(!gix_receiver.comm.get_object_list())
                    {
                        Log.d(PREFIX,"Error getting object-status...we will re-connect");

                        gix_receiver.comm.disconnect_server();
                        gix_receiver.server_state = "STATE_REQUEST_CONNECT";
                    }

                    if(!gix_receiver.comm.get_device_list()) {
                        Log.d(PREFIX, "Device list request failed!");
                    }

                    if(!gix_receiver.comm.send_object_data_request()) {
                        Log.d(PREFIX, "Object data request failed!");
                    }

                    if(!gix_receiver.comm.send_object_updates())
                        Log.d(PREFIX, "Object updates failed!");

                    break;
            }

            // The one-second pause limits how often the server is polled. An interrupt is only
            // logged and the loop goes on.
            try{Thread.sleep(1000);}catch(Exception e)
            {
                Log.d(PREFIX,"Sleep-Exception catched???");
            }
        }
        gix_receiver.comm.disconnect_server();
    }

    /**
     * Every action GIX_Receiver handles must be listed here, or it never reaches the receiver.
     */
    public void init_filters()
    {
        filter = new IntentFilter();
        filter.addAction(getPackageName() + ".EDITOR_REQUEST");
        filter.addAction(getPackageName() + ".MAIN_TABLE_UPDATE");
        filter.addAction(getPackageName() + ".OBJECT_EDITOR_UPDATE");
        filter.addAction(getPackageName() + ".DISPLAY_GIX_TOAST");
        filter.addAction(getPackageName() + ".DISPLAY_GIX_DIALOG");
        filter.addAction(getPackageName() + ".SAVE_SETTINGS_VALUES");
        filter.addAction(getPackageName() + ".SAVE_FAVORITE");
        filter.addAction(getPackageName() + ".EDIT_DEVICE");
        filter.addAction(getPackageName() + ".GET_FAVORITE");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Defaults: uid 0 marks no saved credentials, pwd is empty and port is 20315. GIX_Receiver's
     * SAVE_SETTINGS_VALUES writes the same keys.
     */
    public void load_credentials()
    {
        uid = gix_receiver.mprefs.getInt("server_uid", 0);
        pwd = gix_receiver.mprefs.getString("server_pwd", "");
        server = gix_receiver.mprefs.getString("server_name", "knx-server.example");
        port = gix_receiver.mprefs.getInt("server_port", 20315);

        Log.d(PREFIX,"Loaded Credentials (UID: " + uid + ")");
    }

    /**
     * Each value is committed separately and synchronously.
     */
    public void save_credentials()
    {
        gix_receiver.mprefs.edit().putString("server_pwd", pwd).commit();
        gix_receiver.mprefs.edit().putString("server_name", server).commit();
        gix_receiver.mprefs.edit().putInt("server_uid", uid).commit();
        gix_receiver.mprefs.edit().putInt("server_port", port).commit();

        Log.d(PREFIX,"Saved Credentials (UID: " + uid + ")");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        int i;

        // action_settings = Settings
        // exit_app = Quit Application

        Log.d(PREFIX,"Selected ITEM-ID: [" + id + "]");

        if (id == R.id.action_settings) {
            // Show Settings Activity
            start_settings_editor();

            return true;
        }
        // System.exit also ends the comm thread, which would otherwise run on after finish().
        if (id == R.id.exit_app) {
            finish();
            System.exit(0);
        }
        if(id == R.id.menu_only_favorites)
        {

            // The checked state is toggled by hand, and the new value is copied to every object
            // now in the list.
            boolean new_value = true;
            if(item.isChecked())
            {
                item.setChecked(false);
                new_value = false;
            }
            else
                item.setChecked(true);

            for(i = 0; i < gix_receiver.comm.knx_object.obj.length; i++)
                gix_receiver.comm.knx_object.obj[i].show_only_favorite = new_value;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * UID and PORT are sent as strings; onActivityResult parses the returned ones with
     * Integer.parseInt.
     */
    public void start_settings_editor()
    {
        Intent intent = new Intent(MainActivity.this, Settings_New.class);
        intent.putExtra("UID", ""+uid);
        intent.putExtra("PWD", pwd);
        intent.putExtra("SERVER", server);
        intent.putExtra("CALL_MODE", "UI");
        intent.putExtra("PORT", ""+port);
        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
    }

    /**
     * KNX_ID goes out as a string here. The result path expects KNX_ID and OBJECT_TYPE back as
     * decimal strings.
     */
    public void start_object_editor(knx_obj my_knx_obj)
    {
        Intent intent = new Intent(MainActivity.this, ObjectEditor.class);
        intent.putExtra("KNX_ID", "" + my_knx_obj.knx_id);
        intent.putExtra("KNX_ADDR", my_knx_obj.knx_address);
        intent.putExtra("NAME", my_knx_obj.name);
        intent.putExtra("OBJECT_TYPE", my_knx_obj.object_type);
        startActivityForResult(intent, REQUEST_CODE_OBJECT);
        Log.d(PREFIX, "Object-Editor called for Object: [" + my_knx_obj.name + "]");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d(PREFIX, "Returned from Activity! Request-Code: [" + requestCode + "] Result-Code: [" + resultCode + "]");

        if(requestCode == REQUEST_CODE_OBJECT) {

            // RESULT_FIRST_USER means the editor saved changes; other codes are ignored.
            if (resultCode == RESULT_FIRST_USER) {

                int knx_id = Integer.parseInt(intent.getStringExtra("KNX_ID"));
                int obj_type = Integer.parseInt(intent.getStringExtra("OBJECT_TYPE"));
                String new_name = intent.getStringExtra("NAME");
                int i;

                for (i = 0; i < gix_receiver.comm.knx_object.obj.length; i++)
                    if (gix_receiver.comm.knx_object.obj[i].knx_id == knx_id)
                    {
                        Log.d(PREFIX,"KNX_ID: ["+knx_id+"] Stored ID: ["+gix_receiver.comm.knx_object.obj[i].knx_id+"]");
                        // Update object-name
                        if (new_name.compareTo(gix_receiver.comm.knx_object.obj[i].name) != 0 || obj_type != gix_receiver.comm.knx_object.obj[i].object_type)
                        {
                            Log.d(PREFIX, "We will update: [" + gix_receiver.comm.knx_object.obj[i].knx_address + "] KNX-Name: [" + gix_receiver.comm.knx_object.obj[i].name + "] --> [" + new_name + "]");
                            gix_receiver.comm.knx_object.obj[i].name = new_name;
                            gix_receiver.comm.knx_object.obj[i].object_type = obj_type;
                            gix_receiver.comm.knx_object.obj[i].new_object_name = new_name;
                            gix_receiver.comm.knx_object.obj[i].new_object_type = obj_type;
                            gix_receiver.comm.knx_object.obj[i].data_change_requested = true;
                        }
                    }

                Log.d(PREFIX, "Saving new Object-Values");
            }
        }

        if(requestCode == REQUEST_CODE_SETTINGS)
        {
            if (resultCode == RESULT_FIRST_USER) {

                // Fetch extras from the parent
                pwd = intent.getExtras().get("PWD").toString();
                // UID and PORT must come back as decimal strings, or parseInt throws
                // NumberFormatException.
                uid = Integer.parseInt(intent.getStringExtra("UID"));
                server = intent.getStringExtra("SERVER");
                port = Integer.parseInt(intent.getStringExtra("PORT"));

                Log.d(PREFIX,"Received Port: ["+port+"], UID: ["+uid+"]");

                // Save new credentials
                save_credentials();

                // Reconnect to new server-data
                gix_receiver.comm.server_name = server;
                gix_receiver.comm.server_port = port;
                gix_receiver.comm.server_password = pwd;
                gix_receiver.comm.server_user = uid;

                // Resetting the state and the try counter makes the comm thread reconnect with the
                // new data on its next pass.
                gix_receiver.server_state = "STATE_REQUEST_CONNECT";
                gix_receiver.comm.connect_tries = 0;
            }
        }
    }

    /**
     * Only visible objects with a type below 0x10 are set. Writing 0 to requested_data[0] needs an
     * array of at least one element; the flag marks the object for sending.
     */
    public void switch_all_off(View view) {

        Log.d(PREFIX, "Switching all to OFF!");

        for(int i = 0; i < gix_receiver.comm.knx_object.obj.length; i++)
            if(gix_receiver.comm.knx_object.obj[i].currently_visible)
            {
                // We command objects for smaller sub-object-types
                if(gix_receiver.comm.knx_object.obj[i].object_type < 0x10) {
                    gix_receiver.comm.knx_object.obj[i].requested_data[0] = 0;
                    gix_receiver.comm.knx_object.obj[i].data_update_requested = true;
                }
            }
    }

    /**
     * Same rule as switch_all_off, but writes 1.
     */
    public void switch_all_on(View view) {
        Log.d(PREFIX, "Switching all to ON!");
        for(int i = 0; i < gix_receiver.comm.knx_object.obj.length; i++)
            if(gix_receiver.comm.knx_object.obj[i].currently_visible)
            {
                // We command objects for smaller sub-object-types
                if(gix_receiver.comm.knx_object.obj[i].object_type < 0x10) {
                    gix_receiver.comm.knx_object.obj[i].requested_data[0] = 1;
                    gix_receiver.comm.knx_object.obj[i].data_update_requested = true;
                }
            }
    }
}
