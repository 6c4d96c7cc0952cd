/*
 * Gives replay tests a DWLiveReplay viewer. The constructor marks a freshly resumed Activity as
 * the foreground one and gives every shadow MediaPlayer a fixed duration. login drives
 * DWLiveReplay's login through a CompletableFuture. A dynamic-proxy listener appends each
 * callback's name and arguments, in arrival order, to a list that await and called search; the
 * list is never cleared.
 */
package com.bokecc.sdk.mobile.live.replay;

import static com.bokecc.sdk.mobile.live.LiveRoomTestSupport.until;

import android.app.Activity;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayLoginInfo;
import com.bokecc.sdk.mobile.live.replay.utils.ForegroundCallback;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/** A replay viewer of a stand-in room's recording, in a resumed Activity, recording the replay listener's calls. */
class ReplayTestSupport {

    final List<Object[]> calls = new CopyOnWriteArrayList<>();
    /**
     * Methods declared on Object, such as equals, hashCode and toString, run against this support
     * object, so the proxy behaves normally in collections and messages. Every other callback is
     * recorded and returns null, which suits void callbacks.
     */
    final DWLiveReplayListener listener = (DWLiveReplayListener) Proxy.newProxyInstance(DWLiveReplayListener.class.getClassLoader(),
            new Class<?>[]{DWLiveReplayListener.class}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                calls.add(new Object[]{method.getName(), args});
                return null;
            });
    /**
     * setup() takes the Activity through create, start and resume, so ForegroundCallback sees a
     * live, resumed activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    ReplayTestSupport() {
        ForegroundCallback.init(activity.getApplication());
        ForegroundCallback.get().onActivityResumed(activity);
        // MediaInfo(60000, 0) gives any data source a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    static ReplayLoginInfo info(StandInServer.Room room) {
        ReplayLoginInfo info = new ReplayLoginInfo();
        info.setUserId(room.userId);
        info.setRoomId(room.id);
        info.setRecordId(room.recordId);
        info.setViewerName("Bob");
        return info;
    }

    /** Logs in to the room's recording; completes with the template or the exception. */
    static CompletableFuture<TemplateInfo> login(ReplayLoginInfo info) {
        CompletableFuture<TemplateInfo> result = new CompletableFuture<>();
        // The login listener has to be in place before startLogin. Whichever callback comes first
        // settles the future, and CompletableFuture ignores any later completion.
        DWLiveReplay.getInstance().setLoginParams(new DWLiveReplayLoginListener() {
            @Override
            public void onLogin(TemplateInfo templateInfo) {
                result.complete(templateInfo);
            }

            @Override
            public void onException(DWLiveException exception) {
                result.completeExceptionally(exception);
            }
        }, info);
        DWLiveReplay.getInstance().startLogin();
        return result;
    }

    /** The arguments of the first call of that name, waiting (main looper running) for it. */
    Object[] await(String name) throws Exception {
        until(() -> calls.stream().anyMatch(c -> c[0].equals(name)));
        // Element 1 of a record is the callback's argument array, which is null for a callback
        // with no parameters.
        return (Object[]) calls.stream().filter(c -> c[0].equals(name)).findFirst().get()[1];
    }

    boolean called(String name) {
        return calls.stream().anyMatch(c -> c[0].equals(name));
    }

    static void loggedIn(ReplayLoginInfo info) throws Exception {
        // Throws ExecutionException wrapping the DWLiveException on a failed login, or
        // TimeoutException after 20 seconds.
        login(info).get(20, TimeUnit.SECONDS);
    }
}
