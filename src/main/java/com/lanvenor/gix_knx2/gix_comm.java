/*
 * Keeps one TLS text session with a server and mirrors its device and object lists into in-memory
 * arrays. connect_server opens the socket, sends a LOGIN line and checks whether the reply starts
 * with '-'. The other request methods each write one line and read one reply line; they treat a
 * leading '+' as success and parse the rest as JSON. The shared reader and writer,
 * server_connected and server_busy carry state between calls, so a successful connect_server must
 * come before any request method does its work. Results reach the UI through broadcasts, and ctx
 * and package_name are never assigned in this class, so they must be set before those paths run.
 */
package com.lanvenor.gix_knx2;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class gix_comm {

    static String LOG_PREFIX="GIX_COMM";

    /**
     * Grows by one slot for each knx_id that get_device_list has not seen before; entries are
     * matched by knx_id, not by their position in the reply.
     */
    public knx_dev[]dev=new knx_dev[0]; // Each KNX-Device

    // Object-Version and connection attempts...
    int object_version_low=0;
    int object_version_high=0;
    /**
     * Counts connect_server calls since the last successful login; only the constructor and a
     * successful login set it back to 0.
     */
    public int connect_tries=0;

    public knx_obj_list knx_object=new knx_obj_list();

    SSLSocketFactory factory;
    SSLContext sslcontext;
    SSLSocket sock;
    BufferedReader in;
    PrintWriter out;

    InetAddress server_addr;
    Context ctx;
    int server_user=0;
    String server_password="";
    String server_name="";
    int server_port=0;

    public boolean server_connected;
    /**
     * Set while connect_server runs and cleared on each of its exits; the request methods clear it
     * on most of their return paths.
     */
    public boolean server_busy=false;
    public String package_name;

    public gix_comm(String server_name,int server_port,int server_user, String server_password){
        this.server_user=server_user;
        this.server_password=server_password;
        this.server_port=server_port;
        this.server_name=server_name;
        connect_tries=0;
        Log.d(LOG_PREFIX,"Initialized Credentials");
    }

    /**
     * Only resolves the host name and opens no socket, because connect_server passes server_name
     * itself to createSocket; within this class server_addr appears only in log lines.
     */
    public boolean reconnect(){
        Log.d(LOG_PREFIX,"Reconnecting!");
        try{
            server_addr=InetAddress.getByName(server_name);
        }catch(UnknownHostException e){
            Log.d(LOG_PREFIX,"Cannot resolve Hostname: ["+server_name+"]");
            return false;
        }
        Log.d(LOG_PREFIX,"Host name resolved: ["+server_addr.toString()+"]");
        return true;
    }

    /**
     * Errors while closing are only logged, and the flag is cleared either way. The socket of the
     * last attempt is closed whether or not its login succeeded.
     */
    public void disconnect_server(){
        Log.d(LOG_PREFIX,"Closing connection ["+server_connected+"]");
        // With no socket ever created, this returns before server_connected is touched.
        if(sock==null)return;
        try{
            sock.close();
        }catch(Exception e){
            Log.d(LOG_PREFIX,"Exception on close!");
        }
        server_connected=false;
    }

    public boolean connect_server(){
        // give up after more than 5 attempts without a successful login
        if(++connect_tries>5)return false;
        // The counter is incremented before this check, so a call rejected as busy still uses up
        // an attempt.
        if(server_busy)return false;
        server_busy=true;
        Log.d(LOG_PREFIX,"Starting SSL-Connection to GIX-Server!");
        try{
            factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            sock = (SSLSocket) factory.createSocket(server_name,server_port);
            // The server's certificate must name server_name, as for HTTPS; the handshake fails
            // otherwise.
            SSLParameters ssl_params=sock.getSSLParameters();
            ssl_params.setEndpointIdentificationAlgorithm("HTTPS");
            sock.setSSLParameters(ssl_params);
            // The 10-second timeout also applies to every later readLine on this socket. A silent
            // server therefore makes the request methods throw and land in their catch blocks.
            sock.setSoTimeout(10000);
            // Forcing the handshake here makes certificate and host-name failures surface inside
            // this try, not at the first write.
            sock.startHandshake();
        }catch(Exception e){
            Log.d(LOG_PREFIX,"Cannot connect socket! ("+e.getMessage()+")");
            disconnect_server();
            server_busy=false;
            return false;
        }
        Log.d(LOG_PREFIX,"Socket connected (via SSL)!");
        try{
            //create SSL buffered reader
            //SEND: LOGIN \s [LANG] \s [USER] \s [PASS]
            //REPLY: -REASON or +BANNER
            out=new PrintWriter(new BufferedWriter(new OutputStreamWriter(sock.getOutputStream())));
            in=new BufferedReader(new InputStreamReader(sock.getInputStream()));
            // Fields are separated by single spaces: the command, the default locale's language
            // code (for example "en"), the numeric user and then the password.
            out.println( "LOGIN "+Locale.getDefault().getLanguage()+" "+server_user+" "+server_password);
            out.flush();
            Log.d(LOG_PREFIX,"Sent LOGIN Message...["+Locale.getDefault().getLanguage()+"]");
            String s;
            // A null line means the server closed the stream before it sent any reply.
            if(null==(s=in.readLine())){
                Log.d(LOG_PREFIX,"Cannot read line from server!");
                disconnect_server();
                server_busy=false;
                return false;
            }
            Log.d(LOG_PREFIX,"Received response:"+s);

            // Only a leading '-' counts as a rejection; any other first character is accepted as
            // the banner. An empty reply line makes charAt(0) throw, which falls into the catch
            // below and is reported as a communication error.
            if(s.charAt(0)=='-'){
                Log.d(LOG_PREFIX,"Login failed!");
                disconnect_server();
                server_busy=false;

                // This dialog broadcast builds its action from the context's package name, not
                // from the package_name field that the table-update broadcasts use.
                Intent send_intent=new Intent();
                send_intent.setAction(ctx.getPackageName()+".DISPLAY_GIX_DIALOG");
                send_intent.putExtra("SUBACTION",1);
                send_intent.putExtra("TEXT",ctx.getResources().getString(R.string.login_error));
                send_intent.putExtra("TITLE",ctx.getResources().getString(R.string.error_config));
                ctx.sendBroadcast(send_intent);

                return false;
            }

        }catch(Exception e){
            Log.d(LOG_PREFIX,"Communication Error ("+e.getMessage()+")");
            disconnect_server();

            // Reached by any exception during the login exchange, including a read timeout, and
            // shown as a toast, not a dialog.
            Intent send_intent=new Intent();
            send_intent.setAction(ctx.getPackageName()+".DISPLAY_GIX_TOAST");
            send_intent.putExtra("SUBACTION",1);
            send_intent.putExtra("TEXT",ctx.getResources().getString(R.string.communication_error));
            ctx.sendBroadcast(send_intent);

            server_busy=false;
            return false;
        }
        server_connected=true;
        connect_tries=0;
        server_busy=false;
        return true;
    }

    /**
     * Sends every object flagged data_update_requested and clears the flag only when the reply
     * starts with '+'. An object with a missing or negative reply keeps its flag and is sent again
     * on the next call. Example: data_len 3 with requested_data {1,2,3} sends
     * "OBJECT_DATA_REQUEST|<addr>|1,2,3," with a trailing comma.
     */
    public boolean send_object_data_request(){
        if(server_connected==false){
            Log.d(LOG_PREFIX,"Trying to send Data Requests, but Server is not connected!");
            server_busy=false;
            return false;
        }
        int i;
        String s;

        try{
            for(i=0;i<knx_object.obj.length;i++){
                if(knx_object.obj[i].data_update_requested==true){
                    Log.d(LOG_PREFIX,"Updating KNX-Obj: ["+knx_object.obj[i].knx_address+"] New Name: ["+knx_object.obj[i].new_object_name+"]");
                    s="";
                    // Only the first data_len entries of requested_data are sent.
                    for(int j=0;j<knx_object.obj[i].data_len;j++){
                        s=s+knx_object.obj[i].requested_data[j]+",";
                    }
                    out.println("OBJECT_DATA_REQUEST|"+knx_object.obj[i].knx_address+"|"+s);
                    out.flush();
                    s=in.readLine();
                    if(s==null){
                        Log.d(LOG_PREFIX,"Cannot get response from remote!");
                        continue;
                    }

                    //reset after successful update...
                    if(s.charAt(0)!='+'){
                        Log.d(LOG_PREFIX,"Received Error from remote! ["+s+"]");
                        continue;
                    }

                    knx_object.obj[i].data_update_requested=false;
                }
            }
        }catch(Exception e){
            Log.d(LOG_PREFIX,"Send REQUEST_DATA_CHANGE resulted in an Exception: ["+e.getMessage()+"]");
            server_busy=false;
            return false;
        }
        server_busy=false;
        return true;
    }

    /**
     * Works like send_object_data_request but uses data_change_requested and sends the new type
     * and name. The table-update broadcast follows every pass that ends without an exception, even
     * if some objects were rejected or none were flagged.
     */
    public boolean send_object_updates(){
        if(server_connected==false){
            Log.d(LOG_PREFIX,"Trying to send Updates, but Server is not connected!");
            server_busy=false;
            return false;
        }
        int i;
        String s;

        try{
            for(i=0;i<knx_object.obj.length;i++){
                if(knx_object.obj[i].data_change_requested==true){
                    Log.d(LOG_PREFIX,"Updating KNX-Obj: ["+knx_object.obj[i].knx_address+"] New Name: ["+knx_object.obj[i].new_object_name+"]");

                    out.println("OBJECT_UPDATE|"+knx_object.obj[i].knx_address+"|"+knx_object.obj[i].new_object_type+"|"+knx_object.obj[i].new_object_name);
                    out.flush();
                    s=in.readLine();
                    if(s==null){
                        Log.d(LOG_PREFIX,"Cannot get response from remote!");
                        continue;
                    }

                    //reset after successful update...
                    if(s.charAt(0)!='+'){
                        Log.d(LOG_PREFIX,"Received Error from remote! ["+s+"]");
                        continue;
                    }

                    knx_object.obj[i].data_change_requested=false;
                }
            }
        }catch(Exception e){
            Log.d(LOG_PREFIX,"Update resulted in an Exception: ["+e.getMessage()+"]");
            server_busy=false;
            return false;
        }
        server_busy=false;

        //object update complete? MAIN_TABLE_UPDATE...
        try {
            Intent send_intent = new Intent();
            send_intent.setAction(package_name + ".MAIN_TABLE_UPDATE");
            ctx.sendBroadcast(send_intent);
        }catch(Exception e) {
            Log.d(LOG_PREFIX, "Exception occured at sending broadcast [" + e.getMessage() + "]");
        }

        return true;
    }

    /**
     * The DEVICE_VERSION reply is '+' followed by a JSON object whose "dev" array lists devices.
     * Each device is merged into dev by knx_id, and its parameters are fetched when the server's
     * param_version differs from the stored one.
     */
    public boolean get_device_list(){
        if(server_connected==false){
            Log.d(LOG_PREFIX,"Requesting Device List, but server not connected!");
            server_busy=false;
            return false;
        }
        String s;
        try{
            out.println("DEVICE_VERSION");
            out.flush();
            s=in.readLine();
            if(s==null){
                Log.d(LOG_PREFIX,"Cannot get response from remote!");
                server_busy=false;
                return false;
            }

            if(s.charAt(0)!='+'){
                Log.d(LOG_PREFIX,"Received Error from remote! ["+s+"]");
                server_busy=false;
                return false;
            }
            JSONObject dev_list=new JSONObject(s.substring(1));
            JSONArray dev_array=dev_list.getJSONArray("dev");
            int n=dev_array.length();
            for(int i=0;i<n;i++){
                // getString returns each array element as JSON text, which is then parsed into its
                // own object.
                JSONObject dev_item=new JSONObject(dev_array.getString(i));
                //look for device in the known device list
                int dev_index=0;
                // Linear search by knx_id. For example, with stored ids {7, 9}, an item with
                // knx_id 9 stops at index 1, and knx_id 4 runs to dev.length and is appended.
                while(dev_index<dev.length  &&  dev[dev_index].knx_id!=dev_item.getInt("knx_id"))
                    dev_index++;
                //not found, so add it!
                if(dev_index==dev.length){
                    knx_dev tdev[]=new knx_dev[dev_index+1];
                    for(int x=0;x<dev_index;x++)tdev[x]=dev[x];
                    tdev[dev_index]=new knx_dev();
                    dev=tdev;

                    // A new device starts at version 0, so its parameters are fetched unless the
                    // server also reports param_version 0.
                    dev[dev_index].param_version=0;
                    Log.d(LOG_PREFIX,"Device: ["+dev_item.getString("device_name")+"] @ ["+dev_item.getString("knx_addr")+"] Params: ["+dev_item.getInt("params")+"]");
                }
                // assign parameters for this device from this json-array
                dev[dev_index].knx_addr=dev_item.getString("knx_addr");
                dev[dev_index].name=dev_item.getString("device_name");
                dev[dev_index].knx_id=dev_item.getInt("knx_id");
                dev[dev_index].software_xml=dev_item.getString("device_xml");

                //Check versions ... in order to fetch parameters
                int server_param_version=dev_item.getInt("param_version");
                // update_device raises param_version only when parsing succeeds, so a failed fetch
                // leaves the versions different and is tried again on the next listing.
                if(dev[dev_index].param_version!=server_param_version){
                    Log.d(LOG_PREFIX,"Need parameter update for: ["+dev[dev_index].knx_addr+"] Current-Version: ["+dev[dev_index].param_version+"] Server Version: ["+server_param_version+"] XML_VERSION: ["+dev_item.getInt("xml_version")+"]");
                    // The parameter request and its reply finish before the next list item is
                    // handled, because each exchange shares the single reader and writer.
                    update_device(dev[dev_index],server_param_version);
                }
            }
        }catch(Exception e){
            Log.d(LOG_PREFIX,"Fetching device-status failed completely...["+e.getMessage()+"]");
            server_busy=false;
            return false;
        }
        return true;
    }

    /**
     * Fetches one device's parameters. param_version advances only when update_params succeeds, so
     * a failed parse is retried on the next device listing. Other exceptions are only logged, so
     * the caller carries on with the next device. A failed or timed-out read closes the connection,
     * because a late reply would pair with the next request; the next pass then reconnects.
     */
    public void update_device(knx_dev par_dev,int dev_version_server){
        if(server_connected==false){
            Log.d(LOG_PREFIX,"Requesting Device List, but server not connected!");
            server_busy=false;
            return;
        }
        String s;

        try{
            // Parameters are requested by knx_id, not by bus address.
            out.println("DEVICE_PARAMS "+par_dev.knx_id);
            out.flush();
            s=in.readLine();
            if(s==null){
                Log.d(LOG_PREFIX,"Cannot get response from remote!");
                server_busy=false;
                return;
            }
            Log.d(LOG_PREFIX,"********************** REPLY FOR DEVICE_PARAMS: ["+s+"]");

            if(s.charAt(0)!='+'){
                Log.d(LOG_PREFIX,"Received Error from remote! ["+s+"]");
                server_busy=false;
                return;
            }
            JSONObject dev_params=new JSONObject(s.substring(1));
            // update_params may already have changed some entries before it fails, so a false
            // result can leave the device's param array partly updated.
            if(par_dev.update_params(dev_params)==true){
                par_dev.param_version=dev_version_server;
            }
        }catch(IOException e){
            Log.d(LOG_PREFIX,"Cannot read DEVICE_PARAMS reply ("+e.getMessage()+")");
            disconnect_server();
        }catch(Exception e){
            Log.d(LOG_PREFIX,"Excecption when updating device-list");
        }
    }

    /**
     * Unlike the other request methods, this one sets server_busy itself. It refreshes objects
     * only when the server reports a different object-version pair.
     */
    public boolean get_object_list(){
        if(server_connected==false){
            Log.d(LOG_PREFIX,"Requesting object-list, but Server not connected!");
            server_busy=false;
            return false;
        }
        server_busy=true;
        String s;
        try{
            //request object list from remote
            out.println("OBJECT_LIST");
            out.flush();
            s=in.readLine();
            if(s==null){
                Log.d(LOG_PREFIX,"Cannot get response from remote!");
                server_busy=false;
                return false;
            }

            if(s.charAt(0)!='+'){
                Log.d(LOG_PREFIX,"Received Error from remote! ["+s+"]");
                server_busy=false;
                return false;
            }
            JSONObject obj_list =new JSONObject(s.substring(1));

            //#############
            //Updated JSON...
            //#############
            if(object_version_low!=obj_list.getInt("object_version_low") || object_version_high!=obj_list.getInt("object_version_high")){
                object_version_high=obj_list.getInt("object_version_high");
                object_version_low=obj_list.getInt("object_version_low");
                JSONArray obj_array=obj_list.getJSONArray("obj");
                int n=obj_array.length();
                for(int i=0;i<n;i++){
                    // update_obj_info receives the element's raw JSON text, not a parsed object.
                    knx_object.update_obj_info(obj_array.getString(i));
                    JSONObject obj_item=new JSONObject(obj_array.getString(i));
                    JSONArray data_array=obj_item.getJSONArray("data");
                }
                //OBJECT_LIST has been updated, notify the MAIN-Table
                Log.d(LOG_PREFIX,"Update MAIN-TABLE via Broadcast...");
                // A broadcast failure is only logged and does not turn the result into false.
                try {
                    Intent send_intent = new Intent();
                    send_intent.setAction(package_name + ".MAIN_TABLE_UPDATE");
                    ctx.sendBroadcast(send_intent);
                }catch(Exception e){
                    Log.d(LOG_PREFIX, "Exception occured at sending broadcast ["+e.getMessage()+"]");
                }
            }

        }catch(Exception e){
            Log.d(LOG_PREFIX,"Fetching device-status failed completely...["+e.getMessage()+"]");
            server_busy=false;
            return false;
        }
        server_busy=false;
        return true;
    }

    //Stores new credentials and resolves the server host again
    public boolean reconnect(String server_name,int server_port,int server_user, String server_password){
        this.server_user=server_user;
        this.server_password=server_password;
        this.server_port=server_port;
        this.server_name=server_name;
        Log.d(LOG_PREFIX,"Re-Initialized Credentials");
        return reconnect();
    }

}
