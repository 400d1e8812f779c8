/*
 * Wraps Android audio APIs: short playback through a static Ringtone or a SoundPool, listing
 * system tones from RingtoneManager, flagging MediaStore audio rows as ringtone, alarm or
 * notification, and a user list of custom ringtones kept in the default SharedPreferences.
 * Playback state lives in static fields, so playSound and stopSound share sRingtone, and initSound
 * must load a sample before playSoundViaSoundPool(context, loop, volume) can play it. Custom
 * ringtones are stored as a set of id strings plus per-id uri and title keys, and the title
 * lookups check that list before asking RingtoneManager.
 */
package com.bellatia.libjee.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.draronix.qrcode.common.BDLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BDRingtone {

    private static final String TAG = "BDRingtone";

    /**
     * Preference keys: RINGTONE_IDS holds the set of custom ids as strings and NEXT_RINGTONE_ID
     * the counter for the next id, while the other two are prefixes with the id appended, such as
     * "music_uri_2".
     */
    private static final String RINGTONE_IDS = "music_ids";
    private static final String NEXT_RINGTONE_ID = "next_music_id";
    private static final String RINGTONE_TITLE = "music_title_";
    private static final String RINGTONE_URI = "music_uri_";

    /**
     * Parcelable value holding a tone's id, title and uri; writeToParcel and readFromParcel must
     * keep the same field order: id, title, then the uri as a string.
     */
    public static class RingtoneData implements Parcelable {
        private Long id;
        private String title;
        private Uri uri;

        public RingtoneData(Long id, String title, Uri uri) {
            // id is unboxed for this comparison, so a null id throws NullPointerException; -1
            // means take the id from the uri, e.g. ".../audio/media/42" gives 42 through
            // BDString.toLong.
            if (id == -1) {
                // derive the id from the last path segment of the uri.
                int idx = uri.toString().lastIndexOf('/');
                this.id = BDString.toLong(uri.toString().substring(idx + 1));
            } else {
                this.id = id;
            }
            this.title = title;
            this.uri = uri;
        }

        /**
         * Used when only a uri is known: the id always comes from the uri's last path segment, and
         * the title is looked up in the custom list first and then through RingtoneManager.
         */
        public RingtoneData(Context context, Uri uri) {
            int idx = uri.toString().lastIndexOf('/');
            this.id = BDString.toLong(uri.toString().substring(idx + 1));
            this.uri = uri;
            this.title = getRingtoneTitleInclCustomRingtone(context, uri);
        }

        /**
         * Instances with equal uris get the same value; with neither uri nor title it falls back
         * to this object's own hashCode, which is not overridden here and so differs per instance.
         */
        public int getStableId() {
            if (uri != null) {
                return uri.hashCode();
            } else if (title != null) {
                return title.hashCode();
            } else {
                return hashCode();
            }
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public Uri getUri() {
            return uri;
        }

        public String getUriString() {
            if (uri == null) {
                return null;
            }
            return uri.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<RingtoneData> CREATOR = new Parcelable.Creator<RingtoneData>() {

            @Override
            public RingtoneData createFromParcel(Parcel source) {
                return new RingtoneData(source);
            }

            @Override
            public RingtoneData[] newArray(int size) {
                return new RingtoneData[size];
            }
        };

        /**
         * Rebuilds an instance from a parcel; CREATOR uses it.
         */
        public RingtoneData(Parcel s) {
            readFromParcel(s);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeString(title);
            // A null uri is written as a null string so that readFromParcel restores null instead
            // of parsing it.
            dest.writeString(uri == null ? null : uri.toString());
        }

        public void readFromParcel(Parcel source) {
            id = source.readLong();
            title = source.readString();

            String uriStr = source.readString();
            uri = (uriStr != null ? Uri.parse(uriStr) : null);
        }

        @Override
        public String toString() {
            return "[Ringtone] id: " + id + ", title: " + title + ", uri: " + uri;
        }
    }

    /**
     * Last Ringtone started by any playSound overload; a new call replaces the reference without
     * stopping the earlier tone, so stopSound reaches only the latest one.
     */
    private static Ringtone sRingtone = null;

    public static void playSound(Context context, Uri uri) {
        sRingtone = RingtoneManager.getRingtone(context, uri);

        if (sRingtone == null) {
            return;
        }

        sRingtone.play();
    }

    /**
     * @param looping currently ignored.
     */
    public static void playSound(Context context, Uri uri, boolean looping) {
        sRingtone = RingtoneManager.getRingtone(context, uri);

        if (sRingtone == null) {
            return;
        }

        sRingtone.play();
    }

    public static void playSound(Context context, Uri uri, int streamType) {
        sRingtone = RingtoneManager.getRingtone(context, uri);

        if (sRingtone == null) {
            return;
        }

        // -1 leaves the Ringtone's default stream unchanged.
        if (streamType != -1) {
            sRingtone.setStreamType(streamType);
        }
        sRingtone.play();
    }

    public static void stopSound(Context context) {
        if (sRingtone != null && sRingtone.isPlaying()) {
            sRingtone.stop();
        }
        // Cleared so that a second stopSound call does nothing.
        sRingtone = null;
    }

    // SoundPool
    private static SoundPool sSoundPool;
    /**
     * Sample id returned by SoundPool.load; 0 means no sample has been loaded yet.
     */
    private static int sSoundId;
    /**
     * Resource id of the current sample, compared by playSoundViaSoundPool to decide whether to
     * reload.
     */
    private static int sSoundResId;
    /**
     * Stream id from the last play call, 0 when none; stopSoundViaSoundPool stops this stream.
     */
    private static int sSoundStreamId;
    private static boolean sIsSoundPoolLoaded;

    /**
     * Creates the pool once, with at most 5 simultaneous streams on STREAM_SYSTEM, and reuses it
     * afterwards; each later call unloads the previous sample before loading resId, so at most one
     * sample is held.
     */
    public static void initSound(Context context, int resId,
                                 SoundPool.OnLoadCompleteListener listener) {
        sSoundResId = resId;
        if (sSoundPool == null) {
            sSoundPool = new SoundPool(5, AudioManager.STREAM_SYSTEM, 0);
        } else {
            if (sSoundId != 0) {
                sSoundPool.unload(sSoundId);
            }
            // The old stream id is reset so a later stop does not target a stream of the unloaded
            // sample.
            sSoundStreamId = 0;
        }

        // A null listener also clears one set by an earlier call, so it cannot start this sample.
        sSoundPool.setOnLoadCompleteListener(listener);

        try {
            // Loading is asynchronous, and sSoundId can be played only after loading completes.
            sSoundId = sSoundPool.load(context, resId, 1);
        } catch (Resources.NotFoundException e) {
            // On a missing resource, sSoundId keeps its earlier value while sSoundResId already
            // names the new resource.
            e.printStackTrace();
        }
    }

    public static void initSound(Context context, int resId) {
        initSound(context, resId, null);
    }

    /**
     * Plays the loaded sample with equal left and right volume, priority 0 and rate 1, and loop
     * follows SoundPool's convention (0 plays once, -1 repeats). SoundPool.play returns 0 when it
     * cannot play, which leaves stopSoundViaSoundPool nothing to stop.
     */
    public static void playSoundViaSoundPool(Context context, int loop, float volume) {
        if (sSoundPool == null) {
            return;
        }

        sSoundStreamId = sSoundPool.play(sSoundId, volume, volume, 0, loop, 1);
    }

    public static void playSoundViaSoundPool(Context context, int resId, int loop, float volume) {
        // A missing pool or a different resource triggers a reload, and playback then waits for
        // the load-complete callback; the same resource, already loaded, plays at once.
        if (sSoundPool == null || resId != sSoundResId) {
            initSound(context, resId, new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    // Runs once loading finishes; sampleId and status are not checked, and volume
                    // and loop are this call's captured arguments.
                    sSoundStreamId = sSoundPool.play(sSoundId, volume, volume, 0, loop, 1);
                }
            });
        } else {
            sSoundStreamId = sSoundPool.play(sSoundId, volume, volume, 0, loop, 1);
        }
    }

    public static void stopSoundViaSoundPool(Context context) {
        // Only play on the pool sets a nonzero stream id, so the pool exists once this check
        // passes.
        if (sSoundStreamId == 0) {
            return;
        }
        sSoundPool.stop(sSoundStreamId);
    }

    /**
     * Lists the system tones for a RingtoneManager type mask; any exception ends the loop, and the
     * entries gathered so far are returned, possibly none.
     */
    public static ArrayList<RingtoneData> getRingtoneList(Context context, int type) {
        ArrayList<RingtoneData> array = new ArrayList<RingtoneData>();
        RingtoneManager ringtoneMgr = new RingtoneManager(context);
        ringtoneMgr.setType(type);
        try {
            Cursor alarmsCursor = ringtoneMgr.getCursor();
            int count = 0;
            while (alarmsCursor.moveToNext()) {
                long id = alarmsCursor.getLong(RingtoneManager.ID_COLUMN_INDEX);
                String title = alarmsCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                // count tracks the cursor's row position, which getRingtoneUri takes as its
                // argument.
                Uri uri = ringtoneMgr.getRingtoneUri(count);
                RingtoneData data = new RingtoneData(id, title, uri);
                array.add(data);
                count++;
            }
            alarmsCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    public static Ringtone getDefaultRingtone(Context context) {
        // Returns the Ringtone of the default alarm sound.
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        return RingtoneManager.getRingtone(context, defaultUri);
    }

    public static String getRingtoneTitle(Context context, Uri uri) {
        BDLog.i(TAG, "getRingtoneTitle, uri: " + uri);
        // "-" is returned when RingtoneManager cannot build a Ringtone for the uri.
        String title = "-";
        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
        if (ringtone != null) {
            title = ringtone.getTitle(context);
        }
        return title;
    }

    public static boolean hasInMyRingtoneList(Context context, Uri myUri) {
        return hasInMyRingtoneList(context, myUri, RingtoneManager.TYPE_ALL);
    }

    /**
     * Checks RingtoneManager's list for the type mask first, then the custom list; an exception
     * from getRingtonePosition counts as not found.
     */
    public static boolean hasInMyRingtoneList(Context context, Uri myUri, int typeMask) {
        if (myUri == null) {
            return false;
        }

        BDLog.i(TAG, "hasInMyRingtoneList, uri: " + myUri);
        boolean has = false;
        RingtoneManager ringtoneMgr = new RingtoneManager(context);
        ringtoneMgr.setType(typeMask);
        int ringtonePos = -1;
        try {
            ringtonePos = ringtoneMgr.getRingtonePosition(myUri);
        } catch (Exception e) {
        }
        if (ringtonePos == -1) {
            // search in custom ringtone
            List<RingtoneData> list = getCustomRingtones(context);
            for (RingtoneData ringtone : list) {
                if (ringtone.getUri().equals(myUri)) {
                    return true;
                }
            }
        }
        // Reached with -1 only when the custom search also failed.
        if (ringtonePos != -1) {
            has = true;
        }
        return has;
    }

    public static boolean setMusicAsRingtone(Context context, Uri audioUri, boolean isSet) {
        // The MediaStore id is taken from the uri's last path segment, as in the RingtoneData
        // constructors.
        int idx = audioUri.toString().lastIndexOf('/');
        return setMusicAsRingtone(context, audioUri, BDString.toLong(
                        audioUri.toString().substring(idx + 1)),
                isSet);
    }

    /**
     * First sets IS_RINGTONE on the existing row; if no row matched, inserts a row into external
     * audio and sets the flag on the new row. Returns true only when the last update changed at
     * least one row, and false if the first update throws.
     */
    public static boolean setMusicAsRingtone(Context context, Uri audioUri,
                                             long id, boolean isSet) {
        boolean ret = false;
        if (audioUri == null) {
            return false;
        }
        BDLog.i(TAG, "setMusicAsRingtone, audioUri: " + audioUri + ", isSet: " + isSet);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_RINGTONE, isSet);
        // -1 marks "no update yet"; the count from update replaces it before it is tested.
        int resultRow = -1;

        try {
            resultRow = context.getContentResolver().update(audioUri, values, null, null);
        } catch (Exception e) {
            return false;
        }
        BDLog.i(TAG, "setMusicAsRingtone, resultRows: " + resultRow);
        if (resultRow == 0) {
            // Device.GTE_Q selects which columns identify the new row: the numeric id, or the uri
            // string as DATA with a generic audio MIME type.
            if (Device.GTE_Q) {
                values.put(MediaStore.Audio.Media._ID, id);
            } else {
                values.put(MediaStore.Audio.Media.DATA, audioUri.toString());
                values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
            }
            Uri resultUri = context.getContentResolver().insert(MediaStore.Audio.Media
                    .EXTERNAL_CONTENT_URI, values);
            BDLog.i(TAG, "setMusicAsRingtone, resultUri: " + resultUri);
            if (resultUri != null) {
                // A fresh ContentValues keeps the second update to the flag alone, without the id
                // or DATA columns used for the insert.
                values = new ContentValues();
                values.put(MediaStore.Audio.Media.IS_RINGTONE, isSet);
                resultRow = context.getContentResolver().update(resultUri, values, null, null);
                BDLog.i(TAG, "setMusicAsRingtone, resultRows: " + resultRow);
            }
        }
        // A null insert result leaves resultRow at 0, so the method returns false.
        if (resultRow > 0) {
            ret = true;
        }
        return ret;
    }

    public static boolean setMusicAsAlarm(Context context, Uri audioUri, boolean isSet) {
        int idx = audioUri.toString().lastIndexOf('/');
        return setMusicAsAlarm(context, audioUri, BDString.toLong(
                        audioUri.toString().substring(idx + 1)),
                isSet);
    }

    /**
     * Same update-then-insert flow as setMusicAsRingtone, applied to IS_ALARM.
     */
    public static boolean setMusicAsAlarm(Context context, Uri audioUri, long id, boolean isSet) {
        boolean ret = false;
        if (audioUri == null) {
            return false;
        }
        BDLog.i(TAG, "setMusicAsAlarm, audioUri: " + audioUri + ", isSet: " + isSet);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_ALARM, isSet);
        int resultRow = -1;

        try {
            resultRow = context.getContentResolver().update(audioUri, values, null, null);
        } catch (Exception e) {
            return false;
        }
        BDLog.i(TAG, "setMusicAsAlarm, resultRows: " + resultRow);
        if (resultRow == 0) {
            if (Device.GTE_Q) {
                values.put(MediaStore.Audio.Media._ID, id);
            } else {
                values.put(MediaStore.Audio.Media.DATA, audioUri.toString());
                values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
            }
            Uri resultUri = context.getContentResolver().insert(MediaStore.Audio.Media
                    .EXTERNAL_CONTENT_URI, values);
            BDLog.i(TAG, "setMusicAsAlarm, resultUri: " + resultUri);
            if (resultUri != null) {
                values = new ContentValues();
                values.put(MediaStore.Audio.Media.IS_ALARM, isSet);
                resultRow = context.getContentResolver().update(resultUri, values, null, null);
                BDLog.i(TAG, "setMusicAsAlarm, resultRows: " + resultRow);
            }
        }
        if (resultRow > 0) {
            ret = true;
        }
        return ret;
    }

    public static boolean setMusicAsNotification(Context context, Uri audioUri, boolean isSet) {
        int idx = audioUri.toString().lastIndexOf('/');
        return setMusicAsNotification(context, audioUri, BDString.toLong(
                        audioUri.toString().substring(idx + 1)),
                isSet);
    }

    /**
     * Same flow as setMusicAsRingtone, applied to IS_NOTIFICATION.
     */
    public static boolean setMusicAsNotification(Context context, Uri audioUri,
                                                 long id, boolean isSet) {
        boolean ret = false;
        if (audioUri == null) {
            return false;
        }
        BDLog.i(TAG, "setMusicAsNotification, audioUri: " + audioUri + ", isSet: " + isSet);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isSet);
        int resultRow = -1;

        try {
            resultRow = context.getContentResolver().update(audioUri, values, null, null);
        } catch (Exception e) {
            return false;
        }
        BDLog.i(TAG, "setMusicAsNotification, resultRows: " + resultRow);
        if (resultRow == 0) {
            if (Device.GTE_Q) {
                values.put(MediaStore.Audio.Media._ID, id);
            } else {
                values.put(MediaStore.Audio.Media.DATA, audioUri.toString());
                values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/*");
            }
            Uri resultUri = context.getContentResolver().insert(MediaStore.Audio.Media
                    .EXTERNAL_CONTENT_URI, values);
            BDLog.i(TAG, "setMusicAsNotification, resultUri: " + resultUri);
            if (resultUri != null) {
                values = new ContentValues();
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isSet);
                resultRow = context.getContentResolver().update(resultUri, values, null, null);
                BDLog.i(TAG, "setMusicAsNotification, resultRows: " + resultRow);
            }
        }
        if (resultRow > 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns null when the uri is already in the custom list; otherwise takes the next id, which
     * starts at 2 on a fresh store, so the first add is stored as id 2 and the counter moves to 3.
     */
    public static RingtoneData addCustomRingtone(Context context, Uri uri, String title) {
        BDLog.i(TAG, "addCustomRingtone, uri: " + uri + ", title: " + title);
        List<RingtoneData> list = getCustomRingtones(context);
        for (RingtoneData ringtone : list) {
            if (ringtone.getUri().equals(uri)) {
                BDLog.i(TAG, "addCustomRingtone, already exist");
                return null;
            }
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Long nextId = sp.getLong(NEXT_RINGTONE_ID, 2);
        Set<String> set = getRingtoneIds(context);
        // getRingtoneIds returns a copy, so the new id reaches preferences only through
        // putStringSet below.
        set.add(nextId.toString());
        // All keys go through one editor; apply updates the in-memory preferences at once and
        // writes to disk in the background, so an immediate getCustomRingtones already sees the
        // entry.
        sp.edit()
                .putString(RINGTONE_URI + nextId, uri.toString())
                .putString(RINGTONE_TITLE + nextId, title)
                .putLong(NEXT_RINGTONE_ID, nextId + 1)
                .putStringSet(RINGTONE_IDS, set)
                .apply();

        return new RingtoneData(nextId, title, uri);
    }

    /**
     * Removes the id from the set along with its uri and title keys; an id that is absent leaves
     * the set as it was.
     */
    public static void removeCustomRingtone(Context context, Long id) {
        Set<String> set = getRingtoneIds(context);
        set.remove(id.toString());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(RINGTONE_URI + id);
        editor.remove(RINGTONE_TITLE + id);
        // When the last entry goes, the counter is removed too, so the next addCustomRingtone
        // starts again at id 2; while entries remain, ids keep increasing and are not reused.
        if (set.isEmpty()) {
            editor.remove(RINGTONE_IDS);
            editor.remove(NEXT_RINGTONE_ID);
        } else {
            editor.putStringSet(RINGTONE_IDS, set);
        }
        editor.apply();
    }

    public static List<RingtoneData> getCustomRingtones(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The set has no defined iteration order, so the list is not sorted by id.
        Set<String> set = sp.getStringSet(RINGTONE_IDS, null);
        List<RingtoneData> list = new ArrayList<RingtoneData>();
        if (set != null) {
            for (String idStr : set) {
                Long id = BDString.toLong(idStr);
                Uri uri = Uri.parse(sp.getString(RINGTONE_URI + idStr, null));
                String title = sp.getString(RINGTONE_TITLE + idStr, null);
                if (title == null) {
                    // if ringtone title not exist in sp, get the title from the ringtone itself.
                    title = getRingtoneTitle(context, uri);
                }
                BDLog.i(TAG, "getCustomRingtones, id: " + id + ", uri: " + uri + ", title: " + title);
                list.add(new RingtoneData(id, title, uri));
            }
        }

        return list;
    }

    /**
     * Always returns a modifiable set, empty when nothing is stored, which callers edit and write
     * back with putStringSet.
     */
    public static Set<String> getRingtoneIds(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> set = sp.getStringSet(RINGTONE_IDS, null);
        if (set == null) {
            set = new HashSet<String>();
        } else {
            // copy, since the set returned by SharedPreferences must not be modified
            set = new HashSet<String>(set);
        }
        return set;
    }

    /**
     * Linear scan over the custom ids comparing stored uris; returns null when the uri is not
     * custom or its title key is missing.
     */
    public static String getCustomRingtoneTitle(Context context, Uri uri) {
        BDLog.i(TAG, "getCustomRingtoneTitle, uri: " + uri);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> set = getRingtoneIds(context);
        for (String idStr : set) {
            Uri curUri = Uri.parse(sp.getString(RINGTONE_URI + idStr, null));
            if (curUri.equals(uri)) {
                return sp.getString(RINGTONE_TITLE + idStr, null);
            }
        }
        return null;
    }

    /**
     * A title stored for a custom ringtone wins over the one RingtoneManager reports for the same
     * uri.
     */
    public static String getRingtoneTitleInclCustomRingtone(Context context, Uri uri) {
        String ringtoneTitle = getCustomRingtoneTitle(context, uri);
        if (ringtoneTitle == null) {
            ringtoneTitle = getRingtoneTitle(context, uri);
            BDLog.i(TAG, "getRingtoneTitleInclCustomRingtone, Not custom ringtone");
        } else {
            BDLog.i(TAG, "getRingtoneTitleInclCustomRingtone, Custom ringtone");
        }
        return ringtoneTitle;
    }
}
