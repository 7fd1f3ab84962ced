package com.welvevan.videochat;

import android.app.Service;
import android.content.Intent;

import com.github.nkzawa.socketio.client.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import fr.welralin.webrtcclient.SocketService;
import fr.welralin.webrtcclient.SocketServiceee;

import static com.welvevan.videochat.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * W4: both socket services, started with the socket URL, connect, log in as user 1 and toast; a new
 * start disconnects the socket, and so does the stop of the plain service (the intent service stops
 * after each intent, so its stop leaves the socket for the login).
 */
@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {
    private final List<Socket> sockets = new ArrayList<>();

    @After
    public void close() {
        for (Socket socket : sockets)
            socket.close();
    }

    @Test
    public void bothServicesConnectLogInAndToast() {
        backend.Launcher.ensureStarted();
        // The services log in as user 1, who exists once any device has signed in.
        Peer.signIn(ChatCallTest.name("dev"));

        SocketService.newInstance(RuntimeEnvironment.getApplication(), AppUrl.SOCKET);
        SocketService intentService = start(SocketService.class).get();
        ready(SocketService.TAG, intentService::getClient);
        assertTrue(ShadowToast.showedToast("onHandleIntent" + AppUrl.SOCKET));

        SocketServiceee.newInstance(RuntimeEnvironment.getApplication(), AppUrl.SOCKET);
        SocketServiceee service = start(SocketServiceee.class).get();
        ready(SocketServiceee.TAG, service::getClient);
        assertTrue(ShadowToast.showedToast("on created"));
        assertTrue(ShadowToast.showedToast("start command"));
    }

    @Test
    public void aNewStartOrTheStopDisconnectsTheSocketAndAKilledServiceGetsItsUrlBack() {
        backend.Launcher.ensureStarted();
        Peer.signIn(ChatCallTest.name("dev"));
        SocketService.newInstance(RuntimeEnvironment.getApplication(), AppUrl.SOCKET);
        ServiceController<SocketService> intentService = start(SocketService.class);
        released(intentService, SocketService.TAG, () -> intentService.get().getClient());
        SocketServiceee.newInstance(RuntimeEnvironment.getApplication(), AppUrl.SOCKET);
        ServiceController<SocketServiceee> service = start(SocketServiceee.class);
        released(service, SocketServiceee.TAG, () -> service.get().getClient());
        Socket last = service.get().getClient();
        service.destroy();
        idleUntil("socket closed at stop", () -> !last.connected());
    }

    /**
     * Starts the connected service again, which swaps its socket for a new one.
     * Asks Android to restart it with its intent, which holds the URL, should its process die.
     */
    private void released(ServiceController<? extends Service> service, String tag, Supplier<Socket> socket) {
        ready(tag, socket);
        Socket first = socket.get();
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(service.getIntent(), 0, 2));
        idleUntil(tag + " new socket", () -> socket.get() != first && socket.get().connected());
        sockets.add(socket.get());
        assertFalse(first.connected());
    }

    /** Runs the service that newInstance asked Android to start, with that intent. */
    private static <T extends Service> ServiceController<T> start(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits for the backend's onReady, which the service logs, on its connected socket. */
    private void ready(String tag, Supplier<Socket> socket) {
        idleUntil(tag + " socket", () -> socket.get() != null);
        sockets.add(socket.get());
        idleUntil(tag + " onReady", () -> ShadowLog.getLogsForTag(tag).stream()
                .anyMatch(log -> log.msg.matches("onReady: .+")));
        assertTrue(socket.get().connected());
    }
}
