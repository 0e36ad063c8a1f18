/*
 * Starts the app the way the launcher would: it starts the stub server, takes the package's launch
 * intent, builds that activity, waits for the intent it starts after the splash, builds that
 * screen and prints its visible text. start turns an intent's component class name into an
 * Activity built through Robolectric's full setup lifecycle. print walks the view tree depth
 * first.
 */
package it.ikon.oir;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Starts the app as Android does, through its launcher activity and OirApplication, waits out the
 * splash and prints the screen that opened. Not part of the test run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = TestSupport.startServer();
        Intent launch = ApplicationProvider.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage("it.ikon.oir");
        Activity splash = start(launch);
        Intent next = TestSupport.waitFor(() -> shadowOf(splash).getNextStartedActivity());
        Activity screen = start(next);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Throws ClassNotFoundException if the component names no class on the test classpath.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View view) {
        // A view that is not VISIBLE returns before its children are visited, so a hidden group
        // hides its whole subtree from the output.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A text view is printed if it has text or a hint, and the hint comes in brackets
            // after the text; an empty field with the hint Password prints its class name, a
            // colon, the empty text and then " [Password]".
            String hint = text.getHint() != null ? " [" + text.getHint() + "]" : "";
            if (text.length() > 0 || !hint.isEmpty())
                System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText() + hint);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
