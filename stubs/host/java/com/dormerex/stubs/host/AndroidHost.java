// Stand-in for the Android system's part that Robolectric leaves to the host: launching an activity
// as the launcher does, running the services it starts (created, started, bindable and listed as
// running), and the domain verification service, as the system does.
package com.dormerex.stubs.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.content.pm.verify.domain.IDomainVerificationManager;
import android.os.UserHandle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
    private static final List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    private AndroidHost() {}

    /** Launches the app's launcher activity (or, with an intent, the activity it names). */
    public static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        publishDomainVerification(app);
        if (intent == null)
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        runStartedServices();
        return controller.start().postCreate(null).resume().visible();
    }

    /** Creates and starts each service that was asked to start, and serves its binder to bindService. */
    public static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            services.add(controller);
            shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), controller.get().onBind(intent));
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = intent.getComponent();
            running.add(info);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        }
    }

    /** Stops the services that were started, as the system does when the app's process ends. */
    public static void shutdown() {
        for (ServiceController<? extends Service> controller : services)
            controller.destroy();
        services.clear();
        running.clear();
    }

    /** The system's domain verification service: it knows the hosts of the app's autoVerify link filters, none approved yet. */
    private static void publishDomainVerification(Application app) throws PackageManager.NameNotFoundException {
        String pkg = app.getPackageName();
        Map<String, Integer> hosts = new HashMap<>();
        for (ActivityInfo activity : app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities)
            for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForActivity(new ComponentName(pkg, activity.name)))
                for (int i = 0; filter.getAutoVerify() && i < filter.countDataAuthorities(); i++)
                    hosts.put(filter.getDataAuthority(i).getHost(), DomainVerificationUserState.DOMAIN_STATE_NONE);
        IDomainVerificationManager service = (IDomainVerificationManager) Proxy.newProxyInstance(AndroidHost.class.getClassLoader(),
                new Class<?>[]{IDomainVerificationManager.class}, (proxy, method, args) -> method.getName().equals("getDomainVerificationUserState")
                        ? new DomainVerificationUserState(UUID.nameUUIDFromBytes(pkg.getBytes()), pkg, UserHandle.of((Integer) args[1]), true, hosts)
                        : null);
        ShadowServiceManager.addBinderService(Context.DOMAIN_VERIFICATION_SERVICE, IDomainVerificationManager.class, service);
    }
}
