/*
 * Holds one named enumeration value with its integer data and turns it into JSON with keys index,
 * name, data_len and data. data_len is written from value_len as given, not from the length of
 * value. jsonify() returns null if building the object fails.
 */
package com.lanvenor.gix_knx2;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class param_enumeration {

    static String LOG_PREFIX = "PARAM_ENUMERATION";
    public String name = "";
    public int index;
    public int value_len;
    public int [] value = new int[0];

    public JSONObject jsonify()
    {
        JSONObject local_json = new JSONObject();
        try {
            local_json.put( "index", this.index);
            local_json.put( "name", this.name);
            local_json.put( "data_len", this.value_len);
            JSONArray data_array = new JSONArray();
            for( int c = 0; c < value.length; c++ )
            {
                data_array.put( value[c]);
            }
            local_json.put("data", data_array);

        } catch( Exception in_ex)
        {
            Log.d( LOG_PREFIX, "Exception at JSONIFYING ["+ in_ex.getMessage() + "]");
            return null;
        }

        return local_json;
    }
}
