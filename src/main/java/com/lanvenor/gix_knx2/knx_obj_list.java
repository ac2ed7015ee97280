/*
 * Keeps every known KNX object in a growable array and feeds it from JSON status messages.
 * update_obj_info() finds the object by knxaddr, or appends a new one and asks for its stored
 * favorite flag by broadcast. It then refreshes the name, type and values. update_main_table()
 * draws each object in array order into the main status table.
 */
package com.lanvenor.gix_knx2;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.TableLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class knx_obj_list {
    static String LOG_PREFIX = "KNX_OBJ_LIST";

    Context ctx;
    knx_obj[] obj;
    /**
     * True while a message is being parsed; cleared on both the success and the failure return.
     */
    boolean array_busy;

    public TableLayout main_status_table = null;

    public knx_obj_list()
    {
        obj = new knx_obj[0];
        array_busy = false;
    }

    /**
     * Expects keys data, requested_data, knxaddr, name and obj_type, plus data_type, knx_id,
     * owning_knx_id and owning_knx for new objects; returns false if parsing fails.
     */
    public boolean update_obj_info( String in_message)
    {
        array_busy = true;


        try {
            JSONObject json_in = new JSONObject( in_message);
            JSONArray data_array = json_in.getJSONArray("data");
            JSONArray requested_data_array = json_in.getJSONArray( "requested_data");

            String knx_address = json_in.getString( "knxaddr");
            int obj_index = 0;

            // Linear search by address; obj_index equals obj.length when none matches.
            while( obj_index < obj.length && knx_address.compareTo( obj[obj_index].knx_address) != 0)
            {
                obj_index ++;
            }

            if( obj_index != obj.length)
            {

                int data_size = data_array.length();
                int [] data = new int[data_size];
                for( int c = 0; c < data_size; c++)
                {
                    data[c] = data_array.getInt( c);
                }
                // Known objects first get the values alone, with requested left null.
                obj[obj_index].update_data( data, null);

            } else {
                try {
                    Log.d( LOG_PREFIX, "Adding new Object: ["+knx_address + "]");
                    // Grows the array by one, copying the existing references and appending the
                    // new object at the end.
                    knx_obj[] new_obj = new knx_obj[obj.length + 1];
                    int c = 0;
                    for( ; c < obj.length; c++)
                    {
                        new_obj[c] = obj[c];
                    }

                    new_obj[c] = new knx_obj();
                    new_obj[c].ctx = ctx;
                    new_obj[c].data_len = data_array.length();
                    new_obj[c].knx_address = knx_address;
                    new_obj[c].data_type = json_in.getInt( "data_type");
                    new_obj[c].object_type = json_in.getInt( "obj_type");
                    new_obj[c].knx_id = json_in.getInt( "knx_id");
                    new_obj[c].owning_knx_id = json_in.getInt( "owning_knx_id");
                    new_obj[c].owning_knx_address = json_in.getString( "owning_knx");
                    this.obj = new_obj;


                    // Asks for the saved favorite state of the new knx_id through a GET_FAVORITE
                    // broadcast.
                    Intent favorite_intent = new Intent();
                    favorite_intent.putExtra("OBJ_KNX_ID", this.obj[c].knx_id);
                    favorite_intent.setAction(ctx.getPackageName() + ".GET_FAVORITE");
                    ctx.sendBroadcast( favorite_intent);
                } catch( Exception in_ex)
                {
                    Log.d( LOG_PREFIX, "UPDATE_EXCEPTION ("+in_ex.getMessage()+")");
                }

            }

            // After an append, obj_index (the old length) now points at the new last entry.
            obj[obj_index].name = json_in.getString("name");
            obj[obj_index].object_type = json_in.getInt("obj_type");

            try {
                int data_size = data_array.length();
                int [] data = new int[data_size];
                int[] requested_data = new int[data_array.length()];

                // A requested_data array shorter than data makes getInt throw; the inner catch
                // logs it and skips this update.
                for( int c = 0; c < data_size; c++)
                {
                    data[c] = data_array.getInt( c);
                    requested_data[c] = requested_data_array.getInt( c);
                }
                obj[obj_index].update_data( data, requested_data);
            } catch( Exception in_ex)
            {
                Log.d( LOG_PREFIX, "Exception at update_index"+ in_ex.getMessage());
            }

        } catch( Exception in_ex)
        {
            Log.d( LOG_PREFIX, "Error parsing JSON! (" + in_ex.getStackTrace().toString() + "/" + in_ex.getMessage() +")");
            array_busy = false;
            return false;
        }

        array_busy = false;
        return true;
    }

    /**
     * Looks up the table view only once, then refreshes every object's row in order.
     */
    public void update_main_table( AppCompatActivity in_super_ctx)
    {
        if( main_status_table == null)main_status_table = in_super_ctx.findViewById( R.id.main_status_table);

        if( main_status_table != null)
        {
            for( int c = 0; c < obj.length; c++)
            {
                obj[c].update_table_row( in_super_ctx, main_status_table);
            }

        }

    }
}
