/*
 * Starts the app as a launcher would: it resolves the package's MAIN/LAUNCHER activity, launches
 * that activity and advances simulated time so its delayed routing runs. It then asserts that the
 * login screen opens, and prints that screen's texts and field hints together with the server
 * address and the seeded credentials. The printed lines are for a human reading the test output,
 * and the only assertion is the target of the next started intent.
 */
package io.validate.memberme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import io.validate.memberme.activities.LoginActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its launcher would and prints the screen it lands on (README's start command).
 */
public class StartAppTest extends AppTest {

    @Test
    public void launcherSplashOpensLogin() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first matching activity, so the test depends on the manifest declaring a
        // launcher entry.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity splash = launch(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main);
        // 3000 ms of simulated time covers the splash delay. With no one signed in, that screen
        // routes to login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        Intent next = nextStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Activity screen = launch(LoginActivity.class, next);
        System.out.println("App started: " + launcher.activityInfo.name + " -> " + screen.getClass().getName());
        System.out.println("API stand-in: " + server.baseUrl() + " (seeded member " + EMAIL + " / " + PASSWORD + ")");
        System.out.println("Screen texts: " + texts(screen.getWindow().getDecorView()));
        System.out.println("Field hints: " + hints(screen.getWindow().getDecorView()));
    }

    /**
     * Collects hints depth-first in child order. An EditText with a hint adds it and stops there,
     * and an EditText without a hint adds nothing.
     */
    private static java.util.List<String> hints(android.view.View view) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (view instanceof android.widget.EditText && ((android.widget.EditText) view).getHint() != null) {
            out.add(((android.widget.EditText) view).getHint().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) out.addAll(hints(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
