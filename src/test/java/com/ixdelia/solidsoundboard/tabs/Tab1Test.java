/*
 * Robolectric tests for the long-press menu on the sound buttons. Sharing writes the sound into a
 * folder on external storage and sends it through a chooser. Setting a tone saves the sound,
 * inserts a media row for it and points a system default at that row. Each test drives the UI as a
 * user would: longPress opens an item's menu, then pick clicks entries in the latest dialog, and a
 * tone takes two picks because menu entry 1 opens the tone list. When storage or settings access
 * is missing, the flow must stop before any file is written.
 */
package com.ixdelia.solidsoundboard.tabs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.TextView;

import com.ixdelia.solidsoundboard.MainActivity;
import com.ixdelia.solidsoundboard.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Tab1Test {

    /**
     * A fresh activity for each test, so granted permissions, dialogs and inserted rows don't
     * carry over between tests.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Where the tests expect saved sounds to land; the name must match the folder the saving code
     * writes to.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "2131689542");

    @Test
    public void shareWritesTheSoundAndSendsIt() throws IOException {
        grantStorage();
        // Item 4 is the sound stored as R.raw.goin_on and titled "Goin on?"; entry 0 of its menu
        // is share.
        longPress(4);
        pick(0);

        // The shared copy has an .mp3 extension, unlike the tone copy in the tests below.
        File saved = new File(folder, "Goin on?.mp3");
        assertArrayEquals(raw(R.raw.goin_on), Files.readAllBytes(saved.toPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp3", send.getType());
        // The stream URI must resolve through the content resolver to the same bytes, so a
        // receiving app can read the sound itself.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(raw(R.raw.goin_on), read(activity.getContentResolver().openInputStream(stream)));
    }

    @Test
    public void shareWithoutTheGrantAsksForItAndSharesNothing() {
        // No storage grant is given here, so the share entry must ask for the permission instead
        // of writing.
        longPress(4);
        pick(0);

        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The permission request is the only activity started; the null after it shows no chooser
        // followed.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(folder.exists());
    }

    @Test
    public void setToneSavesTheSoundAndMakesItTheRingtone() throws IOException {
        grantStorage();
        longPress(4);
        pick(1);
        // The file already exists after the first pick, before any tone type is chosen.
        File saved = new File(folder, "Goin on?");
        assertArrayEquals(raw(R.raw.goin_on), Files.readAllBytes(saved.toPath()));
        pick(0);

        assertEquals("Ringtone", ShadowToast.getTextOfLatestToast());
        // The inserted media row's data column must name the saved file's absolute path.
        assertEquals(saved.getAbsolutePath(), lastInsert().getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertDefaultIsTheInsertedRow(Settings.System.RINGTONE);
    }

    @Test
    public void eachToneEntryFlagsTheRowAndSetsItsOwnDefault() {
        grantStorage();
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        String[] defaults = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        // All three rounds run on one activity, using items 0, 1 and 2, and tone entry `which` in
        // each round.
        for (int which = 0; which < 3; which++) {
            longPress(which);
            pick(1);
            pick(which);

            ContentValues row = lastInsert().getContentValues();
            for (int flag = 0; flag < 3; flag++) {
                // Flags that were not chosen must be stored as false; if one were left out,
                // getAsBoolean would return null and fail the comparison.
                assertEquals(flag == which, row.getAsBoolean(flags[flag]));
            }
            assertDefaultIsTheInsertedRow(defaults[which]);
            // Defaults for types not yet handled must still be unset, which shows that each entry
            // writes only its own setting.
            for (int later = which + 1; later < 3; later++) {
                assertNull(Settings.System.getString(activity.getContentResolver(), defaults[later]));
            }
        }
    }

    @Test
    public void setToneWithoutTheSettingsGrantShowsTheNoticeWhoseOkOpensSettings() {
        grantStorage();
        // Marks write-settings access as denied for this app, while storage stays granted.
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        longPress(4);
        pick(1);

        // The denial is reported in a snackbar, and nothing is saved.
        TextView notice = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.notice_that_app_needs_access_to_settings), notice.getText().toString());
        assertFalse(new File(folder, "Goin on?").exists());
        // The snackbar action must open the write-settings screen scoped to this package.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.ixdelia.solidsoundboard"), settings.getData());
    }

    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Holds a finger on the item's button past the long-press timeout, as a user does. */
    private void longPress(int index) {
        // The index is a grid child position, so it only reaches items that are laid out.
        View button = ((GridView) activity.findViewById(R.id.tabOneGridView)).getChildAt(index);
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advances the main looper past the long-press timeout, with a 100 ms margin, so the
        // pending long-press callback runs while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // Runs any work posted by the release so the menu dialog exists before pick looks it up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pick(int which) {
        // Always takes the most recent dialog, which is how a second pick lands on the tone list
        // opened by the first.
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(which);
        // Lets the click's effects, such as a new dialog, toast, insert or started activity, run
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowContentResolver.InsertStatement lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // Throws if nothing has been inserted yet, which fails the test.
        return inserts.get(inserts.size() - 1);
    }

    /** The default names a row of the table that the last insert went into. */
    private void assertDefaultIsTheInsertedRow(String setting) {
        String tone = Settings.System.getString(activity.getContentResolver(), setting);
        // A default such as U/5 must begin with the insert URI U plus a slash; the actual value is
        // shown as the failure message.
        assertTrue(tone, tone.startsWith(lastInsert().getUri() + "/"));
    }

    private byte[] raw(int id) throws IOException {
        // Bytes of the packaged resource, the reference that saved and shared copies are compared
        // against.
        return read(activity.getResources().openRawResource(id));
    }

    private byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int len;
        // Copies in 1 KB chunks until read returns -1 at end of stream.
        while ((len = in.read(buff)) != -1) {
            out.write(buff, 0, len);
        }
        in.close();
        return out.toByteArray();
    }
}
