/*
 * Holds one snapshot of player state decoded from a JSON object. parse checks each optional key in
 * turn, maps the type, stat and play_mode strings to the int constants through three private
 * decoders, and reads duration and position as integers parsed from strings. Every field starts at
 * a default (the -1 constants, false or null), so an absent key leaves that default in place. A
 * JSONException from any read makes parse return null, while a non-numeric duration or position
 * only leaves that field at INVALID_POSITION.
 */
package com.talsaro.sugrcube;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStatus {

    /**
     * Marks mDuration or mPosition as unknown: the key was absent or its text was not an integer.
     */
    public static final int INVALID_POSITION = -1;

    public static final int STAT_PLAYING = 0;
    public static final int STAT_PAUSED  = 1;
    public static final int STAT_BUFFERING  = 2;
    public static final int STAT_UNKNOWN = -1;

    public static final int MODE_REPEAT_ONE = 0;
    public static final int MODE_REPEAT_ALL = 1;
    public static final int MODE_REPEAT_UNKNOWN = -1;

    public static final int TYPE_LOCAL   = 0;
    public static final int TYPE_DOUBAN  = 1;
    public static final int TYPE_PANDORA = 2;
    public static final int TYPE_BBC     = 3;
    public static final int TYPE_SLUMBER = 4;
    public static final int TYPE_LIZHI	 = 5;
    public static final int TYPE_AVS	 = 6;
    public static final int TYPE_UNKNOWN = -1;

    public int mType = TYPE_UNKNOWN;
    public String mArtist;
    public String mTitle;
    public String mSongId;
    public String mAudioId;
    public String mRadioId;
    public boolean mIsLike = false;
    public String mChannelId;
    public String mStationId;
    public String mCoverUrl;
    public int mPlayStat = STAT_UNKNOWN;
    public int mDuration = INVALID_POSITION;
    public int mPosition = INVALID_POSITION;
    public int mRepeatMode = MODE_REPEAT_UNKNOWN;
    public String mAlbumKey;
    public String mSongKey;
    
    /**
     * A worked case: duration "240" with position "4:05" leaves mPosition at -1, so this returns
     * false. A parsed value of "-1" also counts as invalid because it equals the sentinel.
     */
    public boolean isValidProgress() {
        return mDuration != INVALID_POSITION && mPosition != INVALID_POSITION;
    }

    //{
    //    "type": <string>,
    //    "channel_id": <string>,
    //    "artist": <string>,
    //    "title": <string>,
    //    "id": <string>,
    //    "like": <boolean>,
    //    "cover_url": <string>,
    //    "stat": <string>,
    //    "duration": <string>,
    //    "position": <string>,
    //    "station_id": <string>,
    //    "play_mode": <string>
    //}
    public static PlayStatus parse(JSONObject obj) {
        // One try covers every read, so a JSONException on any present key discards the partly
        // filled object and the caller gets null rather than a partial status.
        try {
            PlayStatus status = new PlayStatus();
            if (obj.has("type")) {
                status.mType = decodeType(obj.getString("type"));
            }
            if (obj.has("play_mode")) {
                status.mRepeatMode = decodePlayMode(obj.getString("play_mode"));
            }
            if (obj.has("artist")) {
                status.mArtist = obj.getString("artist");
            }
            if (obj.has("title")) {
                status.mTitle = obj.getString("title");
            }
            if (obj.has("id")) {
                status.mSongId = obj.getString("id");
            }
            if (obj.has("radio_id")) {
                status.mRadioId = obj.getString("radio_id");
            }
            if (obj.has("audio_id")) {
            	status.mAudioId = obj.getString("audio_id");
            }
            // mIsLike stays false unless the key is present.
            if (obj.has("like")) {
                status.mIsLike = obj.getBoolean("like");
            }
            if (obj.has("channel_id")) {
                status.mChannelId = obj.getString("channel_id");
            }
            if (obj.has("station_id")) {
                status.mStationId = obj.getString("station_id");
            }
            if (obj.has("cover_url")) {
                status.mCoverUrl = obj.getString("cover_url");
            }
            if (obj.has("stat")) {
                status.mPlayStat = decodePlayStat(obj.getString("stat"));
            }
            if (obj.has("duration")) {
                // The NumberFormatException is swallowed so that a duration such as "4:05" keeps
                // INVALID_POSITION without failing the whole parse.
                try {
                    status.mDuration = Integer.parseInt(obj.getString("duration"));
                } catch (NumberFormatException e) {
                }
            }
            if (obj.has("position")) {
                try {
                    status.mPosition = Integer.parseInt(obj.getString("position"));
                } catch (NumberFormatException e) {
                }
            }
            if (obj.has("album_key")) {
                status.mAlbumKey = obj.getString("album_key");
            }
            // The JSON key "key" fills mSongKey, and "album_key" fills mAlbumKey.
            if (obj.has("key")) {
                status.mSongKey = obj.getString("key");
            }
            return status;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Uses exact, case-sensitive matching. Any other mode, e.g. "shuffle", yields
     * MODE_REPEAT_UNKNOWN, the same value as when the key is absent.
     */
    private static int decodePlayMode(String mode) {
        if (mode.equals("repeat_one")) {
            return MODE_REPEAT_ONE;
        }
        if (mode.equals("repeat_all")) {
            return MODE_REPEAT_ALL;
        }
        return MODE_REPEAT_UNKNOWN;
    }

    private static int decodePlayStat(String stat) {
        if (stat.equals("playing")) {
            return STAT_PLAYING;
        }
        if (stat.equals("paused")) {
            return STAT_PAUSED;
        }
        // Two different wire values collapse to one constant here, so callers cannot tell
        // "buffering" from "fetching".
        if (stat.equals("buffering") || stat.equals("fetching")) {
        	//do not to ingore 'fetching' update
            return STAT_BUFFERING;
        }
        return STAT_UNKNOWN;
    }

    /**
     * Maps the service name to a TYPE_ constant. Note that "bbcradio" maps to TYPE_BBC, and any
     * unmatched name gives TYPE_UNKNOWN, the same as a missing key.
     */
    private static int decodeType(String type) {
        if (type.equals("local")) {
            return TYPE_LOCAL;
        }
        if (type.equals("douban")) {
            return TYPE_DOUBAN;
        }
        if (type.equals("lizhi")) {
            return TYPE_LIZHI;
        }
        if (type.equals("pandora")) {
            return TYPE_PANDORA;
        }
        if (type.equals("bbcradio")) {
            return TYPE_BBC;
        }
        if (type.equals("slumber")) {
            return TYPE_SLUMBER;
        }
        if (type.equals("avs")) {
            return TYPE_AVS;
        }
        return TYPE_UNKNOWN;
    }

}
