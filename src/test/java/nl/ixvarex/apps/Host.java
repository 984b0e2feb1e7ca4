/*
 * Static test helpers that stand in for the system's service handling and let tests wait for
 * asynchronous work. A map holds one ServiceController per service class. launch binds
 * AudioService and AudioCacheService, by action, to those same instances before building the
 * activity. pump delivers queued startService intents to the instances through onStartCommand and
 * idles the main looper. waitFor and settle wrap pump with real sleeps so that worker threads can
 * finish. The map and the start id are static, so their state lasts across tests until reset
 * destroys the controllers.
 */
package nl.ixvarex.apps;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out: one instance per service, bound through its own onBind, and the
 * intents passed to startService (directly or through a PendingIntent) delivered to onStartCommand.
 */
final class Host {
    /**
     * Keyed by the concrete service class. An entry is added the first time service or pump needs
     * that class and is removed only by reset.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented for every delivered start, so each onStartCommand gets a distinct start id.
     */
    private static int startId;

    private Host() {
    }

    /** Launches a screen with its bound services in place, and lets the start-up work finish. */
    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // binds[i] lists the bind actions for types[i]. The two arrays are read in step, so a new
        // service's actions must sit at the same index as its class.
        String[][] binds = { { "nl.ixvarex.apps.audio.action.START", "nl.ixvarex.apps.audio.action.PLAY" },
                { "nl.ixvarex.apps.AudioCache.action.START" } };
        Class<?>[] types = { AudioService.class, AudioCacheService.class };
        for (int i = 0; i < types.length; i++) {
            Service service = service(types[i].asSubclass(Service.class));
            for (String action : binds[i]) {
                // The binder the service's own onBind returns is registered for this
                // action-and-class intent. A screen's bindService with such an intent then reaches
                // the single instance held in services.
                Intent bind = new Intent(action, null, service, types[i]);
                app.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(service, types[i]),
                        service.onBind(bind));
            }
        }
        // setup runs the activity through create, start, post-create, resume and visible. settle
        // then lets the replies from the managers and the service arrive before the caller
        // inspects the screen.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** Launches a screen as above and waits until its list shows this many rows. */
    static <T extends Activity> T launch(Class<T> screen, int rows) {
        T activity = launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter may be absent until the playlist arrives, so the null check comes first. An
        // exact count that never appears fails after five seconds.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return activity;
    }

    /** A row of the screen's list, laid out as on a 480 by 800 screen. */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // A RecyclerView lays out no children until it is measured and laid out, so without these
        // calls findViewByPosition finds nothing. Rows below the 800-pixel height stay unbound and
        // also give null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The entry of a row's context menu (as a long press builds it) with this title, or null if not offered. */
    static MenuItem contextEntry(Activity activity, int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the builder through the row's registered listener, as a long
        // press would.
        row(activity, position).createContextMenu(menu);
        return entry(menu, title);
    }

    /** The entry of a menu with this title, or null if not offered. */
    static MenuItem entry(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // String.valueOf turns a null title into text instead of throwing, so entries without
            // a title are passed over.
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create runs the service's onCreate once. Later calls return the same instance, so
            // service state carries over between launches within a test.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        // The unchecked cast holds because the controller was built from this same class.
        return (T) controller.get();
    }

    /**
     * Robolectric gives each test a new application, but the support library's LocalBroadcastManager, and the
     * services kept here, would live on with the screens of earlier tests listening: they go with the old one.
     */
    static void reset(Application app) {
        // Destroying each controller runs onDestroy. Services it starts while ending are drained
        // below, so a later pump does not create new instances for them.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        while (shadowOf(app).getNextStartedService() != null) {
            // what the old services started as they ended belongs to the old test
        }
        try {
            // Clearing the static singleton field makes the next getInstance build a manager for
            // the new application. If the field cannot be reached, the run fails with an
            // AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers every started-service intent and runs the main looper, until nothing is left. */
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            // The looper is idled first, so callbacks posted before this call can start services
            // that this round then delivers.
            shadowOf(Looper.getMainLooper()).idle();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<?> type;
                try {
                    // Only explicit intents are handled: the component's class name decides which
                    // instance receives the intent.
                    type = Class.forName(intent.getComponent().getClassName());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                service(type.asSubclass(Service.class));
                // Calls onStartCommand with flags 0 and the next start id, through the single
                // controller kept for the class.
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            }
            // Running the looper can queue further starts, for example a PendingIntent fired from
            // a callback. The outer loop therefore returns only when no started-service intent is
            // left.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Pumps until the condition holds, giving worker threads time; fails after five seconds. */
    static void waitFor(BooleanSupplier condition) {
        // Wall-clock time, not the shadow clock, because the wait is for real worker threads. A
        // condition that already holds after the first pump costs no sleep.
        long end = System.currentTimeMillis() + 5000;
        pump();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            sleep(20);
            pump();
        }
    }

    /** Lets worker threads and the main looper run for a short while. */
    static void settle() {
        // Ten rounds of pump and a 30 ms sleep give background threads about 300 ms. The final
        // pump delivers whatever they posted during the last sleep.
        for (int i = 0; i < 10; i++) {
            pump();
            sleep(30);
        }
        pump();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, not swallowed, so later blocking calls still see it.
            Thread.currentThread().interrupt();
        }
    }
}
