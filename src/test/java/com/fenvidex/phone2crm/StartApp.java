/*
 * Runs a user's first opening of the app end to end under Robolectric, at a fixed 360x640dp screen
 * with native graphics so that real bitmaps can be drawn. A StandInServer is started first, and
 * its URL and token are typed into the login form so the login talks to it. Every screen goes
 * through show, which settles the main looper, prints the visible text and writes a PNG under
 * target/. The steps depend on their order: onboarding, policy, paywall skip, the main activity
 * built from the intent the skip started, then Configuration and login, whose result is handed
 * back to the main activity.
 */
package com.fenvidex.phone2crm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvidex.phone2crm.activity.MainActivity;
import com.fenvidex.phone2crm.activity.OnboardingActivity;
import com.fenvidex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): `mvn -B test -Dtest=StartApp`. Starts the stand-in server, then the real
 * Application and the launcher activity as a user's first opening would, accepts the privacy policy,
 * skips the first run's paywall, lands on the main screen, logs in to Pipedrive with the printed URL and token from Configuration,
 * prints what each screen shows and writes a PNG of each to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = TestSupport.startServer("standin-token");
        // Printed so the same URL and token can be entered by hand.
        System.out.println("Stand-in server (Pipedrive + backend): " + server.url() + "  api_token: " + server.token());

        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        show("onboarding", onboarding);
        TestSupport.acceptPolicy(onboarding);
        show("paywall", onboarding);
        // The skip starts the next activity; its intent is captured and replayed, so MainActivity
        // gets the same extras it would get in the app.
        onboarding.findViewById(R.id.paywall_skip_btn).performClick();
        Intent next = shadowOf(onboarding).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        show("main", main);
        ((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.drawer_layout))
                .openDrawer(androidx.core.view.GravityCompat.START, false);
        // The drawer was opened with animation off (false), so it is fully open for the capture,
        // and it is closed the same way.
        show("drawer", main);
        ((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.drawer_layout))
                .closeDrawer(androidx.core.view.GravityCompat.START, false);
        // Reports the service that the main screen started when it launched.
        System.out.println("Service started: " + shadowOf(main.getApplication()).getNextStartedService());

        // Log in to Pipedrive with the printed URL and token, as a user does from Configuration.
        ((com.google.android.material.navigation.NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_configuration, 0);
        // Lets the navigation's fragment change complete before login_btn is looked up in it.
        TestSupport.idle();
        main.findViewById(R.id.login_btn).performClick();
        Intent loginIntent;
        // The click may start several activities for result, and the loop skips them until one
        // whose class ends in LoginActivity; if none is queued, the null result makes .intent
        // throw a NullPointerException.
        do {
            loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        } while (loginIntent.getComponent() == null || !loginIntent.getComponent().getClassName().endsWith("LoginActivity"));
        Activity login = Robolectric.buildActivity(com.fenvidex.phone2crm.activity.LoginActivity.class, loginIntent).setup().get();
        // The form's inputs have no fixed ids and are found by their tags "url" and "api_token".
        ViewGroup fields = login.findViewById(R.id.login_fields);
        ((TextView) fields.findViewWithTag("url")).setText(server.url());
        ((TextView) fields.findViewWithTag("api_token")).setText(server.token());
        show("login", login);
        login.findViewById(R.id.login_submit_btn).performClick();
        // The submit works off the main thread; waitFor keeps idling the looper until the login
        // activity finishes, for at most 20 seconds.
        TestSupport.waitFor(login::isFinishing);
        // Robolectric does not route a finished activity's result to its caller, so the login's
        // result code is passed back by hand.
        shadowOf(main).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        show("settings", main);
        server.stop();
    }

    /**
     * Idles first, so posted layout and fragment work has run before the screen is printed and
     * drawn.
     */
    private static void show(String name, Activity activity) throws Exception {
        TestSupport.idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== Screen " + name + " (" + activity.getClass().getSimpleName() + ")");
        print(root);
        // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   PNG: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // Hidden or gone views are skipped along with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only text views with non-empty text are printed, each indented under its screen heading.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
