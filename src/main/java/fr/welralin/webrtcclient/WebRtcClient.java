/*
 * Runs WebRTC peer connections for a video session and carries their signalling over a Socket.IO
 * socket. The constructor initialises the peer connection factory, registers the socket listeners,
 * fixes the ICE servers and constraints, and builds the local camera and microphone stream through
 * setCamera. That stream must exist before any Peer is created, because each new Peer attaches it.
 * Incoming "message" events pass through MessageHandler, which creates a Peer the first time a
 * sender appears and dispatches on the message type to a Command that drives the offer, answer and
 * candidate steps. Each Peer sends its own SDP and candidates back through sendMessage, the other
 * public methods emit application events, and onDestroy tears everything down once.
 */
package fr.welralin.webrtcclient;

import android.content.Context;
import android.opengl.EGLContext;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoSource;

public class WebRtcClient {

    /**
     * Exclusive upper bound on the endPoint of a new non-admin peer. With 1, only endPoint 0
     * passes, so one non-admin peer is admitted at a time. Admin peers always get endPoint 0 and
     * are never turned away.
     */
    private final static int MAX_PEER = 1;
    private static final String TAG = "WebRtcClient";

    /**
     * Live peers in insertion order, searched linearly by id. The removal loops iterate over
     * copies because removePeer shrinks this list.
     */
    private List<Peer> peers = new ArrayList<>();
    /**
     * Filled once in the constructor and passed to every createPeerConnection call, so changes
     * after construction only affect peers created later.
     */
    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();

    private PeerConnectionParameters pcParams;
    /**
     * Shared by peer connection creation and by every createOffer and createAnswer call.
     */
    private MediaConstraints pcConstraints = new MediaConstraints();

