package com.bralano.teconidsclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.zhangke.websocket.WebSocketHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Robolectric as the device: runs what the app starts, as the system would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class DeviceTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    /** Every activity and service intent the app started, in order. */
    protected final List<Intent> started = new ArrayList<>();
    protected Activity showing;
    private ActivityController<?> top;
    private final Map<String, ServiceController<?>> services = new HashMap<>();

    /** Loops the main looper and starts what the app asks for, until done or millis have passed. */
    protected boolean run(long millis, BooleanSupplier done) throws Exception {
        long last = System.currentTimeMillis();
        long end = last + millis;
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            while (startNextService() || startNextActivity()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private boolean startNextService() throws Exception {
        Intent i = shadowOf(app).getNextStartedService();
        if (i == null) {
            return false;
        }
        started.add(i);
        String name = i.getComponent().getClassName();
        ServiceController<?> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
            services.put(name, service);
        }
        service.withIntent(i).startCommand(0, started.size());
        return true;
    }

    private boolean startNextActivity() throws Exception {
        Intent i = shadowOf(app).getNextStartedActivity();
        if (i == null) {
            return false;
        }
        started.add(i);
        if (i.getComponent() != null && i.getComponent().getClassName().startsWith("com.bralano")) {
            if (top != null && !top.get().isFinishing()) {
                top.pause().stop();
            }
            top = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
            showing = top.get();
        }
        return true;
    }

    /** Whether an activity or service of that class was started. */
    protected boolean wasStarted(Class<?> cls) {
        for (Intent i : started) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    /** No test reaches the example hosts: the servers default to a closed port on this machine. */
    @Before
    public void pointAtThisMachine() {
        GlobalInfo.DEFAULT_SERVER_URL = "ws://127.0.0.1:9/";
        GlobalInfo.DEFAULT_UPDATER_URL = "http://127.0.0.1:9/";
        Utils.SharedPreferenceUtil.putString(app, "default_server_url", GlobalInfo.DEFAULT_SERVER_URL);
    }

    @After
    public void tearDownDevice() {
        if (WebSocketHandler.getDefault() != null) {
            WebSocketHandler.getDefault().disConnect();
        }
        GlobalInfo.photo_array_list.clear();
        Glide.tearDown();
    }
}
