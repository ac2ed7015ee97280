package com.lanvenor.gix_knx2;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One parameter of a KNX device, as knx_dev.update_params fills it from the server's DEVICE_PARAMS
 * reply. jsonify writes the same keys back, so its output feeds update_params unchanged.
 */
public class dev_param {

    static String LOG_PREFIX = "DEV_PARAM";
    public int id;
    public param_type type = param_type.UNKNOWN;
    public String name = "";
    public int datalen;
    public int [] data = new int[0];
    public param_enumeration [] enumeration = new param_enumeration[0];

    /**
     * Replaces the enumerations with the entries of in_list (index, name, data_len, data). Values
     * are sized by data_len like the parameter's data, so shorter data leaves zeros. An entry that
     * can't be read throws, so knx_dev.update_params fails and the device is fetched again.
     */
    public void set_enumeration( JSONArray in_list) throws JSONException
    {
        param_enumeration[] new_enumeration = new param_enumeration[in_list.length()];
        for( int n = 0; n < in_list.length(); n++)
        {
            JSONObject enum_obj = in_list.getJSONObject( n);
            new_enumeration[n] = new param_enumeration();
            new_enumeration[n].index = enum_obj.getInt( "index");
            new_enumeration[n].name = enum_obj.getString( "name");
            new_enumeration[n].value_len = enum_obj.getInt( "data_len");
            new_enumeration[n].value = new int[new_enumeration[n].value_len];
            JSONArray data_array = enum_obj.getJSONArray( "data");
            for( int c = 0; c < data_array.length(); c++)
            {
                new_enumeration[n].value[c] = data_array.getInt( c);
            }
        }
        enumeration = new_enumeration;
    }

    /**
     * Writes name, id, type code, data_len and data, and for an ENUMERATION its enumerations.
     * Returns null if any put fails.
     */
    public JSONObject jsonify()
    {
        JSONObject local_json = new JSONObject();
        try {
            local_json.put( "name", this.name);
            local_json.put( "id", this.id);
            local_json.put( "type", this.type.get_int_value());
            local_json.put( "data_len", this.datalen);
            JSONArray data_array = new JSONArray();
            for( int c = 0; c < data.length; c++)
            {
                data_array.put( data[c]);
            }
            local_json.put( "data", data_array);

            if( this.type == param_type.ENUMERATION)
            {
                JSONArray enum_array = new JSONArray();
                for( int c = 0; c < enumeration.length; c++)
                {
                    enum_array.put( enumeration[c].jsonify());
                }
                local_json.put( "enumeration", enum_array);
            }
        } catch( Exception in_ex)
        {
            Log.d( LOG_PREFIX, "Exception at JSONIFYING ["+ in_ex.getMessage() + "]");
            return null;
        }
        return local_json;
    }
}
