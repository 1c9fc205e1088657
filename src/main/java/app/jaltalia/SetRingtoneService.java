/*
 * IntentService runs each request on its worker thread, one request at a time. Every request ends
 * in exactly one broadcast limited to this package. Its action ends in RINGTONE_SET only when
 * every step through setting the default succeeded; any IOException or SecurityException leaves it
 * at ERROR. The copy is named after the last path segment of the source, so a later track with the
 * same file name replaces the earlier copy.
 */
package app.jaltalia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE): copies it to the
 * shared storage folder for that type, registers it with MediaStore and sets it as the default,
 * then broadcasts RINGTONE_SET, or ERROR (also for a live stream, which has no file to copy).
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("xq55.jaltalia.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("xq55.jaltalia.SetRingtoneService.AUDIO_FOLDER");
        // With no extra, the type defaults to ringtone.
        int type = intent.getIntExtra("xq55.jaltalia.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            if (item.getStreamMetadata().isLive()) throw new IOException("A live stream has no file");
            // Notification and alarm types get their own public folders; any other type value goes
            // to Ringtones.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // Example: a source "audio/bell.mp3" gives a file bell.mp3 in the chosen folder.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.getSource()).getLastPathSegment());
            // The mkdirs result is ignored. If the folder cannot be made, FileOutputStream throws
            // FileNotFoundException and the result stays ERROR.
            file.getParentFile().mkdirs();
            // Asset tracks are read from the playlist's folder in the assets, other tracks are
            // downloaded from their URL. try-with-resources closes both streams even when the copy
            // fails.
            try (InputStream in = item.isAsset() ? getAssets().open(folder + '/' + item.getSource()) : new URL(item.getSource()).openStream();
                    OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            // The MIME type is guessed from the file extension and is null for an unknown one.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // For the three known types exactly one of these flags is true; any other type value
            // leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // A copy set before is registered again
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            // A null uri means the provider refused the row, and that is turned into an error.
            Uri uri = getContentResolver().insert(table, values);
            if (uri == null) throw new IOException("MediaStore refused " + file);
            // Setting the default needs permission to write system settings; without it the
            // SecurityException leaves the result at ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | SecurityException e) {
            // reported as ERROR
        }
        // The action is the fixed prefix plus the result, so receivers register for both actions.
        Intent broadcast = new Intent("xq55.jaltalia.SetRingtoneService." + result);
        // setPackage sends the broadcast only to this app; the DEFAULT category is added as well.
        sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
