package com.evrevel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.evrevel.engine.Engine;

import org.junit.rules.ExternalResource;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Robolectric as the app's Android host. As Android does, and Robolectric leaves undone, it starts
 * the manifest's content providers before Application.onCreate; start() does the host's part of a
 * launch: the install-time permissions are granted, the billing stand-in answers the Play Store
 * bind, then the activity is created, started and resumed.
 */
public class Host extends RobolectricTestRunner {
    static BillingService billing;

    public Host(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /** Starts the app before each test and takes it down after. */
    public static class App extends ExternalResource {
        public ActivityController<Activity> controller;

        @Override
        protected void before() {
            controller = start();
        }

        @Override
        protected void after() {
            stop(controller);
        }
    }

    public static ActivityController<Activity> start() {
        Engine.calls.clear();
        // Android grants the manifest's install-time permissions when the app is installed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK);
        billing = new BillingService(RuntimeEnvironment.getApplication());
        Intent bind = new Intent(BillingService.BIND_ACTION).setPackage(BillingService.PACKAGE);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(BillingService.PACKAGE, BillingService.class.getName()), billing);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        idle();
        return controller;
    }

    /** Takes the activity down, so that the next start finds none of its statics. */
    public static void stop(ActivityController<Activity> controller) {
        controller.pause().stop().destroy();
        idle();
    }

    /** The first argument of the newest engine call with this name. */
    public static Object lastArg(String name) {
        return Engine.last(name).args[0];
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while its clock moves on by this long, so animations and delays end. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(5);
        }
    }
}
