/*
 * Resets static state before each test and records every event posted on the EventBus. start
 * clears the cached default EventBus and BackgroundGeolocation instance through reflection,
 * reloads Settings, and registers a new host. After that, posted filters the recorded events by
 * type. await drives the main looper until a condition holds. start must run before the code under
 * test, or earlier events are lost.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.settings.Settings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: records what is posted on the EventBus, and gives each test a fresh EventBus,
 * library instance and settings, as a new process would (Robolectric keeps statics across tests).
 */
public class TestHost {
    /**
     * This is a copy-on-write list because events may be added from other threads while a test
     * iterates it in posted.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    public static TestHost start() throws Exception {
        // Clearing the cached default makes the next getDefault call build a new bus with no
        // subscribers left from earlier tests.
        clear(EventBus.class, "defaultInstance");
        clear(BackgroundGeolocation.class, "instance");
        Settings.load(RuntimeEnvironment.getApplication());
        TestHost host = new TestHost();
        EventBus.getDefault().register(host);
        return host;
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        // A null target is what reflection takes for a static field.
        f.set(null, null);
    }

    /**
     * EventBus matches a subscriber by its parameter type and supertypes, so an Object parameter
     * receives every event posted.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    public <T> List<T> posted(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) found.add(type.cast(event));
        }
        return found;
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is five seconds from now. Each pass runs every queued main-looper task,
        // then sleeps 20 ms so that other threads can progress.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
