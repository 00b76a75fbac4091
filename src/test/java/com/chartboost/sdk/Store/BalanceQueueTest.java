/*
 * Tests the store's queue of balance requests the server has not accepted: queueing while the
 * server is out of reach, saving on pause, restoring at the next start, dropping refused requests
 * and retrying unanswered ones. Each test drives a fresh store through the StoreTestSupport
 * helpers, and pump and settle let queued work and answers arrive before the asserts.
 */
package com.chartboost.sdk.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.impl.ApiClient;
import com.chartboost.sdk.impl.Base64Codec;
import com.chartboost.sdk.impl.FileUtils;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

public class BalanceQueueTest extends StoreTestSupport
{
    /**
     * Relies on subscribeToBalances reporting the current balances during the call; otherwise the
     * array still holds 0 when it is read.
     */
    private float currentBalance(CBStore store, String currency)
    {
        final float[] balance = new float[1];
        store.subscribeToBalances(balances -> balance[0] = balances.getBalance(currency));
        return balance[0];
    }

    /**
     * Starts with the server out of reach, queues what is given, and saves the queue on pause.
     */
    private void queueOffline(Runnable requests) throws Exception
    {
        String live = System.getProperty(ApiClient.SERVER_SETTING);
        // Nothing is expected to listen on port 1 of the loopback address, so requests get no
        // answer and stay queued.
        System.setProperty(ApiClient.SERVER_SETTING, "http://127.0.0.1:1");
        start();
        requests.run();
        pump();
        Chartboost.sharedChartboost().onPause(activity);
        System.setProperty(ApiClient.SERVER_SETTING, live);
        // Dropping the singletons and the recorded updates makes the next start act like a new
        // launch that has only the saved files.
        forgetSingletons();
        balanceUpdates.clear();
    }

    @Test
    public void savedQueueIsRestoredAndSentOldestFirst() throws Exception
    {
        queueOffline(() ->
        {
            CBStore.sharedStore().earn(10, "gold");
            // Spending 105 from the stored 0 is queued anyway, because spend without a callback
            // does not check the balance.
            CBStore.sharedStore().spend(105, "gold");
        });
        CBStore store = start();
        // the restored offsets count at once: +10 - 105 on the stored 0
        assertEquals(-95, balanceUpdates.get(0).getBalance("gold"), 0);
        // a success sends the restored requests, oldest first: 100 + 1 + 10 - 105
        store.earn(1, "gold");
        settle(() -> lastBalance("gold") == 6);
    }

    @Test
    public void tamperedQueueRestoresNothing() throws Exception
    {
        queueOffline(() -> CBStore.sharedStore().earn(10, "gold"));
        File file = new File(activity.getFilesDir(), "__chartboost/CBBalanceQueueFolder/CBStoreBalances");
        JSONObject backup = new JSONObject(new String(Base64Codec.decode(FileUtils.read(file))));
        // Changes only the queued amounts and re-encodes the file the same way, so it stays
        // readable but holds amounts other than those written at pause.
        backup.put("balanceData", backup.getString("balanceData").replace("10", "1000"));
        FileUtils.write(file, Base64Codec.encode(backup.toString().getBytes()).getBytes());

        start();
        // Gold stays at the stored 0 rather than 10 or 1000, so the altered queue is dropped as a
        // whole.
        assertEquals(0, balanceUpdates.get(0).getBalance("gold"), 0);
    }

    @Test
    public void refusedRequestIsDropped() throws Exception
    {
        CBStore store = start();
        settle(() -> lastBalance("gold") == 100);
        store.spend(500, "gold");
        assertEquals(-400, lastBalance("gold"), 0);
        pump();
        // Once the answer arrives, the -500 offset is gone and the server's 100 remains; the
        // refused request is not kept for another try.
        assertEquals(100, currentBalance(store, "gold"), 0);
    }

    @Test
    public void unansweredRequestIsRetriedWithBackoff() throws Exception
    {
        final AtomicInteger attempts = new AtomicInteger();
        // Port 0 lets the system pick a free port; the server below answers every request with
        // 503, which ApiError counts as retryable.
        final ServerSocket silent = new ServerSocket(0);
        Thread thread = new Thread(() ->
        {
            while(true)
            {
                try(Socket socket = silent.accept())
                {
                    // Only requests whose first line names an account path are counted, so other
                    // calls the store makes at start leave attempts unchanged.
                    if(new Scanner(socket.getInputStream()).nextLine().contains("/accounts/"))
                        attempts.incrementAndGet();
                    socket.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
                }
                catch(Exception e)
                {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        System.setProperty(ApiClient.SERVER_SETTING, "http://127.0.0.1:" + silent.getLocalPort());
        try
        {
            CBStore store = start();
            store.earn(10, "gold");
            settle(() -> attempts.get() == 1);
            pump();
            // Expected waits between tries, in seconds; each round checks that nothing is sent one
            // second early and that the next try comes at the full delay.
            int[] delays = {30, 45, 67};
            for(int i = 0; i < delays.length; i++)
            {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(delays[i] - 1));
                pump();
                assertEquals(i + 1, attempts.get());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                final int expected = i + 2;
                settle(() -> attempts.get() == expected);
                pump();
            }
            // the offset stays while the request waits
            assertEquals(10, currentBalance(store, "gold"), 0);
        }
        finally
        {
            silent.close();
        }
    }
}
