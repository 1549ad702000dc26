package com.ic;

import com.ic.objects.InAuth;
import com.ic.objects.OutT;
import com.ic.stubserver.ReplacementServer;
import com.ic.util.AppUtil;
import com.ic.util.Preferences;
import com.ic.web.Web;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/**
 * Test helpers: the replacement server, waiting for the app's background requests, and a fresh
 * account made through the app's own request classes.
 */
public final class TestSupport {

    private static final AtomicInteger COUNTER = new AtomicInteger();

    private TestSupport() {
    }

    public static void startServer() {
        ReplacementServer.ensureStarted();
    }

    /** Runs the main looper until the condition holds: the app's AsyncTasks post their results there. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting");
    }

    /** A unique e-mail address for this run. */
    public static String uniqueEmail(String name) {
        return name + System.nanoTime() + "-" + COUNTER.incrementAndGet() + "@example.com";
    }

    /** Registers an e-mail account (login = username) and returns its token, without touching Preferences. */
    public static String register(String username, String email, String password) {
        return auth(new InAuth(password, username, "Portland", email));
    }

    /** Registers a fresh account (its e-mail as a unique login) and signs the app in with it (the stored token). */
    public static String signInFreshUser(String username) {
        String email = uniqueEmail(username);
        String token = auth(new InAuth(null, null, null, "secret1", username, email, "Portland", email, null, null));
        Preferences.setT(token);
        return token;
    }

    private static String auth(InAuth inAuth) {
        OutT out = (OutT) Web.getInstance().request(AppUtil.getStringRes(R.string.url_server)
                + AppUtil.getStringRes(R.string.url_user_auth), inAuth, OutT.class);
        return out.T;
    }
}
