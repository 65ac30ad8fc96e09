/*
 * Control runs from onHandleIntent into setSound, which checks the request, picks the shared
 * folder with getDirectory, fills the MediaStore columns, then copies the audio that open supplies
 * through copy. From Android Q on, the MediaStore entry is made first and the copy written into
 * it. On older versions the file is written first and then entered by its path. A false result and
 * a thrown exception both end in the ERROR broadcast.
 */
package com.mivorio.dev413647.app1067517;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets an episode as the ringtone, notification or alarm sound, as a list screen's setRingtone
 * asks: copies the episode's audio (a bundled file under the playlist's folder, or the file its uri
 * names) into the shared folder of that sound type, enters the copy in MediaStore and makes it the
 * default sound of the type. Then broadcasts RINGTONE_SET, or ERROR when the episode is a live
 * stream, shared storage is missing or a step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name starts with the class's full name, so these strings stay apart
     * from other components' keys.
     */
    static final String PREFIX = "com.mivorio.dev413647.app1067517.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // set stays false when setSound throws, so any IOException or RuntimeException ends in the
        // ERROR broadcast.
        boolean set = false;
        try {
            set = setSound((AudioItem) intent.getParcelableExtra(AUDIO_ITEM),
                    intent.getStringExtra(AUDIO_FOLDER), intent.getIntExtra(RINGTONE_TYPE, -1));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The broadcast echoes the requested type, or -1 when the intent carried none, so a
        // receiver can tell which sound was meant.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR)
                .putExtra(RINGTONE_TYPE, intent.getIntExtra(RINGTONE_TYPE, -1)));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // An unknown type, including the -1 from a missing extra, gives a null directory, and the
        // check below turns that down before any copying starts.
        String directory = getDirectory(type);
        if (item == null || item.uri == null || item.type == null || item.type.isLiveStream()
                || directory == null
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        // The file name is the uri's last path segment, so "/a/b/ep1.mp3" gives "ep1.mp3". A uri
        // with no path segments gives null and falls back to "sound".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null) {
            name = "sound";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag that matches the requested type is true, and IS_MUSIC is false for all of
        // them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri sound;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore owns the shared folders: the entry is made first and the audio written
            // into it; a failed copy takes the entry out again.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                return false;
            }
            try {
                InputStream in = open(item, folder);
                try {
                    copy(in, resolver.openOutputStream(sound));
                } finally {
                    in.close();
                }
            } catch (IOException | RuntimeException e) {
                // Deleting the entry keeps a half-written or empty sound out of MediaStore; the
                // rethrow then leads to ERROR.
                resolver.delete(sound, null, null);
                throw e;
            }
        } else {
            // Before Q, the file goes straight into the public folder, and a file of the same name
            // there is overwritten.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            File file = new File(dir, name);
            InputStream in = open(item, folder);
            try {
                copy(in, new FileOutputStream(file));
            } finally {
                in.close();
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The entry is made only after the copy succeeds, with DATA pointing at the new file;
            // getContentUriForPath chooses the content uri that matches where that path lives.
            sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (sound == null) {
                return false;
            }
        }
        // The new entry's uri becomes the default for the type; it is reached only after both the
        // copy and the insert succeed.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return true;
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * The episode's audio: a bundled file under the playlist's folder, a local file, or the remote
     * file its uri names.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // For an asset, the path is folder plus "/" plus uri, so "Podcast39790" and "ep.mp3" give
        // "Podcast39790/ep.mp3". A null or empty folder reads from the assets root.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A uri that starts with "/" is read as a local file path.
        if (item.uri.startsWith("/")) {
            return new FileInputStream(item.uri);
        }
        // Any other uri is fetched with URLConnection, with 15 s limits both to connect and to
        // read.
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }

    /**
     * copy closes only the output stream; the caller keeps the input stream and closes it in its
     * own finally.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
