/*
 * Runs the SDK's login and chat flow in a Robolectric test, with every call going through the
 * DWLive singleton, so the login parameters set first and the play parameters set later share one
 * session object. Two CountDownLatches keep the order: the chat step starts only after a login
 * callback fires or ten seconds pass, and stop runs only after the relayed chat arrives or another
 * ten seconds pass.
 */
import com.bokecc.sdk.mobile.live.DWLive;
import com.bokecc.sdk.mobile.live.DWLiveEngine;
import com.bokecc.sdk.mobile.live.DWLiveListener;
import com.bokecc.sdk.mobile.live.DWLiveLoginListener;
import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.ChatMessage;
import com.bokecc.sdk.mobile.live.pojo.LoginInfo;
import com.bokecc.sdk.mobile.live.pojo.PublishInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The app's part, with Robolectric as the Android host: start the stand-in server, init the SDK,
 * log in to a live room, print what came back, then send a chat message and print it as the room
 * relays it back. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveExample {

    @Test
    public void run() throws Exception {
        // The room's stream has not started yet: no player is needed to chat.
        StandInServer.get().openRoom("demo-account", "demo-room", "Demo lesson").status = 1;
        DWLiveEngine.init(RuntimeEnvironment.getApplication());

        // One count is enough, because onLogin and onException both count down, so either outcome
        // releases the wait.
        final CountDownLatch done = new CountDownLatch(1);
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setUserId("demo-account");
        loginInfo.setRoomId("demo-room");
        loginInfo.setViewerName("Ann");
        DWLive.getInstance().setDWLiveLoginParams(new DWLiveLoginListener() {
            @Override
            public void onLogin(TemplateInfo templateInfo, Viewer viewer, RoomInfo roomInfo, PublishInfo publishInfo) {
                System.out.println("Logged in to room " + roomInfo.getId() + " \"" + roomInfo.getName()
                        + "\" as viewer " + viewer.getName() + " (id " + viewer.getId() + ")");
                done.countDown();
            }

            @Override
            public void onException(DWLiveException e) {
                System.out.println("Login refused: " + e.getMessage());
                done.countDown();
            }
        }, loginInfo);
        DWLive.getInstance().startLogin();
        // The boolean result of await is not checked, so if neither callback arrives within ten
        // seconds the test goes on to the chat step without a login.
        done.await(10, TimeUnit.SECONDS);

        // Join the room's session and say hello: the stand-in server relays the chat back.
        final CountDownLatch chatBack = new CountDownLatch(1);
        // A dynamic proxy implements DWLiveListener without writing out each callback: the handler
        // looks only at the method name, reacts to onPublicChatMessage and onInitFinished, and
        // returns null for every call.
        DWLiveListener listener = (DWLiveListener) Proxy.newProxyInstance(DWLiveListener.class.getClassLoader(),
                new Class<?>[]{DWLiveListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onPublicChatMessage")) {
                        ChatMessage chat = (ChatMessage) args[0];
                        System.out.println("Chat from " + chat.getUserName() + ": " + chat.getMessage());
                        // Counting down releases the final wait, so stop follows the first relayed
                        // message.
                        chatBack.countDown();
                    } else if (method.getName().equals("onInitFinished")) {
                        // The hello is sent from onInitFinished, so it goes out only once the
                        // session has reported that its setup is done.
                        DWLive.getInstance().sendPublicChatMsg("Hello from the example");
                    }
                    return null;
                });
        DWLive.getInstance().setDWLivePlayParams(listener, RuntimeEnvironment.getApplication());
        DWLive.getInstance().start(null);
        // As with login, a timeout is not checked: after ten seconds without a relayed chat the
        // session is stopped anyway.
        chatBack.await(10, TimeUnit.SECONDS);
        DWLive.getInstance().stop();
    }
}
