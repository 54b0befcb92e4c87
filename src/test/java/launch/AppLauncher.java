/*
 * Runs a chosen launcher activity under Robolectric with native graphics so it really draws,
 * prints every visible non-empty text in its window and in a dialog still showing, and saves the
 * window's decor view as a PNG named after the activity class. The launch system property picks
 * the screen, by key in SCREENS or as a full class name. Which devices are put on the air first
 * depends on that choice: StandInBleTentacle for classes under com.belrilix, three StandInTentacle
 * devices for the keys v2 and v3, and one of type TIMEBAR for TimebarActivity. printTexts walks
 * the view tree depth-first.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInAir;
import standin.StandInTentacle;

/**
 * The app's start: runs one of the three launcher screens under Robolectric, prints the texts it
 * shows and writes a picture of it to target/screens/. Not a test; run it with
 * mvn -q test -Dtest=AppLauncher [-Dlaunch=v1|v2|v3|screen class]. V1 screens start with two
 * paired stand-in devices on the air (stubs/standin/StandInBleTentacle), V3's Timebar screen with a
 * stand-in Timebar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Short keys for the three launcher screens; any other launch value is taken as a class name
     * itself.
     */
    private static final Map<String, String> SCREENS = Map.of(
            "v1", "com.belrilix.sync.setup.activity.StartScreenActivity",
            "v2", "com.garvaren.android.setup.activity.DeviceListActivity",
            "v3", "com.garvaren.android.setup.ui.deviceList.DeviceListActivity");

    @Test
    public void start() throws Exception {
        String choice = System.getProperty("launch", "v1");
        // getOrDefault falls back to the raw value, so a full class name works; Class.forName
        // throws if the class does not exist, and asSubclass throws ClassCastException if it is
        // not an Activity.
        Class<? extends Activity> screen = Class.forName(SCREENS.getOrDefault(choice, choice)).asSubclass(Activity.class);
        // v1 is decided by package, not by key, so any class under com.belrilix gets the
        // StandInBleTentacle devices and the two-second task loop.
        boolean v1 = screen.getName().startsWith("com.belrilix");
        if (v1) standin.StandInBleTentacle.bringUp(RuntimeEnvironment.getApplication());
        // Only the keys bring these three devices; a v2 or v3 screen given by full class name
        // starts without them.
        if (choice.equals("v2") || choice.equals("v3")) {
            // Paired stand-ins on the air: a Sync E and two Track Es, one recording.
            StandInTentacle recording = new StandInTentacle(StandInTentacle.TRACK_E, "Track E B", "C0:FF:EE:00:00:03");
            recording.setRecording(true);
            StandInAir.bringUp(new StandInTentacle(StandInTentacle.SYNC_E, "Sync E", "C0:FF:EE:00:00:01"),
                    new StandInTentacle(StandInTentacle.TRACK_E, "Track E A", "C0:FF:EE:00:00:02"), recording);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (screen.getSimpleName().equals("TimebarActivity")) {
            // A paired stand-in Timebar on the air; the screen is opened with its address.
            StandInAir.bringUp(new StandInTentacle(StandInTentacle.TIMEBAR, "Timebar", "C0:FF:EE:00:00:04"));
            // The extra carries the address of the device just brought up, so the screen is opened
            // on that device.
            intent.putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS", "C0:FF:EE:00:00:04");
        }
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Two seconds of looper time for the keys v2 and v3 or for a screen given a device
        // address, none otherwise; v1 gets its time from the loop below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(choice.equals("v2") || choice.equals("v3") || intent.hasExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS") ? 2 : 0));
        // V1: two seconds of advertisements, a task at a time (idleFor never ends while frames run)
        for (long end = SystemClock.uptimeMillis() + 2000; v1 && SystemClock.uptimeMillis() < end; ) {
            // runOneTask moves the clock to each task's scheduled time, so the loop stops once
            // tasks due 2000 ms after the start have run.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen.getSimpleName());
        printTexts(root);
        // Only the latest dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }

        File dir = new File("target/screens");
        dir.mkdirs();
        // The full class name makes one file per screen, which a later run overwrites.
        File png = new File(dir, screen.getName() + ".png");
        // The bitmap takes the decor view's laid-out size; for PNG the quality of 100 is ignored,
        // since that format is lossless.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, so texts in its children are not
        // printed either.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
