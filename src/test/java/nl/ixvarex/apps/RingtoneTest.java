/*
 * Drives the ringtone, notification and alarm entries of the audio screens' row context menus
 * under Robolectric, through the write-settings and storage permission steps to
 * SetRingtoneService. Each test then checks the content resolver's recorded inserts, the copied
 * file on external storage and the Settings.System values. setUp gives every test mounted storage,
 * the write-settings app-op allowed and a media authority with no provider, so inserts are
 * recorded as statements instead of being run. Tests that need the settings screen turn the app-op
 * off with setCanWrite before picking an entry. listen's one-element array is filled by a local
 * broadcast receiver and read by Host.waitFor's condition.
 */
package nl.ixvarex.apps;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The context menu's ringtone / notification / alarm entries and SetRingtoneService behind them. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The Robolectric application, whose resolver, system services and settings every test reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Robolectric's FakeMediaProvider fails a delete that matches no row, which a device's MediaStore allows;
        // without a provider the resolver records the statements instead.
        ShadowContentResolver.registerProviderInternal("media", null);
        // The entries go on only with mounted storage; refusalsShowTheirToastAndStartNothing
        // unmounts it to get the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Allowed by default, so an entry skips the settings screen unless a test calls
        // setCanWrite(false) first.
        setCanWrite(true);
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid: MODE_ALLOWED when allowed is true,
     * MODE_ERRORED when it is false.
     */
    private void setCanWrite(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The entry of a row's context menu (as a long press builds it) with this title, or null if not offered. */
    private static MenuItem entry(Activity activity, int position, int title) {
        // Host.contextEntry matches on the resolved title string, so null means the menu built for
        // that row left the entry out, as for the ringtone on a device without a phone.
        return Host.contextEntry(activity, position, activity.getString(title));
    }

    /**
     * Presses OK on the latest dialog, the prompt before the write-settings screen, then pumps so
     * the started settings activity is recorded before the caller looks for it.
     */
    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
    }

    /** Keeps the error message, or else the action, of the service's broadcasts with this action. */
    private String[] listen(String action) {
        // Stays null until a matching broadcast arrives, so a non-null value is the signal the
        // waiting test polls for.
        String[] got = new String[1];
        IntentFilter filter = new IntentFilter(action);
        // LocalBroadcastManager only matches when every category of the intent is in the filter,
        // so the default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE);
                // An error broadcast stores its message and any other stores its action; for
                // example, BROADCAST_RINGTONE_SET with no error extra stores that action string.
                got[0] = message != null ? message : intent.getAction();
            }
        }, filter);
        return got;
    }

    /**
     * Grants the permission on the application, so the entry's storage check passes without a
     * request; deniedPermissionsSetNothing leaves it out to see the request.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private String setting(String name) {
        // Null means the setting was never written, which the tests use to show that a sound type
        // was left alone.
        return Settings.System.getString(app.getContentResolver(), name);
    }

    private boolean startedRingtoneService() {
        // True if any recorded service start named SetRingtoneService as its component's class.
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().anyMatch(
                started -> SetRingtoneService.class.getName().equals(started.getComponent().getClassName()));
    }

    @Test
    public void ringtoneEntryAsksBothPermissionsThenSetsTheAssetTrack() throws Exception {
        // Write-settings is refused, so the entry has to pass both the settings screen and the
        // storage request.
        setCanWrite(false);
        Audio435548 activity = Host.launch(Audio435548.class, 3);
        activity.onContextItemSelected(entry(activity, 0, R.string.audio_context_menu_ringtone));

        // The write-settings screen first, request code 50, answered through onActivityResult.
        clickOk();
        ShadowActivity screen = shadowOf(activity);
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // Turned on before the result is delivered, as if the user had enabled it on the screen;
        // the activity then moves on to the storage request.
        setCanWrite(true);
        screen.receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Then the storage permission, answered through onRequestPermissionsResult.
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        grantStorage();
        // The grant is recorded before the result is delivered, so a later permission check agrees
        // with it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });

        // Waits for the set broadcast; if the copy failed, got[0] would hold the error message
        // instead and the assertions below would fail.
        String[] done = listen(SetRingtoneService.BROADCAST_RINGTONE_SET);
        Host.waitFor(() -> done[0] != null);

        // The one insert the service made; with no provider, the statement's uri is the collection
        // uri.
        ShadowContentResolver.InsertStatement insert =
                shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        // The default ringtone must be the inserted row, taken as the collection uri followed by
        // "/1".
        assertEquals(Uri.parse(insert.getUri() + "/1"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(insert.getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // DATA is the copy's path: its folder must be the ringtones directory and its bytes must
        // equal the Audio435548 asset of the same file name.
        File copy = new File(insert.getContentValues().getAsString(MediaStore.Audio.Media.DATA));
        assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
        try (InputStream asset = app.getAssets().open("Audio435548/" + copy.getName())) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // Only the requested type is written; the notification sound stays unset.
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void notificationEntryWithBothPermissionsSetsTheNotificationSound() {
        // Storage is granted and write-settings is allowed by setUp, so no dialog or request
        // interrupts the entry.
        grantStorage();
        Audio453945 activity = Host.launch(Audio453945.class, 4);
        activity.onContextItemSelected(entry(activity, 1, R.string.audio_context_menu_notification_sound));
        // No listener here: the poll ends once the notification setting has been written.
        Host.waitFor(() -> setting(Settings.System.NOTIFICATION_SOUND) != null);

        ShadowContentResolver.InsertStatement insert =
                shadowOf(app.getContentResolver()).getInsertStatements().get(0);
        assertTrue(insert.getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        File copy = new File(insert.getContentValues().getAsString(MediaStore.Audio.Media.DATA));
        // Row 1's file, track2.wav, is copied into the public notifications directory under its
        // own name.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "track2.wav"), copy);
        assertTrue(copy.length() > 0);
        // The ringtone is left unset.
        assertNull(setting(Settings.System.RINGTONE));
    }

    @Test
    public void refusalsShowTheirToastAndStartNothing() {
        grantStorage();
        Audio435548 activity = Host.launch(Audio435548.class, 3);
        // Row 2 is the live stream, which cannot become a notification sound: the entry is refused
        // with a toast.
        activity.onContextItemSelected(entry(activity, 2, R.string.audio_context_menu_notification_sound));
        assertEquals("Unable to set a live stream as the notification sound.", ShadowToast.getTextOfLatestToast());

        // A row menu left open while the list changed: its position names no item.
        ContextMenuBuilder stale = new ContextMenuBuilder(activity);
        activity.onContextItemSelected(stale.add(2, 7, 0, "stale"));
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        // Storage is unmounted only now, so only the alarm request below meets it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(entry(activity, 0, R.string.audio_context_menu_alarm_sound));
        assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service.
        assertFalse(startedRingtoneService());
    }

    @Test
    public void ringtoneIsRefusedOnADeviceWithoutAPhone() {
        grantStorage();
        Audio453945 activity = Host.launch(Audio453945.class, 4);
        // Taken while the device still has a phone, so the entry exists.
        MenuItem ringtone = entry(activity, 0, R.string.audio_context_menu_ringtone);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);

        // A menu rebuilt now leaves the ringtone out but keeps the notification sound.
        assertNull(entry(activity, 0, R.string.audio_context_menu_ringtone));
        assertNotNull(entry(activity, 0, R.string.audio_context_menu_notification_sound));
        // An entry from a menu built before the phone went away is refused all the same.
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(startedRingtoneService());
    }

    @Test
    public void deniedPermissionsSetNothing() {
        // Write-settings is still allowed by setUp and storage is not granted, so the ringtone
        // entry goes straight to the storage request.
        Audio453945 activity = Host.launch(Audio453945.class, 4);
        ShadowActivity screen = shadowOf(activity);

        // Storage denied in the system dialog.
        activity.onContextItemSelected(entry(activity, 0, R.string.audio_context_menu_ringtone));
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });

        // Write-settings left off on the settings screen: no storage request follows.
        setCanWrite(false);
        // The alarm entry on row 1 now meets write-settings refused, so the OK prompt and the
        // settings screen come first.
        activity.onContextItemSelected(entry(activity, 1, R.string.audio_context_menu_alarm_sound));
        clickOk();
        ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
        screen.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // The same request object as before: a cancelled settings screen ends the flow with no new
        // storage request.
        assertEquals(request, screen.getLastRequestedPermission());

        assertFalse(startedRingtoneService());
        assertNull(setting(Settings.System.RINGTONE));
        assertNull(setting(Settings.System.ALARM_ALERT));
    }

    @Test
    public void serviceReportsAnErrorForATrackItCannotCopy() {
        // Registered before the service starts, so the error broadcast cannot be missed.
        String[] message = listen(SetRingtoneService.BROADCAST_ERROR);
        // Started directly with an asset name that is not in the Audio435548 folder, so the copy
        // fails.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                        new AudioItem("gone.wav", "Gone", null, AudioItem.SourceType.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio435548")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
        Host.waitFor(() -> message[0] != null);
        // The message must name the missing file; it doubles as the assertion message when it does
        // not.
        assertTrue(message[0], message[0].contains("gone.wav"));
        assertNull(setting(Settings.System.RINGTONE));
    }
}
