/*
 * One Robolectric test of DWLiveEngine start-up. init binds the application context and sets up
 * the foreground tracker, and a second init throws. A connectivity broadcast becomes one NetMsg on
 * CCEventBus, and the SQLite draw store writes through the engine's context. Last, the test waits
 * for the init callback to fire.
 */
package com.bokecc.sdk.mobile.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.bokecc.sdk.mobile.live.database.DBDrawDao;
import com.bokecc.sdk.mobile.live.database.DBHelper;
import com.bokecc.sdk.mobile.live.eventbus.CCEventBus;
import com.bokecc.sdk.mobile.live.eventbus.Subscribe;
import com.bokecc.sdk.mobile.live.eventbus.ThreadMode;
import com.bokecc.sdk.mobile.live.message.NetMsg;
import com.bokecc.sdk.mobile.live.replay.pojo.ReplayDrawData;
import com.bokecc.sdk.mobile.live.replay.utils.ForegroundCallback;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DWLiveEngineTest {

    /**
     * Filled by onNetWorkChange while this test is registered on the bus.
     */
    private final List<NetMsg> netMsgs = new ArrayList<>();

    /**
     * MAIN delivery runs on the main looper, which Robolectric only drains when the test idles it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetWorkChange(NetMsg msg) {
        netMsgs.add(msg);
    }

    @Test
    public void initStartsTheEngineOnceAndForwardsConnectivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DWLiveEngine.init(app, true);
        final CountDownLatch x5 = new CountDownLatch(1);
        DWLiveEngine.getInstance().setInitCallback(new DWLiveEngine.InitCallback() {
            @Override
            public void onInitFinished(boolean x5Loaded) {
                x5.countDown();
            }
        });
        assertSame(app, DWLiveEngine.getInstance().getContext());
        assertNotNull(ForegroundCallback.get());
        try {
            // Calling init again must fail with ExceptionInInitializerError; reaching fail means a
            // second start went through.
            DWLiveEngine.init(app);
            fail("second init");
        } catch (ExceptionInInitializerError expected) {
        }

        CCEventBus.getDefault().register(this);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast and the MAIN-mode event before the test
        // unregisters.
        shadowOf(Looper.getMainLooper()).idle();
        CCEventBus.getDefault().unregister(this);
        assertEquals(1, netMsgs.size());
        assertEquals(1, netMsgs.get(0).getType());

        // The SQLite draw store works on the engine's context.
        DBDrawDao.getInstance().insert(new ReplayDrawData(new JSONObject().put("time", 3).put("data", "{}").put("pageNum", 1)));
        // A separate DBHelper reads the same draws table, so the row written through the DAO is
        // visible; try-with-resources closes the cursor.
        try (Cursor rows = new DBHelper(app).getReadableDatabase().query("draws", null, null, null, null, null, null)) {
            assertTrue(rows.moveToFirst());
            assertEquals(3, rows.getInt(rows.getColumnIndex("time")));
            assertTrue(rows.getString(rows.getColumnIndex("drawData")).contains("\"pageNum\":1"));
        }

        // Up to 300 rounds, each advancing the main looper 100 ms and waiting 100 ms of real time,
        // so the callback gets about 30 s of both.
        for (int i = 0; i < 300 && x5.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            x5.await(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, x5.getCount());
    }
}
