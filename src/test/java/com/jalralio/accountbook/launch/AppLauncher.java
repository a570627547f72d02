/*
 * Starts one activity under Robolectric, either from the package's launch intent or from the class
 * named by app.activity. It keeps idling the main looper and switches to each activity the current
 * one starts. This goes on until three seconds pass with no new start. It then draws the last
 * activity's decor view into a bitmap, writes it as a PNG and prints the visible view tree under
 * the content view. Only activities started by the current one are followed.
 */
package com.jalralio.accountbook.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test (surefire's default includes do not match the name): started by {@link RunApp}.
 * Starts the launcher activity (or -Dapp.activity=...), follows the activities it starts while
 * the app talks to the server, then renders where the user lands to a PNG and prints its views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("app.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            // getLaunchIntentForPackage gives null when no activity in the manifest has the
            // MAIN/LAUNCHER filter.
            if (intent == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in manifest of " + pkg);
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        Activity a = start(intent);
        // Follow each activity the current one starts; give the server's replies time to arrive.
        long quietUntil = System.currentTimeMillis() + 3000;
        // The quiet window restarts at each new activity. For example, a screen started at 2.5 s
        // keeps the loop going until at least 5.5 s.
        while (System.currentTimeMillis() < quietUntil) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) {
                a = start(next);
                quietUntil = System.currentTimeMillis() + 3000;
            }
            // A real sleep, so work on other threads (such as server replies) can move on between
            // idles.
            Thread.sleep(50);
        }
        View root = a.getWindow().getDecorView();
        // createBitmap throws if the decor view has a zero width or height.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // app.screenshot overrides the path. By default the file is named after the landing
        // activity's simple class name.
        File out = new File(System.getProperty("app.screenshot",
                "target/screenshots/" + a.getClass().getSimpleName() + ".png"));
        // getAbsoluteFile is needed because a bare relative name such as "x.png" has a null
        // parent.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Landed on " + a.getClass().getName() + " (" + a.getTitle() + "), screenshot: " + out.getAbsolutePath());
        dump(a.findViewById(android.R.id.content), "");
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Assumes an explicit intent. An intent with no component would make getComponent() null
        // here.
        String name = intent.getComponent().getClassName();
        System.out.println("Starting " + name);
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void dump(View v, String indent) {
        // A GONE view is skipped with its whole subtree, while INVISIBLE views are still printed.
        if (v.getVisibility() == View.GONE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            // Ids with no resource entry, such as ones made at runtime, throw NotFoundException,
            // so the raw number is printed instead.
            try { id = " @" + v.getResources().getResourceEntryName(v.getId()); } catch (RuntimeException e) { id = " #" + v.getId(); }
        }
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Prints at most the first 20 children of each group.
            for (int i = 0; i < g.getChildCount() && i < 20; i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
