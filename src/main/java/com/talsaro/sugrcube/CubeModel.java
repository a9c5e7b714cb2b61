/*
 * Holds the client-side state of one cube device: its identity, firmware update progress, battery
 * and volume, login flags, feature names, song, station, radio and album lists, audio sync pairing
 * and a serializable Settings object. Each list is owned by the model and its contents are
 * replaced in place with clear then addAll. A list reference handed out by a getter therefore
 * stays the same object and sees later updates. Logging out of a service through its setter also
 * empties that service's cached lists. AudioSyncInfo pairs one server cube with client cubes that
 * share a group id, and getWeight turns that pairing into a string sort key that keeps each group
 * together.
 */
package com.talsaro.sugrcube;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CubeModel {

    /**
     * Feature names that hasFeature looks for in the list set by setFeatures.
     */
    public static final String FEATURE_CUSTOM_ALBUM = "custom_album";
    public static final String FEATURE_AUTO_UPDATE = "autoupdate";
    public static final String FEATURE_CUSTOM_ALARM_RINGTONE = "alarm_clock";

    public static final String FEATURE_USER_RADIO = "user_radio";

    private String cubeName;
    private String cubeSerialNumber;
    private String firmwareVersion;

    /**
     * Starts true, so a cube counts as up to date until told otherwise.
     */
    private boolean isFirmwareUpToDate = true;
    private String doubanAvatarUrl;

    private ServiceConnection serviceConnection;
    private boolean isFirmwareInstalling = false;
    private boolean isFirmwareDownloadDone;
    /**
     * Starts at -1 before any progress value has been set.
     */
    private int firmwareDownloadProgress = -1;
    private int volume = 0;
    private int battery = 0;
    private boolean isCharging = false;
    private boolean isReName = false;
    private boolean isPandoraLoggedIn = false;
    private boolean isDoubanLoggedIn = false;
    /**
     * The address and port are set together by setIpAddr_upload; makeAudioSyncInfoAsServer copies
     * the address in as the server IP.
     */
    private String ipAddr_upload;
    private String ipAddrPort_upload;

    private List<SongItem> localSongList = new ArrayList<>();
    private List<DoubanGroupItem> doubanGroup = new ArrayList<>();
    /**
     * Channels per group, keyed by the group objects held in doubanGroup, so lookups depend on
     * DoubanGroupItem's equals and hashCode.
     */
    private Map<DoubanGroupItem, List<DoubanChannelItem>> doubanChannelMap = new HashMap<>();
    private List<PandoraStationItem> pandoraSongList = new ArrayList<>();

    private List<SongItem> radioSongList = new ArrayList<>();
    private List<RadioChannelItem> radioChannelList = new ArrayList<>();
    private List<SongItem> slumberSongList = new ArrayList<>();
    private List<String> features = new ArrayList<>();
    private List<AlbumItem> albumList = new ArrayList<>();
    /**
     * Song lists per album key. The album-song methods create them on first use, so a key may map
     * to an empty list.
     */
    private Map<String, List<SongItem>> mAlbumSongMap = new HashMap<>();

    private boolean isFirmwareReady = false;
    private String wifiSsid;
    private int DEFAULT_INSTALLING_TIME = 120;
    /**
     * Starts at 120 and stays positive, because setExpectedInstallingTime ignores zero or less and
     * keeps the previous value.
     */
    private int expectedInstallingTime = DEFAULT_INSTALLING_TIME;

    /**
     * Static, so one list is shared by every CubeModel instance, unlike radioChannelList.
     */
    private static List<RadioChannelItem> serverRadioChannelList = new ArrayList<>();

    private boolean isAudioSyncSupported = true;

    private AudioSyncInfo mAudioSyncInfo;

    /**
     * Non-null when the model is built, but setSettings stores whatever it is given, including
     * null.
     */
    private Settings mSettings = new Settings();

    public CubeModel(String name, String serial) {
        cubeName = name;
        cubeSerialNumber = serial;
    }

    public boolean isFirmwareInstalling() {
        return isFirmwareInstalling;
    }

    public void setIsFirmwareInstalling(boolean isUpdating) {
        this.isFirmwareInstalling = isUpdating;
    }

    public boolean isFirmwareDownloadDone() {
        return isFirmwareDownloadDone;
    }

    public void setIsFirmwareDownloadDone(boolean isDone) {
        isFirmwareDownloadDone = isDone;
    }

    public int getFirmwareDownloadProgress() {
        return firmwareDownloadProgress;
    }

    public void setFirmwareDownloadProgress(int progress) {
        firmwareDownloadProgress = progress;
    }

    public boolean isFirmwareUpToDate() {
        return isFirmwareUpToDate;
    }

    public void setIsFirmwareUpToDate(boolean isUptoData) {
        isFirmwareUpToDate = isUptoData;
    }

    public void setIpAddr_upload(String ipAddr, String port) {
        ipAddr_upload = ipAddr;
        ipAddrPort_upload = port;
    }

    public String getIpAddr_upload() {
        return ipAddr_upload;
    }

    public String getIpAddrPort_upload() {
        return ipAddrPort_upload;
    }

    public void setServiceConnection(ServiceConnection connection) {
        serviceConnection = connection;
    }

    public ServiceConnection getServiceConnection( ) {
        return serviceConnection;
    }

    public void setCubeName(String name) {
        cubeName = name;
    }

    public String getCubeName() {
        return cubeName;
    }

    public String getCubeSerialNumber() {
        return cubeSerialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String version) {
        firmwareVersion = version;
    }

    public void setReName(boolean bRename) {
        isReName = bRename;
    }

    public boolean getIsReName() {
        return isReName;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    private static final int DEFAULT_VOL = 0;

    /**
     * Passing false also empties the cached station list, so no entries from the old session
     * remain.
     */
    public void setPandoraLoggedIn(boolean b) {
        isPandoraLoggedIn = b;
        if (!isPandoraLoggedIn) {
            pandoraSongList.clear();
        }
    }

    public boolean isPandoraLoggedIn() {
        return isPandoraLoggedIn;
    }

    /**
     * Logging out clears the groups, the channel map and the avatar URL together; logging in
     * changes nothing else.
     */
    public void setDoubanLoggedIn(boolean b) {
        isDoubanLoggedIn = b;
        if (!isDoubanLoggedIn) {
            doubanGroup.clear();
            doubanChannelMap.clear();
            doubanAvatarUrl = null;
        }
    }

    public boolean isDoubanLoggedIn() {
        return isDoubanLoggedIn;
    }

    public void setDoubanAvatarUrl(String url) {
        doubanAvatarUrl = url;
    }

    public String getDoubanAvatarUrl() {
        return doubanAvatarUrl;
    }

    /**
     * Copies the elements into the owned list instead of storing l. Later changes to l don't reach
     * the model, and lists earlier returned by getLocalSongList see the new contents.
     */
    public void setLocalSongList(List<SongItem> l) {
        localSongList.clear();
        localSongList.addAll(l);
    }

    public void addLocalSong(SongItem song) {
        localSongList.add(song);
    }

    /**
     * Removes every song whose id appears in l, using the iterator so removal during the walk
     * doesn't throw ConcurrentModificationException; an empty l removes nothing.
     */
    public void removeLocalSongList(List<Integer> l) {
        Iterator<SongItem> iter = localSongList.iterator();
        while (iter.hasNext()) {
            SongItem songItem = iter.next();
            if (l.contains(songItem.getSongId())) {
                iter.remove();
            }
        }
    }

    public List<SongItem> getLocalSongList() {
        return localSongList;
    }

    /**
     * Returns the first song whose MD5 equals md5, or null if none does; md5 must be non-null
     * because equals is called on it.
     */
    public SongItem containsLocalSong(String md5) {
        Iterator<SongItem> iter = localSongList.iterator();
        while (iter.hasNext()) {
            SongItem item = iter.next();
            if (md5.equals(item.getMD5())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Replaces both the group list and the channel map, copying entries rather than keeping the
     * caller's containers.
     */
    public void setDoubanSongList(List<DoubanGroupItem> groups, Map<DoubanGroupItem, List<DoubanChannelItem>> map) {
        doubanGroup.clear();
        doubanChannelMap.clear();
        doubanChannelMap.putAll(map);
        doubanGroup.addAll(groups);
    }

    /**
     * Works as an out-parameter getter: it clears the caller's list and map and then fills them
     * from this model, so the caller's containers are never the model's own.
     */
    public void getDoubanSongList(List<DoubanGroupItem> groups, Map<DoubanGroupItem, List<DoubanChannelItem>> map) {
        groups.clear();
        map.clear();
        map.putAll(doubanChannelMap);
        groups.addAll(doubanGroup);
    }

    public void setPandoraSongList(List<PandoraStationItem> l) {
        pandoraSongList.clear();
        pandoraSongList.addAll(l);
    }

    public List<PandoraStationItem> getPandoraSongList() {
        return pandoraSongList;
    }

    public void setRadioSongList(List<SongItem> l) {
        radioSongList.clear();
        radioSongList.addAll(l);
    }

    public List<SongItem> getRadioSongList() {
        return radioSongList;
    }

    public void setRadioChannelList(List<RadioChannelItem> list) {
        radioChannelList.clear();
        radioChannelList.addAll(list);
    }

    public List<RadioChannelItem> getRadioChannelList() {
        return radioChannelList;
    }

    public void setSlumberSongList(List<SongItem> l) {
        slumberSongList.clear();
        slumberSongList.addAll(l);
    }

    public List<SongItem> getSlumberSongList() {
        return slumberSongList;
    }

    public List<AlbumItem> getAlbumList() {
        return albumList ;
    }

    public void setAlbumList(List<AlbumItem> list) {
        albumList.clear();
        albumList.addAll(list);
    }

    public void addAlbum(AlbumItem album) {
        albumList.add(album);
    }

    /**
     * Removes only the first album whose key equals key, then stops; key must be non-null.
     */
    public void removeAlbum(String key) {
        Iterator<AlbumItem> iter = albumList.iterator();
        while (iter.hasNext()) {
            AlbumItem albumItem = iter.next();
            if (key.equals(albumItem.getKey())) {
                iter.remove();
                break;
            }
        }
    }

    /**
     * Unlike removeAlbum, renames every album with a matching key; each album must have a non-null
     * key.
     */
    public void renameAlbum(String key, String newName) {
        Iterator<AlbumItem> iter = albumList.iterator();
        while (iter.hasNext()) {
            AlbumItem albumItem = iter.next();
            if (albumItem.getKey().equals(key)) {
                albumItem.setName(newName);
            }
        }
    }

    /**
     * Creates the list on first use, then replaces its contents, so a list already returned by
     * getAlbumSongList stays current.
     */
    public void setAlbumSongList(String albumKey, List<SongItem> list) {
        if (mAlbumSongMap.get(albumKey) == null) {
            mAlbumSongMap.put(albumKey, new ArrayList<SongItem>());
        }
        mAlbumSongMap.get(albumKey).clear();
        mAlbumSongMap.get(albumKey).addAll(list);
    }

    /**
     * Never returns null: an unknown key gets an empty list inserted, so reading also adds map
     * entries.
     */
    public List<SongItem> getAlbumSongList(String albumKey) {
        if (mAlbumSongMap.get(albumKey) == null) {
            mAlbumSongMap.put(albumKey, new ArrayList<SongItem>());
        }
        return mAlbumSongMap.get(albumKey);
    }

    public void addAlbumSong(String albumKey, SongItem songItem) {
        if (mAlbumSongMap.get(albumKey) == null) {
            mAlbumSongMap.put(albumKey, new ArrayList<SongItem>());
        }
        mAlbumSongMap.get(albumKey).add(songItem);
    }

    /**
     * Removes at most one song, the first whose MD5 equals songKey; every song checked needs a
     * non-null MD5. An unknown album key leaves an empty list behind.
     */
    public void removeAlbumSong(String albumKey, String songKey) {
        if (mAlbumSongMap.get(albumKey) == null) {
            mAlbumSongMap.put(albumKey, new ArrayList<SongItem>());
        }
        List<SongItem> list = mAlbumSongMap.get(albumKey);
        Iterator<SongItem> iter = list.iterator();
        while (iter.hasNext()) {
            SongItem song = iter.next();
            if (song.getMD5().equals(songKey)) {
                iter.remove();
                break;
            }
        }
    }

    /**
     * A null src is ignored and keeps the previous features, while an empty list clears them.
     */
    public void setFeatures(List<String> src) {
        if (src != null) {
            features.clear();
            features.addAll(src);
        }
    }

    public boolean hasFeature(String name) {
        return features.contains(name);
    }

    public void setFirmwareReady(boolean b) {
        isFirmwareReady = b;
    }

    public boolean isFirmwareReady() {
        return isFirmwareReady;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getBattery() {
        return battery;
    }

    public void setCharging(boolean isCharging) {
        this.isCharging = isCharging;
    }

    public boolean isCharging() {
        return isCharging;
    }

    /**
     * Allowed at 30 or more, or at 5 or more while charging. For example, 20 while charging gives
     * true, 20 without charging gives false, and 4 while charging gives false.
     */
    public boolean isBatteryEnoughForUpdate() {
        return (battery >= 30
                || (battery >= 5 && isCharging));
    }

    public void setExpectedInstallingTime(int time) {
        if (time > 0) {
            expectedInstallingTime = time;
        }
    }

    public int getExpectedInstallingTime() {
        return expectedInstallingTime;
    }

    public void setWifiSsid(String ssid) {
        wifiSsid = ssid;
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    // Sort key: synced cubes come first, grouped by group id, server before client
    public String getWeight() {
        // Default for a cube with neither sync info nor serial. The 'a' prefix puts synced cubes
        // before unsynced 'b' ones. For example, a server in group S9 gives aS9a and its client
        // aS9b, which sorts right after it, while an unsynced cube S7 gives bS7c. Sync info whose
        // role is neither server nor client keeps this default.
        String w = "zzzzzzzzzzzzzz";
        if (mAudioSyncInfo != null) {
            if (mAudioSyncInfo.isServer()) {
                if (mAudioSyncInfo.groupId != null) {
                    w = "a" + mAudioSyncInfo.groupId + "a";
                } else {
                    // A server without a group id still sorts among synced cubes, just ahead of a
                    // client without one, because the trailing a comes before b.
                    w = "azzzzzzzzzzzza";
                }
            } else if (mAudioSyncInfo.isClient()) {
                if (mAudioSyncInfo.groupId != null) {
                    w = "a" + mAudioSyncInfo.groupId + "b";
                } else {
                    w = "azzzzzzzzzzzzb";
                }
            }
        } else if (cubeSerialNumber != null) {
            w = "b" + cubeSerialNumber + "c";
        }
        return w;
    }

    /**
     * Alternative key with prefix 0 for a server, 1 for a client and 2 with no sync info, followed
     * by the serial or, if it is null, twelve spaces. For example, server S9 gives 0S9. Sync info
     * with any other role adds no prefix.
     */
    public String _getWeight() {
        String w = "            ";
        if (cubeSerialNumber != null) {
            w = cubeSerialNumber;
        }
        if (mAudioSyncInfo != null) {
            if (mAudioSyncInfo.isServer()) {
                w = "0" + w;
            } else if (mAudioSyncInfo.isClient()) {
                w = "1" + w;
            }
        } else {
            w = "2" + w;
        }
        return w;
    }

    public void setAudioSyncSupported(boolean b) {
        isAudioSyncSupported = b;
    }

    public boolean isAudioSyncSupported() {
        return isAudioSyncSupported;
    }

    public void setAudioSyncInfo(AudioSyncInfo info) {
        mAudioSyncInfo = info;
    }

    public AudioSyncInfo getAudioSyncInfo() {
        return mAudioSyncInfo;
    }

    /**
     * Builds the info but does not install it; the caller passes it to setAudioSyncInfo. The group
     * id is this cube's own serial, so client infos built with that serial as serverSn match it.
     * Both volumes start at the current volume.
     */
    public AudioSyncInfo makeAudioSyncInfoAsServer(String myChannel) {
        AudioSyncInfo info = new AudioSyncInfo();
        info.role = AudioSyncInfo.ROLE_SERVER;
        info.serverIp = ipAddr_upload;
        info.groupId = cubeSerialNumber;
        info.channel = myChannel;
        info.clientVolume = volume;
        info.serverVolume = volume;
        return info;
    }

    /**
     * The volume parameter shadows the field, and both volumes are set from it. groupId takes the
     * server's serial, so match pairs this info with that server's info.
     */
    public AudioSyncInfo makeAudioSyncInfoAsClient(String serverIp, String serverSn, String channel, int volume) {
        AudioSyncInfo info = new AudioSyncInfo();
        info.role = AudioSyncInfo.ROLE_CLIENT;
        info.serverIp = serverIp;
        info.groupId = serverSn;
        info.channel = channel;
        info.clientVolume = volume;
        info.serverVolume = volume;
        return info;
    }

    public static List<RadioChannelItem> getServerRadioChannelList() {
        return serverRadioChannelList;
    }

    /**
     * Replaces the contents in place, so every instance reading the shared list sees the change.
     */
    public static void setServerRadioChannelList(List<RadioChannelItem> list) {
        serverRadioChannelList.clear();
        serverRadioChannelList.addAll(list);
    }

    public Settings getSettings() {
        return mSettings;
    }

    public void setSettings(Settings settings) {
        mSettings = settings;
    }

    /**
     * Serializable so it can travel in a Bundle; CubeOptionPage passes it to the settings fragment
     * this way.
     */
    public static class Settings implements Serializable {
        public static final String LANG_EN = "en";
        public static final String LANG_CN = "cn";

        private boolean isEverSet = true;
        private String mName;
        private String mLang;
        private boolean isLangSupported = false;

        public boolean isEverSet() {
            return isEverSet;
        }

        public void setEverSet(boolean b) {
            isEverSet = b;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public String getLang() {
            return mLang;
        }

        public void setLang(String lang) {
            mLang = lang;
        }

        /**
         * True only when mLang is exactly "cn"; a null language gives false.
         */
        public boolean isCnLang() {
            return LANG_CN.equals(mLang);
        }

        public boolean isLangSupported() {
            return isLangSupported;
        }

        public void setLangSupported(boolean b) {
            isLangSupported = b;
        }
    }

    /**
     * Fields default to empty strings and volume 30; the make methods in CubeModel overwrite every
     * field.
     */
    public static class AudioSyncInfo {

        public static final String CHANNEL_L = "L";
        public static final String CHANNEL_R = "R";

        public static final String ROLE_SERVER = "server";
        public static final String ROLE_CLIENT = "client";
        private static final int DEFAULT_VOLUME = 30;

        public String role = "";
        public String serverIp = "";
        public int serverVolume = DEFAULT_VOLUME;
        public int clientVolume = DEFAULT_VOLUME;
        public String groupId = "";
        public String channel = "";

        public boolean isLeftChannel() {
            return CHANNEL_L.equals(channel);
        }

        public boolean isRightChannel() {
            return CHANNEL_R.equals(channel);
        }

        public boolean isServer() {
            return ROLE_SERVER.equals(role);
        }

        public boolean isClient() {
            return ROLE_CLIENT.equals(role);
        }

        /**
         * True when both infos share the same non-null group id and have opposite roles. A server
         * and a client both in S9 match, but two servers in S9 do not, and neither does a client
         * in S9 with a server in S7.
         */
        public boolean match(AudioSyncInfo info) {
            return info != null
                    && groupId != null
                    && groupId.equals(info.groupId)
                    && ((this.isServer() && info.isClient())
                    || (this.isClient() && info.isServer()));
        }
    }

    public static enum MusicFM {
        local, douban, lizhi, pandora, bbcradio, slumber, avs, nil
    }

}
