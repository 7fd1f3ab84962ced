/*
 * Connects chat traffic on Helper's shared socket to a Listener. The constructor stores the
 * listener, takes the socket from Helper.getClient and registers handlers for connection state,
 * "chatMessage" and "newCredit". Each instance tracks its own connected flag, so its Listener
 * hears about connect and disconnect only when the state changes. If the socket is already
 * connected at construction time, the instance reports connected at once. off() detaches the exact
 * handler objects that on() attached, and sendMessage emits "sendChatMessage" with three ids and
 * the text.
 */
package fr.welralin.webrtcclient;

import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketMessage {



    /**
     * The socket comes from Helper, so it is shared with Helper's own listeners and with any other
     * SocketMessage instance.
     */
    private Socket client = null;
    private final String TAG = "SocketMessage";
    /**
     * Tracked per instance and separate from Helper's flag; it starts false, so the first connect
     * always notifies.
     */
    private Boolean isConnected = false;
    /**
     * Package-visible; each handler returns at once while it is true.
     */
    boolean destroyed = false;
    public interface Listener {
        void onMessage(String msg);
        void onNewCredit(int credit);

        void onConnectionServer();
        void onDisconnectServer();

    }
    // Emitter
    //========================================================================================================

    private Emitter.Listener onConnect = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if ( destroyed) return;
            Log.d(TAG, "call: onConnect");
            if (!isConnected){
                setConnected(true);
            }
        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            if ( destroyed) return;
            Log.d(TAG, "call: onDisconnect");
            setConnected(false);

        }
    };


    private Emitter.Listener onConnectError = new Emitter.Listener() {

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
     * Passes the first argument's string form to the listener; the Runnable runs right away on the
     * calling thread, and any exception, including an empty argument array, is printed.
     */
    private Emitter.Listener onMessage = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            if (destroyed) return;

            Runnable runnable = new Runnable() {
                public void run() {
                    try {

                        listener.onMessage(args[0].toString());

                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            };

            runnable.run();

        };

    } ;

    /**
     * Parses the first argument as an int: "25" or Integer 25 gives 25, while "2.5" raises
     * NumberFormatException, which is printed, and the listener is not called. Only that exception
     * is caught.
     */
    private Emitter.Listener newCredit = new Emitter.Listener() {

        @Override
        public void call(final Object... args) {
            if (destroyed) return;

            Runnable runnable = new Runnable() {
                public void run() {
                    int credit = 0;

                    try {
                        credit = Integer.parseInt(args[0].toString());
                        listener.onNewCredit(credit);
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();

                    }
                }
            };

            runnable.run();

        };

    } ;


    //========================================================================================================



    // Methods
    //========================================================================================================
    private Listener listener;
    /**
     * The listener is assigned before on() because the handlers use it. Handlers are registered
     * before the connected check. An already-connected socket sends no new connect event, so the
     * check reports connected directly.
     */
    public SocketMessage(Listener listener) {


        this.listener = listener;

        client = Helper.getClient();

        on();

        if (client.connected()) {
            setConnected(true);
        }



    }
    public Socket getClient(){
        return client;
    }

    /**
     * Each call adds the handlers again, so calling on() twice without off() would deliver every
     * event twice.
     */
    public void on()
    {


        getClient().on(Socket.EVENT_CONNECT, onConnect);
        getClient().on(Socket.EVENT_DISCONNECT, onDisconnect);
        getClient().on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        getClient().on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        getClient().on("chatMessage", onMessage);
        getClient().on("newCredit", newCredit);



    }

    /**
     * Removes only this instance's handler objects, leaving Helper's listeners and other instances
     * attached.
     */
    public void off() {


        getClient().off(Socket.EVENT_CONNECT, onConnect);
        getClient().off(Socket.EVENT_DISCONNECT, onDisconnect);
        getClient().off(Socket.EVENT_CONNECT_ERROR, onConnectError);
        getClient().off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        getClient().off("chatMessage", onMessage);
        getClient().off("newCredit", newCredit);

    }


    /**
     * An exception from onConnectionServer reaches the caller, either the socket event or the
     * constructor; only onDisconnectServer is wrapped and printed.
     */
    public void setConnected(Boolean isConnected){
        Log.d(TAG, "setConnected: "+this.isConnected+" "+isConnected);
        if (this.isConnected != isConnected) {
            this.isConnected = isConnected;
            if (this.isConnected) {
                listener.onConnectionServer();
            }else {
                try {
                    listener.onDisconnectServer();
                }catch (Exception e){
                    e.printStackTrace();
                }


            }


        }

    }

    /**
     * Payload keys are user_id, other_id, messages_id and message; a JSONException is printed, and
     * the event is then not emitted.
     */
    public void sendMessage(Long mUserId , Long otherUserId , Long callMessageId , String message){
        try {

            JSONObject data=new JSONObject();
            data.put("user_id",mUserId);
            data.put("other_id",otherUserId);
            data.put("messages_id",callMessageId);
            data.put("message",message);


            getClient().emit("sendChatMessage",data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




    //========================================================================================================



}
