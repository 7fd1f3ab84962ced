/*
 * An IntentService that opens its own socket each time it handles an intent and does not use
 * Helper's shared socket. newInstance puts the URL into an intent extra and starts the service.
 * onHandleIntent reads the URL, shows a toast and calls connect. connect closes any previous
 * socket, builds a new one with forceNew and a fixed host and port, attaches listeners that only
 * log, connects, and emits "login" with user id "1".
 */
package fr.welralin.webrtcclient;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketService extends IntentService {
    public static final String TAG = "SocketService";
    /**
     * Intent extra key shared by newInstance and onHandleIntent.
     */
    private static final String URL = "url";
    private Socket mSocket;

    public Socket getClient(){
        return mSocket;
    }

    /**
     * Kept from the last intent; a null intent leaves the previous value, or null, in place.
     */
    String url = null;
    /**
     * START_REDELIVER_INTENT makes the system redeliver the last intent if the process is killed,
     * so onHandleIntent runs again with the same URL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand: ");

        return START_REDELIVER_INTENT;
    }

    public SocketService() {
        super("SocketService");
    }


    public static void newInstance(Context context,String url) {

        Log.d(TAG, "newInstance: ");

        Intent intent = new Intent(context, SocketService.class);

        intent.putExtra(URL,url) ;

        context.startService(intent);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy: ");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG, "onHandleIntent: ");
        if (intent != null) {
            url = intent.getStringExtra(URL);
        }
        Toast.makeText(this,"onHandleIntent"+url, Toast.LENGTH_SHORT).show();
        connect();
    }
    /**
     * Any previous socket is disconnected first, so repeated intents do not leave several
     * connections open.
     */
    public void connect(){
        if (mSocket != null) mSocket.disconnect();
        try {
            IO.Options opts = new IO.Options();
            opts.forceNew = true;
            opts.reconnection = true;
            opts.secure = false;
            opts.host = "192.168.2.155";
            opts.port = 3000;
            // A URISyntaxException is rethrown unchecked, which ends handling of the current
            // intent before any listener is attached.
            mSocket = IO.socket(url,opts);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }


        // The handlers only log, and "onReady" casts its first argument to String.
        getClient().on("onReady", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String id = (String) args[0];

                Log.d(TAG, "onReady: "+id);
            }
        });
        getClient().on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                for (int i = 0; i < args.length; i++) {
                    Log.d(TAG, "EVENT_CONNECT: "+args[i]);
                }
            }
        });
        getClient().on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                for (int i = 0; i < args.length; i++) {
                    Log.d(TAG, "EVENT_CONNECT_ERROR: "+args[i]);
                }
            }
        });
        mSocket.connect();

        // Login is emitted straight after connect() is called, not from the connect event.
        login("1");








    }
    /**
     * Sends {"user_id": id} with the id as a string, not a number as in Helper.
     */
    public void login(String mUserId){
        try {

            JSONObject data=new JSONObject();
            data.put("user_id",mUserId);


            getClient().emit("login",data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
