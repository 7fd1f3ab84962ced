/*
 * A started Service running the same connect-and-login flow as SocketService, but it handles each
 * start inside onStartCommand and keeps the socket until the service is destroyed. newInstance
 * puts the URL into an intent extra. onStartCommand reads the URL and calls connect, which
 * replaces any earlier socket with a new one using forceNew and a fixed host and port. connect
 * then attaches logging listeners, connects and emits "login" with user id "1". onDestroy
 * disconnects the current socket. Binding throws, so the service can only be started.
 */
package fr.welralin.webrtcclient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketServiceee extends Service {

    public static final String TAG = "SocketServiceee";
    /**
     * Intent extra key shared by newInstance and onStartCommand.
     */
    private static final String URL = "url";
    private Socket mSocket;
    /**
     * Kept from the last start intent; a null intent keeps the earlier value.
     */
    String url = null;

    /**
     * Each call triggers onStartCommand again, which tears down and rebuilds the socket.
     */
    public static void newInstance(Context context,String url) {

        Log.d(TAG, "newInstance: ");

        Intent intent = new Intent(context, SocketServiceee.class);

        intent.putExtra(URL,url) ;

        context.startService(intent);

    }


    public Socket getClient() {
        return mSocket;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw null;
    }

    /**
     * Only shows a toast; the socket is created per start command, not here.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Toast.makeText(this,"on created", Toast.LENGTH_SHORT).show();


    }

    /**
     * Disconnects the most recent socket; earlier sockets were already closed by connect.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSocket != null) mSocket.disconnect();
    }

    /**
     * Returning START_REDELIVER_INTENT makes the system restart the service with the last intent
     * after the process is killed, so connect runs again with the same URL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Toast.makeText(this,"start command", Toast.LENGTH_SHORT).show();
        if (intent != null) {
            url = intent.getStringExtra(URL);
        }
        connect();

        return START_REDELIVER_INTENT;
    }

    /**
     * Disconnecting first keeps at most one socket open per service instance.
     */
    public void connect() {
        if (mSocket != null) mSocket.disconnect();
        try {
            IO.Options opts = new IO.Options();
            opts.forceNew = true;
            opts.reconnection = true;
            opts.secure = false;
            opts.host = "192.168.2.155";
            opts.port = 3000;
            // A URISyntaxException is rethrown unchecked from onStartCommand, before any listener
            // is attached.
            mSocket = IO.socket(url, opts);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }


        // The handlers only log, and "onReady" casts its first argument to String.
        getClient().on("onReady", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                String id = (String) args[0];

                Log.d(TAG, "onReady: " + id);
            }
        });
        getClient().on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                for (int i = 0; i < args.length; i++) {
                    Log.d(TAG, "EVENT_CONNECT: " + args[i]);
                }
            }
        });
        getClient().on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                for (int i = 0; i < args.length; i++) {
                    Log.d(TAG, "EVENT_CONNECT_ERROR: " + args[i]);
                }
            }
        });
        mSocket.connect();

        // Emitted straight after connect() is called, not from the connect event.
        login("1");

    }

    /**
     * Sends {"user_id": id} as a string under the "login" event; a JSONException is printed, and
     * the event is then not emitted.
     */
    public void login(String mUserId) {
        try {

            JSONObject data = new JSONObject();
            data.put("user_id", mUserId);


            getClient().emit("login", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
