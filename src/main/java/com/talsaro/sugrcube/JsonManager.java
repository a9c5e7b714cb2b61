/*
 * Builds the JSON request strings sent to the device and turns its JSON replies into the app's
 * model objects. Each encode method writes an "op" command name plus that command's parameters and
 * returns the serialized text, or sometimes the JSONObject itself for embedding or later
 * serialization. Most parse methods first read an integer "result", treat 0 as success, and then
 * read the payload. Failures are swallowed rather than thrown, so a parser hands back null, an
 * empty or partial list, false, or a JsonResult whose result is still the default. JsonResult is
 * the shared carrier: obj1 to obj3 hold whatever each parser puts there, so callers must know
 * which method filled it before casting.
 */
package com.talsaro.sugrcube;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no mutable state; every member is static and works only on its arguments, so calls can be
 * made in any order from any thread.
 */
public class JsonManager {
	private static final String TAG = JsonManager.class.getSimpleName();

	/**
	 * Default for JsonResult.result and DoubanLoginResult.result. It differs from the success code
	 * 0, so a result still at -1 means the reply never got as far as having its code stored.
	 */
	private static final int INVALID_RESULT_CODE = -1;

	/**
	 * Generic reply holder. Each parser decides what the untyped obj slots mean; for example
	 * parseEqList puts an ArrayList of mode names in obj1, and parsePowerOffTimeout puts Integer
	 * timeout and countdown values in obj1 and obj2.
	 */
	public static class JsonResult {
		public static final int RESULT_OK = 0;
		public static final String DESC_INVALID_OP = "invalid op";
		/**
		 * Copied from the reply's "result" code. Several parsers copy it only after the payload
		 * has been read in full, so a malformed success reply leaves -1 here rather than 0.
		 */
		public int result;
		public Object obj1;
		public Object obj2;
		public Object obj3;
		/**
		 * Set from the reply's "msg" text by parseAudioSyncInfo and parseCubeSettings when the
		 * device reports result 1.
		 */
		public String desc;
		public JsonResult() {
			result = INVALID_RESULT_CODE;
		}
		public boolean isValidOp() {
			return (desc != null && desc.equals(DESC_INVALID_OP));
		}
	}

