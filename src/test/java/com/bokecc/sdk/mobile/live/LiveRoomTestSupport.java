/*
 * Drives one viewer through a live room on StandInServer for tests. join logs in, hands a listener
 * proxy, the application, an optional document view and a player to the DWLive singleton, starts
 * it, and blocks until onInitFinished arrives. The proxy turns every DWLiveListener method into a
 * Call appended to one copy-on-write list, so callbacks from any thread are recorded while await,
 * all and names iterate it. await and until idle the Robolectric main looper between 50 ms sleeps,
 * because callbacks posted to the main thread only run when it is idled. playing reads the player
 * that join stored, so join must come first.
 */
package com.bokecc.sdk.mobile.live;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bokecc.sdk.mobile.live.widget.DocView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * A viewer in a live room of the stand-in server: logs in through DWLive, starts it with a
 * DWLivePlayer and records every DWLiveListener callback.
 */
public class LiveRoomTestSupport {

    /** One DWLiveListener call: its method name and arguments. */
    static final class Call {
        final String name;
        final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            // A proxy gets null args for a no-argument method; turning that into an empty array
            // lets readers index or loop over args without a null check.
            this.args = args == null ? new Object[0] : args;
        }
    }

    /**
     * Copy-on-write, so SDK threads can append while test code iterates without a
     * ConcurrentModificationException.
     */
    final List<Call> calls = new CopyOnWriteArrayList<>();
    final DWLiveListener listener = (DWLiveListener) Proxy.newProxyInstance(DWLiveListener.class.getClassLoader(),
            new Class<?>[]{DWLiveListener.class}, (proxy, method, args) -> {
                // equals, hashCode and toString go to this support object and are not recorded, so
                // printing the listener or putting it in a collection leaves calls untouched.
                // Every other method returns null, which only fits void callbacks.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                calls.add(new Call(method.getName(), args));
                return null;
            });
    public final StandInServer.Room room;
    DWLivePlayer player;

    public LiveRoomTestSupport(String roomId) {
        // Opens the room on the shared server under a fixed account, with a title built from the
        // id: room-a gets "Room room-a".
        this(StandInServer.get().openRoom("acct", roomId, "Room " + roomId));
    }

    /** Another viewer of a room already open. */
    LiveRoomTestSupport(StandInServer.Room room) {
        this.room = room;
    }

    /** Logs in as viewerName and starts the room; returns once onInitFinished came. */
    public LiveRoomTestSupport join(String viewerName) throws Exception {
        return join(viewerName, new DWLivePlayer(RuntimeEnvironment.getApplication()));
    }

    /** Logs in and starts the room with this player (or none); returns once onInitFinished came. */
    LiveRoomTestSupport join(String viewerName, DWLivePlayer player) throws Exception {
        return join(viewerName, player, null);
    }

    /** Logs in and starts the room with this player and document view (set after login, as the SDK asks). */
    LiveRoomTestSupport join(String viewerName, DWLivePlayer player, DocView docView) throws Exception {
        DWLiveLoginTest.login("acct", room.id, viewerName).get(20, TimeUnit.SECONDS);
        // Every source the shadow player is given reports a 60000 ms duration and no preparation
        // delay, so preparing works without a real stream.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        this.player = player;
        // The same listener instance is passed on every join, so calls keeps growing across joins
        // of this object.
        DWLive.getInstance().setDWLivePlayParams(listener, RuntimeEnvironment.getApplication(), docView, player);
        DWLive.getInstance().start(null);
        await("onInitFinished");
        // onLiveStatus is awaited only when the room's status is 0 and a player was given;
        // otherwise join returns after onInitFinished alone.
        if (room.status == 0 && player != null) {
            await("onLiveStatus");
        }
        return this;
    }

    /** The URL the viewer's player was last given. */
    String playing() throws Exception {
        // Reads the private mediaPlayer field by reflection. It must hold an IjkMediaPlayer and
        // player must have been set by join, or this throws.
        Field mediaPlayer = DWLivePlayer.class.getDeclaredField("mediaPlayer");
        mediaPlayer.setAccessible(true);
        return ((IjkMediaPlayer) mediaPlayer.get(player)).getDataSource();
    }

    /** The arguments of the first call of that name, waiting up to 20 s (main looper running) for it. */
    public Object[] await(String name) throws InterruptedException {
        // 400 rounds of 50 ms make the 20 s limit. Each round first idles the main looper so
        // posted callbacks run, then scans for the earliest call with that name.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Call call : calls) {
                if (call.name.equals(name)) {
                    return call.args;
                }
            }
            Thread.sleep(50);
        }
        // Fails with the names of every call recorded so far; the return below it is never
        // reached.
        assertNotNull("no " + name + " in " + names(), null);
        return null;
    }

    /** Waits up to 20 s, running the main looper, until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        until(20, condition);
    }

    /** Waits up to that many seconds, running the main looper, until the condition holds. */
    public static void until(int seconds, BooleanSupplier condition) throws InterruptedException {
        // Runs seconds * 20 rounds of 50 ms, so 30 s gives 600 rounds. The condition is checked
        // before each round and once more for the final assertion.
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Every call of that name so far. */
    List<Object[]> all(String name) {
        // Matches keep their arrival order; the list is empty when there are none.
        List<Object[]> found = new CopyOnWriteArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) found.add(call.args);
        }
        return found;
    }

    String names() {
        StringBuilder names = new StringBuilder();
        for (Call call : calls) names.append(call.name).append(' ');
        return names.toString();
    }
}
