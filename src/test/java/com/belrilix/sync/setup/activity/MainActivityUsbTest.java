package com.belrilix.sync.setup.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.usb.KeyVerifier;

import com.belrilix.sync.setup.R;

import java.time.LocalDateTime;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.bouncycastle.crypto.digests.SHAKEDigest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInUsbDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbDevice.Manager.class, StandInUsbDevice.Connection.class})
public class MainActivityUsbTest {

    private final StandInUsbDevice box = new StandInUsbDevice();
    // Kept so that close can pause the screen, and so that recreate in the scheduler test works on
    // the same screen.
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** The start screen's USB choice with the stand-in plugged in. */
    private void openOverUsb() {
        box.attach(true);
        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // The start screen opens with a one-time notice dialog, which has to be dismissed before
        // its buttons are pressed.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        start.findViewById(R.id.selectUsbButton).performClick();
        // Robolectric records the started intent but does not launch it, so the intent is taken
        // from the shadow and MainActivity is built from it by hand.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        activity = controller.get();
    }

    // Pauses the screen that the test opened. The controller is still null after the KeyVerifier
    // test, which never opens a screen, hence the check.
    @After
    public void close() {
        if (controller != null) {
            controller.pause();
        }
    }

    // Checks the condition before each sleep, so a condition that already holds returns at once
    // without idling. Otherwise it makes up to 300 rounds of 10 ms, about three seconds of real
    // time. Each round runs whatever work the background replies posted to the main looper. If the
    // condition still fails after the last round, the final assertion fails the test. An interrupt
    // becomes an AssertionError, so the test fails rather than stopping quietly.
    private void await(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Assumes the view's background is a ColorDrawable; any other background throws a
    // ClassCastException. A view counts as highlighted only when its color is exactly the orange
    // color resource.
    private boolean highlighted(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor() == activity.getColor(R.color.tentacleOrange);
    }

    private void awaitAllReads() {
        // The voltage text is the last value the tests wait for. Once it reads 3.90 V, the name,
        // version, frame rate and user-bit reads are expected to be on screen too.
        await(() -> text(R.id.voltageText).equals("3.90 V"));
    }

    @Test
    public void usbChoiceAuthenticatesAndShowsEveryRead() {
        openOverUsb();
        awaitAllReads();
        // authenticated is a static field of MainActivity, not a field of this screen instance.
        assertTrue(MainActivity.authenticated);
        assertTrue(activity.findViewById(R.id.frameRate24_00FPS).isEnabled());
        assertEquals("USB Box", text(R.id.deviceNameEditText));
        assertTrue(text(R.id.appVersionAndBuildNumberText).startsWith(" FW Rev.: 03.10 HW Rev.: 2.1\r\n Serial Number: 1.42"));
        assertTrue(highlighted(R.id.frameRate25_00FPS) && highlighted(R.id.fourHoursAPTimeButton));
        assertTrue(((SwitchCompat) activity.findViewById(R.id.autoMicSwitch)).isChecked());
        assertFalse(activity.findViewById(R.id.outputVolumeLineButton).isEnabled());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.userBitsPresetSwitch)).isChecked());
        assertEquals("12.34.56.78", text(R.id.presetUserBitsValueEditText));
        assertEquals("12.34.56.78", text(R.id.activeUserBitsValueText));
        assertEquals(activity.getColor(R.color.tentacleGreen), ((TextView) activity.findViewById(R.id.timeCodeText)).getCurrentTextColor());
        // the 25 ms poll keeps the device's running timecode on screen
        await(() -> text(R.id.timeCodeText).startsWith(String.format("%02d:%02d:%02d", box.timecode()[0], box.timecode()[1], box.timecode()[2])));
        // Taking a snapshot and then waiting for a different text shows that the display keeps
        // refreshing, not that it was set only once.
        String shown = text(R.id.timeCodeText);
        await(() -> !text(R.id.timeCodeText).equals(shown));
    }

    @Test
    public void aRecreatedScreenStopsTheEarlierScreensPolls() {
        openOverUsb();
        awaitAllReads();
        // The executor is read through a static field before the recreate, because the new screen
        // replaces what that field holds.
        ScheduledThreadPoolExecutor first = ReflectionHelpers.getStaticField(MainActivity.class, "scheduler");
        controller.recreate();
        activity = controller.get();
        // Waits for the new screen's reads first, so that its setup has finished before the old
        // executor's state is checked.
        awaitAllReads();
        assertTrue(first.isShutdown());
    }

    @Test
    public void aWrongAnswerShowsTheAuthDialogAndKeepsSettingsDisabled() {
        box.authentic = false;
        openOverUsb();
        // Uses the platform fragment manager, where the dialog is looked for under the tag
        // authDialog.
        await(() -> activity.getFragmentManager().findFragmentByTag("authDialog") != null);
        assertFalse(MainActivity.authenticated);
        assertFalse(activity.findViewById(R.id.frameRate25_00FPS).isEnabled());
        assertFalse(activity.findViewById(R.id.deviceNameEditText).isEnabled());
    }

    @Test
    public void everySettingIsWrittenToTheDeviceAndItsReplyShown() {
        openOverUsb();
        awaitAllReads();
        activity.findViewById(R.id.frameRate29_97FPS_DF).performClick();
        await(() -> highlighted(R.id.frameRate29_97FPS_DF));
        assertTrue(box.fps == 30 && box.ntsc && box.dropFrame);

        activity.findViewById(R.id.eightHoursAPTimeButton).performClick();
        await(() -> highlighted(R.id.eightHoursAPTimeButton));
        assertEquals(8, box.apHours);

        ((SwitchCompat) activity.findViewById(R.id.autoMicSwitch)).setChecked(false);
        await(() -> !box.autoMic);
        activity.findViewById(R.id.outputVolumeMicButton).performClick();
        await(() -> highlighted(R.id.outputVolumeMicButton));
        assertEquals(1, box.volume);

        ((EditText) activity.findViewById(R.id.deviceNameEditText)).setText("Cam B");
        // Setting the text alone is enough to send the name; no button is pressed.
        await(() -> box.name.equals("Cam B"));

        ((SwitchCompat) activity.findViewById(R.id.userBitsPresetRTCSwitch)).setChecked(true);
        activity.findViewById(R.id.DDMMYYButton).performClick();
        LocalDateTime today = box.clock();
        String date = String.format("%02d.%02d.%02d.00", today.getDayOfMonth(), today.getMonthValue(), today.getYear() % 100);
        await(() -> text(R.id.activeUserBitsValueText).equals(date));
        assertEquals(0x21, box.userBitsFlags);

        ((SwitchCompat) activity.findViewById(R.id.userBitsPresetSwitch)).setChecked(true);
        await(() -> text(R.id.activeUserBitsValueText).equals("12.34.56.78"));
        ((EditText) activity.findViewById(R.id.presetUserBitsValueEditText)).setText("87.65.43.2A");
        // The preset is entered in upper case, but the active value is expected to come back from
        // the device in lower case.
        await(() -> text(R.id.activeUserBitsValueText).equals("87.65.43.2a"));
        assertArrayEquals(new byte[]{0, 10, 2, 3, 4, 5, 6, 7, 8}, box.preset);
        ((SwitchCompat) activity.findViewById(R.id.userBitsExternalSourceSwitch)).setChecked(true);
        await(() -> box.userBitsFlags == 0x90);

        // custom timecode with the clock set one second later
        activity.startSync(new byte[]{10, 20, 30, 0}, true);
        await(() -> box.clock().getHour() == 10 && box.clock().getMinute() == 20);
        await(() -> text(R.id.timeCodeText).startsWith("10:20:3"));
    }

    @Test
    public void detachShowsDisconnectedAndAttachConnectsAgain() {
        openOverUsb();
        awaitAllReads();
        box.detach();
        // A single idle is enough for the detach to be reflected. The screen is expected to
        // disable the controls and show the voltage as 0%.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.frameRate25_00FPS).isEnabled());
        assertEquals("0%", text(R.id.voltageText));
        // plugged in again: the app asks for permission, the user allows it, the link reads anew
        box.name = "Replugged";
        box.attach(false);
        awaitAllReads();
        assertEquals("Replugged", text(R.id.deviceNameEditText));
        assertTrue(activity.findViewById(R.id.frameRate25_00FPS).isEnabled());
    }

    @Test
    public void repliesAreFramedByTheirLengthAndWriteAcknowledgementsSkipped() {
        openOverUsb();
        awaitAllReads();
        // an acknowledgement of a write, then a frame-rate reply, in one transfer
        box.push(new byte[]{-91, 0, 0, 0, 37, 0, 3, 0, 24, 1, 0});
        await(() -> highlighted(R.id.frameRate23_98FPS));
    }

    @Test
    public void onlyTheShake128OfTheLastChallengePasses() {
        // verify accepts only the 32-byte SHAKE128 of the most recent challenge. Flipping one bit
        // in the last byte makes it fail. After a new fillRandom, a correct answer to the earlier
        // challenge fails as well.
        byte[] first = KeyVerifier.fillRandom();
        byte[] answer = shake128(first);
        assertTrue(KeyVerifier.verify(answer));
        answer[31] ^= 1;
        assertFalse(KeyVerifier.verify(answer));
        KeyVerifier.fillRandom();
        assertFalse(KeyVerifier.verify(shake128(first)));
    }

    // Produces a 32-byte SHAKE128 output over the whole challenge, using a new digest on each
    // call.
    private static byte[] shake128(byte[] challenge) {
        SHAKEDigest shake = new SHAKEDigest(128);
        shake.update(challenge, 0, challenge.length);
        byte[] out = new byte[32];
        shake.doFinal(out, 0, 32);
        return out;
    }
}
