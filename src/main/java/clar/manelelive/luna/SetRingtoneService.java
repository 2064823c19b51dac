/*
 * Handles one request at a time on the IntentService worker thread. It reads the item, asset
 * folder and ringtone type from the intent, picks the public directory that matches the type, and
 * builds the media store values. It then stores the track in one of two ways, depending on the SDK
 * level, before making it the default sound. Each failure it handles broadcasts ERROR and returns
 * at once.
 */
package clar.manelelive.luna;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track into the public ringtone, notification or alarm folder, adds it to the media
 * store and makes it the default sound of that type. Started by Audio54331.setAsRingtone; the
 * outcome is broadcast locally as RINGTONE_SET or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService
{
    public static final String EXTRA_AUDIO_ITEM = "clar.manelelive.luna.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "clar.manelelive.luna.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "clar.manelelive.luna.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "clar.manelelive.luna.SetRingtoneService.ERROR_MESSAGE";
    public static final String ACTION_RINGTONE_SET = "clar.manelelive.luna.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "clar.manelelive.luna.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type is treated as TYPE_RINGTONE, which also picks the ringtones
        // directory below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // The last path segment becomes the file name, the display name and the fallback title;
        // for example, a uri of "songs/a.mp3" gives "a.mp3".
        String name = new File(item.uri).getName();
        String title = item.title != null && item.title.length() > 0 ? item.title : name;

        // Only tracks shipped with the app or stored on the device can be copied.
        if (item.isRemote())
        {
            sendError(getString(R.string.set_ringtone_error_not_on_device, title));
            return;
        }

        String directoryType;
        if (type == RingtoneManager.TYPE_ALARM)
            directoryType = Environment.DIRECTORY_ALARMS;
        else if (type == RingtoneManager.TYPE_NOTIFICATION)
            directoryType = Environment.DIRECTORY_NOTIFICATIONS;
        else
            directoryType = Environment.DIRECTORY_RINGTONES;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The extension after the last dot is lowercased, so "Song.MP3" is looked up as "mp3".
        // When the name has no dot, or the map knows no type for the extension, MIME_TYPE is left
        // unset.
        int dot = name.lastIndexOf('.');
        if (dot != -1)
        {
            String extension = name.substring(dot + 1).toLowerCase(Locale.US);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType != null)
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Each flag is true only when the request's type equals that flag's own RingtoneManager
        // constant.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri newUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Since Android 10 the media store creates the file in the public folder, and the
            // track is written through the new entry.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // This puts the entry under the chosen folder, for example "Ringtones/".
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType + "/");
            newUri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, title);
            // insert has already broadcast the error, so this only returns.
            if (newUri == null)
                return;
            // Both streams are closed by try-with-resources before the default is set, so the
            // sound file is complete by then.
            try (InputStream input = openTrack(item, folder);
                 OutputStream output = getContentResolver().openOutputStream(newUri))
            {
                copy(input, output);
            }
            catch (IOException | RuntimeException e)
            {
                Log.w(TAG, "Copy failed: " + newUri, e);
                // The entry was created before the copy, so it is deleted here to keep an empty or
                // partial track out of the media store.
                getContentResolver().delete(newUri, null, null);
                sendError(getString(R.string.set_ringtone_error_copy, title, directoryType));
                return;
            }
        }
        else
        {
            // Copy the track into the public folder, then register the file
            File directory = Environment.getExternalStoragePublicDirectory(directoryType);
            File file = new File(directory, name);
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // FileOutputStream throws, and the catch below handles it.
            directory.mkdirs();
            try (InputStream input = openTrack(item, folder); OutputStream output = new FileOutputStream(file))
            {
                copy(input, output);
            }
            catch (IOException | SecurityException e)
            {
                Log.w(TAG, "Copy failed: " + file, e);
                sendError(getString(R.string.set_ringtone_error_copy, title, directory.getPath()));
                return;
            }
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // DATA points the entry at the file just written, and getContentUriForPath picks the
            // audio table that matches where that path lies.
            newUri = insert(MediaStore.Audio.Media.getContentUriForPath(path), values, title);
            if (newUri == null)
                return;
        }

        // Make it the default sound of the type
        try
        {
            // Writing system settings can be refused, and that surfaces here as a runtime
            // exception. In that case the copied file and its media store entry are left in place.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        }
        catch (RuntimeException e)
        {
            Log.w(TAG, "Setting the default failed: " + newUri, e);
            sendError(getString(R.string.set_ringtone_error_set_default, title));
            return;
        }

        Intent done = new Intent(ACTION_RINGTONE_SET);
        // A local receiver's filter must also list CATEGORY_DEFAULT to match this broadcast.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    /**
     * Opens the track: an asset from the playlist's asset folder (or the asset root when the
     * folder is empty), otherwise a local file path.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream input, OutputStream output) throws IOException
    {
        // Copies in 8 KB chunks until read returns -1. It neither flushes nor closes either
        // stream; the callers' try-with-resources blocks close both.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1)
            output.write(buffer, 0, count);
    }

    /**
     * Adds the entry to the media store. Returns its uri, or null after broadcasting the error.
     */
    private Uri insert(Uri contentUri, ContentValues values, String title)
    {
        Uri newUri = null;
        try
        {
            // The resolver can either return null or throw; both cases end up as the same null
            // result and a single error broadcast.
            newUri = getContentResolver().insert(contentUri, values);
        }
        catch (RuntimeException e)
        {
            Log.w(TAG, "Media store insert failed: " + contentUri, e);
        }
        if (newUri == null)
            sendError(getString(R.string.set_ringtone_error_media_store, title));
        return newUri;
    }

    private void sendError(String message)
    {
        Intent error = new Intent(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
