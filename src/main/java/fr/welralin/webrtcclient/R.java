package fr.welralin.webrtcclient;

public final class R {
    private R() {
    }
}
