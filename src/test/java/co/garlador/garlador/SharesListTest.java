/*
 * These tests check the shares list using ShareTest's setup and teardown, calling its @Before and
 * @After methods on an instance so ShareTest's statics (backend, activity, garlador) are filled.
 * One test shares for real, waits until the stored share is marked uploaded, then checks
 * getShares' return value and its update callback. The other saves shares directly through
 * sharingManager and checks filtering and deletion.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shares list through Garlador.start, against the backend stand-in (set up as in ShareTest). */
@RunWith(RobolectricTestRunner.class)
public class SharesListTest {
    private final ShareTest shareTest = new ShareTest();

    @Before
    public void start() throws Exception {
        shareTest.start();
    }

    @After
    public void stop() {
        shareTest.stop();
    }

    @Test
    public void getSharesGivesTheUploadedSharesAndTheirUpdatesOnTheCallbackHandler() throws Exception {
        Garlador garlador = ShareTest.garlador;
        garlador.share(ShareTest.activity);
        // Shares are kept as JSON strings in the "garlador-shares" string set; this waits until
        // one has "uploaded":true.
        ShareTest.until(() -> ServiceLocator.getInstance().getPreferences().getStringSet("garlador-shares", java.util.Collections.emptySet())
            .toString().contains("\"uploaded\":true"));
        BlockingQueue<List<Share>> updates = new LinkedBlockingQueue<>();
        String[] thread = new String[1];
        // getShares returns the list at once and later passes an update to the callback, which
        // must run on the thread named "share".
        List<Share> shares = garlador.getShares(updated -> {
            thread[0] = Thread.currentThread().getName();
            updates.add(updated);
        });
        assertEquals(1, shares.size());
        List<Share> updated = updates.poll(5, TimeUnit.SECONDS);
        assertEquals(shares.get(0).getId(), updated.get(0).getId());
        // The share id starts with the 8-character user id from the uploaded referral code.
        assertEquals(ShareTest.backend.shares().get(0).getAsJsonObject("referralCode").get("userId").getAsString(),
            updated.get(0).getId().substring(0, 8));
        assertEquals("share", thread[0]);
    }

    @Test
    public void aFilterPicksTheSharesListedOrDeleted() throws Exception {
        Garlador garlador = ShareTest.garlador;
        // This saves 30 shares with ids from u0000001s0 to u0000001s29; only s29 stays not
        // uploaded.
        for (int i = 0; i < 30; i++) {
            Share share = new Share(null, null, new ReferralCode("u0000001", "s" + i));
            share.setUploaded(i < 29); // one not uploaded, never listed
            garlador.sharingManager.saveShare(share);
        }
        // Of the 29 uploaded shares, the unfiltered call returns 25.
        assertEquals(25, garlador.getShares(null).size());
        Garlador.ShareFilter endsInOne = share -> share.getId().endsWith("1");
        assertEquals(3, garlador.getShares(null, endsInOne).size()); // s1, s11, s21
        garlador.deleteShares(endsInOne);
        // Three were deleted, so 29 - 3 = 26 uploaded shares remain, and a match-all filter
        // returns all 26, more than the 25 above.
        assertEquals(26, garlador.getShares(null, share -> true).size());
        assertTrue(garlador.getShares(null, endsInOne).isEmpty());
    }
}
