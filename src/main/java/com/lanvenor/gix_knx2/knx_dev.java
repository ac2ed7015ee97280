/*
 * Holds one device's identity fields and its parameter list, and converts both to and from JSON.
 * update_basics reads the same keys that jsonify_basics writes, so the output of one can be read
 * back by the other. update_params merges a server parameter list into param by id, and jsonify
 * writes param back out under "param". The conversion methods log and return null or false when an
 * org.json call throws.
 */
package com.lanvenor.gix_knx2;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class knx_dev {
    public int param_version=0;
    public String knx_addr="";
    public int knx_id=0;
    public String name="";

    public int software_version=0;
    public int xml_version=0;
    public int software_id=0;
    public int manufacturer_id=0;
    public String software_xml="";

    public static String LOG_PREFIX="KNX_DEV";

    /**
     * Kept in order of first appearance; update_params adds entries or overwrites them by id and
     * never removes any.
     */
    public dev_param[] param=new dev_param[0];

    public JSONObject jsonify_basics(){
        //everything but parameters...
        JSONObject dev_basics=new JSONObject();
        //also the ID!
        try {
            dev_basics.put("knx_addr", knx_addr);
            dev_basics.put("param_version", param_version);
            dev_basics.put("name", name);
            dev_basics.put("software_version", software_version);
            dev_basics.put("xml_version", xml_version);
            dev_basics.put("software_id", software_id);
            dev_basics.put("manufacturer_id", manufacturer_id);
            dev_basics.put("software_xml", software_xml);
            dev_basics.put("knx_id", knx_id);
        }catch (Exception e){
            Log.d(LOG_PREFIX,"Exception at JSONIFYING Basics ["+e.getMessage()+"]");
            return null;
        }
        return dev_basics;
    }

    /**
     * Fields are assigned one by one, so a missing key returns false but leaves the fields read
     * before it already changed.
     */
    public boolean update_basics(JSONObject o){
        //update from JSONObject parameter...
        try{
            knx_addr=o.getString("knx_addr");
            param_version=o.getInt("param_version");
            name=o.getString("name");
            software_version=o.getInt("software_version");
            xml_version=o.getInt("xml_version");
            software_id=o.getInt("software_id");
            manufacturer_id=o.getInt("manufacturer_id");
            software_xml=o.getString("software_xml");
            knx_id=o.getInt("knx_id");
        }catch(Exception e){
            Log.d(LOG_PREFIX,"UPDATE_BASISCS JSON-EXCEPTION: ["+e.getMessage()+"]");
            return false;
        }
        return true;
    }

    /**
     * Merges each entry of "param" into param by id. For example, with stored ids {3, 5}, an entry
     * with id 5 overwrites index 1, while id 8 grows the array to three entries and fills index 2.
     */
    public boolean update_params(JSONObject o){
        int i,m;

        //parse all parameters in "param"
        try{

            JSONArray param_list=o.getJSONArray("param");
            Log.d(LOG_PREFIX,"Received ["+param_list.length()+"] Parameters.");
            for(int n=0;n<param_list.length();n++){
                JSONObject param_obj=param_list.getJSONObject(n);
                String tname=param_obj.getString("name");
                int tid=param_obj.getInt("id");
                int type=param_obj.getInt("type");
                int data_len=param_obj.getInt("data_len");
                Log.d(LOG_PREFIX,"SW-ID: ["+software_xml+"] Parameter-Name["+n+"] = ["+tname+"], Type: ["+type+"], Len: ["+data_len+"], ID: ["+tid+"]");

                int p = 0;
                while (p < param.length) {
                    if (param[p].id == tid) break;
                    p++;
                }
                if (p == param.length) {
                    m = p + 1;
                    dev_param[] t = new dev_param[m];
                    //(not found, so add it to a new array...)
                    for (i = 0; i < p; i++) t[i] = param[i];
                    param = t;
                    param[p]=new dev_param();
                    param[p].id = tid;
                }

                // Type codes 0 to 4 map to fixed param_type values; any other code becomes UNKNOWN
                // instead of failing.
                switch(type){
                    case 0:param[p].type=param_type.TEXT;break;
                    case 1:param[p].type=param_type.NUMBER;break;
                    case 2:param[p].type=param_type.BOOLEAN;break;
                    case 3:param[p].type=param_type.ENUMERATION;break;
                    case 4:param[p].type=param_type.GRAT;break;
                    default:param[p].type=param_type.UNKNOWN;break;
                }
                param[p].name=tname;
                param[p].datalen=data_len;
                param[p].id=tid;
                // The data array is replaced on every update, so old values are dropped. Slots
                // past the supplied data stay 0, and a data array longer than data_len throws,
                // which ends parsing with false.
                param[p].data=new int[data_len];

                JSONArray d=param_obj.getJSONArray("data");
                Log.d(LOG_PREFIX,"Data Array (ints) has a size of ["+d.length()+"] entries. Data-Type: ["+param[p].type.show_value()+"]");
                for(i=0;i<d.length();i++){
                    param[p].data[i]=d.getInt(i);
                }

                // An "enumeration" key is only required for ENUMERATION parameters.
                if(param[p].type==param_type.ENUMERATION){
                    JSONArray enum_list=param_obj.getJSONArray("enumeration");
                    Log.d(LOG_PREFIX,"JSON_ARRAY has ["+enum_list.length()+"] enumerations");
                    param[p].set_enumeration(enum_list);
                }
            }

        }catch(Exception e){
            Log.d(LOG_PREFIX,"JSON-Parse Exception ["+e.getMessage()+"]");
            return false;
        }
        return true;
    }

    /**
     * Writes each parameter's own JSON form into the "param" array in array order; the identity
     * fields are left to jsonify_basics.
     */
    public JSONObject jsonify(){
        JSONObject obj_param=new JSONObject();
        try{
            {
                //UPDATE PARAMS
                JSONArray param_array = new JSONArray();
                for (int i = 0; i < param.length; i++) {
                    param_array.put(param[i].jsonify());
                }
                obj_param.put("param", param_array);
            }
        }catch(Exception e){
            Log.d(LOG_PREFIX,"EXCEPTION AT JSONIFYING PARAM_OBJECT");
            return null;
        }
        return obj_param;
    }
}
