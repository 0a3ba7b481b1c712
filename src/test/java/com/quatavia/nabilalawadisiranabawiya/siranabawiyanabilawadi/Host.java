/*
 * Each test builds one Host. It starts LectureServer, clears the static state Robolectric would
 * carry over, creates the cache service once and registers its binder. Tests then call listen
 * before triggering work, and await to pump the main looper and the started services until their
 * condition holds. launch opens a player screen through the same loop.
 */
package com.quatavia.nabilalawadisiranabawiya.siranabawiyanabilawadi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part for the app under Robolectric, no more: serves stubs/ on localhost,
 * starts each service the app asks for with the intent it sent (one instance a service, as
 * Android keeps it), binds AudioCacheService, lets the device play what AudioService is given,
 * and brings a finished download's autoplay intent back to the screen.
 */
final class Host {
    /**
     * The three player screens, all subclasses of Audioplayer_1606406369_3103882295, that tests
     * loop over.
     */
    static final List<Class<? extends Audioplayer_1606406369_3103882295>> SCREENS = java.util.Arrays.asList(
            Audioplayer_1606406367_1a69ca8f13.class, Audioplayer_1606406369_3103882295.class, Audioplayer_1606406372_c29477aed2.class);

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    final AudioCacheService cacheService;
    /**
     * The screen launch opened last. runServices hands it only activity starts aimed at its own
     * component.
     */
    ActivityController<? extends Audioplayer_1606406369_3103882295> screen;
    /**
     * Counts delivered start commands so that each one gets a new id, starting from 1.
     */
    int startId;

    Host() throws Exception {
        LectureServer.start();
        // Robolectric keeps static state from test to test: start each from a new process's state
        reset(LocalBroadcastManager.class, "mInstance");
        reset(AudioCacheService.class, "caches");
        ShadowToast.reset();
        // Playlist state is cleared so that every screen builds or loads its playlist anew.
        Audioplayer_1606406367_1a69ca8f13_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1606406369_3103882295_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1606406372_c29477aed2_PlaylistManager.setLoadedPlaylist(null);
        // Recursively empties the directory that AudioCacheMap.EMPTY names, so no file from an
        // earlier test is found there.
        delete(new File(AudioCacheMap.EMPTY.getDirectory()));

        // Built through service so that later start intents reach this same instance; its binder
        // answers every bindService.
        cacheService = (AudioCacheService) service(new Intent(app, AudioCacheService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // delete results are not checked.
        File[] files = file.listFiles();
        for (File inside : files != null ? files : new File[0])
            delete(inside);
        file.delete();
    }

    private static void reset(Class<?> owner, String name) throws Exception {
        // Sets a static field to null; a field name that does not exist throws.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @SuppressWarnings("unchecked")
    Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service = services.get(name);
        // Built and created on its first intent only. Later intents go straight to onStartCommand
        // on the kept instance.
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /**
     * Starts the services the app asked for and delivers the screen's autoplay intents.
     */
    void runServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // AudioService's intents get media info for their file, 1000 ms long with no
            // preparation delay, so the shadow player can prepare it.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getData().getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            if (intent.filterEquals(new Intent(app, AudioCacheService.class)))
                continue; // Robolectric lists the bind among the starts
            service(intent).onStartCommand(intent, 0, ++startId);
        }
        // Peeked, not taken, so activities meant for other components stay queued for the test to
        // read. The autoplay check in AudioCacheServiceTest does this with no screen open.
        Intent started = shadowOf(app).peekNextStartedActivity();
        if (screen != null && started != null && started.getComponent().equals(screen.get().getComponentName())) {
            shadowOf(app).getNextStartedActivity();
            // Delivered to the running screen as a new intent instead of launching another.
            screen.newIntent(started);
        }
    }

    void await(String what, BooleanSupplier done) throws InterruptedException {
        // A 20 s deadline, after which the wait fails with its description.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            // Idling again delivers what the services posted or broadcast while starting, before
            // the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            // The pause lets background threads, such as downloads, make progress between passes.
            Thread.sleep(10);
        }
    }

    /**
     * The local broadcasts with these actions from now on.
     */
    List<Intent> listen(String... actions) {
        // Synchronized so that it can be read while the receiver adds to it.
        List<Intent> received = Collections.synchronizedList(new ArrayList<>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent matches only if the filter has all of its categories, so adding the default
        // one also accepts broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Never unregistered: it keeps collecting until the test ends.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Launches a player screen and waits until it lists its tracks.
     */
    <T extends Audioplayer_1606406369_3103882295> T launch(Class<T> screenClass) throws InterruptedException {
        // setup takes the activity through create, start and resume; the result replaces screen
        // for runServices.
        screen = Robolectric.buildActivity(screenClass).setup();
        T activity = screenClass.cast(screen.get());
        await("the screen's tracks", () -> activity.tracks.size() > 0);
        return activity;
    }

    AudioService audioService() {
        return (AudioService) services.get(AudioService.class.getName());
    }
}
