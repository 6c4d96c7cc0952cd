import com.bokecc.sdk.mobile.live.DWLive;
import com.bokecc.sdk.mobile.live.DWLiveEngine;
import com.bokecc.sdk.mobile.live.DWLiveLoginListener;
import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.pojo.LoginInfo;
import com.bokecc.sdk.mobile.live.pojo.PublishInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The app's part, with Robolectric as the Android host: start the stand-in server, init the SDK,
 * log in to a live room and print what came back. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveExample {

    @Test
    public void run() throws Exception {
        StandInServer.get().openRoom("demo-account", "demo-room", "Demo lesson");
        DWLiveEngine.init(RuntimeEnvironment.getApplication());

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
        done.await(10, TimeUnit.SECONDS);
    }
}
