package com.cytabex.appssinhala;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The part of the Android host that Robolectric leaves out: it runs the services the app starts
 * (one instance per class, as the system keeps them) and waits for their work to land.
 */
final class ServiceHost {

    private final Map<Class<? extends Service>, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<BroadcastReceiver> recorders = new ArrayList<>();
    private final Set<Class<? extends Service>> bindable = new HashSet<>();
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Gives every later binding to the service, by an intent with no action or one of these, its binder. */
    void serveBinding(Class<? extends Service> serviceClass, String... actions) {
        bindable.add(serviceClass);
        IBinder binder = service(serviceClass).onBind(new Intent());
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), serviceClass);
        List<String> forms = new ArrayList<>(Arrays.asList(actions));
        forms.add(null);
        for (String action : forms) {
            Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), serviceClass);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, name, binder);
        }
    }

    /** Destroys the service, as the system does when the process goes; the next use creates one anew. */
    void stop(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = running.remove(serviceClass);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Destroys every service and drops the recorders: the local broadcast manager outlives a test. */
    void shutdown() {
        for (Class<? extends Service> serviceClass : new ArrayList<>(running.keySet())) {
            stop(serviceClass);
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        for (BroadcastReceiver receiver : recorders) {
            manager.unregisterReceiver(receiver);
        }
        recorders.clear();
    }

    /** Hands every started service its intent, creating the service the first time. */
    void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass);
                // Robolectric records a binding as a start too; a binding only creates the service.
                if (intent.getAction() != null || !bindable.contains(serviceClass)) {
                    running.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper and the started services until the condition holds, 20 s at most. */
    void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                // Lets the clock move on as it does on a device.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                runStartedServices();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Records the local broadcasts of the given actions. */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        recorders.add(recorder);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
        return received;
    }

    static Intent find(List<Intent> received, String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
