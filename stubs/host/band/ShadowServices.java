/*
 * Stand-in for the system's service manager inside the Robolectric host. Robolectric only records
 * startService/stopService; this shadow of ContextImpl also runs the services a run asked for with
 * run(...), as Android would: the first start creates the service, each start is handed to
 * onStartCommand on the main looper, stopService ends it with onDestroy. Other services stay recorded
 * only. Listed in src/test/resources/robolectric.properties (shadows=band.ShadowServices).
 */
package band;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServices extends ShadowContextImpl {

    private static Application application;
    private static final Set<String> served = new HashSet<>();
    private static final Map<String, Service> running = new HashMap<>();
    private static int startId;

    /** Lets the given service run in this test (or AppStart run). */
    public static void run(Class<? extends Service> service) {
        current();
        served.add(service.getName());
    }

    /** The running instance of a service, or null. */
    public static <T extends Service> T get(Class<T> service) {
        current();
        return service.cast(running.get(service.getName()));
    }

    // each test has its own application: what ran for the last one is forgotten
    private static void current() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            served.clear();
            running.clear();
            startId = 0;
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        current();
        final ComponentName component = service.getComponent();
        if (component != null && served.contains(component.getClassName())) {
            final Intent intent = new Intent(service);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(component.getClassName(), intent);
                }
            });
        }
        return name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        boolean stopped = super.stopService(service);
        current();
        final ComponentName component = service.getComponent();
        if (component != null && served.contains(component.getClassName())) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Android keeps a service with bound clients running after stopService; here
                    // onDestroy follows for every running instance.
                    Service s = running.remove(component.getClassName());
                    if (s != null) {
                        s.onDestroy();
                    }
                }
            });
        }
        return stopped;
    }

    @SuppressWarnings("unchecked")
    private static void deliver(String className, Intent intent) {
        Service service = running.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<Service>) Class.forName(className), intent).get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(className, service);
            service.onCreate();
        }
        // Start ids here count across all services; Android counts them per service.
        service.onStartCommand(intent, 0, ++startId);
    }
}
