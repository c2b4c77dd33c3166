package com.zaldaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves undone: each service the app starts runs on the
 * instance Android would use, a service that stopped itself is destroyed once its work is done,
 * and the main looper delivers the broadcasts. Services' own threads run freely.
 */
final class Host {
    private static final long TIMEOUT_MILLIS = 10000;

    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    /** Runs what was started, and what that starts, until every thread is idle. */
    void run() throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        boolean busy = true;
        while (busy) {
            busy = startPending();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                while (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                    checkTime(end);
                    Thread.sleep(5);
                }
            }
            busy |= stopStopped();
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts what was started and delivers on the main thread until the condition holds. */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (true) {
            startPending();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            checkTime(end);
            Thread.sleep(5);
        }
    }

    /** Destroys the services still running, as Android does when the app goes. */
    void shutDown() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    /** The running instance of a service, made and created as Android would. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    private static void checkTime(long end) {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
        }
    }

    private boolean startPending() {
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            try {
                Service service = service(Class.forName(name).asSubclass(Service.class));
                lastStartIds.put(name, ++startId);
                service.onStartCommand(intent, 0, startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            started = true;
        }
        return started;
    }

    private boolean stopStopped() {
        boolean stopped = false;
        for (String name : running.keySet().toArray(new String[0])) {
            Service service = running.get(name).get();
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                    && shadowOf(service).getStopSelfId() == lastStartIds.get(name)) {
                running.remove(name).destroy();
                stopped = true;
            }
        }
        return stopped;
    }
}
