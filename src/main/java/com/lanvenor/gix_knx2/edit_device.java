package com.lanvenor.gix_knx2;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * Shows one device and its parameters from the JSON that GIX_Receiver's EDIT_DEVICE hands on.
 * Nothing is sent back: the protocol has no command for it.
 */
public class edit_device extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_device);
        TextView info = findViewById(R.id.edit_device_info);

        Intent intent = getIntent();
        String basics = intent.getStringExtra("DEVICE_BASICS_JSON");
        String params = intent.getStringExtra("DEVICE_JSON");
        knx_dev dev = new knx_dev();
        try {
            dev.update_basics(new JSONObject(basics));
            dev.update_params(new JSONObject(params));
        } catch (Exception e) {
            // Both extras are missing when no known device has DEVICE_ID.
            info.setText(getString(R.string.device_unknown) + " [" + intent.getIntExtra("DEVICE_ID", -1) + "]");
            return;
        }

        StringBuilder text = new StringBuilder();
        text.append(dev.name).append(" @ ").append(dev.knx_addr).append("\n");
        text.append("KNX-ID: ").append(dev.knx_id).append(", Param-Version: ").append(dev.param_version)
                .append(", XML-Version: ").append(dev.xml_version).append("\n");
        text.append("Software: ").append(dev.software_xml).append(" (ID ").append(dev.software_id)
                .append(", Version ").append(dev.software_version).append(", Manufacturer ")
                .append(dev.manufacturer_id).append(")\n\n");
        for (dev_param p : dev.param) {
            text.append(p.name).append(" (").append(p.type.show_value()).append("): ")
                    .append(show_param_value(p)).append("\n");
        }
        info.setText(text.toString());
    }

    /**
     * An ENUMERATION shows the name of the enumeration whose value equals the data; any other
     * parameter, or an enumeration value that matches none, shows the data as numbers.
     */
    static String show_param_value(dev_param p) {
        if (p.type == param_type.ENUMERATION) {
            for (param_enumeration e : p.enumeration)
                if (java.util.Arrays.equals(e.value, p.data)) return e.name;
        }
        StringBuilder value = new StringBuilder();
        for (int c = 0; c < p.data.length; c++) value.append(c > 0 ? "," : "").append(p.data[c]);
        return value.toString();
    }
}
