/*
 * Starts the app in Robolectric the way the launcher would. It takes the launch intent from the
 * package manager, builds that activity, prints its visible text and draws its whole window into a
 * PNG under target. It then waits up to two seconds for a follow-up activity, the intro on a first
 * start, and shows that one the same way. Native graphics mode and the 411x731 dp xhdpi qualifiers
 * give the drawing real pixels, about 822 by 1462 at xhdpi's 2x scale.
 */
package dk.belneria.AnyAutoAudio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import dk.belneria.AnyAutoAudio.SettingsActivityTest;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric as Android would. It takes the launcher activity from the
 * manifest, starts it, prints the text on its screen and saves target/screen-*.png; on the first
 * start it does the same for the intro that the settings screen opens.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the activity the manifest marks as launcher; without one this is null and show
        // fails on it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity main = show(launch, "main");
        // Fresh preferences make this a first start, so the intro is normally found here.
        Intent next = SettingsActivityTest.waitForStart(main, 2000);
        if (next != null) {
            show(next, "intro");
        }
    }

    static Activity show(Intent intent, String name) throws Exception {
        // The activity class is loaded by name from the intent's component; asSubclass throws if
        // it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets posted fragment and layout work finish before the view tree is read and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName());
        printText(root);
        // Uses the decor view's laid-out size; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + name + ".png");
        // The path is relative to the working directory, so the target folder must exist; the
        // stream is closed even if compress fails, and PNG ignores the quality value.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png);
        return activity;
    }

    static void printText(View view) {
        // An invisible or gone view hides its whole subtree from the printout.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass, such as a button, is printed too, parents before children,
        // skipping empty text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
