/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent picks the shared
 * folder from the ringtone type and copies the track there. It then replaces any MediaStore row
 * for that path with a new one carrying the type flags, and sets the resulting uri as the default.
 * Whatever happens, exactly one local broadcast is sent, and it carries CATEGORY_DEFAULT.
 */
package nl.ixvarex.apps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a playlist track the default ringtone, notification or alarm sound: copies it to the
 * shared Ringtones / Notifications / Alarms folder, registers the copy in MediaStore and sets it.
 * Reports RINGTONE_SET or ERROR (with ERROR_MESSAGE) by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "nl.ixvarex.apps.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "nl.ixvarex.apps.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type is TYPE_RINGTONE; any value other than TYPE_NOTIFICATION or
        // TYPE_ALARM also lands in the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            // The copy keeps the last path segment of the uri, so a track at "music/song.mp3"
            // becomes Ringtones/song.mp3 and overwrites an earlier copy of that name.
            File file = new File(dir, new File(item.uri).getName());
            // There are three sources: an asset is opened under the folder extra, a uri with a
            // scheme goes through the ContentResolver, and anything else is opened as a plain file
            // path.
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : item.uri.contains("://") ? getContentResolver().openInputStream(Uri.parse(item.uri))
                    : new FileInputStream(item.uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, path);
            values.put(MediaStore.Audio.Media.TITLE, item.title);
            // The MIME type is guessed from the file extension alone and is null for an extension
            // the guesser does not know.
            values.put(MediaStore.Audio.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // A copy set before is registered again rather than twice.
            getContentResolver().delete(table, MediaStore.Audio.Media.DATA + "=?", new String[] { path });
            Uri uri = getContentResolver().insert(table, values);
            // insert returns null when the provider did not add the row; turning that into an
            // IOException routes it to the error broadcast.
            if (uri == null) {
                throw new IOException("MediaStore did not register " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // LocalBroadcastManager delivers only to filters that contain every category of the
        // intent, so receivers must add CATEGORY_DEFAULT to their filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
