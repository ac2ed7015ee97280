/*
 * Holds the state of one KNX object and draws it as a single row in a status table. Incoming
 * values go into data and requested_data through update_data(). update_table_row() builds the
 * row's views once and then refreshes them from those arrays on every call. The symbol, switch,
 * name and heart views send clicks back to the run_* handlers. A switch press records a requested
 * value, and a name or favorite click sends a package-scoped broadcast carrying this object's
 * knx_id.
 */
package com.lanvenor.gix_knx2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class knx_obj {
    final String LOG_PREFIX = "KNX_OBJ";

    /**
     * Number of value entries this object carries, taken from the length of the incoming JSON data
     * array; every copy loop stops at it.
     */
    int data_len;
    int data_type;

    long start_time;
    long end_time;
    double delta;

    String new_object_name;

    int new_object_type;
    int object_type;

    /**
     * is_favorite drives the heart icon; show_only_favorite makes update_table_row hide
     * non-favorite rows with GONE and record the result in currently_visible.
     */
    boolean is_favorite = false;
    boolean show_only_favorite = false;
    boolean currently_visible = false;

    int old_object_type = -1;
    String old_object_name= "";

    public String name;
    public String knx_address;
    public int knx_id;
    public String owning_knx_address;
    public int owning_knx_id;

    /**
     * data holds the last reported values and requested_data the desired values; element 0 of each
     * sets the symbol icon and the switch position respectively.
     */
    int [] data = new int[256];
    int [] requested_data = new int[256];
    /**
     * Set only by a user press on the switch, after requested_data[0] has been written.
     */
    boolean data_update_requested = false;
    boolean value_changed = false;
    /**
     * Stays true until the first update_data call, so that call always counts as a new value and
     * always takes the requested array.
     */
    boolean object_new = true;
    boolean editor_requested = false;
    boolean request_data_valid = false;

    boolean repaint_request = true;

    TableRow t_obj_row = null;
    TextView t_obj_knxaddr = null;
    TextView t_obj_name = null;
    ImageView t_obj_symbol = null;
    ImageView t_obj_favorite = null;
    Switch t_obj_switch = null;
    TextView t_obj_placeholder = null;

    AppCompatActivity super_ctx = null;

    boolean data_change_requested = false;

    public Context ctx;

    /**
     * Copies incoming values into data and, when allowed, into requested_data; value_changed can
     * only be lowered or kept here, never raised from false, and the result is always true.
     */
    public boolean update_data( int[] data, int[] requested)
    {
        if( data.length != data_len) Log.d( LOG_PREFIX, "WARNING: Updating with wrong size! "+
                "Should be: [" + data_len + "] but requested: ["+data.length + "]");

        boolean local_value_changed = value_changed;
        boolean new_value = false;

        // Stops at the shortest of data_len, the incoming array and the 256-entry buffer, so a
        // size mismatch is only logged, never thrown.
        for( int c =0; c < data_len && c < data.length && c < this.data.length; c++)
        {
            // Any difference from the stored value, or the first update, marks the batch as new.
            if( (this.data[c] - data[c]) != 0 || object_new) new_value = true;
            this.data[c] = data[c];
            // requested may be null, in which case requested_data is left untouched.
            if( object_new && requested != null) this.requested_data[c] = requested[c];

            if( request_data_valid && requested != null) this.requested_data[c] = requested[c];

        }
        object_new = false;

        // If value_changed was already set, it now reflects whether this batch actually differed.
        if( local_value_changed) value_changed = new_value;

        return true;
    }

    public void run_click_object( View in_view)
    {
        Log.d( "CLICKER", "Pressed CLICK at View: ["+ in_view.getId() + "] KNX-Object-Name: ["+
        knx_address + "]");
    }

    public void run_switch_object( CompoundButton in_button, boolean in_checked)
    {
        Log.d( "SWITCHER", "Changed Switch for Object: ["+ knx_address + "] New-Value: "+
        in_checked + "] (Source: [" + (in_button.isPressed() ? "UI" : "PROG") + "]");


        // setChecked() from update_table_row also fires this listener; only a real touch
        // (isPressed) may record a request, otherwise refreshing would echo stored state back as a
        // command.
        if( !in_button.isPressed())
        {
            return;
        }

        // Maps the switch to 1 or 0 in the first requested slot.
        if( in_checked) this.requested_data[0] = 1;
        else this.requested_data[0] = 0;

        this.data_update_requested = true;
    }

    public void run_favorite_object( View in_view)
    {
        Log.d("FAVORITE", "Update favourite!");

        // Flips the favorite flag and its heart icon, then broadcasts SAVE_FAVORITE with
        // OBJ_KNX_ID and IS_FAVORITE so the new state can be stored.
        if( is_favorite)
        {
            is_favorite = false;
            t_obj_favorite.setImageResource( R.drawable.heart_black);

        } else {
            is_favorite = true;
            t_obj_favorite.setImageResource( R.drawable.heart_red);
        }
        Intent favorite_intent = new Intent();
        favorite_intent.setAction(ctx.getPackageName() + ".SAVE_FAVORITE");
        favorite_intent.putExtra("OBJ_KNX_ID",this.knx_id);
        favorite_intent.putExtra("IS_FAVORITE", is_favorite);
        ctx.sendBroadcast(favorite_intent);

    }

    /**
     * Asks for the editor by broadcasting EDITOR_REQUEST with this object's knx_id.
     */
    public void run_name_object(View in_view)
    {
        Log.d("TEXTER", "Text-Clicked at viewL ["+in_view.getId() + "] Name: ["+name + "]");
        Intent edit_intent = new Intent();
        edit_intent.setAction(ctx.getPackageName() + ".EDITOR_REQUEST");
        edit_intent.putExtra("OBJ_KNX_ID",this.knx_id);
        ctx.sendBroadcast(edit_intent);
    }

    /**
     * Converts dp to pixels with the display density, e.g. 10 dp at density 2.0 gives 20 px.
     */
    public int get_pixels( float in_unit_count)
    {
        return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, in_unit_count, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Builds the row's views on first use and refreshes them on every call; columns are added in
     * the order symbol, switch or placeholder, name, heart.
     */
    public void update_table_row( AppCompatActivity in_super_ctx, final TableLayout in_status_table)
    {
        super_ctx = in_super_ctx;

        // The margin cast needs the layout params that addView assigns, so it must come after
        // adding the row to the table.
        if( t_obj_row == null)
        {
            t_obj_row = new TableRow( in_super_ctx);
            in_status_table.addView( t_obj_row);
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) t_obj_row.getLayoutParams();
            param.topMargin = get_pixels( 10.0f);

            t_obj_row.setLayoutParams( param);

        }


        if( t_obj_symbol == null)
        {
            t_obj_symbol = new ImageView( in_super_ctx);
            t_obj_symbol.setId( knx_id);
            t_obj_symbol.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    run_click_object(view);
                }
            });
            t_obj_row.addView( t_obj_symbol);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) t_obj_symbol.getLayoutParams();
            params.rightMargin = get_pixels( 10.0f);
            t_obj_symbol.setLayoutParams( params);
        }

        // For types 16..31 t_obj_switch stays null, so the placeholder check stops a new empty
        // view being added on every refresh.
        if( t_obj_switch == null)
        {
            // object types 16..31 get one empty placeholder instead of a switch
            if( object_type > 15 && object_type < 32)
            {
                if( t_obj_placeholder == null)
                {
                    t_obj_placeholder = new TextView( in_super_ctx);
                    t_obj_placeholder.setText("");
                    t_obj_placeholder.setTextIsSelectable( false);
                    t_obj_placeholder.setClickable( false);
                    t_obj_row.addView( t_obj_placeholder);
                }
            } else {
                t_obj_switch = new Switch( in_super_ctx);
                t_obj_switch.setId(knx_id);
                t_obj_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        run_switch_object(compoundButton, b);
                    }
                });

                t_obj_row.addView(t_obj_switch);
            }
        }

        if( t_obj_name == null)
        {
            t_obj_name = new TextView( in_super_ctx);
            t_obj_name.setId( knx_id);
            t_obj_name.setClickable( true);
            t_obj_name.setTextSize( 20.0f);
            t_obj_name.setGravity( Gravity.CENTER_VERTICAL);
            t_obj_name.setTextColor( Color.BLACK);
            t_obj_name.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    run_name_object( view);
                }
            });
            t_obj_row.addView( t_obj_name);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) t_obj_name.getLayoutParams();
            params.leftMargin = get_pixels( 5.0f);
            t_obj_name.setLayoutParams( params);
        }

        if( t_obj_favorite == null)
        {
            t_obj_favorite = new ImageView( in_super_ctx);
            t_obj_favorite.setClickable( true);
            t_obj_favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    run_favorite_object( view);
                }
            });

            t_obj_row.addView( t_obj_favorite);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) t_obj_favorite.getLayoutParams();
            params.leftMargin = get_pixels(5.0f);
            t_obj_favorite.setLayoutParams( params);

        }


        // The switch follows requested_data, not data, so it shows the wanted state.
        if( requested_data[0] == 1)
        {
            if( t_obj_switch != null)
            {
                t_obj_switch.setChecked( true);
            }
        } else {
            if( t_obj_switch != null)
            {
                t_obj_switch.setChecked( false);
            }
        }

        if( is_favorite)
        {
            t_obj_favorite.setImageResource( R.drawable.heart_red);
        } else {
            t_obj_favorite.setImageResource( R.drawable.heart_black);
        }


        // The symbol follows the reported data[0]; only types 0, 1, 16 and 255 have icons, and
        // other types keep whatever image they had.
        if( data[0] == 1)
        {
            if( object_type == 0) t_obj_symbol.setImageResource( R.drawable.bulb_green_small_2);
            if( object_type == 1) t_obj_symbol.setImageResource( R.drawable.engine_green_small);
            if( object_type == 16) t_obj_symbol.setImageResource( R.drawable.alarm_green_small);
            if( object_type == 255) t_obj_symbol.setImageResource( R.drawable.sw_on_green);
        } else {
            if( object_type == 1) t_obj_symbol.setImageResource(R.drawable.engine_black_small);
            if( object_type == 16) t_obj_symbol.setImageResource( R.drawable.alarm_red_small);
            if( object_type == 0) t_obj_symbol.setImageResource(R.drawable.bulb_black_small_2);
            if( object_type == 255) t_obj_symbol.setImageResource(R.drawable.sw_off_black);
        }

        old_object_type = object_type;

        // The name text is only reset when it differs from the last one drawn; old_object_name
        // starts empty, so the first call with a non-empty name sets it.
        if( old_object_name.compareTo( name) != 0)
        {
            t_obj_name.setText( name);
            old_object_name = name;
        }

        // After a reported change, requested_data is overwritten with data, once the switch has
        // already been set from the old request.
        if( value_changed)
        {
            for( int c = 0; c < data_len && c < data.length && c < requested_data.length; c++) requested_data[c] = data[c];
            value_changed = false;
        }

        if( show_only_favorite)
        {
            if( is_favorite)
            {
                t_obj_row.setVisibility( View.VISIBLE);
                currently_visible = true;
            } else {
                t_obj_row.setVisibility( View.GONE);
                currently_visible = false;
            }
        } else {
            t_obj_row.setVisibility( View.VISIBLE);
            currently_visible = true;
        }
    }
}
