/*
 * Holds one process-wide Socket.IO connection in static fields and reports its state to a single
 * Command callback. newInstance stores the server address, the user id and the callback, then
 * calls getClient, which builds the socket on first use. connect sets up TLS, registers the
 * listeners and starts connecting. On the first connect event, onConnect marks the state as
 * connected, which notifies Command, and then emits "login" with the user id. The server's
 * "onReady" event passes an id string to Command.onReady. newInstance must run before anything
 * else calls getClient, because connect and the listeners read host and command.
 */
package fr.welralin.webrtcclient;

import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

    private static String TAG = "Helper";
    private static Gson gson;
    /**
     * The single shared socket, created lazily by getClient; SocketMessage attaches its own
     * listeners to this same object.
     */
    private static Socket client;
    private static String host;
    /**
     * The listeners call this without a null check, so it must be set before the socket raises any
     * event.
     */
    private static Command command;
    private static String streamId;
    private static Long userId;

    public interface Command {
         void onReady(String id);
         void onConnectionServer();
         void onDisconnectServer();
    }

    /**
     * host is set before getClient because connect reads it; if a socket already exists, getClient
     * returns it and the new host is never used.
     */
    public static void newInstance(Long userId, String host , Command command) {
        setHost(host);
        Helper.command = command;
        Helper.userId = userId;
        getClient() ;
    }


    private static void setHost(String mHost) {
        Helper.host = mHost;
    }

    /**
     * Built once and then reused; later calls return the same instance, whose date format is fixed
     * at creation.
     */
    public static Gson gson() {

        if (gson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setDateFormat("M/d/yy hh:mm a");
            gson = gsonBuilder.create();
        }
        return gson;
    }

    /**
     * Last state reported to Command; setConnected compares against it so callbacks fire only on a
     * change.
     */
    private static Boolean isConnected = false;
    /**
     * Each listener returns at once while this is true, so socket events reach neither Command nor
     * login.
     */
    private static boolean destroyed = false;
    // Emitter
    //========================================================================================================

    private static Emitter.Listener onReady = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (destroyed) return;
            // The first event argument is cast to String; any other payload type throws
            // ClassCastException here.
            String id = (String) args[0];

            command.onReady(id);

        };

    };

    private static Emitter.Listener onConnect = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if ( destroyed) return;
            Log.d(TAG, "call: onConnect");
            // Login is sent only on a false-to-true transition, so a repeated connect event does
            // not log in twice; after onDisconnect resets the flag, the next connect logs in
            // again.
            if (!isConnected){
                setConnected(true);

                login();



            }
        }
    };


    private static Emitter.Listener onDisconnect = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if ( destroyed) return;
            Log.d(TAG, "call: onDisconnect");
            setConnected(false);

        }
    };


    /**
     * Also registered for the connect-timeout event; every argument, such as the error cause, is
     * logged one per line.
     */
    private static Emitter.Listener onConnectError = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if (destroyed) return;
            setConnected(false);

            for (int i = 0; i < args.length; i++) {
                Log.d(TAG, "Error connecting: " + args[i]);
            }
        }
    };

    /**
     * Sends {"user_id": userId} as the "login" event; a JSONException is only printed, and nothing
     * is emitted.
     */
    private static void login(){
        try {
            // prepare data
            JSONObject data=new JSONObject();
            data.put("user_id",userId);
            getClient().emit("login",data);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }





    //========================================================================================================






    // Connection
    //========================================================================================================
    public static Socket getClient(){
        // A socket is created only when none exists; otherwise the existing one is returned
        // whatever its state.
        if (client == null) connect();

        return client;
    }

    private static void connect() {
        try {

            if (client != null && client.connected())  return;


            // Passing nulls to init selects the platform's default key managers, trust managers
            // and random source.
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, null, null);


            IO.Options opts = new IO.Options();
            opts.reconnection = true;
            opts.sslContext = sslcontext;

            // A malformed host makes IO.socket throw before the assignment; the catch below logs
            // it, client stays null, and the next getClient tries again.
            client = IO.socket(host,opts);

            // client is already assigned, so getClient returns it without recursing; listeners are
            // attached before connect() so the first connect event is not missed.
            getClient().on("onReady", onReady);
            getClient().on(Socket.EVENT_CONNECT, onConnect);
            getClient().on(Socket.EVENT_DISCONNECT, onDisconnect);
            getClient().on(Socket.EVENT_CONNECT_ERROR, onConnectError);
            getClient().on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);


            client.connect();
        } catch (Exception e) {
            Log.d(TAG, "=== notifylistener error: ", e);
        }

    }

    /**
     * The flag changes before the callback runs; an exception thrown by Command is printed and the
     * new state is kept.
     */
    private static void setConnected(Boolean isConnected){
        Log.d(TAG, "setConnected: "+Helper.isConnected+" "+isConnected);
        if (Helper.isConnected != isConnected) {
            Helper.isConnected = isConnected;
            try {
                if (Helper.isConnected) {
                    command.onConnectionServer();
                }else {
                    command.onDisconnectServer();

                }
            }catch (Exception e){
                e.printStackTrace();
            }


        }


    }



    //========================================================================================================
}