    /**
     * Produces {"op":"muno.request_sync"}. A put with a literal key and a string value does not
     * throw in org.json, so the empty catch only satisfies the checked exception.
     */
    public static String encodeRequestSync() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("op", "muno.request_sync");
        } catch (JSONException e) {}
        return obj.toString();
    }

    /**
     * Produces exactly the same message as encodeGetCubeInfo.
     */
    public static String encodeCubeInfo() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("op", "muno.info");
        } catch (JSONException e) {}
        return obj.toString();
    }

    /**
     * Returns null when "result" is missing, non-numeric or nonzero, when "songs_list" is absent,
     * or when any song in it fails to parse, so callers must check for null. On success the list
     * keeps the array's order.
     */
    public static ArrayList<SongItem> parseLocalSongList(JSONObject jsonObject) {
        ArrayList<SongItem> songList = null;
        try {
            int result = jsonObject.getInt("result");
            if (result == 0) {
                JSONArray jsonArray = jsonObject.getJSONArray("songs_list");
                if (jsonArray != null) {
                    songList = parseSongList(jsonArray);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
        }

        return songList;
    }


    /**
     * Shares parseSongList with the local list, so each entry under "stations" still needs a
     * numeric "id" and a "title".
     */
    public static ArrayList<SongItem> parseRadioSongList(JSONObject jsonObject) {
        ArrayList<SongItem> songList = null;
        try {
            int result = jsonObject.getInt("result");
            if (result == 0) {
                JSONArray jsonArray = jsonObject.getJSONArray("stations");
                if (jsonArray != null) {
                    songList = parseSongList(jsonArray);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
        }

        return songList;
    }

    /**
     * Delegates, so a slumber reply must use the same "songs_list" key and follows the same null
     * rules.
     */
    public static ArrayList<SongItem> parseSlumberSongList(JSONObject jsonObject) {
        return JsonManager.parseLocalSongList(jsonObject);
    }

    /**
     * Fills the caller's list and map rather than returning them; the list keeps group order and
     * the map gives each group its channels. Returns true only when the whole reply parsed with
     * result 0.
     */
    public static boolean parseDoubanSongList(JSONObject jsonObject,
            List<DoubanGroupItem> groupList,
            Map<DoubanGroupItem, List<DoubanChannelItem>> groupMap) {
        boolean ret = false;
        try {
            int result = jsonObject.getInt("result");
            if (result == 0) {
                // Clearing happens only after a zero result has been read, so a failed or nonzero
                // reply leaves the caller's earlier data alone. A parse error further on leaves
                // the groups read so far and returns false.
                groupList.clear();
                groupMap.clear();
                JSONArray groups = jsonObject.getJSONArray("groups");
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject group = groups.getJSONObject(i);
                    String groupName = group.getString("group_name");
                    int groupId = group.getInt("group_id");
                    DoubanGroupItem groupItem = new DoubanGroupItem(groupId, groupName);
                    List<DoubanChannelItem> channelList = new ArrayList<DoubanChannelItem>();
                    JSONArray channels = group.getJSONArray("chls");
                    for (int j = 0; j < channels.length(); j++) {
                        JSONObject channel = channels.getJSONObject(j);
                        int id = channel.getInt("id");
                        String name = channel.getString("name");
                        channelList.add(new DoubanChannelItem(id, name));
                    }
                    // A group is appended to both collections only after all of its channels have
                    // parsed, so the list and map always hold the same groups.
                    groupList.add(groupItem);
                    groupMap.put(groupItem, channelList);
                }
                ret = true;
            } else {
                ret = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
        }
        return ret;
    }

    /**
     * All-or-nothing: one malformed entry discards the whole list and returns null, unlike the
     * station parsers further down, which skip bad entries.
     */
    private static ArrayList<SongItem> parseSongList(JSONArray jsonArray) {
        ArrayList<SongItem> songList = null;
        try {
            songList = new ArrayList<SongItem>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject songObject = jsonArray.getJSONObject(i);
                String sid = songObject.getString("id");
                String title = songObject.getString("title");

                // The id arrives as text and is converted here; "12" gives 12, while "12a" throws
                // NumberFormatException and the whole result becomes null.
                int id = Integer.parseInt(sid);
                SongItem songItem = new SongItem(id, title);

                // "key" is optional; when present it is stored through setMD5, otherwise the item
                // keeps whatever SongItem starts with.
                if (songObject.has("key")) {
                    String md5 = songObject.getString("key");
                    songItem.setMD5(md5);
                }
                songList.add(songItem);
            }
        } catch (JSONException e) {
            songList = null;
        } catch (NumberFormatException e) {
            songList = null;
        }
        return songList;
    }

    /**
     * Appends to the caller's list and map without clearing them first, so calling it twice with
     * the same collections accumulates genres. On a parse error the genres added so far stay and
     * false is returned.
     */
    public static boolean parsePandoraStationList(JSONObject jsonObject,
            List<PandoraGenresItem> genresList,
            Map<PandoraGenresItem, List<PandoraStationItem>> genresMap) {
        boolean ret = false;
        try {
            int result = jsonObject.getInt("result");
            if (result == 0) {
                JSONArray groups = jsonObject.getJSONArray("genres");
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject genres = groups.getJSONObject(i);
                    String genresName = genres.getString("name");
                    JSONArray stations = genres.getJSONArray("stations");
                    List<PandoraStationItem> stationItemList = new ArrayList<PandoraStationItem>();
                    for (int j = 0; j < stations.length(); j++) {
                        JSONObject stationObject = stations.getJSONObject(j);
                        String stationId = stationObject.getString("id");
                        String stationName = stationObject.getString("name");
                        PandoraStationItem stationItem = new PandoraStationItem(stationId, stationName);
                        stationItemList.add(stationItem);
                    }
                    // The genre item is built only after its station array parsed, so a genre with
                    // a broken station is never added.
                    PandoraGenresItem item = new PandoraGenresItem(genresName);
                    genresMap.put(item, stationItemList);
                    genresList.add(item);
                }
                ret = true;
            } else {
                ret = false;
            }
        } catch (JSONException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Returns an empty list for a success reply with an empty "stations" array, but null for a
     * nonzero result or any malformed entry; callers can tell "no stations" apart from "failed".
     */
    public static List<PandoraStationItem> parsePandoraUserStationList(JSONObject jsonObject) {
        List<PandoraStationItem> userStationList = null;
        try {
            userStationList = new ArrayList<PandoraStationItem>();
            int result = jsonObject.getInt("result");
            if (result == 0) {
                JSONArray jsonArray = jsonObject.getJSONArray("stations");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    String id = jsonObj.getString("id");
                    String name = jsonObj.getString("name");
                    PandoraStationItem item = new PandoraStationItem(id, name);
                    userStationList.add(item);
                }
            } else {
                userStationList = null;
            }
        } catch (JSONException e) {
            userStationList = null;
        }
        return userStationList;
    }

    /**
     * Returns the e-mail only for a result-0 reply that carries "email"; a missing result, a
     * failure code or no e-mail all give null.
     */
    public static String parsePandoraLoginStatus(JSONObject jsonObject) {
        String userEmail = null;
        try {
            int result = jsonObject.getInt("result");
            if (result == 0) {
                if (jsonObject.has("email")) {
                    userEmail = jsonObject.getString("email");
                }
            }
        } catch (JSONException e) {
        }
        return userEmail;
    }

    /**
     * Same test as parseGeneralResult: true only when "result" is present and equals 0.
     */
    public static boolean parsePandoraLoginResult(JSONObject jsonObject) {
        boolean ret = false;
        try {
            int result = jsonObject.getInt("result");
            if (result == 0) {
                ret = true;
            }
        } catch (JSONException e) {
        }
        return ret;
    }

    /**
     * Always returns an object. If "result" is missing the exception skips the optional "icon" and
     * "name" reads as well, and result stays -1.
     */
    public static DoubanLoginResult parseDoubanLoginResult(JSONObject jsonObject) {
        DoubanLoginResult result = new DoubanLoginResult();
        try {
        	int ret = jsonObject.getInt("result");
        	result.result = ret;
        	if(jsonObject.has("icon")) {
        		String icon = jsonObject.getString("icon");
        		result.avatarUrl = icon;
        	}
        	if(jsonObject.has("name")){
        		String name = jsonObject.getString("name");
        		result.name = name;
        	}
        } catch (JSONException e) {

        }
        return result;
    }

    /**
     * "email" and "icon_url" are read as a pair; if "icon_url" is missing, email is already stored
     * while avatarUrl stays null. A reply without "email" yields an object with both fields null.
     */
    public static DoubanLoginStatus parseDoubanLoginStatus(JSONObject jsonObject) {
        DoubanLoginStatus result = new DoubanLoginStatus();
        try {
        	if(jsonObject.has("email")) {
        		String email = jsonObject.getString("email");
        		result.email = email;
        		String icon = jsonObject.getString("icon_url");
        		result.avatarUrl = icon;
        	}
        } catch (JSONException e) {

        }
        return result;
    }

    /**
     * A missing or non-numeric "result" counts as failure, so only an explicit 0 gives true.
     */
    private static boolean parseGeneralResult(JSONObject jsonObject) {
        boolean ret = false;
        try {
            int result = jsonObject.getInt("result");
            if (result == 0) {
                ret = true;
            }
        } catch (JSONException e) {
        }
        return ret;
    }

    /**
     * Copies "result" and nothing else; when it cannot be read the JsonResult keeps -1. The
     * burn-in, alarm-set, power-off and universal result parsers all reduce to this.
     */
    private static JsonResult parseResult(JSONObject jsonObject) {
        JsonResult r = new JsonResult();
        try {
            int result = jsonObject.getInt("result");
            r.result = result;
        } catch (JSONException e) {
        }
        return r;
    }

    public static boolean parseRestoreFactorySettingsResult(JSONObject jsonObject) {
        return parseGeneralResult(jsonObject);
    }

    /**
     * On success obj1 is an ArrayList of mode names in array order and result is 0. For a nonzero
     * reply result stays -1 rather than the device's code, so callers see the same value for a
     * failure code and a malformed reply.
     */
    public static JsonResult parseEqList(JSONObject jsonObject) {
        JsonResult r = new JsonResult();
        try {
            int result = jsonObject.getInt("result");
            if (result == 0) {
                ArrayList<String> list = new ArrayList<String>();
                JSONArray mode = jsonObject.getJSONArray("modes");
                for (int i = 0; i < mode.length(); i++) {
                    list.add(mode.getString(i));
                }
                r.result = result;
                r.obj1 = list;
            }
        } catch (JSONException e) {
        }
        return r;
    }

    /**
     * Reads the current mode as a single string from the same "modes" key that parseEqList reads
     * as an array.
     */
    public static JsonResult parseCurrentEq(JSONObject jsonObject) {
        JsonResult r = new JsonResult();
        try {
            int result = jsonObject.getInt("result");
            if (result == 0) {
                String eq = jsonObject.getString("modes");
                r.result = result;
                r.obj1 = eq;
            }
        } catch (JSONException e) {
        }
        return r;
    }

    /**
     * obj1 becomes a List of Alarm only when "alarms" is present; a result-0 reply without it
     * returns result 0 with obj1 null, so callers must allow for that.
     */
    public static JsonResult parseAlarmList(JSONObject jsonObject) {
        JsonResult r = new JsonResult();
        try {
            int result = jsonObject.getInt("result");
            if (result == 0) {
                if (jsonObject.has("alarms")) {
                    List<Alarm> obj = new ArrayList<Alarm>();
                    JSONArray alarms = jsonObject.getJSONArray("alarms");
                    for (int i = 0; i < alarms.length(); i++) {
                        JSONObject alarmJsonObject = alarms.getJSONObject(i);
                        Alarm alarm = decodeAlarm(alarmJsonObject);
                        obj.add(alarm);
                    }
                    r.obj1 = obj;
                }
            }
            // Placed after the list is built, so one malformed alarm aborts before this line and
            // result stays -1, even though the device reported 0.
            r.result = result;
        } catch (JSONException e) {
        }
        return r;
    }

    public static JsonResult parseSetAlarmListResult(JSONObject jsonObject) {
        return parseResult(jsonObject);
    }

    /**
     * "key" is written only when the caller says the device supports custom ringtones, so older
     * devices get no field they do not expect.
     */
    private static JSONObject encodeAlarm(Alarm alarm, boolean isCustomRingtoneSupported) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("hour", alarm.getHour());
            jsonObject.put("minute", alarm.getMinute());
            jsonObject.put("enable", alarm.isEnabled());
            // The weekday list becomes one integer bitmask; see encodeAlarmRepeatMode.
            jsonObject.put("repeat", encodeAlarmRepeatMode(alarm.getWeekList()));
            if (isCustomRingtoneSupported) {
                jsonObject.put("key", alarm.getRingtoneMD5());
            }
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * Throws instead of catching, so a single bad alarm makes parseAlarmList drop the whole list.
     * "hour", "minute", "repeat" and "enable" are required.
     */
    private static Alarm decodeAlarm(JSONObject jsonObject) throws JSONException {
        int hour = jsonObject.getInt("hour");
        int min = jsonObject.getInt("minute");
        int repeat = jsonObject.getInt("repeat");
        boolean enabled = jsonObject.getBoolean("enable");
        List<Week> weekList = decodeAlarmRepeatMode(repeat);

        Alarm alarm = new Alarm(hour, min, enabled);
        alarm.setWeekList(weekList);

        // A fixed default ringtone value, used when the alarm entry has no "key".
        String md5 = "Marimba(Default)";
        if (jsonObject.has("key")) {
            md5 = jsonObject.getString("key");
        }
        alarm.setRingtoneMD5(md5);

        return alarm;
    }

    /**
     * Each day maps to bit getSeq()-1; for example repeat 5 (binary 101) selects the days whose
     * seq is 1 and 3. Days come out in Week.values() order whatever the mask order, and bits no
     * day maps to are ignored.
     */
    private static List<Week> decodeAlarmRepeatMode(int repeat) {
        List<Week> list = new ArrayList<Week>();
        for (Week day : Week.values()) {
            int b = 1 << (day.getSeq() - 1);
            if ((b & repeat) != 0) {
                list.add(day);
            }
        }
        return list;
    }

    /**
     * Inverse of decodeAlarmRepeatMode: days with seq 1 and 3 give 1 | 4 = 5. Listing a day twice
     * does not change the mask, and an empty list gives 0.
     */
    private static int encodeAlarmRepeatMode(List<Week> list) {
        int i = 0;
        for (Week day : list) {
            i |= 1 << (day.getSeq() - 1);
        }
        return i;
    }

    /**
     * The empty-string fallback is returned only if put throws, which a literal key and string
     * value do not.
     */
    public static String encodeGetAlarmList() {
        String json = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "alarm.alarmget");
            json = jsonObject.toString();
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Alarms are written in list order, each through encodeAlarm with the same ringtone flag; an
     * empty list sends an empty "alarms" array.
     */
    public static String encodeSetAlarmList(List<Alarm> alarmList, boolean isCustomRingtoneSupported) {
        String json = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("op", "alarm.alarmset");

            JSONArray alarms = new JSONArray();
            for (Alarm alarm : alarmList) {
                JSONObject a = encodeAlarm(alarm, isCustomRingtoneSupported);
                alarms.put(a);
            }
            jsonObject.put("alarms", alarms);

            json = jsonObject.toString();
        } catch (JSONException e) {
        }

        return json;
    }

    /**
     * Sends the phone's current local time with its zone offset, for example "+0800", using the
     * default locale and time zone. A formatter is created per call, so no formatter state is
     * shared between threads.
     */
    public static String encodeAlarmDateSync() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op", "alarm.datesync");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            String date = sdf.format(new Date());
            jsonObject.put("date", date);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * Writes the same message shape as encodeSetPowerOffTimeout; the value is passed through
     * unchanged.
     */
    public static String encodePowerOffTimeout(int min) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op", "muno.set_poweroff_timeout");
            jsonObject.put("timeout", min);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * The burn-in commands (total time, start, stop) carry only an "op" field, and their replies
     * are all read by parseResult.
     */
    public static String encodeBurnInTotalTime() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "burnin.totaltime");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Only the result code is taken; any other field in the reply is not read.
     */
    public static JsonResult parseBurnInTotalTimeResult(JSONObject jsonObject) {
        return parseResult(jsonObject);
    }

    public static String encodeBurnInStart() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "burnin.start");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public static JsonResult parseBurnInStartResult(JSONObject jsonObject) {
        return parseResult(jsonObject);
    }

    public static String encodeBurnInStop() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "burnin.stop");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public static JsonResult parseBurnInStopResult(JSONObject jsonObject) {
        return parseResult(jsonObject);
    }

    /**
     * Both values are put as given; with org.json a null argument removes the key, so a null
     * e-mail or content simply leaves that field out.
     */
    public static String encodePushLog(String email, String content) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "muno.push_log");
            json.put("email", email);
            json.put("content", content);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Its reply is read by parseCancelPowerOffTimeoutResult, which keeps only the result code.
     */
    public static String encodeCancelPowerOffTimeout() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "muno.cancel_poweroff_timeout");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public static JsonResult parseCancelPowerOffTimeoutResult(JSONObject jsonObject) {
        return parseResult(jsonObject);
    }

    /**
     * Logs the outgoing message at debug level before returning it.
     */
    public static String encodeSetPowerOffTimeout(int sec) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "muno.set_poweroff_timeout");
            json.put("timeout", sec);
            Log.d(TAG, "set power off " + json.toString());
        } catch (JSONException e) {
        }
        return json.toString();
    }
    
    public static JsonResult parseSetPowerOffTimeout(JSONObject jsonObject) {
    	return parseResult(jsonObject);
    }

    /**
     * On success obj1 and obj2 are Integers for the timeout and the countdown; a result-0 reply
     * without "poweroff" reports 0 for both. If "poweroff" lacks either field the exception leaves
     * result at -1.
     */
    public static JsonResult parsePowerOffTimeout(JSONObject jsonObject) {
        JsonResult r = new JsonResult();
        try {
            int result = jsonObject.getInt("result");
            if (result == 0) {
                if (jsonObject.has("poweroff")) {
                    JSONObject obj  = jsonObject.getJSONObject("poweroff");
                    int timeout = obj.getInt("timeout");
                    int countdown = obj.getInt("countdown");
                    r.obj1 = timeout;
                    r.obj2 = countdown;
                } else {
                    // no operation
                    r.obj1 = 0;
                    r.obj2 = 0;
                }
            }
            // Set after the payload so that a malformed success reply stays at -1; a nonzero code
            // is stored with obj1 and obj2 left null.
            r.result = result;
        } catch (JSONException e) {
        }
        return r;
    }

    /**
     * Use for any command whose reply needs nothing but its result code.
     */
    public static JsonResult parseUniversalResult(JSONObject jsonObject) {
    	return parseResult(jsonObject);
    }
    
    public static String encodeFeatures() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "muno.features");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * obj1 is a List of feature name strings in array order; result becomes 0 only when the whole
     * "features" array was read, and stays -1 for a nonzero reply.
     */
    public static JsonResult parseFeaturesResult(JSONObject jsonObject) {
        JsonResult r = new JsonResult();
        try {
            int result = jsonObject.getInt("result");
            if (result == 0) {
                List<String> features = new ArrayList<String>();
                JSONArray features_json = jsonObject.getJSONArray("features");
                for (int i = 0; i < features_json.length(); i++) {
                    String feature = features_json.getString(i);
                    features.add(feature);
                }
                r.obj1 = features;
                r.result = result;
            }
        } catch (JSONException e) {
        }
        return r;
    }

    public static String encodeReleaseNotes() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "muno.release_note");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Release notes reported by the device itself. The private constructor forces construction
     * through parse, which returns null when "release_note" is missing.
     */
    public static class FirmwareReleaseNotesInternal {
        private String mNotes;
        private boolean isImportant;
        private Integer mInstallingTime;

        private FirmwareReleaseNotesInternal() {
        }

        public static FirmwareReleaseNotesInternal parse(JSONObject jsonObj) {
            FirmwareReleaseNotesInternal fw = new FirmwareReleaseNotesInternal();
            try {
                fw.mNotes = jsonObj.getString("release_note");
                // The install time is text parsed as an integer; a non-numeric value leaves
                // mInstallingTime null while the notes are still returned.
                if (jsonObj.has("install_time")) {
                    String sTime = jsonObj.getString("install_time");
                    try {
                        Integer time = Integer.parseInt(sTime);
                        fw.mInstallingTime = time;
                    } catch (NumberFormatException e) {
                    }
                }
                // Only the exact text "IMPORTANT" marks the notes as important; "important" in
                // lower case or a missing level gives false.
                if (jsonObj.has("level") && "IMPORTANT".equals(jsonObj.getString("level"))) {
                    fw.isImportant = true;
                } else {
                    fw.isImportant = false;
                }
            } catch (JSONException e) {
                fw = null;
            }
            return fw;
        }

        public String getNotes() {
            return mNotes;
        }
        
        public boolean isImportant() {
        	return isImportant;
        }

        public Integer getInstallingTime() {
            return mInstallingTime;
        }
    }

    /**
     * Release notes fetched from the update server. "release_notes", "url" and "md5" are all
     * required, or parse returns null; importance comes from the notes text, not a separate field.
     */
    public static class FirmwareReleaseNotesFromServer {
        private String mNotes;
        private String mUrl;
        private String mMd5;
        private boolean isImportant;

        private FirmwareReleaseNotesFromServer() {
        }

        public static FirmwareReleaseNotesFromServer parse(JSONObject jsonObj) {
            FirmwareReleaseNotesFromServer fw =  new FirmwareReleaseNotesFromServer();
            try {
                fw.mNotes = jsonObj.getString("release_notes");
                fw.mUrl = jsonObj.getString("url");
                fw.mMd5 = jsonObj.getString("md5");
            } catch (JSONException e) {
                fw = null;
            }
            return fw;
        }

        /**
         * When the notes start with "IMPORTANT", the first line is dropped; "IMPORTANT\nFixes"
         * gives "Fixes". Notes starting with the marker but with no newline come back whole.
         */
        public String getNotes() {
            if (!mNotes.startsWith("IMPORTANT")) {
                return mNotes;
            }

            int index = mNotes.indexOf('\n');
            if (index != -1 && index != mNotes.length()) {
                return mNotes.substring(index+1, mNotes.length());
            } else {
                return mNotes;
            }
        }

        public String getUrl() {
            return mUrl;
        }

        public String getMd5(){
            return mMd5;
        }
        
        /**
         * Checked on every call from the stored text, so it agrees with getNotes deciding whether
         * to strip the first line.
         */
        public boolean isImportant() {
            return mNotes.startsWith("IMPORTANT");
        }
    }

    /**
     * Reads the same fields as FirmwareReleaseNotesInternal.parse but returns them in a
     * JsonResult, and it does not read any "result" field.
     */
    public static JsonResult parseFirmwareReleaseNotes(JSONObject jsonObject) {
        JsonResult r = new JsonResult();
        try {
            // The result is set to OK only once release_note is read, so a reply without it is
            // not OK. obj1 is the notes String, obj2 an Integer install time or null, and obj3 a
            // Boolean importance flag.
            r.obj1 = jsonObject.getString("release_note");
            r.result = JsonResult.RESULT_OK;
            if (jsonObject.has("install_time")) {
                String sTime = jsonObject.getString("install_time");
                try {
                	Integer time = Integer.valueOf(sTime);
                	r.obj2 = time;
                } catch (NumberFormatException e) {}
            }
            if (jsonObject.has("level") && "IMPORTANT".equals(jsonObject.getString("level"))) {
            	r.obj3 = Boolean.valueOf(true);
            } else {
            	r.obj3 = Boolean.valueOf(false);
            }
        } catch (JSONException e) {
        }
        return r;
    }

    /**
     * A bare command with no parameters; the reply, if any, is read elsewhere.
     */
    public static String encodeUpdateFirmware() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "muno.do_update");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public static String encodeGetAlbumList() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "album.get");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Reads "albums" without checking a result code. Parsing stops at the first bad album, keeping
     * those before it; a missing array gives an empty list, never null.
     */
    public static ArrayList<AlbumItem> parseAlbumList(JSONObject jsonObject) {
        ArrayList<AlbumItem> list = new ArrayList<AlbumItem>();
        try {
            JSONArray array = jsonObject.getJSONArray("albums");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                AlbumItem album = decodeAlbum(json);
                list.add(album);
            }
        } catch (JSONException e) {
        } catch (NumberFormatException e) {
        }
        return list;
    }

    /**
     * The reply carries the new album's key and is read by parseAddAlbumResult.
     */
    public static String encodeAddAlbum(String name) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "album.add");
            json.put("album_name", name);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Each key is wrapped as {"key": k} in the set's iteration order; an empty set sends an empty
     * "albums_key" array.
     */
    public static String encodeDeleteAlbums(Set<String> set) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "album.delete");

            JSONArray array = new JSONArray();
            for (String key : set) {
                JSONObject o = new JSONObject();
                o.put("key", key);
                array.put(o);
            }
            json.put("albums_key", array);
        } catch (JSONException e) {
        }
        return json.toString();
    }
    
    
    /**
     * Token fields are put as given, so a null token argument drops its key. Null profile values
     * become empty strings instead, so the nested "profile" object always carries "name", "email"
     * and "user_id".
     */
    public static String encodeAlexaToken(String accessToken, int expiresIn, String refreshToken,
    		String tokenType, String clientId, String name, String email, String userId) {
    	JSONObject json = new JSONObject();
    	try {
    		json.put("op", "alexa.token");
        	json.put("access_token", accessToken);
        	json.put("expires_in", expiresIn);
        	json.put("refresh_token", refreshToken);
        	json.put("token_type", tokenType);
        	json.put("client_id", clientId);
        	
        	JSONObject profile = new JSONObject();
        	profile.put("name", (name == null) ? "" : name);
        	profile.put("email", (email == null) ? "" : email);
        	profile.put("user_id", (userId == null) ? "" : userId);
        	json.put("profile", profile);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}

    	return json.toString();
    }


    /**
     * The album's key and its new name are nested in an "album" object rather than sent at top
     * level.
     */
    public static String encodeRenameAlbum(String key, String name) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "album.rename");
            JSONObject o = new JSONObject();
            o.put("key", key);
            o.put("name", name);
            json.put("album", o);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Asks for an album's songs; the reply is read by parseAlbumInfo, which needs the "album_key"
     * echoed back.
     */
    public static String encodeGetAlbumInfo(String key) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "album.songs");
            json.put("album_key", key);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Song keys are wrapped one per object in "songs_key", in the set's iteration order, the same
     * shape encodeRemoveSongFromAlbum uses.
     */
    public static String encodeAddSongToAlbum(String albumKey, Set<String> songKeySet) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "album.add_songs");
            json.put("album_key", albumKey);
            JSONArray array = new JSONArray();
            for (String key : songKeySet) {
                JSONObject obj = new JSONObject();
                obj.put("key", key);
                array.put(obj);
            }
            json.put("songs_key", array);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Same layout as encodeAddSongToAlbum; only the op name differs.
     */
    public static String encodeRemoveSongFromAlbum(String albumKey, Set<String> songKeySet) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "album.delete_songs");
            json.put("album_key", albumKey);
            JSONArray array = new JSONArray();
            for (String key : songKeySet) {
                JSONObject obj = new JSONObject();
                obj.put("key", key);
                array.put(obj);
            }
            json.put("songs_key", array);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * "songs_num" and "id" are read as text and converted with parseInt, so either a JSON string
     * or a whole number works, but "3.5" throws NumberFormatException. All four fields are
     * required.
     */
    private static AlbumItem decodeAlbum(JSONObject obj)
            throws JSONException, NumberFormatException {
        String sSongNum = obj.getString("songs_num");
        int songNum = Integer.parseInt(sSongNum);

        String sId = obj.getString("id");
        int id = Integer.parseInt(sId);

        String name = obj.getString("name");
        String key = obj.getString("key");

        return new AlbumItem(id, name, key, songNum);
    }

    /**
     * Returns null for any missing field or non-numeric count or id.
     */
    public static AlbumItem parseAlbum(JSONObject obj) {
        AlbumItem album = null;
        try {
            album = decodeAlbum(obj);
        } catch (JSONException e) {
        } catch (NumberFormatException e) {
        }
        return album;
    }

    /**
     * Same per-entry rules as the loop in parseSongList: numeric "id", required "title", optional
     * "key".
     */
    private static SongItem decodeLocalSong(JSONObject obj)
            throws JSONException, NumberFormatException {
        String sId = obj.getString("id");
        String title = obj.getString("title");

        int id = Integer.parseInt(sId);
        SongItem songItem = new SongItem(id, title);

        if (obj.has("key")) {
            String md5 = obj.getString("key");
            songItem.setMD5(md5);
        }
        return songItem;
    }

    public static SongItem parseLocalSong(JSONObject obj) {
        SongItem songItem = null;
        try {
            songItem = decodeLocalSong(obj);
        } catch (JSONException e) {
        } catch (NumberFormatException e) {
        }
        return songItem;
    }

    /**
     * Parsing stops at the first malformed song, a non-numeric song id included, and keeps the
     * earlier ones.
     */
    public static ArrayList<SongItem> parseAlbumInfo(JSONObject jsonObject) {
        ArrayList<SongItem> list = new ArrayList<SongItem>();
        try {
            // an answer without the album key yields an empty list
            jsonObject.getString("album_key");
            JSONArray array = jsonObject.getJSONArray("songs");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                SongItem songItem = decodeLocalSong(json);
                list.add(songItem);
            }
        } catch (JSONException e) {
        } catch (NumberFormatException e) {
        }
        return list;
    }

    /**
     * Both keys are put as given, naming the album and the song inside it to play.
     */
    public static String encodePlayAlbumSong(String albunmKey, String songKey) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "album.play_song");
            json.put("album_key", albunmKey);
            json.put("song_key", songKey);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * result is stored before "album_key" is looked at, so a failure code is still kept; obj1
     * holds the new key as a String when the reply has one.
     */
    public static JsonResult parseAddAlbumResult(JSONObject jsonObject) {
        JsonResult jsresult = new JsonResult();
        try {
            jsresult.result = jsonObject.getInt("result");
            if (jsonObject.has("album_key")) {
                jsresult.obj1 = jsonObject.getString("album_key");
            }
        } catch (JSONException e) {
        }
        return jsresult;
    }

    public static String encodeGetAudioSyncInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "audiosync.info");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Unpacks the model into the field-by-field overload, so both produce identical messages.
     */
    public static String encodeStartAudioSync(CubeModel.AudioSyncInfo info) {
        return encodeStartAudioSync(info.role, info.serverIp, info.groupId, info.channel, info.serverVolume, info.clientVolume);
    }

    /**
     * "mode" is always "local"; the volumes are sent as integers, the other values as given.
     */
    public static String encodeStartAudioSync(String role, String serverIP, String groupId,
            String channel, int serverVolume, int clientVolume) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "audiosync.start");
            json.put("mode", "local");
            json.put("role", role);
            json.put("server_ip", serverIP);
            json.put("server_volume", serverVolume);
            json.put("client_volume", clientVolume);
            json.put("group_id", groupId);
            json.put("channel", channel);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Only result 1 is treated as an error and copies "msg" into desc. Any other code, 0 included,
     * is read as a description of the current sync setup.
     */
    public static JsonResult parseAudioSyncInfo(JSONObject jsonObject) {
        JsonResult jsonResult = new JsonResult();
        CubeModel.AudioSyncInfo info = new CubeModel.AudioSyncInfo();
        try {
        	int result = jsonObject.getInt("result");
        	jsonResult.result = result;
        	if(result == 1) { // error 
        		if(jsonObject.has("msg")) {
        			String msg = jsonObject.getString("msg");
        			jsonResult.desc = msg;
        		}
        	} else {
        		String role = jsonObject.getString("role");
        		info.role = role;
        		String serverIP = jsonObject.getString("server_ip");
        		info.serverIp = serverIP;
        		int serverVolume = jsonObject.getInt("server_volume");
        		info.serverVolume = serverVolume;
        		int clientVolume = jsonObject.getInt("client_volume");
        		info.clientVolume = clientVolume;
        		String groupId = jsonObject.getString("group_id");
        		info.groupId = groupId;
        		String channel = jsonObject.getString("channel");
        		info.channel = channel;
        		// obj1 is set only after all six fields were read, so a partial reply keeps the
        		// device's result code but leaves obj1 null.
        		jsonResult.obj1 = info;
        	}
        } catch (JSONException e) {
        }
        return jsonResult;
    }

    public static String encodeStopAudioSync() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "audiosync.stop");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public static String encodeUpdateAudioSync(int volume) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "audiosync.update");
            json.put("volume", volume);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Channels are encoded in list order through encodeRadioChannel and sent under "radios".
     */
    public static String encodeAddRadioChannel(List<RadioChannelItem> itemList) {
        JSONObject json = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (RadioChannelItem item : itemList) {
                JSONObject channelJson = encodeRadioChannel(item);
                jsonArray.put(channelJson);
            }
            json.put("op", "bbcradio.add");
            json.put("radios", jsonArray);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Writes "name" and "uri", while decodeRadioChannel reads device lists with "title" and "url";
     * the two directions use different keys.
     */
    private static JSONObject encodeRadioChannel(RadioChannelItem radioChannelItem) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", radioChannelItem.getName());
            json.put("uri", radioChannelItem.getUri());
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Returns the object rather than a string, so the caller serializes or extends it.
     */
    public static JSONObject encodeGetRadioChannelFromServer() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "bbcradio.getList");
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Each id is sent as a JSON number inside its own object, in the set's iteration order.
     */
    public static String encodeRemoveRadioChannel(Set<Integer> idSet) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "bbcradio.delete");
            JSONArray array = new JSONArray();
            for (Integer id : idSet) {
                JSONObject obj = new JSONObject();
                obj.put("id", id.intValue());
                array.put(obj);
            }
            json.put("radios", array);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * A channel whose id is -1 is sent by title and url alone; otherwise the id goes as a decimal
     * string, not a number.
     */
    public static String encodeChooseRadioStation(RadioChannelItem item) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "bbcradio.station_choose");
            // only when id is valid, send id.
            if (item.getId() != -1) {
                json.put("id", Integer.toString(item.getId()));
            }
            json.put("title", item.getName());
            json.put("url", item.getUri());
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Entries that decodeRadioChannel rejects are skipped one by one, but a non-object entry stops
     * the loop, keeping what was read before it.
     */
    public static List<RadioChannelItem> parseRadioChannelList(JSONArray array, boolean isSort) {
        List<RadioChannelItem> itemList = new ArrayList<RadioChannelItem>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                RadioChannelItem item = decodeRadioChannel(obj);
                if (item != null) {
                    itemList.add(item);
                }
            }
            if (isSort) {
                // Sorts by id in descending order; ids 3, 7, 5 become 7, 5, 3. Collections.sort is
                // stable, so entries with equal ids keep their array order.
                Collections.sort(itemList, new Comparator<RadioChannelItem>() {
                    @Override
                    public int compare(RadioChannelItem lhs, RadioChannelItem rhs) {
                        if (lhs.getId() < rhs.getId()) {
                            return 1;
                        } else if (lhs.getId() == rhs.getId()) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
            }
        } catch (JSONException e) {
        }
        return itemList;
    }

    /**
     * No result code is checked; a reply without "radios" gives an empty list, and the server's
     * order is kept.
     */
    public static List<RadioChannelItem> parseServerRadioChannelList(JSONObject jsonObject) {
        List<RadioChannelItem> list;
        try {
            list = parseRadioChannelList(jsonObject.getJSONArray("radios"), false);
        } catch (JSONException e) {
            list = new ArrayList<RadioChannelItem>();
        }
        return list;
    }

    /**
     * The station list is sorted by descending id; result stays -1 for a nonzero code or when
     * "stations" is missing.
     */
    public static JsonResult parseLocalRadioChannelList(JSONObject jsonObject) {
        JsonResult r = new JsonResult();
        try {
            int result = jsonObject.getInt("result");
            if (result == 0) {
                List<RadioChannelItem> list = parseRadioChannelList(jsonObject.getJSONArray("stations"), true);
                r.obj1 = list;
                r.result = result;
            }
        } catch (JSONException e) {
        }
        return r;
    }

    /**
     * "title" and "url" are required and make the whole entry null when missing; "id", "lang",
     * "area" and "featured" are optional, but a present one that cannot be read also nulls the
     * entry.
     */
    private static RadioChannelItem decodeRadioChannel(JSONObject jsonObject) {
        RadioChannelItem item = null;
        try {
            String name = jsonObject.getString("title");
            String uri = jsonObject.getString("url");
            item = new RadioChannelItem(name, uri);
            if (jsonObject.has("id")) {
                int id = jsonObject.getInt("id");
                item.setId(id);
            }
            if (jsonObject.has("lang")) {
                String lang = jsonObject.getString("lang");
                item.setLang(lang);
            }
            if (jsonObject.has("area")) {
                String area = jsonObject.getString("area");
                item.setArea(area);
            }
            if (jsonObject.has("featured")) {
                boolean featured = jsonObject.getBoolean("featured");
                item.setFeatured(featured);
            }
        } catch (JSONException e) {
            item = null;
        }
        return item;
    }

    /**
     * "start" and "cnt" page through the list; the reply is read by parseLiZhiHotListResult.
     */
    public static String encodeGetLiZhiHotList(int start, int cnt) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "lizhi.hot_list");
            json.put("start", start);
            json.put("cnt", cnt);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public static String encodeGetLiZhiPromoteList(int start, int cnt) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "lizhi.promote_list");
            json.put("start", start);
            json.put("cnt", cnt);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * The tag id is a number here, while encodeGetLiZhiAudioList sends its radio id as a string.
     */
    public static String encodeGetLiZhiTagRadioList(int id, int start, int cnt) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "lizhi.tag_radio_list");
            json.put("tag_id", id);
            json.put("start", start);
            json.put("cnt", cnt);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public static String encodeGetLiZhiAudioList(String id, int start, int cnt) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "lizhi.audio_list");
            json.put("radio_id", id);
            json.put("start", start);
            json.put("cnt", cnt);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public static String encodeGetLiZhiTagList() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "lizhi.tag_list");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Only "id" is required; name, thumbnail url and description are set only when present.
     */
    private static LiZhiStationItem decodeLiZhiStationItem(JSONObject obj) throws JSONException {
        String id = obj.getString("id");
        LiZhiStationItem item = new LiZhiStationItem(id);
        if (obj.has("name")) {
            String name = obj.getString("name");
            item.setName(name);
        }
        if (obj.has("cover_thumb")) {
            String url = obj.getString("cover_thumb");
            item.setUrl(url);
        }
        if (obj.has("desc")) {
            String desc = obj.getString("desc");
            item.setDesc(desc);
        }
        return item;
    }

    /**
     * Does not read a result code; result becomes 0 as soon as "hot_list" exists, even if every
     * entry was skipped.
     */
    public static JsonResult parseLiZhiHotListResult(JSONObject jsonObject) {
        JsonResult r = new JsonResult();
        try {
            JSONArray array = jsonObject.getJSONArray("hot_list");
            List<LiZhiStationItem> list = parseLiZhiStationList(array);
            r.obj1 = list;
            r.result = JsonResult.RESULT_OK;
        } catch (JSONException e) {
        }
        return r;
    }

    /**
     * Same rules as the hot list, read from "promote_list".
     */
    public static JsonResult parseLiZhiPromoteListResult(JSONObject jsonObject) {
        JsonResult r = new JsonResult();
        try {
            JSONArray array = jsonObject.getJSONArray("promote_list");
            List<LiZhiStationItem> list = parseLiZhiStationList(array);
            r.obj1 = list;
            r.result = JsonResult.RESULT_OK;
        } catch (JSONException e) {
        }
        return r;
    }

    /**
     * Same rules as the hot list, read from "tag_radio_list".
     */
    public static JsonResult parseLiZhiTagStationListResult(JSONObject jsonObject) {
        JsonResult r = new JsonResult();
        try {
            JSONArray array = jsonObject.getJSONArray("tag_radio_list");
            List<LiZhiStationItem> list = parseLiZhiStationList(array);
            r.obj1 = list;
            r.result = JsonResult.RESULT_OK;
        } catch (JSONException e) {
        }
        return r;
    }

    /**
     * The try sits inside the loop, so a malformed station is skipped and the rest are still read.
     */
    public static List<LiZhiStationItem> parseLiZhiStationList(JSONArray array) {
        List<LiZhiStationItem> list = new ArrayList<LiZhiStationItem>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                LiZhiStationItem item = decodeLiZhiStationItem(obj);
                list.add(item);
            } catch (JSONException e) {}
        }
        return list;
    }

    /**
     * "id" must be an integer; "name" is optional.
     */
    public static LiZhiTagItem decodeLiZhiTagItem(JSONObject obj) throws JSONException {
        int id = obj.getInt("id");
        LiZhiTagItem item = new LiZhiTagItem(id);
        if (obj.has("name")) {
            String name = obj.getString("name");
            item.setName(name);
        }
        return item;
    }

    /**
     * Unlike the station list, the try wraps the loop, so the first bad tag ends the list and only
     * the tags before it are kept.
     */
    private static List<LiZhiTagItem> decodeLiZhiTagList(JSONArray array) {
        List<LiZhiTagItem> list = new ArrayList<LiZhiTagItem>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                LiZhiTagItem item = decodeLiZhiTagItem(obj);
                list.add(item);
            }
        } catch (JSONException e) {
        }
        return list;
    }

    /**
     * obj1 is a List of group names in reply order and obj2 a HashMap from name to its tags. If
     * two groups share a name, the list holds it twice and the map keeps the later group's tags.
     */
    public static JsonResult parseLiZhiTagListResult(JSONObject jsonObject) {
        JsonResult r = new JsonResult();
        try {
            int result = jsonObject.getInt("result");
            if (result == 0) {
                JSONArray array = jsonObject.getJSONArray("tag_list");
                List<String> category = new ArrayList<String>();
                Map<String, List<LiZhiTagItem>> tags = new HashMap<String, List<LiZhiTagItem>>();

                for (int i = 0; i < array.length(); i++) {
                    JSONObject tagGroup = array.getJSONObject(i);
                    String name = tagGroup.getString("name");
                    List<LiZhiTagItem> list = decodeLiZhiTagList(tagGroup.getJSONArray("tags"));
                    tags.put(name, list);
                    category.add(name);
                }

                r.obj1 = category;
                r.obj2 = tags;
                r.result = result;
            } else {
                r.result = result;
            }
        } catch (JSONException e) {
        }
        return r;
    }

    /**
     * "radio_id" and "id" are required for the builder; the other fields are passed on only when
     * present, so the builder's defaults fill the rest.
     */
    private static LiZhiEpisodeItem decodeLiZhiEpisodeItem(JSONObject obj) throws JSONException {
        String radioId = obj.getString("radio_id");
        String id = obj.getString("id");
        LiZhiEpisodeItem.Builder builder = new LiZhiEpisodeItem.Builder(radioId, id);
        if (obj.has("duration")) {
            int duration = obj.getInt("duration");
            builder.duration(duration);
        }
        if (obj.has("create_date")) {
            String date = obj.getString("create_date");
            builder.createDate(date);
        }
        if (obj.has("desc")) {
            String desc = obj.getString("desc");
            builder.desc(desc);
        }
        if (obj.has("cover_thumb")) {
            String url = obj.getString("cover_thumb");
            builder.coverUrl(url);
        }
        if (obj.has("name")) {
            String name = obj.getString("name");
            builder.name(name);
        }
        return builder.build();
    }

    /**
     * Bad entries are skipped one at a time, as in parseLiZhiStationList, so the returned list is
     * never null.
     */
    private static List<LiZhiEpisodeItem> parseLiZhiEpisodeList(JSONArray array) {
        List<LiZhiEpisodeItem> list = new ArrayList<LiZhiEpisodeItem>();
        for (int i = 0; i < array.length(); i++) {
            try {
                JSONObject obj = array.getJSONObject(i);
                LiZhiEpisodeItem item = decodeLiZhiEpisodeItem(obj);
                list.add(item);
            } catch (JSONException e) {
            }
        }
        return list;
    }

    /**
     * A nonzero code is stored as is; for a zero code, result is set only after "audio_list" was
     * found.
     */
    public static JsonResult parseLiZhiEpisodeListResult(JSONObject jsonObject) {
        JsonResult r = new JsonResult();
        try {
            int result = jsonObject.getInt("result");
            if (result == 0) {
                JSONArray array = jsonObject.getJSONArray("audio_list");
                List<LiZhiEpisodeItem> list = parseLiZhiEpisodeList(array);
                if (list != null) {
                    r.obj1 = list;
                    r.result = result;
                }
            } else {
                r.result = result;
            }
        } catch (JSONException e) {
        }
        return r;
    }

    /**
     * Produces the same message as encodeCubeInfo.
     */
    public static String encodeGetCubeInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "muno.info");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Returns null when the reply has no "settings" key at all. Otherwise "name" is required; if
     * it is missing the exception leaves a Settings object with nothing set.
     */
    public static CubeModel.Settings decodeCubeSettings(JSONObject jsonObject) {
    	CubeModel.Settings settings = null;
        if(jsonObject.has("settings")) {
	    	settings = new CubeModel.Settings();
	        try {
	            String name = jsonObject.getString("name");
                settings.setName(name);
	            if (jsonObject.has("settings")) {
	                // "settings" must be a boolean here; a non-boolean value ends parsing after
	                // the name was stored.
	                boolean isEverSet = jsonObject.getBoolean("settings");
	                settings.setEverSet(isEverSet);
	            }
	            if (jsonObject.has("lang")) {
                    String lang = jsonObject.getString("lang");
                    settings.setLang(lang);
                    // Only the presence of "lang" marks the device as supporting a language
                    // setting, so replies without it leave that flag at its default.
                    settings.setLangSupported(true);
                }
	        } catch (JSONException e) {
	        }
        }
        return settings;
    }

    /**
     * A code of 1 copies "msg" into desc; any other code is decoded as settings, and obj1 may
     * still be null when the reply lacks "settings".
     */
    public static JsonResult parseCubeSettings(JSONObject jsonObject) {
        JsonResult jsonResult = new JsonResult();
        try {
            int result = jsonObject.getInt("result");
            jsonResult.result = result;
            if(result == 1) { // error
                if(jsonObject.has("msg")) {
                    String msg = jsonObject.getString("msg");
                    jsonResult.desc = msg;
                }
            } else {
                jsonResult.obj1 = decodeCubeSettings(jsonObject);
            }
        } catch (JSONException e) {
            
        }
        return jsonResult;
    }

    /**
     * Fields whose getter returns null are left out, so a Settings with only a name changes the
     * name alone.
     */
    public static String encodeSetCubeSettings(CubeModel.Settings settings) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "muno.settings");
            if (settings.getName() != null) {
                json.put("name", settings.getName());
            }
            if (settings.getLang() != null) {
                json.put("lang", settings.getLang());
            }
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * The language code is put as given.
     */
    public static String encodeSayHello(String lang) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "muno.say_hello");
            json.put("lang", lang);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * The serial prefix and release type are fixed values, so this request always asks for the
     * same channel.
     */
    public static String encodeGetFirmwareBetaVersion() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "firmwares.getLatest");
            json.put("snPrefix", "C025");
            json.put("type", "beta");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Uses the "audiosync.check" command.
     */
    public static String encodeNetStat() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "audiosync.check");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public static String encodeDebugCmdList() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "debugcmd.list");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * "value" goes as a JSON boolean next to the numeric command id.
     */
    public static String encodeDebugCmd(int id, boolean value) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "debugcmd.action");
            json.put("id", id);
            json.put("value", value);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Returns the object so encodeSyslog can nest it; with org.json a null argument leaves its key
     * out.
     */
    public static JSONObject encodeMobileInfo(String manufacturer, String product, String osVersion, String othInfo) {
        JSONObject json = new JSONObject();
        try {
            json.put("Manufacturer", manufacturer);
            json.put("Product", product);
            json.put("OsVersion", osVersion);
            json.put("OthInfo", othInfo);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * "Protocol" follows which address strings are non-empty: strIp only gives 1, strIp6 only
     * gives 2, both give 3 and neither gives 4. Both strings must be non-null because length() is
     * called on them.
     */
    public static JSONObject encodeMobileNetInfo(String strIp, String strIp6, String strMask) {
        JSONObject json = new JSONObject();
        try {
            json.put("Ip", strIp);
            json.put("Netmask", strMask);
            int p = 4;
            if (strIp.length() > 0) {
                if (strIp6.length() > 0) {
                    p = 3;
                } else {
                    p = 1;
                }
            } else {
                if (strIp6.length() > 0) {
                    p = 2;
                }
            }
            json.put("Protocol", p);
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * Joins six fields with colons; sn "A1", modes 3 and durations 120, 40, 30, 50 give
     * "A1:3:120:40:30:50".
     */
    private static String encodeSysLog(StatisticsManager.Log l) {
        return l.sn + ":" + l.discoveryModes + ":" + l.connDuration
                + ":" + l.rpsDuration + ":" + l.mDNSDuration + ":"
                + l.broadcastDuration;
    }

    /**
     * Each log becomes one colon-joined string in list order under "local_search", next to the
     * network and phone objects built by encodeMobileNetInfo and encodeMobileInfo.
     */
    public static String encodeSyslog(List<StatisticsManager.Log> listLog, JSONObject objMobile, JSONObject objMobileNet) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "syslog.add");
            json.put("type", "app.network");

            JSONArray array = new JSONArray();
            for (StatisticsManager.Log l : listLog) {
                String str = encodeSysLog(l);
                if (str != null) {
                    array.put(str);
                }
            }

            JSONObject objMsg = new JSONObject();
            objMsg.put("net_info", objMobileNet);
            objMsg.put("local_search", array);
            objMsg.put("phone_info", objMobile);
            json.put("msg", objMsg);

        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * A bare command; its reply is read by parseStartAlexaResult.
     */
    public static String encodeStartAlexa() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "alexa.start");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public static String encodeLogoutAlexa() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "alexa.logout");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public static String encodeGetAlexaUserInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "alexa.userinfo");
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * obj1 means different things by outcome: on result 0 it is the profile e-mail, if any, and on
     * other codes it is the "msg" text. result is stored first, so the code survives a malformed
     * profile.
     */
    public static JsonResult parseStartAlexaResult(JSONObject jsonObject) {
        JsonResult jsonResult = new JsonResult();

        try {
            jsonResult.result = jsonObject.getInt("result");
            if (jsonResult.result == JsonResult.RESULT_OK) {
                if (jsonObject.has("profile")) {
                    JSONObject profile = jsonObject.getJSONObject("profile");
                    if (profile.has("email")) {
                        jsonResult.obj1 = profile.getString("email");
                    }
                }
            } else {
                if (jsonObject.has("msg")) {
                    jsonResult.obj1 = jsonObject.getString("msg");
                }
            }
        } catch (JSONException e) {
        }

        return jsonResult;
    }
    
    /**
     * Builds a single four-part entry, sn:modes:connect:response, and sends the netmask text
     * instead of the network and phone objects used by the list overload.
     */
    public static String encodeSyslog(String strIpMask, String sn, int discoveryModes, long connDuration, long rspDuration) {
        JSONObject json = new JSONObject();
        try {
            json.put("op", "syslog.add");
            json.put("type", "app.network");

            JSONArray array = new JSONArray();
            String str = sn + ":" + discoveryModes + ":" + connDuration + ":" + rspDuration;
            array.put(str);

            JSONObject objMsg = new JSONObject();
            objMsg.put("netmask", strIpMask);
            objMsg.put("local_search", array);
            json.put("msg", objMsg);

        } catch (JSONException e) {
        }
        return json.toString();
    }
    
    /**
     * Fields are package-private and filled by parseDoubanLoginResult; result starts at -1 so a
     * reply without a code reads as not successful.
     */
    public static class DoubanLoginResult {
    	int result = INVALID_RESULT_CODE;
    	String avatarUrl;
    	String name;
    }
    
    /**
     * Filled by parseDoubanLoginStatus; both fields stay null when the reply has no "email".
     */
    public static class DoubanLoginStatus {
    	String avatarUrl;
    	String email;
    }
}
