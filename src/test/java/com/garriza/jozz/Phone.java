package com.garriza.jozz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.garriza.jozz.server.StreamServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for the app under Robolectric: launches the launcher activity, runs each
 * service that the app starts, hands each bind the real service's binder, gives the media player
 * each source's duration and idles until nothing is left to run.
 */
class Phone {

    static final int TRACK_MILLIS = 3000;
    private static StreamServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    final ThreadPoolExecutor tasks = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Robolectric records each bind among the started services; these intents are only bound.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    ActivityController<Audio466180> controller;
    private int startId;

    /**
     * Starts the stream server of stubs/server on its port, unless one already runs there.
     */
    static void startStreamServer() throws IOException {
        if (server == null) {
            try {
                server = new StreamServer(StreamServer.DEFAULT_PORT, new File("stubs/server/com/garriza/jozz/server/night.wav"));
            } catch (BindException e) {
                // One already runs.
            }
        }
    }

    /**
     * A new phone starts the app in a new process: what the last test left in static fields is
     * gone.
     */
    Phone() {
        clear(LocalBroadcastManager.class, "mInstance");
        clear(Audio466180_PlaylistManager.class, "currentPlaylist");
        clear(AudioService.class, "instance");
        clear(AudioCacheService.class, "caches");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        bindIntents.add(new Intent("com.garriza.jozz.audio.action.START", null, app, AudioService.class));
        bindIntents.add(new Intent(app, AudioCacheService.class));
        bindTo(bindIntents.get(0));
        bindTo(bindIntents.get(1));
        bindTo(new Intent("com.garriza.jozz.audio.action.PLAY", null, app, AudioService.class));
    }

    private static void clear(Class<?> type, String field) {
        try {
            Field staticField = type.getDeclaredField(field);
            staticField.setAccessible(true);
            staticField.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void bindTo(Intent intent) {
        Service service = service(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * The running instance of the intent's service, created as Android would when there is none.
     */
    Service service(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = services.get(type);
            if (service == null || service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                if (service != null) {
                    service.onDestroy();
                }
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    Audio466180 launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio466180.class, launcher).setup();
        settle();
        return controller.get();
    }

    /**
     * Runs what the app has started, posted or queued until nothing is left.
     */
    void settle() {
        for (int quietRounds = 0; quietRounds < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                if (bindIntents.stream().noneMatch(started::filterEquals)) {
                    service(started).onStartCommand(started, 0, ++startId);
                }
                quietRounds = 0;
                continue;
            }
            boolean busy = tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if (busy) {
                sleep(20);
                quietRounds = 0;
            } else {
                quietRounds++;
            }
        }
    }

    /**
     * Lets time pass on the main thread, for example while a track plays.
     */
    void pass(int millis) {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    Audio466180 activity() {
        return controller.get();
    }

    void click(int id) {
        activity().findViewById(id).performClick();
        settle();
    }

    /**
     * Chooses an options menu item, as a tap on it does.
     */
    void menu(int id) {
        shadowOf(activity()).clickMenuItem(id);
        settle();
    }

    /**
     * The row's context menu, as a long press opens it.
     */
    Menu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity());
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * Chooses the entry of the group in the row's context menu.
     */
    void choose(int position, int group) {
        Menu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity().onContextItemSelected(menu.getItem(i));
                settle();
                return;
            }
        }
        throw new AssertionError("No entry of group " + group + " for row " + position);
    }

    View row(int position) {
        RecyclerView list = activity().findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getLayoutManager().findViewByPosition(position);
    }

    AudioService player() {
        return (AudioService) services.get(AudioService.class);
    }

    String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    /**
     * What the screen shows: the title, each row (the current one marked), and the controls.
     */
    String screen() {
        Audio466180 activity = controller.get();
        StringBuilder text = new StringBuilder("title: " + activity.getTitle() + "\n");
        for (int i = 0; row(i) != null; i++) {
            View row = row(i);
            text.append(row.isActivated() ? "> " : "  ").append(((TextView) row).getText()).append('\n');
        }
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        text.append("track: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
                .append(", ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText())
                .append(", seek ").append(seekBar.getProgress()).append('/').append(seekBar.getMax())
                .append(seekBar.isEnabled() ? "" : " (disabled)")
                .append(", ").append(shown(activity, R.id.play) ? "play" : "pause").append(" shown\n");
        return text.toString();
    }

    private static boolean shown(Audio466180 activity, int id) {
        return ((ImageButton) activity.findViewById(id)).getVisibility() == View.VISIBLE;
    }
}
