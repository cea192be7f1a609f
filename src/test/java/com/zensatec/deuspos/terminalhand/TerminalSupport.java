/*
 * Helpers for Robolectric tests that open TerminalActivity the way a user does from the settings
 * menu and then talk to it over a WebSocket on localhost port 5005. startTerminal returns once the
 * activity has a WebsocketOutput among its consumers. A Client connects only after that. stop
 * closes the client before it tears the activity down. Every wait polls within a ten-second limit
 * and idles the Robolectric main looper on each round, so main-thread work runs while the test
 * thread waits.
 */
package com.zensatec.deuspos.terminalhand;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts TerminalActivity as the app does and talks to its WebSocket server as the page would. */
final class TerminalSupport {

    /**
     * Polls until the condition holds and throws AssertionError after about ten seconds of wall
     * time; an interrupt also becomes an AssertionError. Each round runs 20 ms of queued
     * main-looper work, which Robolectric runs only when idled, and then sleeps 20 ms so real
     * background threads can make progress.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /** Through the settings menu's terminal button; waits until the WebSocket server is added. */
    static ActivityController<TerminalActivity> startTerminal() {
        SettingsActivity menu = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ViewGroup) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        ActivityController<TerminalActivity> controller =
                Robolectric.buildActivity(TerminalActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        await(() -> controller.get().consumers.stream().anyMatch(c -> c instanceof WebsocketOutput));
        return controller;
    }

    static void stop(ActivityController<TerminalActivity> controller, Client client) throws InterruptedException {
        if (client != null) {
            // closeBlocking waits for the close handshake, so the client disconnects while the
            // activity is still running.
            client.closeBlocking();
        }
        controller.pause().stop().destroy();
    }

    static final class Client extends WebSocketClient {
        final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();

        /**
         * connectBlocking returns false while nothing is listening yet; reconnectBlocking then
         * retries every 100 ms for up to ten seconds. If it never opens, the constructor still
         * returns normally, and next later gives null.
         */
        Client() throws InterruptedException {
            super(URI.create("ws://localhost:5005"));
            long end = System.currentTimeMillis() + 10_000;
            boolean open = connectBlocking();
            while (!open && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                open = reconnectBlocking();
            }
        }

        /**
         * Returns the oldest unread message, or null after about ten seconds; the looper is idled
         * each round so main-thread work that sends messages can run.
         */
        String next() throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            String message = null;
            while (message == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                message = received.poll(20, TimeUnit.MILLISECONDS);
            }
            return message;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            // Runs on the WebSocket client's own thread; the blocking queue hands each message
            // over to the test thread that calls next.
            received.add(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
