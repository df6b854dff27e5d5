package com.mivorio.dev442089.app499692;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/**
 * Plays Android's part for the services the app starts or binds under Robolectric: it creates
 * each started service once, hands it its start intents, and destroys it once it stopped itself.
 */
final class Host {
    /**
     * Every lookup here is keyed by the class name, so each service class has at most one running
     * instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The start id last handed to each service class. A stopSelf(id) destroys the service only
     * when it matches this, so an older id leaves it running.
     */
    private final Map<String, Integer> lastStartId = new HashMap<>();
    /** Robolectric lists a bind among the started services; these are not starts. */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * One counter shared by all service classes, so ids only grow. The first start gets 1.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(ComponentName component) {
        // A second start of a running service reuses its instance, so onCreate runs only once per
        // instance.
        ServiceController<? extends Service> controller = running.get(component.getClassName());
        if (controller == null) {
            try {
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(component.getClassName())).create();
            } catch (ClassNotFoundException e) {
                // The intent names a class that is not on the test classpath.
                throw new IllegalStateException(e);
            }
            running.put(component.getClassName(), controller);
        }
        return controller;
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        final ServiceController<? extends Service> controller = running.get(cls.getName());
        return (controller == null) ? null : (T) controller.get();
    }

    /**
     * Creates a service and lets clients bind to it, as the system would, with an intent naming
     * only the class or one of the given actions.
     */
    <T extends Service> T bindable(Class<T> cls, String... actions) {
        final ComponentName component = new ComponentName(app, cls);
        final Service service = controller(component).get();
        // One binder, taken from an intent that names only the class, answers every intent
        // registered below.
        final IBinder binder = service.onBind(new Intent(app, cls));
        final List<Intent> intents = new ArrayList<>();
        intents.add(new Intent(app, cls));
        for (String action : actions) {
            intents.add(new Intent(action, null, app, cls));
        }
        for (Intent intent : intents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        }
        bindIntents.addAll(intents);
        return cls.cast(service);
    }

    /** Idles the main looper and runs every service started so far, until nothing is left. */
    void run() {
        for (;;) {
            // Idle first, so posted work that starts or stops services is done before the queue is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            // Destroy self-stopped services before the next start, so a start after a stopSelf
            // gets a fresh instance.
            stopStopped();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // filterEquals compares action, data, type, class and categories, not extras.
            if (isBind(intent)) {
                continue;
            }
            final ServiceController<? extends Service> controller = controller(intent.getComponent());
            // Record the id before startCommand, so the next stopStopped can match a stopSelf(id)
            // made during the start.
            lastStartId.put(intent.getComponent().getClassName(), ++startId);
            controller.withIntent(intent).startCommand(0, startId);
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Destroys the services that stopped themselves after their last start. */
    private void stopStopped() {
        // Iterate over a copy, because entries are removed inside the loop.
        for (Map.Entry<String, ServiceController<? extends Service>> e : new HashMap<>(running).entrySet()) {
            final ShadowService shadow = shadowOf(e.getValue().get());
            final Integer last = lastStartId.get(e.getKey());
            // A service that was only bound has no start id and is never destroyed here, only by
            // shutdown.
            if (shadow.isStoppedBySelf() && (last != null) && (shadow.getStopSelfId() == last)) {
                running.remove(e.getKey());
                e.getValue().destroy();
            }
        }
    }

    /** Runs the services and the main looper until the condition holds (10 s at most). */
    void waitFor(Callable<Boolean> condition) {
        final long end = System.currentTimeMillis() + 10000;
        try {
            run();
            // The condition is checked once before any wait. The deadline is checked only after a
            // failed check.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting for the app");
                }
                Thread.sleep(10);
                run();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Collects the local broadcasts of the given actions, in the order they come. */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // LocalBroadcastManager matches an intent only if the filter lists all of the intent's
        // categories. The broadcasts sent in PageJobs carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered and keeps filling the list until the test ends.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Destroys every running service. */
    void shutdown() {
        // Destroys without checking stopSelf ids, so bound-only services go too.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }
}
