/*
 * Plays a 16-bit mono PCM byte buffer through an Android AudioTrack and can mix in a looping
 * background clip between two byte offsets of that buffer. The builder collects the data, the
 * start and end offsets, an optional background clip read from a raw resource and an optional
 * listener, then build creates the instance. toggle creates the tracks lazily, starts playback and
 * installs a callback that fires every 480 frames. Each call of the callback reports progress,
 * starts the clip at the start offset, stops it at the end offset and releases everything once the
 * main data has played. Calling toggle again while playing tears everything down, as terminate
 * does. Byte offsets are halved before being compared with the playback head, because each frame
 * is two bytes.
 */
package com.talsaro.sugrcube.acousticcomm;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.talsaro.sugrcube.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EncodedTrack {

    /**
     * Value toggle returns after starting playback.
     */
    public static final int TOGGLE_PLAY = 0; // Play
    /**
     * Value toggle returns after tearing playback down.
     */
    public static final int TOGGLE_STOP = 1; // Stop
    /**
     * Output rate for both tracks; at 48000 Hz the 480-frame notification period is 10 ms.
     */
    private static int SAMPLE_RATE = 48000;
    /**
     * Length of the main data in bytes; halved to get the frame count, e.g. 96000 bytes gives
     * 48000 frames, which is one second.
     */
    private final int mMainLength;
    /**
     * Byte offset in the main data where the background clip starts; compared as mStartPos / 2
     * frames.
     */
    private final int mStartPos;
    /**
     * Byte offset where the background clip stops; compared as mEndPos / 2 frames.
     */
    private final int mEndPos;
    private final PositionListener mListener;
    private byte[] mMainData = null;
    private byte[] mBgmData = null;
    private AudioTrack mMainAudioTrack = null;
    private AudioTrack mBgmAudioTrack = null;
    /**
     * Listener used by the running callback; toggle's stop branch and terminate null it so a late
     * callback forwards nothing.
     */
    private PositionListener mTempListener;
    /**
     * Last head position handled; reset to -1 on play so the first notification is always
     * processed.
     */
    private int mPreviousPos;
    /**
     * Makes the clip start at most once per play.
     */
    private boolean dripStarted = false;
    /**
     * Makes the clip stop at most once per play.
     */
    private boolean dripStopped = false;
    /**
     * Checked first in the callback, because notifications can still arrive after the listener has
     * been removed.
     */
    private boolean isUpdateListenerRemoved;

    private EncodedTrack(EncodedTrackBuilder builder) {
        mMainData = builder.mData;
        mMainLength = mMainData.length;
        mStartPos = builder.mStartPos;
        mEndPos = builder.mEndPos;
        mBgmData = builder.mDrip;
        mListener = builder.mListener;
    }

    /**
     * Static-mode track sized exactly to the data; the whole buffer is written before play is
     * called.
     */
    private static AudioTrack getAudioTrack(final byte[] data) {
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, data.length, AudioTrack.MODE_STATIC);
        track.write(data, 0, data.length);
        return track;
    }

    /**
     * Creates only the tracks that are null and have data, so it also rebuilds tracks released at
     * the end of a previous play.
     */
    private void initAudioTrack() {
        if (mMainAudioTrack == null && mMainData != null) {
            mMainAudioTrack = getAudioTrack(mMainData);
        }
        if (mBgmAudioTrack == null && mBgmData != null) {
            mBgmAudioTrack = getAudioTrack(mBgmData);
            // Loop points are in frames: the clip loops from frame 0 to its last frame, e.g. 9600
            // bytes gives 4800 frames, and the count of -1 repeats without end.
            mBgmAudioTrack.setLoopPoints(0, mBgmData.length / 2, -1);
        }
    }

    /**
     * Starts playback when the main track is stopped or paused, or when it has just been created;
     * in any other state it releases both tracks. Returns TOGGLE_PLAY or TOGGLE_STOP to match.
     */
    public int toggle() {
        int ret = 0;
        initAudioTrack();
        if (mMainAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED
                || mMainAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
            dripStarted = false;
            dripStopped = false;
            mPreviousPos = -1;
            // 480 frames at 48000 Hz means a callback about every 10 ms.
            mMainAudioTrack.setPositionNotificationPeriod(480);

            /**
             * Position notification is not synchronous, thus always remove
             * listener and release audio track when necessary.
             */
            isUpdateListenerRemoved = false;
            mTempListener = mListener;
            mMainAudioTrack
                    .setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

                        @Override
                        public void onPeriodicNotification(AudioTrack track) {
                            if (!isUpdateListenerRemoved) {
                                final int pos = track.getPlaybackHeadPosition();
                                // Skips notifications where the head has not moved since the last
                                // one.
                                if (mPreviousPos == pos) {
                                    return;
                                }
                                mPreviousPos = pos;
                                Log.d("pos", "" + pos);
                                if (mTempListener != null) {
                                    // Reports both the position and the total in frames.
                                    mTempListener.onPositionUpdate(pos, mMainLength / 2);
                                }
                                // With mStartPos 96000 the clip starts once the head reaches frame
                                // 48000.
                                if (pos >= mStartPos / 2 && !dripStarted) {
                                    Log.d("Mix", "start drip");
                                    dripStarted = true;
                                    if (mBgmAudioTrack != null) {
                                        mBgmAudioTrack.play();
                                    }
                                }
                                // Stopping releases the clip track and nulls it, so the
                                // end-of-data branch below skips it.
                                if (pos >= mEndPos / 2 && !dripStopped) {
                                    Log.d("Mix", "stop drip");
                                    dripStopped = true;
                                    if (mBgmAudioTrack != null) {
                                        mBgmAudioTrack.pause();
                                        mBgmAudioTrack.stop();
                                        mBgmAudioTrack.release();
                                        mBgmAudioTrack = null;
                                    }
                                }
                                // End of data: the flag is set before the listener is cleared, so
                                // any queued notification returns early. The nulled tracks are
                                // then recreated by the next toggle.
                                if (pos >= mMainLength / 2) {
                                    if (mMainAudioTrack != null) {
                                        isUpdateListenerRemoved = true;
                                        mMainAudioTrack.setPlaybackPositionUpdateListener(null);
                                        mMainAudioTrack.stop();
                                        mMainAudioTrack.release();
                                        mMainAudioTrack = null;
                                    }
                                    if (mBgmAudioTrack != null) {
                                        mBgmAudioTrack.stop();
                                        mBgmAudioTrack.release();
                                        mBgmAudioTrack = null;
                                    }
                                }
                            }
                        }

                        @Override
                        public void onMarkerReached(AudioTrack track) {
                        }
                    });
            mMainAudioTrack.play();
            ret = TOGGLE_PLAY;
        } else {
            // Playing branch: the listener is cut off and the flag is set before the tracks are
            // released.
            mTempListener = null;
            isUpdateListenerRemoved = true;
            if (mMainAudioTrack != null) {
                mMainAudioTrack.setPlaybackPositionUpdateListener(null);
                mMainAudioTrack.pause();
                mMainAudioTrack.stop();
                mMainAudioTrack.release();
                mMainAudioTrack = null;
            }
            if (mBgmAudioTrack != null) {
                mBgmAudioTrack.pause();
                mBgmAudioTrack.stop();
                mBgmAudioTrack.release();
                mBgmAudioTrack = null;
                dripStarted = false;
                dripStopped = false;
            }
            ret = TOGGLE_STOP;
        }
        return ret;
    }

    /**
     * Same teardown as toggle's stop branch, without resetting the clip flags or returning a
     * value; tracks that are already null are skipped.
     */
    public void terminate() {
        mTempListener = null;
        isUpdateListenerRemoved = true;
        if (mMainAudioTrack != null) {
            mMainAudioTrack.setPlaybackPositionUpdateListener(null);
            mMainAudioTrack.pause();
            mMainAudioTrack.stop();
            mMainAudioTrack.release();
            mMainAudioTrack = null;
        }
        if (mBgmAudioTrack != null) {
            mBgmAudioTrack.pause();
            mBgmAudioTrack.stop();
            mBgmAudioTrack.release();
            mBgmAudioTrack = null;
        }
    }

    /**
     * Returns null if the resource cannot be read, in which case the track plays without a
     * background clip.
     */
    private static byte[] getDripBgm(final Context context) {
        byte[] ret = null;
        try {
            ret = getBgm(context, R.raw.drip, 44);
        } catch (IOException ignored) {}
        return ret;
    }

    /**
     * Skips the first skip bytes of the raw resource and reads the rest into memory. It throws
     * IOException if fewer bytes were skipped, and it closes both streams whatever happens,
     * ignoring errors on close.
     */
    private static byte[] getBgm(final Context context, final int resId, final int skip)
            throws IOException {
        ByteArrayOutputStream byteOS = null;
        InputStream resStream = null;
        try {
            byteOS = new ByteArrayOutputStream();
            resStream = context.getResources().openRawResource(resId);
            final long skipped = resStream.skip(skip);
            if (skipped != skip) {
                throw new IOException("failed to skip");
            }

            final byte[] buf = new byte[4096];
            int read;
            // read returns -1 at end of stream; the > 0 test also stops on a zero-length read.
            while ((read = resStream.read(buf)) > 0) {
                byteOS.write(buf, 0, read);
            }
            return byteOS.toByteArray();
        } finally {
            if (resStream != null) {
                try {
                    resStream.close();
                } catch (final IOException ignored) {
                }
            }
            if (byteOS != null) {
                try {
                    byteOS.close();
                } catch (final IOException ignored) {
                }
            }
        }
    }

    /**
     * Receives the head position and total length, both in frames.
     */
    public static interface PositionListener {
        public void onPositionUpdate(final int pos, final int duration);
    }

    /**
     * Data and the two offsets are required; the clip and the listener are optional.
     */
    public static final class EncodedTrackBuilder {

        private final int mStartPos;
        private final int mEndPos;
        private byte[] mData = null;
        private PositionListener mListener;
        private byte[] mDrip;

        public EncodedTrackBuilder(final byte[] data, final int startPos, final int endPos) {
            mData = data;
            mStartPos = startPos;
            mEndPos = endPos;
        }

        /**
         * Leaves mDrip null if the clip fails to load.
         */
        public EncodedTrackBuilder withBgm(final Context context) {
            mDrip = getDripBgm(context);
            return this;
        }

        public EncodedTrackBuilder positionNotify(PositionListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * The constructor reads mData.length, so the data passed to the builder must not be null.
         */
        public EncodedTrack build() {
            return new EncodedTrack(this);
        }
    }
}
