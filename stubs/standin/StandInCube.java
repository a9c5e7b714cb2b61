/*
 * Stand-in for the cube device (the networked speaker) that the app finds and controls. It speaks
 * the cube's protocol on a loopback address:
 * - UDP 33123: answers the discovery probe DE AD BE EF 10 00 with the little-endian reply
 *   CubeBroadcastThread reads. A probe heard by one running stand-in is answered by every running
 *   stand-in in this JVM, each from its own address, as a broadcast on one network would be.
 * - TCP 8964: sends the hello push {name, dev_sn} first on every connection, then answers each
 *   0x81 request frame once with its sequence number and pushes the events the app waits for.
 * - HTTP (the itunes_server address and port muno.info reports): POST /upload takes one multipart
 *   file and stores it as a local song; GET /cover/<id>.png serves the cover of a streamed
 *   (douban, pandora) song, whose audio.info names it in cover_url.
 * It keeps its state (name, volume, play status, songs, albums, alarms, EQ, radio list, logins,
 * audio sync, firmware...) and changes it from the commands. Every request received is kept in
 * {@link #requests}.
 *
 *   StandInCube c = new StandInCube("127.0.0.2", "SN0001", "Kitchen");
 *   c.start(); ... c.stop();
 *
 * Run by itself: java -cp <classes>:<org.json> standin.StandInCube [address serial name]...
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class StandInCube {

    public static final int DISCOVERY_PORT = 33123;
    public static final int CUBE_PORT = 8964;
    /** Size of the covers it serves for streamed songs. */
    public static final int COVER_WIDTH = 48, COVER_HEIGHT = 36;
    private static final byte[] PROBE = {(byte) 0xDE, (byte) 0xAD, (byte) 0xBE, (byte) 0xEF, 0x10, 0x00};
    private static final List<StandInCube> RUNNING = new CopyOnWriteArrayList<>();

    public final String address;
    public final String serial;
    /** Every request received, in order. */
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    /** Logs pushed by muno.push_log ({email, content}). */
    public final List<JSONObject> pushedLogs = new CopyOnWriteArrayList<>();
    /** Ops (or op groups such as "audiosync") answered with "invalid op", as an older cube would. */
    public final Set<String> unsupported = new CopyOnWriteArraySet<>();
    /** How long a reboot keeps the cube away, and the pace of firmware progress steps. */
    public volatile long rebootMillis = 3000;
    public volatile long stepMillis = 200;

    // Identity and settings
    private String name;
    private String lang = "en";
    private boolean settings = true;
    private String ssid = "StandInNet";
    private final Set<String> features = new LinkedHashSet<>(Arrays.asList("autoupdate", "custom_album", "alarm_clock", "user_radio"));
    private String firmwareVersion = "1.0.0";
    private String updateStat = "idle";
    private String offeredVersion, offeredNotes;
    private boolean offeredImportant;
    private int offeredInstallSeconds;
    private volatile boolean updateCanceled;
    private int volume = 30;
    private int battery = 80;
    private boolean charging;
    private int poweroffTimeout;
    private long poweroffAt;
    private ScheduledFuture<?> poweroffTask;
    /** A reboot on its way: stop() from outside cancels it, so a cube switched off stays off. */
    private ScheduledFuture<?> rebootTask;
    private long clockOffsetMillis;

    // Player: the audio.info fields of each source, the current source and its play state
    private final Map<String, JSONObject> sources = new HashMap<>();
    private String type = "local";
    private String stat = "paused";
    private String playMode = "repeat_all";
    private long startedAt;
    private int offset;
    private int generatedSongs;

    // Content
    private final List<JSONObject> songs = new ArrayList<>();
    private final Map<String, byte[]> songData = new HashMap<>();
    private final List<JSONObject> albums = new ArrayList<>();
    private final Map<String, List<String>> albumSongs = new HashMap<>();
    private int nextSongId = 1, nextAlbumId = 1;
    private final List<JSONObject> slumber = new ArrayList<>();
    private final List<JSONObject> radios = new ArrayList<>();
    private final List<String> eqModes = Arrays.asList("none", "classic", "pop", "rock", "jazz", "vocal");
    private String eq = "none";
    private List<JSONObject> alarms = new ArrayList<>();
    private long burninSeconds, burninSince;

    // Music services
    private final Map<String, String> accounts = new HashMap<>();
    private String doubanUser, pandoraUser;
    private final JSONArray doubanGroups = new JSONArray();
    private final List<JSONObject> pandoraStations = new ArrayList<>();
    private final List<JSONObject> pandoraGenres = new ArrayList<>();
    private final JSONArray lizhiTags = new JSONArray();
    private final List<JSONObject> lizhiStations = new ArrayList<>();
    private JSONObject alexa;

    // Audio sync: null when not grouped
    private JSONObject sync;

    // Network
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-cube-timer");
        t.setDaemon(true);
        return t;
    });
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    private DatagramSocket udp;
    private ServerSocket tcp;
    private HttpServer http;
    private int httpPort;
    private volatile boolean up;

    public StandInCube(String address, String serial, String name) {
        this.address = address;
        this.serial = serial;
        this.name = name;
        accounts.put("douban:listener@example.com", "password");
        accounts.put("pandora:listener@example.com", "password");
        for (String title : new String[]{"Morning Light", "City Walk", "Slow River"}) {
            addSong(title, title.getBytes(StandardCharsets.UTF_8), 150 + title.length() * 7);
        }
        // Like a cube that was used before: the first song is the current one, paused.
        select(songs.get(0));
        stat = "paused";
        String[] sounds = {"Rain", "Ocean Waves", "Forest Night", "White Noise"};
        for (int i = 0; i < sounds.length; i++) {
            slumber.add(o("id", "" + (i + 1), "title", sounds[i], "key", md5(sounds[i].getBytes(StandardCharsets.UTF_8))));
        }
        String[] stations = {"City Radio", "Classic Hits", "World News"};
        for (int i = 0; i < stations.length; i++) {
            radios.add(o("id", "" + (i + 1), "title", stations[i], "url", "http://radio.example/" + (i + 1), "lang", "en", "area", "", "featured", true));
        }
        String[][] channels = {{"Language", "Mandarin", "English", "Cantonese"}, {"Genre", "Rock", "Jazz", "Folk", "Electronic"}};
        for (int g = 0; g < channels.length; g++) {
            JSONArray chls = new JSONArray();
            for (int c = 1; c < channels[g].length; c++) {
                chls.put(o("id", g * 10 + c, "name", channels[g][c]));
            }
            doubanGroups.put(o("group_id", g + 1, "group_name", channels[g][0], "chls", chls));
        }
        String[][] genres = {{"Rock", "Classic Rock", "Indie Rock"}, {"Jazz", "Smooth Jazz", "Bebop"}, {"Pop", "Top Hits", "Acoustic Pop"}};
        for (int g = 0; g < genres.length; g++) {
            JSONArray list = new JSONArray();
            for (int s = 1; s < genres[g].length; s++) {
                list.put(o("id", "" + (1000 + g * 10 + s), "name", genres[g][s]));
            }
            pandoraGenres.add(o("name", genres[g][0], "stations", list));
        }
        pandoraStations.add(o("id", "1001", "name", "Classic Rock"));
        String[][] tags = {{"Music", "Pop", "Rock", "Jazz"}, {"Talk", "News", "Stories"}};
        for (int g = 0; g < tags.length; g++) {
            JSONArray list = new JSONArray();
            for (int t = 1; t < tags[g].length; t++) {
                list.put(o("id", g * 10 + t, "name", tags[g][t]));
            }
            lizhiTags.put(o("name", tags[g][0], "tags", list));
        }
        int[] tagIds = {1, 2, 3, 11, 12};
        for (int s = 1; s <= 40; s++) {
            JSONArray episodes = new JSONArray();
            for (int e = 1; e <= 35; e++) {
                episodes.put(o("radio_id", "" + (100 + s), "id", (100 + s) + "-" + e, "duration", 300 + (s * 37 + e * 11) % 900,
                        "create_date", String.format(Locale.US, "2017-01-%02d", 1 + e % 28), "name", "Episode " + e, "desc", "Episode " + e + " of station " + s));
            }
            lizhiStations.add(o("id", "" + (100 + s), "name", "Station " + s, "desc", "A station about " + tagName(tagIds[s % tagIds.length]),
                    "tag_id", tagIds[s % tagIds.length], "hot", s % 8 != 0, "promote", s % 3 == 0, "episodes", episodes));
        }
    }

    // ----------------------------------------------------------------------------------------
    // Life cycle

    public synchronized void start() throws IOException {
        InetAddress addr = InetAddress.getByName(address);
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(addr, DISCOVERY_PORT));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(addr, CUBE_PORT));
        http = HttpServer.create(new InetSocketAddress(addr, httpPort), 0);
        http.createContext("/upload", this::upload);
        http.createContext("/cover/", this::cover);
        http.start();
        httpPort = http.getAddress().getPort();
        up = true;
        RUNNING.add(this);
        thread("udp", this::discoveryLoop);
        thread("tcp", this::acceptLoop);
    }

    /** Powers the cube off: closes every socket; start() brings it back. */
    public synchronized void stop() {
        up = false;
        RUNNING.remove(this);
        if (rebootTask != null) rebootTask.cancel(false);
        if (udp != null) udp.close();
        try {
            if (tcp != null) tcp.close();
        } catch (IOException ignore) {
        }
        if (http != null) http.stop(0);
        for (Conn c : conns) c.close();
        conns.clear();
    }

    private synchronized void reboot() {
        if (!up) return; // switched off meanwhile (an update ending after stop()): it stays off
        stop();
        rebootTask = timer.schedule(() -> {
            try {
                start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, rebootMillis, TimeUnit.MILLISECONDS);
    }

    public boolean isUp() {
        return up;
    }

    /** The ops received, in order. */
    public List<String> ops() {
        List<String> ops = new ArrayList<>();
        for (JSONObject r : requests) ops.add(r.optString("op"));
        return ops;
    }

    // ----------------------------------------------------------------------------------------
    // State from Java (each change is pushed to the app as the cube would)

    public synchronized void setFeature(String feature, boolean on) {
        if (on) features.add(feature); else features.remove(feature);
    }

    public synchronized void setSettingsDone(boolean done) {
        settings = done;
    }

    /** "en" or "cn"; null models a cube without language support. */
    public synchronized void setLanguage(String language) {
        lang = language;
    }

    public synchronized void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public synchronized void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    /** An alarm set on the cube before: repeat is the day mask (Mon=1 ... Sun=64), key a song's MD5 or "" (default). */
    public synchronized void addAlarm(int hour, int minute, int repeat, boolean enable, String key) {
        alarms.add(o("hour", hour, "minute", minute, "repeat", repeat, "enable", enable, "key", key));
    }

    /** The alarms as the cube keeps them. */
    public synchronized List<JSONObject> alarms() {
        return new ArrayList<>(alarms);
    }

    public void setName(String newName) {
        synchronized (this) {
            name = newName;
        }
        push(o("type", "event", "rename", newName));
    }

    public void setVolume(int value) {
        synchronized (this) {
            volume = Math.max(0, Math.min(100, value));
        }
        push(o("type", "event", "muno.info", o("volume", volume)));
    }

    public void setBattery(int level, boolean isCharging) {
        synchronized (this) {
            battery = level;
            charging = isCharging;
        }
        push(o("type", "event", "battery", level, "charging", isCharging));
    }

    /** Accepts this user and password at douban.login or pandora.login ("douban"/"pandora"). */
    public synchronized void addAccount(String service, String user, String password) {
        accounts.put(service + ":" + user, password);
    }

    /** Signs the cube in to Alexa with this account, as an earlier alexa.token would have. */
    public synchronized void setAlexaAccount(String email) {
        alexa = o("profile", o("name", "Cube Owner", "email", email, "user_id", "amzn1.account." + serial));
    }

    /** A spoken request to Alexa on the cube: a signed-in cube plays the answer as its avs source. */
    public void askAlexa(String answer) {
        synchronized (this) {
            if (alexa == null) return;
            type = "avs";
            sources.put(type, o("title", answer, "artist", "Alexa", "duration", "" + (20 + answer.length())));
            offset = 0;
            startedAt = System.currentTimeMillis();
            stat = "playing";
        }
        push(event());
    }

    /** A firmware the cube has fetched by itself (autoupdate): muno.release_note tells of it, muno.do_update installs it. */
    public void offerUpdate(String version, String releaseNote, boolean important, int installSeconds) {
        synchronized (this) {
            offeredVersion = version;
            offeredNotes = releaseNote;
            offeredImportant = important;
            offeredInstallSeconds = installSeconds;
            updateStat = "autoupdate_ready";
        }
        push(o("type", "event", "muno.info", o("update_stat", o("stat", updateStat))));
    }

    /** A reply frame for a sequence number the app has no command waiting on, as a repeated reply would be. */
    public void replyUnasked(int seq, String reply) {
        for (Conn c : conns) c.write(0x81, seq, reply.getBytes(StandardCharsets.UTF_8));
    }

    /** A press on the cube: "touch" (play/pause), "prev" or "next". */
    public void touch(String action) {
        List<JSONObject> pushes = new ArrayList<>();
        synchronized (this) {
            pushes.add(o("type", "event", "action", action));
            if (action.equals("touch")) toggle(); else step(action.equals("next") ? 1 : -1);
            pushes.add(event());
        }
        for (JSONObject p : pushes) push(p);
    }

    public synchronized JSONObject info() {
        return o("result", 0, "name", name, "settings", settings, "lang", lang, "firmware_version", firmwareVersion,
                "itunes_server", o("ipaddr", address, "port", "" + httpPort), "volume", volume,
                "poweroff", o("timeout", poweroffTimeout, "countdown", countdown()), "update_stat", o("stat", updateStat),
                "battery", battery, "charging", charging, "wifi", o("ssid", ssid));
    }

    public synchronized JSONObject audioInfo() {
        JSONObject info = copy(sources.get(type));
        put(info, "type", type);
        put(info, "stat", stat);
        put(info, "play_mode", playMode);
        put(info, "position", "" + position());
        if (!info.has("duration")) put(info, "duration", "0");
        return info;
    }

    // ----------------------------------------------------------------------------------------
    // Requests

    private JSONObject handle(JSONObject req, List<JSONObject> pushes) {
        String op = req.optString("op");
        if (unsupported.contains(op) || unsupported.contains(op.split("\\.")[0])) {
            return o("result", 1, "msg", "invalid op");
        }
        switch (op) {
            // --- cube
            case "muno.request_sync":
                pushes.add(o("type", "sync", "audio.info", audioInfo()));
                return ok();
            case "muno.request_event":
                pushes.add(event());
                return ok();
            case "muno.features":
                return o("result", 0, "features", new JSONArray(features));
            case "muno.info":
                return info();
            case "muno.rename":
            case "muno.settings":
                if (req.has("lang")) lang = req.optString("lang");
                if (req.has("name")) {
                    name = req.optString("name");
                    pushes.add(o("type", "event", "rename", name));
                }
                settings = true;
                return ok();
            case "muno.clear_user_data":
                settings = false;
                alarms = new ArrayList<>();
                eq = "none";
                doubanUser = pandoraUser = null;
                alexa = null;
                sync = null;
                return ok();
            case "muno.reboot":
                rebootTask = timer.schedule(this::reboot, 100, TimeUnit.MILLISECONDS);
                return ok();
            case "muno.set_poweroff_timeout":
                poweroffTimeout = req.optInt("timeout");
                poweroffAt = System.currentTimeMillis() + poweroffTimeout * 1000L;
                if (poweroffTask != null) poweroffTask.cancel(false);
                poweroffTask = timer.schedule(this::stop, poweroffTimeout, TimeUnit.SECONDS);
                return ok();
            case "muno.cancel_poweroff_timeout":
                poweroffTimeout = 0;
                if (poweroffTask != null) poweroffTask.cancel(false);
                return ok();
            case "muno.release_note":
                if (offeredVersion == null) return o("result", 1, "msg", "no update");
                return o("result", 0, "release_note", offeredNotes, "install_time", "" + offeredInstallSeconds,
                        "level", offeredImportant ? "IMPORTANT" : "NORMAL");
            case "muno.do_update": {
                String url = req.optString("url", null);
                if (url == null && offeredVersion == null) return o("result", 1, "msg", "no update");
                if (updateStat.equals("downloading") || updateStat.equals("installing")) return o("result", 1, "msg", "busy");
                updateStat = "downloading";
                updateCanceled = false;
                String md5 = req.optString("md5", null);
                thread("update", () -> update(url, md5));
                return ok();
            }
            case "muno.cancel_update":
                updateCanceled = true;
                return ok();
            case "muno.say_hello":
                return ok();
            case "muno.push_log":
                pushedLogs.add(o("email", req.optString("email"), "content", req.optString("content")));
                return ok();

            // --- player
            case "audio.next":
            case "audio.prev":
                step(op.equals("audio.next") ? 1 : -1);
                pushes.add(event());
                return ok();
            case "audio.play_pause_toggle":
                toggle();
                pushes.add(event());
                return ok();
            case "audio.pause":
                if (stat.equals("playing")) toggle();
                pushes.add(event());
                return ok();
            case "audio.play": {
                JSONObject item = find(tracks(), "id", req.optString("id"));
                if (item == null) return o("result", 1, "msg", "no such id");
                select(item);
                pushes.add(event());
                return ok();
            }
            case "audio.volume": {
                Object v = req.opt("value");
                volume = Math.max(0, Math.min(100, "+".equals(v) ? volume + 5 : "-".equals(v) ? volume - 5 : req.optInt("value", volume)));
                pushes.add(o("type", "event", "muno.info", o("volume", volume)));
                return ok();
            }
            case "audio.getbass":
                return o("result", 0, "modes", new JSONArray(eqModes));
            case "audio.getcurrbass":
                return o("result", 0, "modes", eq);
            case "audio.setbass":
                if (!eqModes.contains(req.optString("mode"))) return o("result", 1, "msg", "no such mode");
                eq = req.optString("mode");
                return ok();
            case "radio.change_type":
                type = req.optString("type");
                if (!sources.containsKey(type)) {
                    List<JSONObject> list = tracks();
                    if (list != null && !list.isEmpty()) select(list.get(0)); else if (list == null) step(1);
                }
                setStat(Boolean.parseBoolean(req.optString("autostart")) && sources.containsKey(type) ? "playing" : "paused");
                pushes.add(event());
                return ok();
            case "local.toggle_repeat_mode":
                playMode = playMode.equals("repeat_all") ? "repeat_one" : "repeat_all";
                pushes.add(event());
                return ok();

            // --- local songs and albums
            case "local.songs_list":
                return o("result", 0, "songs_list", songList(songs));
            case "local.delete_songs": {
                JSONArray ids = req.optJSONArray("songs");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject song = find(songs, "id", ids.optJSONObject(i).optString("id"));
                    if (song == null) continue;
                    songs.remove(song);
                    songData.remove(song.optString("key"));
                    for (List<String> keys : albumSongs.values()) keys.remove(song.optString("key"));
                }
                return ok();
            }
            case "album.get": {
                JSONArray list = new JSONArray();
                for (JSONObject album : albums) list.put(album(album));
                return o("result", 0, "albums", list);
            }
            case "album.add": {
                String key = md5((serial + "/album/" + nextAlbumId + "/" + System.nanoTime()).getBytes(StandardCharsets.UTF_8));
                JSONObject album = o("id", "" + nextAlbumId++, "name", req.optString("album_name"), "key", key);
                albums.add(album);
                albumSongs.put(key, new ArrayList<>());
                pushes.add(o("type", "event", "action", "album.add", "album", album(album)));
                return o("result", 0, "album_key", key);
            }
            case "album.delete": {
                JSONArray keys = req.optJSONArray("albums_key");
                for (int i = 0; keys != null && i < keys.length(); i++) {
                    JSONObject album = find(albums, "key", keys.optJSONObject(i).optString("key"));
                    if (album == null) continue;
                    albums.remove(album);
                    albumSongs.remove(album.optString("key"));
                    pushes.add(o("type", "event", "action", "album.delete", "album_key", o("key", album.optString("key"))));
                }
                return ok();
            }
            case "album.rename": {
                JSONObject req2 = req.optJSONObject("album");
                JSONObject album = req2 == null ? null : find(albums, "key", req2.optString("key"));
                if (album == null) return o("result", 1, "msg", "no such album");
                put(album, "name", req2.optString("name"));
                pushes.add(o("type", "event", "action", "album.rename", "album", o("key", album.optString("key"), "name", album.optString("name"))));
                return ok();
            }
            case "album.songs": {
                List<String> keys = albumSongs.get(req.optString("album_key"));
                if (keys == null) return o("result", 1, "msg", "no such album", "album_key", req.optString("album_key"));
                return o("result", 0, "album_key", req.optString("album_key"), "songs", songList(albumTracks(req.optString("album_key"))));
            }
            case "album.add_songs":
            case "album.delete_songs": {
                String albumKey = req.optString("album_key");
                List<String> keys = albumSongs.get(albumKey);
                if (keys == null) return o("result", 1, "msg", "no such album");
                JSONArray songKeys = req.optJSONArray("songs_key");
                boolean add = op.equals("album.add_songs");
                for (int i = 0; songKeys != null && i < songKeys.length(); i++) {
                    String songKey = songKeys.optJSONObject(i).optString("key");
                    JSONObject song = find(songs, "key", songKey);
                    if (add && song != null && !keys.contains(songKey)) {
                        keys.add(songKey);
                        pushes.add(o("type", "event", "action", "album.add_songs", "album_key", albumKey, "song", songList(Arrays.asList(song)).optJSONObject(0)));
                    } else if (!add && keys.remove(songKey)) {
                        pushes.add(o("type", "event", "action", "album.delete_songs", "album_key", albumKey, "song_key", songKey));
                    }
                }
                return ok();
            }
            case "album.play_song": {
                String albumKey = req.optString("album_key");
                JSONObject song = albumSongs.containsKey(albumKey) && albumSongs.get(albumKey).contains(req.optString("song_key"))
                        ? find(songs, "key", req.optString("song_key")) : null;
                if (song == null) return o("result", 1, "msg", "no such song");
                type = "local";
                select(withAlbum(song, albumKey));
                pushes.add(event());
                return ok();
            }

            // --- slumber and radio
            case "slumber.songs_list":
                return o("result", 0, "songs_list", songList(slumber));
            case "bbcradio.stations_list":
                return o("result", 0, "stations", new JSONArray(radios));
            case "bbcradio.add": {
                JSONArray list = req.optJSONArray("radios");
                for (int i = 0; list != null && i < list.length(); i++) {
                    addRadio(list.optJSONObject(i).optString("name"), list.optJSONObject(i).optString("uri"));
                }
                pushes.add(radioList());
                return ok();
            }
            case "bbcradio.delete": {
                JSONArray list = req.optJSONArray("radios");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject radio = find(radios, "id", list.optJSONObject(i).optString("id"));
                    if (radio != null) radios.remove(radio);
                }
                pushes.add(radioList());
                return ok();
            }
            case "bbcradio.station_choose": {
                // The vendor catalogue numbers its channels apart from this list: an id names one of
                // these stations only with the same url.
                JSONObject radio = find(radios, "id", req.optString("id", null));
                if (radio == null || !radio.optString("url").equals(req.optString("url"))) radio = find(radios, "url", req.optString("url"));
                if (radio == null) radio = addRadio(req.optString("title"), req.optString("url"));
                type = "bbcradio";
                select(radio);
                pushes.add(radioList());
                pushes.add(event());
                return ok();
            }

            // --- douban
            case "douban.stat":
                return doubanUser == null ? ok() : o("result", 0, "email", doubanUser);
            case "douban.login":
            case "pandora.login": {
                String service = op.split("\\.")[0];
                String user = req.optString("username");
                if (!req.optString("password").equals(accounts.get(service + ":" + user))) {
                    return o("result", 1, "msg", "wrong username or password");
                }
                if (service.equals("douban")) doubanUser = user; else pandoraUser = user;
                return o("result", 0, "name", user.split("@")[0]);
            }
            case "douban.logout":
                doubanUser = null;
                return ok();
            case "douban.channels_list":
                return o("result", 0, "groups", doubanGroups);
            case "douban.channel_choose": {
                JSONObject channel = doubanChannel(req.optInt("id", -1));
                if (channel == null) return o("result", 1, "msg", "no such channel");
                type = "douban";
                sources.remove(type);
                select(channel);
                pushes.add(event());
                return ok();
            }
            case "douban.rate_like":
            case "douban.rate_unlike":
            case "pandora.rate_like": {
                JSONObject current = sources.get(type);
                if (current == null || !current.optString("id").equals(req.optString("id"))) return o("result", 1, "msg", "not playing");
                put(current, "like", !op.endsWith("unlike"));
                pushes.add(event());
                return ok();
            }
            case "douban.rate_ban":
            case "pandora.rate_ban":
                step(1);
                pushes.add(event());
                return ok();

            // --- pandora
            case "pandora.stat":
                return pandoraUser == null ? o("result", 1, "msg", "not logged in") : o("result", 0, "email", pandoraUser);
            case "pandora.logout":
                pandoraUser = null;
                return ok();
            case "pandora.stations_list":
                if (pandoraUser == null) return o("result", 1, "msg", "not logged in");
                return o("result", 0, "stations", new JSONArray(pandoraStations));
            case "pandora.genres_list":
                return o("result", 0, "genres", new JSONArray(pandoraGenres));
            case "pandora.genre_choose": {
                JSONObject station = null;
                for (JSONObject genre : pandoraGenres) {
                    station = station != null ? station : find(list(genre.optJSONArray("stations")), "id", req.optString("id"));
                }
                if (station == null) return o("result", 1, "msg", "no such station");
                if (find(pandoraStations, "id", station.optString("id")) == null) pandoraStations.add(station);
                return ok();
            }
            case "pandora.station_choose": {
                JSONObject station = find(pandoraStations, "id", req.optString("id"));
                if (station == null) return o("result", 1, "msg", "no such station");
                type = "pandora";
                sources.remove(type);
                select(station);
                pushes.add(event());
                return ok();
            }

            // --- lizhi
            case "lizhi.tag_list":
                return o("result", 0, "tag_list", lizhiTags);
            case "lizhi.hot_list":
            case "lizhi.promote_list":
            case "lizhi.tag_radio_list": {
                String listName = op.substring("lizhi.".length());
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject s : lizhiStations) {
                    if (listName.equals("hot_list") ? s.optBoolean("hot") : listName.equals("promote_list") ? s.optBoolean("promote")
                            : s.optInt("tag_id") == req.optInt("tag_id")) {
                        list.add(o("id", s.optString("id"), "name", s.optString("name"), "desc", s.optString("desc")));
                    }
                }
                return o("result", 0, listName, page(list, req));
            }
            case "lizhi.audio_list": {
                JSONObject station = find(lizhiStations, "id", req.optString("radio_id"));
                if (station == null) return o("result", 1, "msg", "no such radio");
                return o("result", 0, "audio_list", page(list(station.optJSONArray("episodes")), req));
            }
            case "lizhi.audio_choose": {
                JSONObject station = find(lizhiStations, "id", req.optString("radio_id"));
                JSONObject episode = station == null ? null : find(list(station.optJSONArray("episodes")), "id", req.optString("audio_id"));
                if (episode == null) return o("result", 1, "msg", "no such audio");
                type = "lizhi";
                select(episode);
                pushes.add(event());
                return ok();
            }

            // --- alarms and burn-in
            case "alarm.alarmget":
                return o("result", 0, "alarms", new JSONArray(alarms));
            case "alarm.alarmset": {
                List<JSONObject> list = list(req.optJSONArray("alarms"));
                for (JSONObject a : list) {
                    if (!a.has("hour") || !a.has("minute") || !a.has("repeat") || !a.has("enable")) return o("result", 1, "msg", "bad alarm");
                }
                alarms = list;
                return ok();
            }
            case "alarm.datesync":
                try {
                    clockOffsetMillis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).parse(req.optString("date")).getTime()
                            - System.currentTimeMillis();
                } catch (java.text.ParseException e) {
                    return o("result", 1, "msg", "bad date");
                }
                return ok();
            case "burnin.totaltime":
                return o("result", burninSeconds + (burninSince == 0 ? 0 : (System.currentTimeMillis() - burninSince) / 1000));
            case "burnin.start":
                if (burninSince == 0) burninSince = System.currentTimeMillis();
                return ok();
            case "burnin.stop":
                if (burninSince != 0) burninSeconds += (System.currentTimeMillis() - burninSince) / 1000;
                burninSince = 0;
                return ok();

            // --- audio sync
            case "audiosync.info":
                return sync == null ? o("result", 1, "msg", "not grouped") : sync;
            case "audiosync.start":
                sync = o("result", 0, "role", req.optString("role"), "server_ip", req.optString("server_ip", address),
                        "server_volume", req.optInt("server_volume"), "client_volume", req.optInt("client_volume"),
                        "group_id", req.optString("group_id"), "channel", req.optString("channel"));
                volume = req.optInt(sync.optString("role") + "_volume", volume);
                pushes.add(o("type", "event", "audiosync.status", sync.optString("role"), "audiosync.info", sync));
                return ok();
            case "audiosync.stop":
                sync = null;
                pushes.add(o("type", "event", "audiosync.status", "native"));
                return ok();
            case "audiosync.update":
                volume = req.optInt("volume", volume);
                if (sync != null) put(sync, sync.optString("role") + "_volume", volume);
                pushes.add(o("type", "event", "muno.info", o("volume", volume)));
                return ok();
            case "audiosync.check": {
                if (sync == null) return o("result", 1, "msg", "not grouped");
                String server = sync.optString("server_ip");
                thread("netstat", () -> push(o("type", "event", "audiosync.net_stat", netStat(server))));
                return ok();
            }

            // --- debug commands and Alexa
            case "debugcmd.list":
                return o("result", 0, "list", new JSONArray(Arrays.asList(o("title", "Auto-Update", "id", 1))));
            case "debugcmd.action":
                if (req.optInt("id") != 1) return o("result", 1, "msg", "no such command");
                setFeature("autoupdate", req.optBoolean("value"));
                return ok();
            case "alexa.userinfo":
                return alexa == null ? o("result", 2, "msg", "not logged in") : o("result", 0, "profile", alexa.optJSONObject("profile"));
            case "alexa.token":
                alexa = req;
                return ok();
            case "alexa.logout":
                alexa = null;
                return ok();
            case "alexa.start":
                if (alexa == null) return o("result", 2, "msg", "not logged in");
                type = "avs";
                sources.put(type, o("title", "Alexa"));
                pushes.add(event());
                return ok();
            default:
                return o("result", 1, "msg", "invalid op");
        }
    }

    // ----------------------------------------------------------------------------------------
    // Player

    private List<JSONObject> tracks() {
        switch (type) {
            case "local": {
                String albumKey = sources.containsKey("local") ? sources.get("local").optString("album_key", null) : null;
                return albumKey != null && albumSongs.containsKey(albumKey) ? albumTracks(albumKey) : songs;
            }
            case "slumber":
                return slumber;
            case "bbcradio":
                return radios;
            case "lizhi": {
                JSONObject station = sources.containsKey("lizhi") ? find(lizhiStations, "id", sources.get("lizhi").optString("radio_id")) : null;
                return list((station != null ? station : lizhiStations.get(0)).optJSONArray("episodes"));
            }
            default:
                return null;
        }
    }

    /** Makes item (from the current source's list, or a channel or station) the current one, playing. */
    private void select(JSONObject item) {
        JSONObject info;
        switch (type) {
            case "local":
                info = o("id", item.optString("id"), "title", item.optString("title"), "artist", "Local", "key", item.optString("key"),
                        "album_key", item.optString("album_key", null), "duration", "" + item.optInt("duration"));
                break;
            case "lizhi":
                info = o("id", item.optString("id"), "radio_id", item.optString("radio_id"), "audio_id", item.optString("id"),
                        "title", item.optString("name"), "duration", "" + item.optInt("duration"));
                break;
            case "douban":
            case "pandora": {
                // A channel or station: the cube plays the songs it streams, one after another.
                JSONObject current = sources.get(type);
                String source = item.has("name") ? item.optString("id") : current.optString(type.equals("douban") ? "channel_id" : "station_id");
                String artist = item.has("name") ? item.optString("name") : current.optString("artist");
                int n = ++generatedSongs;
                info = o(type.equals("douban") ? "channel_id" : "station_id", source, "id", "" + ((source.hashCode() & 0xffff) * 1000 + n),
                        "title", "Song " + n, "artist", artist, "like", false, "duration", "" + (180 + n * 13 % 120));
                put(info, "cover_url", "http://" + address + ":" + httpPort + "/cover/" + info.optString("id") + ".png");
                break;
            }
            default:
                info = o("id", item.optString("id"), "title", item.optString("title"), "duration", type.equals("slumber") ? "600" : "0");
        }
        sources.put(type, info);
        offset = 0;
        startedAt = System.currentTimeMillis();
        stat = "playing";
    }

    private void step(int direction) {
        List<JSONObject> list = tracks();
        if (list == null) {
            if (sources.containsKey(type)) select(new JSONObject());
            else if (type.equals("douban")) select(doubanChannel(doubanGroups.optJSONObject(0).optJSONArray("chls").optJSONObject(0).optInt("id")));
            else if (type.equals("pandora") && !pandoraStations.isEmpty()) select(pandoraStations.get(0));
            return;
        }
        if (list.isEmpty()) return;
        JSONObject current = sources.get(type);
        int index = current == null ? -1 : list.indexOf(find(list, "id", current.optString("id")));
        String albumKey = current == null ? null : current.optString("album_key", null);
        JSONObject next = list.get(Math.floorMod(index + direction, list.size()));
        select(type.equals("local") && albumKey != null ? withAlbum(next, albumKey) : next);
    }

    private void toggle() {
        if (sources.containsKey(type)) setStat(stat.equals("playing") ? "paused" : "playing");
    }

    private void setStat(String newStat) {
        offset = position();
        startedAt = System.currentTimeMillis();
        stat = newStat;
    }

    private int position() {
        int duration = sources.containsKey(type) ? Integer.parseInt(sources.get(type).optString("duration", "0")) : 0;
        int pos = offset + (stat.equals("playing") ? (int) ((System.currentTimeMillis() - startedAt) / 1000) : 0);
        return duration > 0 ? Math.min(pos, duration) : pos;
    }

    private JSONObject event() {
        return o("type", "event", "audio.info", audioInfo());
    }

    // ----------------------------------------------------------------------------------------
    // Firmware

    private void update(String url, String md5) {
        String version = offeredVersion;
        try {
            if (url != null) {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                int length = conn.getContentLength();
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                byte[] buf = new byte[Math.max(1024, length / 10)];
                try (InputStream in = conn.getInputStream()) {
                    for (int n; (n = in.read(buf)) > 0 && !updateCanceled; ) {
                        image.write(buf, 0, n);
                        progress(length > 0 ? image.size() * 100 / length : 0);
                    }
                }
                if (md5 != null && !md5.equalsIgnoreCase(md5(image.toByteArray()))) throw new IOException("md5 mismatch");
                String file = url.substring(url.lastIndexOf('/') + 1);
                version = file.contains(".bin") ? file.substring(0, file.lastIndexOf(".bin")) : file;
            } else {
                for (int p = 0; p <= 100 && !updateCanceled; p += 10) progress(p);
            }
        } catch (IOException | InterruptedException e) {
            updateCanceled = true;
        }
        if (updateCanceled) {
            synchronized (this) {
                updateStat = offeredVersion != null ? "autoupdate_ready" : "idle";
            }
            push(o("type", "event", "muno.update_stat", o("stat", "canceled")));
            return;
        }
        synchronized (this) {
            updateStat = "installing";
        }
        push(o("type", "event", "muno.update_stat", o("stat", "installing")));
        sleep(stepMillis * 10);
        synchronized (this) {
            firmwareVersion = version;
            offeredVersion = null;
            updateStat = "idle";
        }
        reboot();
    }

    private void progress(int percent) throws InterruptedException {
        push(o("type", "event", "muno.update_stat", o("stat", "downloading", "progress", "" + percent)));
        Thread.sleep(stepMillis);
    }

    // ----------------------------------------------------------------------------------------
    // Upload

    private void upload(HttpExchange exchange) throws IOException {
        int code = 400;
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(exchange.getRequestMethod()) && contentType != null && contentType.contains("boundary=")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            int partStart = indexOf(body, boundary, 0);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            int partEnd = indexOf(body, ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (partStart >= 0 && headersEnd > 0 && partEnd > 0) {
                String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
                int f = headers.indexOf("filename=\"");
                String file = f < 0 ? "Untitled" : headers.substring(f + 10, headers.indexOf('"', f + 10));
                byte[] data = Arrays.copyOfRange(body, headersEnd + 4, partEnd);
                JSONObject song;
                synchronized (this) {
                    boolean known = songData.containsKey(md5(data));
                    // About 128 kbit/s, the usual rate of the songs people copy.
                    song = known ? null : addSong(file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file, data, Math.max(1, data.length / 16000));
                }
                if (song != null) push(o("type", "event", "action", "local.add", "song", songList(Arrays.asList(song)).optJSONObject(0)));
                code = 200;
            }
        }
        byte[] answer = o("result", code == 200 ? 0 : 1).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    /** GET /cover/<song id>.png: the streamed song's cover, a plain PNG in a colour of its own. */
    private void cover(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        BufferedImage image = new BufferedImage(COVER_WIDTH, COVER_HEIGHT, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (path.hashCode() & 0xBFBFBF);
        for (int y = 0; y < COVER_HEIGHT; y++) {
            for (int x = 0; x < COVER_WIDTH; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        exchange.getResponseBody().write(png.toByteArray());
        exchange.close();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(0, from); from >= 0 && i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) j++;
            if (j == pattern.length) return i;
        }
        return -1;
    }

    // ----------------------------------------------------------------------------------------
    // Network

    private void discoveryLoop() {
        DatagramSocket socket = udp;
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                socket.receive(pkt);
                if (pkt.getLength() == PROBE.length && Arrays.equals(Arrays.copyOf(buf, PROBE.length), PROBE)) {
                    for (StandInCube cube : RUNNING) {
                        try {
                            cube.answerProbe(pkt.getSocketAddress());
                        } catch (IOException ignore) {
                            // that cube is going down
                        }
                    }
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answerProbe(SocketAddress to) throws IOException {
        byte[] nameBytes, json;
        int build = 0;
        synchronized (this) {
            nameBytes = name.getBytes(StandardCharsets.UTF_8);
            json = o("name", name, "dev_sn", serial).toString().getBytes(StandardCharsets.UTF_8);
            for (char ch : firmwareVersion.toCharArray()) if (Character.isDigit(ch)) build = build * 10 + (ch - '0');
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int word : new int[]{0xDEADBEEF, 0x1001, build, nameBytes.length}) le(out, word);
        out.write(nameBytes);
        le(out, json.length);
        out.write(json);
        DatagramSocket socket = udp;
        if (up && socket != null) socket.send(new DatagramPacket(out.toByteArray(), out.size(), to));
    }

    private static void le(ByteArrayOutputStream out, int word) {
        for (int i = 0; i < 4; i++) out.write(word >> (8 * i));
    }

    private void acceptLoop() {
        ServerSocket server = tcp;
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                Conn conn = new Conn(socket);
                conns.add(conn);
                thread("conn", conn::run);
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Sends a push frame to every open connection. */
    private void push(JSONObject json) {
        for (Conn c : conns) c.write(0x82, -1, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private class Conn {
        final Socket socket;
        final OutputStream out;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void run() {
            try {
                String hello;
                synchronized (StandInCube.this) {
                    hello = o("name", name, "dev_sn", serial).toString();
                }
                write(0x82, -1, hello.getBytes(StandardCharsets.UTF_8));
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                for (int header; (header = in.read()) >= 0; ) {
                    if ((header & 0x0F) != 1) continue;
                    int seq = read16(in);
                    int length = (header & 0xC0) != 0 ? read16(in) : 1024;
                    payload.write(in.readNBytes(length));
                    if ((header & 0x80) == 0) continue;
                    JSONObject req;
                    try {
                        req = new JSONObject(payload.toString("UTF-8"));
                    } catch (JSONException e) {
                        req = o("op", "");
                    }
                    payload.reset();
                    requests.add(req);
                    List<JSONObject> pushes = new ArrayList<>();
                    JSONObject reply;
                    synchronized (StandInCube.this) {
                        reply = handle(req, pushes);
                    }
                    write(0x81, seq, reply.toString().getBytes(StandardCharsets.UTF_8));
                    for (JSONObject p : pushes) push(p);
                }
            } catch (IOException ignore) {
            }
            close();
        }

        /** A push (seq -1) in one frame; a reply in 0x41 fragments ending with a 0x81 one. */
        void write(int header, int seq, byte[] data) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int pos = 0;
            do {
                int n = Math.min(65535, data.length - pos);
                frame.write(seq < 0 ? header : pos + n < data.length ? 0x41 : 0x81);
                if (seq >= 0) {
                    frame.write(seq >> 8);
                    frame.write(seq);
                }
                frame.write(n >> 8);
                frame.write(n);
                frame.write(data, pos, n);
                pos += n;
            } while (pos < data.length);
            try {
                synchronized (out) {
                    out.write(frame.toByteArray());
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            conns.remove(this);
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    private static int read16(InputStream in) throws IOException {
        int hi = in.read(), lo = in.read();
        if (lo < 0) throw new IOException("end of stream");
        return hi << 8 | lo;
    }

    /** Five reachability probes to the sync server: loss in percent, average delay, and a 0-100 grade. */
    private static JSONObject netStat(String server) {
        int lost = 0;
        long total = 0;
        for (int i = 0; i < 5; i++) {
            long t = System.nanoTime();
            try {
                if (!InetAddress.getByName(server).isReachable(500)) lost++;
            } catch (IOException e) {
                lost++;
            }
            total += System.nanoTime() - t;
        }
        int loss = lost * 20;
        int avg = (int) Math.max(1, total / 5 / 1_000_000);
        return o("loss", loss, "avg_ms", avg, "grade", Math.max(0, 100 - loss - avg / 2));
    }

    // ----------------------------------------------------------------------------------------
    // Helpers

    private JSONObject addSong(String title, byte[] data, int duration) {
        JSONObject song = o("id", "" + nextSongId++, "title", title, "key", md5(data), "duration", duration);
        songs.add(song);
        songData.put(song.optString("key"), data);
        return song;
    }

    private JSONObject addRadio(String title, String url) {
        int id = 0;
        for (JSONObject r : radios) id = Math.max(id, r.optInt("id"));
        JSONObject radio = o("id", "" + (id + 1), "title", title, "url", url);
        radios.add(radio);
        return radio;
    }

    private JSONObject radioList() {
        return o("type", "event", "bbcradio.stations_list", radios.isEmpty() ? new JSONObject() : new JSONArray(radios));
    }

    private List<JSONObject> albumTracks(String albumKey) {
        List<JSONObject> list = new ArrayList<>();
        for (String key : albumSongs.get(albumKey)) {
            JSONObject song = find(songs, "key", key);
            if (song != null) list.add(withAlbum(song, albumKey));
        }
        return list;
    }

    private static JSONObject withAlbum(JSONObject song, String albumKey) {
        JSONObject copy = copy(song);
        put(copy, "album_key", albumKey);
        return copy;
    }

    private JSONObject album(JSONObject album) {
        JSONObject copy = copy(album);
        put(copy, "songs_num", "" + albumSongs.get(album.optString("key")).size());
        return copy;
    }

    private JSONObject doubanChannel(int id) {
        for (JSONObject group : list(doubanGroups)) {
            for (JSONObject channel : list(group.optJSONArray("chls"))) {
                if (channel.optInt("id") == id) return o("id", "" + id, "name", channel.optString("name"));
            }
        }
        return null;
    }

    private String tagName(int id) {
        for (JSONObject group : list(lizhiTags)) {
            JSONObject tag = find(list(group.optJSONArray("tags")), "id", "" + id);
            if (tag != null) return tag.optString("name");
        }
        return "";
    }

    private static JSONArray songList(List<JSONObject> list) {
        JSONArray array = new JSONArray();
        for (JSONObject s : list) array.put(o("id", s.optString("id"), "title", s.optString("title"), "key", s.optString("key")));
        return array;
    }

    private static JSONArray page(List<JSONObject> list, JSONObject req) {
        int start = Math.max(0, req.optInt("start")), cnt = req.optInt("cnt", 30);
        return new JSONArray(list.subList(Math.min(start, list.size()), Math.min(start + cnt, list.size())));
    }

    private static JSONObject find(Collection<JSONObject> list, String key, String value) {
        for (JSONObject j : list) if (value != null && value.equals(j.optString(key))) return j;
        return null;
    }

    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) != null) list.add(array.optJSONObject(i));
        return list;
    }

    private int countdown() {
        return poweroffTimeout == 0 ? 0 : (int) Math.max(0, (poweroffAt - System.currentTimeMillis()) / 1000);
    }

    private static JSONObject ok() {
        return o("result", 0);
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
        return j;
    }

    private static void put(JSONObject j, String key, Object value) {
        try {
            j.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject j) {
        try {
            return j == null ? new JSONObject() : new JSONObject(j.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignore) {
        }
    }

    private static void thread(String what, Runnable r) {
        Thread t = new Thread(r, "standin-cube-" + what);
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) args = new String[]{"127.0.0.2", "SN0001", "Cube"};
        for (int i = 0; i + 2 < args.length; i += 3) {
            StandInCube cube = new StandInCube(args[i], args[i + 1], args[i + 2]);
            cube.start();
            System.out.println("stand-in cube " + cube.serial + " \"" + args[i + 2] + "\" on " + cube.address
                    + " (udp " + DISCOVERY_PORT + ", tcp " + CUBE_PORT + ", http " + cube.httpPort + ")");
        }
        for (; ; ) sleep(60_000);
    }
}
