/*
 * Logs in through DWLive's public calls and checks the result against the room the StandInServer
 * opened. login() turns the listener callbacks into a CompletableFuture so each test can block on
 * it with a timeout. The first test follows the room name, the template's chatView and the
 * viewer's session from the server to the objects handed out, and checks that DWLive keeps those
 * same objects. The second logs in to another account's room and expects the refusal to arrive at
 * onException.
 */
package com.bokecc.sdk.mobile.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bokecc.sdk.mobile.live.Exception.DWLiveException;
import com.bokecc.sdk.mobile.live.Exception.ErrorCode;
import com.bokecc.sdk.mobile.live.pojo.LoginInfo;
import com.bokecc.sdk.mobile.live.pojo.PublishInfo;
import com.bokecc.sdk.mobile.live.pojo.RoomInfo;
import com.bokecc.sdk.mobile.live.pojo.TemplateInfo;
import com.bokecc.sdk.mobile.live.pojo.Viewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DWLiveLoginTest {

    /** Logs in through DWLive's public calls; completes with the onLogin arguments or the exception. */
    static CompletableFuture<Object[]> login(String userId, String roomId, String viewerName) {
        // Completed by whichever listener method fires first; the caller waits on it with get.
        final CompletableFuture<Object[]> result = new CompletableFuture<>();
        LoginInfo info = new LoginInfo();
        info.setUserId(userId);
        info.setRoomId(roomId);
        info.setViewerName(viewerName);
        // Set before startLogin so the listener and LoginInfo are already in place when the login
        // runs.
        DWLive.getInstance().setDWLiveLoginParams(new DWLiveLoginListener() {
            @Override
            public void onLogin(TemplateInfo templateInfo, Viewer viewer, RoomInfo roomInfo, PublishInfo publishInfo) {
                result.complete(new Object[]{templateInfo, viewer, roomInfo, publishInfo});
            }

            @Override
            public void onException(DWLiveException e) {
                result.completeExceptionally(e);
            }
        }, info);
        DWLive.getInstance().startLogin();
        return result;
    }

    @Test
    public void loginHandsOutTheRoomTheServerComputed() throws Exception {
        // chatView is set on the opened room before login so the TemplateInfo check below can see
        // the server's value pass through.
        StandInServer.get().openRoom("acct1", "room-login", "Physics 101").chatView = "0";
        // The array follows onLogin's argument order: 0 template, 1 viewer, 2 room, 3 publish
        // info.
        Object[] login = login("acct1", "room-login", "Ann").get(20, TimeUnit.SECONDS);

        Viewer viewer = (Viewer) login[1];
        RoomInfo room = (RoomInfo) login[2];
        assertEquals("Ann", viewer.getName());
        // The viewer's key maps back to a server session, which shows the login joined the room
        // that was asked for.
        assertEquals("room-login", StandInServer.get().session(viewer.getKey()).room.id);
        assertEquals("Physics 101", room.getName());
        assertEquals("0", ((TemplateInfo) login[0]).getChatView());
        assertEquals("1280x720", ((PublishInfo) login[3]).getResolution());
        // assertSame requires DWLive to keep the very objects passed to onLogin.
        assertSame(room, DWLive.getInstance().getRoomInfo());
        assertSame(viewer, DWLive.getInstance().getViewer());
        assertSame(login[0], DWLive.getInstance().getTemplateInfo());
    }

    @Test
    public void aRefusedLoginReachesOnExceptionWithTheServersMessage() throws Exception {
        // The room belongs to acct1, so the login as acct2 below is expected to be refused.
        StandInServer.get().openRoom("acct1", "room-refused", "Chemistry");
        try {
            login("acct2", "room-refused", "Bob").get(20, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            DWLiveException refused = (DWLiveException) e.getCause();
            assertEquals(ErrorCode.INVALID_REQUEST, refused.getErrorCode());
            assertTrue(refused.getMessage(), refused.getMessage().contains("room-refused"));
            return;
        }
        // Reached only if the login succeeded.
        throw new AssertionError("login was not refused");
    }
}
