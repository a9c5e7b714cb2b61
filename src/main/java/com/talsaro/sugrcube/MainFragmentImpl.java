/*
 * Callbacks an implementer receives: its source type, cover, song title, artist, song id, pause,
 * loading, progress as elapsed and maximum time, and reset.
 */
package com.talsaro.sugrcube;

public interface MainFragmentImpl {
    public CubeModel.MusicFM getType();
    public void setCover(String cover);
    public void setSongTitle(String txt);
    public void setArtist(String txt);
    public void setSongId(String id);
    public void pause();
    public void setLoading();
    public void setAutoProgress(Integer timeElapsed, Integer timeMax);
    public void reset();
}