    private PeerConnectionFactory factory;
    private Socket client = null;
    private final TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(
                        java.security.cert.X509Certificate[] chain,
                        String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(
                        java.security.cert.X509Certificate[] chain,
                        String authType) throws CertificateException {
                }

                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new java.security.cert.X509Certificate[]{};
                }
            }
    };
    private MediaStream localMS;
    private VideoSource videoSource;
    private RtcListener mListener;
    private Boolean isConnected = false;
    /**
     * Set once by onDestroy. The message, response and command listeners check it so that socket
     * events arriving during teardown are ignored.
     */
    boolean destroyed = false;
    String host;
    int keystoreRawId;
    Context context;

    private MainHelper mainHelper;

    /**
     * Implement this interface to be notified of events.
     */
    public interface RtcListener {

        void onConnectedVideo();
        void onDisconnectedVideo(String streamId);

        void onLocalStream(MediaStream localStream);

        void onAddRemoteStream(MediaStream remoteStream, int endPoint);

        void onRemoveRemoteStream(int endPoint);

        void onLeave();

        void onReady(String to);

        void onResponse(String msg, Object data);

        void onCommand(String cmd, Object id, Object data);

        void onConnectionServer();

        void onDisconnectServer();
    }

    /**
     * Order matters here. The Android globals must be initialised before the factory is built, and
     * the factory must exist before setCamera creates the local stream. Listeners are registered
     * before the final connected check, so a socket that connected earlier, whose EVENT_CONNECT
     * was therefore missed, is still reported.
     */
    public WebRtcClient(RtcListener listener, String host, int keystoreRawId, PeerConnectionParameters params, EGLContext
            eglContext, Context context, MainHelper mainHelper) {
        Log.d(TAG, "new WebRtcClient: " + host);
        this.host = host;
        this.context = context;
        this.keystoreRawId = keystoreRawId;
        this.mainHelper = mainHelper;
        mListener = listener;
        pcParams = params;
        // Enables audio and video and passes the hardware codec choice and the EGL context that
        // video rendering and encoding will share.
        PeerConnectionFactory.initializeAndroidGlobals(context, true, true,
                params.videoCodecHwAcceleration, eglContext);
        factory = new PeerConnectionFactory();

        MessageHandler messageHandler = new MessageHandler();

        // The socket comes from Helper and is not created here. This class only attaches listeners
        // to it, and later detaches and closes them in onDestroy.
        client = Helper.getClient();
        getClient().on("message", messageHandler.onMessage);
        getClient().on("onResponse", messageHandler.onResponse);
        getClient().on("onCommand", messageHandler.onCommand);
        getClient().on("onLeave", messageHandler.onLeave);
        getClient().on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                setConnected(true);
            }
        });
        getClient().on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                setConnected(false);
            }
        });
        // Only logs each error argument and leaves isConnected unchanged. A disconnect is tracked
        // solely through EVENT_DISCONNECT.
        getClient().on("connect_error", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                for (int i = 0; i < args.length; i++)
                    Log.d(TAG, "connect_error: " + args[i]);
            }
        });

        // Both STUN servers are offered to every peer connection for gathering candidates.
        iceServers.add(new PeerConnection.IceServer("stun:23.21.150.121"));
        iceServers.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302"));

        // The mandatory pair asks for remote audio and video in offers and answers even when local
        // video is disabled. The optional pairs are hints the library may ignore.
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googCpuOveruseDetection", "false"));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));

        // setCamera runs during construction, so listener.onLocalStream fires before the
        // constructor returns.
        setCamera();
        if (client.connected())
            setConnected(true);
    }

    /**
     * Same linear scan as getPeer; it returns true exactly when getPeer would return a non-null
     * peer.
     */
    public boolean isThere(String id) {
        for (int i = 0; i < peers.size(); i++) {
            if (peers.get(i).id.equals(id)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the first peer with the id, or null. The Command classes dereference the result
     * directly, so they rely on onMessage having added the peer first.
     */
    public Peer getPeer(String id) {
        for (int i = 0; i < peers.size(); i++) {
            if (peers.get(i).id.equals(id)) {
                return peers.get(i);
            }
        }
        return null;
    }

    public Socket getClient() {
        return client;
    }

    /**
     * Wraps the payload in the {to, type, payload} envelope that the remote side's onMessage
     * reads. Any exception is printed and swallowed, so a failed emit gives no signal to the
     * caller.
     */
    public void sendMessage(String to, String type, JSONObject payload) {
        try {
            JSONObject message = new JSONObject();
            message.put("to", to);
            message.put("type", type);
            message.put("payload", payload);
            this.getClient().emit("message", message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike sendMessage, the fields sit at the top level with no payload object, although the
     * same "message" event is used.
     */
    public void call(Long to_user_id, String to) {
        try {
            JSONObject json = new JSONObject();
            json.put("to_user_id", to_user_id);
            json.put("to", to);
            json.put("type", "call");
            getClient().emit("message", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Uses its own "user_status" event rather than the "message" envelope.
     */
    public void setUserStatus(Long user_id, int status) {
        try {
            JSONObject json = new JSONObject();
            json.put("user_id", user_id);
            json.put("status", status);
            getClient().emit("user_status", json);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sent on the "message" event with type "accept" and the call id at the top level.
     */
    public void accept(String to, Long call_id) {
        try {
            JSONObject json = new JSONObject();
            json.put("to", to);
            json.put("call_id", call_id);
            json.put("type", "accept");
            getClient().emit("message", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the chat, the user and the status to set. The overload below sends only the chat id.
     */
    public void finishChat(Long chat_id, Long user_id, int new_status) {
        try {
            JSONObject json = new JSONObject();
            json.put("chat_id", chat_id);
            json.put("user_id", user_id);
            json.put("new_status", new_status);
            getClient().emit("finishChat", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both stream ids go on the "follow" event. The server decides what following means.
     */
    public void follow(String sender_stream_id, String owner_stream_id) {
        try {
            JSONObject json = new JSONObject();
            json.put("sender_stream_id", sender_stream_id);
            json.put("owner_stream_id", owner_stream_id);
            getClient().emit("follow", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The second user id is sent under the key "other_id", not under the parameter name.
     */
    public void report(Long chat_id, Long user_id, Long user_other_id) {
        try {
            JSONObject json = new JSONObject();
            json.put("chat_id", chat_id);
            json.put("user_id", user_id);
            json.put("other_id", user_other_id);
            getClient().emit("report", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries the text together with both user ids and both stream ids so the server can route it
     * by either.
     */
    public void sendLiveMessage(Long chat_id, Long sender_user_id, Long owner_user_id,  String sender_stream_id, String owner_stream_id, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("chat_id", chat_id);
            json.put("message", message);
            json.put("sender_user_id", sender_user_id);
            json.put("owner_user_id", owner_user_id);
            json.put("sender_stream_id", sender_stream_id);
            json.put("owner_stream_id", owner_stream_id);
            getClient().emit("sendLiveMessage", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the socket is not connected, no server reply can arrive, so the listener is told at
     * once. Otherwise the listener hears about it only when an "onLeave" event comes back on the
     * socket.
     */
    public void leave() {
        if (!isConnected) {
            mListener.onLeave();
            return;
        }

        try {
            getClient().emit("leave");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same routing fields as sendLiveMessage, with a gift id in place of the text.
     */
    public void sendGift(Long chat_id, Integer gift_id, Long sender_user_id, Long owner_user_id,  String sender_stream_id, String owner_stream_id) {
        try {
            JSONObject json = new JSONObject();
            json.put("chat_id", chat_id);
            json.put("gift_id", gift_id);
            json.put("sender_user_id", sender_user_id);
            json.put("owner_user_id", owner_user_id);
            json.put("sender_stream_id", sender_stream_id);
            json.put("owner_stream_id", owner_stream_id);
            getClient().emit("sendGift", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same routing fields as sendGift, with no extra value.
     */
    public void sendLike(Long chat_id, Long sender_user_id, Long owner_user_id, String sender_stream_id, String owner_stream_id) {
        try {
            JSONObject json = new JSONObject();
            json.put("chat_id", chat_id);
            json.put("sender_user_id", sender_user_id);
            json.put("owner_user_id", owner_user_id);
            json.put("sender_stream_id", sender_stream_id);
            json.put("owner_stream_id", owner_stream_id);
            getClient().emit("sendLike", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only chat_id is put in the JSON, so the to and call_id arguments are not sent.
     */
    public void finishChat(String to, Long call_id, Long chat_id) {
        try {
            JSONObject json = new JSONObject();
            json.put("chat_id", chat_id);
            getClient().emit("finishChat", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the number of seconds under the key "second" on the "add_time" event.
     */
    public void addTime(String to, Long call_id, int second) {
        try {
            JSONObject json = new JSONObject();
            json.put("to", to);
            json.put("call_id", call_id);
            json.put("second", second);
            getClient().emit("add_time", json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Emits a bare event with no payload. Unlike the other senders it has no try/catch, so
     * exceptions reach the caller.
     */
    public void emit(String eventName) {
        getClient().emit(eventName);
    }
    /**
     * Notifies only on a change of state, so the constructor's direct call and a later
     * EVENT_CONNECT together produce a single onConnectionServer. Only the disconnect callback is
     * guarded against exceptions.
     */
    public void setConnected(Boolean state) {
        Log.d(TAG, "setConnected: " + isConnected + " " + state);
        if (isConnected != state) {
            isConnected = state;
            if (isConnected)
                mListener.onConnectionServer();
            else
                try {
                    mListener.onDisconnectServer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * The Peer constructor builds the PeerConnection and attaches localMS, so setCamera must have
     * run first.
     */
    private Peer addPeer(String id, int endPoint, boolean isAdmin) {
        Peer peer = new Peer(id, endPoint, isAdmin);
        peers.add(peer);
        return peer;
    }

    /**
     * Non-admin peers also trigger onRemoveRemoteStream. An exception ends the loop part-way, is
     * only printed, and leaves the remaining peers in place.
     */
    public void removePeers() {
        Log.d(TAG, "removePeers: " + peers.size());
        try {
            // iterate over a copy, removePeer modifies the list
            for (Peer peer : new ArrayList<>(peers)) {
                removePeer(peer.id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Closes the non-admin peers and keeps admin connections open.
     */
    public void removePeersNoAdmin() {
        Log.d(TAG, "removePeers: " + peers.size());
        try {
            for (Peer peer : new ArrayList<>(peers)) {
                if (!peer.isAdmin)
                    removePeer(peer.id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown id is a no-op. Admin peers never got a display slot, so the listener is told only
     * about non-admin ones. The connection is closed but not disposed; onDestroy disposes after
     * removal.
     */
    public void removePeer(String id) {
        Log.d(TAG, "removePeer: " + id);
        Peer peer = getPeer(id);
        if (peer == null)
            return;
        if (!peer.isAdmin)
            mListener.onRemoveRemoteStream(peer.endPoint);
        peer.pc.close();
        peers.remove(getPeer(id));
    }

    /**
     * Stops frame capture without tearing down the stream. It is a no-op when video was disabled,
     * because videoSource is then null.
     */
    public void onPause() {
        if(videoSource != null) videoSource.stop();
    }

    /**
     * Restarts the capture that onPause stopped, with the same null guard.
     */
    public void onResume() {
        if(videoSource != null) videoSource.restart();
    }

    /**
     * The destroyed flag makes repeat calls return early. Listeners are removed with off() before
     * disconnecting so that the EVENT_DISCONNECT handler does not call back into the listener. The
     * factory is disposed last because the stream, the source and the connections were all created
     * from it.
     */
    public void onDestroy() {
        if (destroyed)
            return;
        Log.d(TAG, "onDestroy: ");
        destroyed = true;
        // Iterates over a copy because removePeer removes from peers. Each connection is closed by
        // removePeer and then disposed here.
        for (Peer peer : new ArrayList<>(peers)) {
            removePeer(peer.id);
            peer.pc.dispose();
        }
        getClient().off();
        getClient().disconnect();
        getClient().close();
        if (localMS != null)
            localMS.dispose();
        if (videoSource != null) {
            videoSource.stop();
            videoSource.dispose();
        }
        factory.dispose();
    }

    public void stop() {

    }

    /**
     * Holds the socket listeners and the command table. It is constructed once in the WebRtcClient
     * constructor.
     */
    private class MessageHandler {
        private Emitter.Listener onMessage = new Emitter.Listener() {

            @Override
            public void call(final Object... args) {
                // Checked before any parsing so that messages arriving after onDestroy are
                // dropped.
                if (destroyed) return;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Expects a JSONObject as the first argument. Only JSONException is caught
                        // below, so any other exception propagates to the socket library.
                        final JSONObject data = (JSONObject) args[0];
                        JSONObject payload = null;

                        try {
                            // Both "type" and "from" are required; if either is missing, getString
                            // throws and the whole message is dropped.
                            String type = data.getString("type");
                            Log.d(TAG, "onMessage type " + type + " " + "peers.size() " + peers.size() + " " + "findEndPoint() " + findEndPoint());
                            Log.d(TAG, "onMessage data.toString() " + data.toString());
                            String from = data.getString("from");
                            boolean isAdmin = false;
                            if (data.has("is_admin"))
                                isAdmin =  data.getBoolean("is_admin");
                            // Only admin senders can trigger "remove"; a "remove" from anyone else
                            // is not in commandMap and is ignored. Any other type not in
                            // commandMap is ignored too.
                            if (isAdmin && type.equals("remove")) {
                                removePeer(from);
                            }
                            else if (commandMap.containsKey(type)) {
                                // "init" carries no payload, so its command receives null. Every
                                // other command type reads "payload".
                                if (!type.equals("init")) {
                                    payload = data.getJSONObject("payload");
                                    Log.d(TAG, "onMessage: payload " + payload);
                                }
                                // if peer is unknown, try to add him
                                if (!isThere(from)) {
                                    // Example: with no non-admin peers, findEndPoint returns 0, 0
                                    // < MAX_PEER, and the sender is added at endPoint 0. A second
                                    // non-admin sender gets 1 and is silently dropped, with no
                                    // peer created and no command run.
                                    int endPoint = isAdmin ? 0 : findEndPoint();
                                    Log.d(TAG, "endPoint: " + endPoint);
                                    if (endPoint  < MAX_PEER) {
                                        Peer peer = addPeer(from, endPoint, isAdmin);
                                        peer.pc.addStream(localMS);
                                        commandMap.get(type).execute(from, payload);
                                    }
                                } else {
                                    commandMap.get(type).execute(from, payload);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                // run() is called directly, so the handling happens synchronously on the thread
                // that delivered the socket event.
                runnable.run();

            }
        };
        /**
         * Expects at least two arguments. Fewer raise an index exception, which is caught and
         * printed.
         */
        private Emitter.Listener onResponse = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (destroyed) return;
                try {
                    mListener.onResponse(args[0].toString(), args[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        /**
         * Accepts zero to three arguments and passes null for each missing one.
         */
        private Emitter.Listener onCommand = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                if (destroyed) return;
                try {
                    Log.d(TAG, "onCommand: " + args.length);
                    mListener.onCommand(args.length > 0 ? args[0].toString() : null,
                            args.length >= 2 ? args[1] : null,
                            args.length >= 3 ? args[2] : null);
                } catch (Exception e) {
                    Log.d(TAG, "call: " + e.toString());
                    e.printStackTrace();
                }
            }
        };
        /**
         * Forwards to the listener without checking destroyed; the arguments are only counted for
         * the log.
         */
        private Emitter.Listener onLeave = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    Log.d(TAG, "onLeave: " + args.length);
                    mListener.onLeave();
                } catch (Exception e) {
                    Log.d(TAG, "onLeave: " + e.toString());
                    e.printStackTrace();
                }
            }
        };
        /**
         * Maps each signalling type to its handler. Its keys also decide which message types
         * onMessage accepts.
         */
        private HashMap<String, Command> commandMap;

        private MessageHandler() {
            this.commandMap = new HashMap<>();
            // "init" makes this side the offerer. An incoming "offer" is answered, and an incoming
            // "answer" completes the exchange.
            commandMap.put("init", new CreateOfferCommand());
            commandMap.put("offer", new CreateAnswerCommand());
            commandMap.put("answer", new SetRemoteSDPCommand());
            commandMap.put("candidate", new AddIceCandidateCommand());
        }
    }

    /**
     * Run by onMessage only after the sender has a Peer in peers.
     */
    private interface Command {
        void execute(String peerId, JSONObject payload) throws JSONException;
    }

    /**
     * The Peer acts as the SdpObserver, so the created offer is sent and applied in
     * Peer.onCreateSuccess.
     */
    private class CreateOfferCommand implements Command {
        public void execute(String peerId, JSONObject payload) throws JSONException {
            Log.d(TAG, "CreateOfferCommand");
            Peer peer = getPeer(peerId);
            peer.pc.createOffer(peer, pcConstraints);
        }
    }

    /**
     * Applies the remote offer and then requests an answer. Both calls are asynchronous in the
     * library, and the answer is sent from Peer.onCreateSuccess.
     */
    private class CreateAnswerCommand implements Command {
        public void execute(String peerId, JSONObject payload) throws JSONException {
            Log.d(TAG, "CreateAnswerCommand");
            Peer peer = getPeer(peerId);
            SessionDescription sdp = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(payload.getString("type")),
                    payload.getString("sdp")
            );
            peer.pc.setRemoteDescription(peer, sdp);
            peer.pc.createAnswer(peer, pcConstraints);
        }
    }

    /**
     * Completes the offerer's side by applying the returned answer. No further message is sent.
     */
    private class SetRemoteSDPCommand implements Command {
        public void execute(String peerId, JSONObject payload) throws JSONException {
            Log.d(TAG, "SetRemoteSDPCommand");
            Peer peer = getPeer(peerId);
            SessionDescription sdp = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(payload.getString("type")),
                    payload.getString("sdp")
            );
            peer.pc.setRemoteDescription(peer, sdp);
        }
    }

    /**
     * Candidates that arrive before a remote description is set are discarded, not queued. The
     * keys id, label and candidate match what Peer.onIceCandidate sends.
     */
    private class AddIceCandidateCommand implements Command {
        public void execute(String peerId, JSONObject payload) throws JSONException {
            Log.d(TAG, "AddIceCandidateCommand");
            PeerConnection pc = getPeer(peerId).pc;
            if (pc.getRemoteDescription() != null) {
                IceCandidate candidate = new IceCandidate(
                        payload.getString("id"),
                        payload.getInt("label"),
                        payload.getString("candidate")
                );
                pc.addIceCandidate(candidate);
            }
        }
    }

    /**
     * Peer connection events.
     */
    private class Peer implements SdpObserver, PeerConnection.Observer {
        private PeerConnection pc;
        private String id;
        /**
         * Display slot index among the non-admin peers. Admin peers always hold 0.
         */
        private int endPoint;
        private boolean isAdmin;

        /**
         * The message type is the SDP's canonical form, "offer" or "answer", which the remote side
         * maps through commandMap to CreateAnswerCommand or SetRemoteSDPCommand. The description
         * is sent before it is applied locally.
         */
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("type", sdp.type.canonicalForm());
                payload.put("sdp", sdp.description);
                sendMessage(id, sdp.type.canonicalForm(), payload);
                pc.setLocalDescription(Peer.this, sdp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String s) {
        }

        @Override
        public void onSetFailure(String s) {
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        /**
         * Only DISCONNECTED is handled. A non-admin peer is reported to the listener and kept in
         * peers, while an admin peer is removed at once.
         */
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            if(iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED){
                Log.d(TAG, "onIceConnectionChange: id " + id + " isAdmin " + isAdmin);
                if(!isAdmin) mListener.onDisconnectedVideo(id);
                else removePeer(id);
            }
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        }

        /**
         * The field names are remapped for the wire (label is sdpMLineIndex, id is sdpMid), which
         * AddIceCandidateCommand reverses on the receiving side.
         */
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("label", candidate.sdpMLineIndex);
                payload.put("id", candidate.sdpMid);
                payload.put("candidate", candidate.sdp);
                sendMessage(id, "candidate", payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            Log.d(TAG, "onAddStream " + mediaStream.label());
            // remote streams are displayed from 1 to MAX_PEER (0 is localStream)
            mListener.onAddRemoteStream(mediaStream, endPoint + 1);
        }

        /**
         * Losing the remote stream removes the whole peer, which also closes its connection.
         */
        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            Log.d(TAG, "onRemoveStream " + mediaStream.label());
            removePeer(id);
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        /**
         * Uses the shared ICE servers and constraints and attaches the current localMS. Only
         * non-admin peers produce onConnectedVideo.
         */
        public Peer(String id, int endPoint, boolean isAdmin) {
            Log.d(TAG, "new Peer: " + id + " " + endPoint + " " + isAdmin);
            this.pc = factory.createPeerConnection(iceServers, pcConstraints, this);
            this.id = id;
            this.endPoint = endPoint;
            this.isAdmin = isAdmin;

            pc.addStream(localMS);

            if(!isAdmin) mListener.onConnectedVideo();
        }
    }

    /**
     * Counts the non-admin peers, so the next non-admin peer gets the next free index. Example:
     * with peers [admin, user], it returns 1.
     */
    private int findEndPoint() {
        int count = 0;
        for (int i = 0; i < peers.size(); i++) {
            if (!peers.get(i).isAdmin) {
                count++;
            }
        }
        return count;
    }

    /**
     * The max and min frame rate are both set to videoFps, which pins the capture rate. For
     * example, videoFps 30 gives both as "30".
     */
    private MediaConstraints defaultConstraints(){
        MediaConstraints c = new MediaConstraints();
        c.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", Integer.toString(pcParams.videoHeight)));
        c.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", Integer.toString(pcParams.videoWidth)));
        c.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", Integer.toString(pcParams.videoFps)));
        c.mandatory.add(new MediaConstraints.KeyValuePair("minFrameRate", Integer.toString(pcParams.videoFps)));
        return c;
    }

    /**
     * Replaces localMS on every call. Video is added only when videoCallEnabled, while audio is
     * always added. Peers created before a later call keep the old stream.
     */
    public void setCamera() {
        localMS = factory.createLocalMediaStream("ARDAMS");

        if (pcParams.videoCallEnabled) {
            videoSource = factory.createVideoSource(
                    getVideoCapturer(),
                    defaultConstraints()
            );
            localMS.addTrack(factory.createVideoTrack(
                    "ARDAMSv0",
                    videoSource
            ));
        }

        MediaConstraints audioConstraints = new MediaConstraints();
       audioConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("googNoiseSuppression", "true")
        );
        AudioSource as = factory.createAudioSource(audioConstraints);
        localMS.addTrack(factory.createAudioTrack(
                "ARDAMSa0",
                as
        ));

        mListener.onLocalStream(localMS);
    }

    /**
     * Retrieve the front-facing camera.
     */
    private VideoCapturer getVideoCapturer() {
        String frontCameraDeviceName = VideoCapturerAndroid.getNameOfFrontFacingDevice();
        // The capturer is handed straight to createVideoSource in setCamera.
        VideoCapturer capturer = VideoCapturerAndroid.create(frontCameraDeviceName);
        return capturer;
    }

}
