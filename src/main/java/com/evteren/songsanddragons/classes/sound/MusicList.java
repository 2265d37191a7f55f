package com.evteren.songsanddragons.classes.sound;

import android.media.MediaPlayer;
import android.util.Log;

import com.evteren.songsanddragons.enums.PlaybackState;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays a list of SoundFile paths through one primary MediaPlayer and, for gapless looping, a
 * secondary player that starts just before the primary ends. State moves between STOPPED, WAITING,
 * PLAYING and PAUSED. ERROR is sticky: once set, start, pause, stop, resume and changePlayback all
 * return without doing anything.
 */
public abstract class MusicList implements MediaPlayer.OnCompletionListener {

    protected static final int FADE_STEPS = 10;
    private static final String TAG = "MusicList";
    private static final int FADE_TIME = 1000; //in milisseconds

    private static final int TIME_BEFORE_RESET_SINGLE_LOOP = 100;
    private static final int TIME_BEFORE_STARTING_SECONDARY_PLAYBACK = 500;

    /**
     * Fields marked transient are skipped by Java serialization, so the players, the callback and
     * the state are not carried with a serialized list.
     */
    private transient MediaPlayer mMediaPlayer;
    private transient MediaPlayer mSecondaryMediaPlayer;
    private Timer mSecondaryMediaPlayerTimer;
    private TimerTask mSecondaryMediaPlayerTimerTask;

    private boolean mSimpleLoop;
    private Timer mSimpleLoopTimer;
    private TimerTask mSimpleLoopTimerTask;

    private transient PlaybackStateCallback mCallback;

    private ArrayList<SoundFile> mList;

    protected boolean mLoopable;
    protected boolean mAutostart;
    protected int mDelayRangeStart;
    protected int mDelayRangeEnd;
    protected int mVolume;
    protected int mVolumePercentage;
    private transient PlaybackState mState;
    private boolean mPausedWhileHadTaskScheduled;
    private transient TimerTask mEnqueueNextTrackTask;
    private transient Timer mEnqueueTimer;
    protected String mListName;

    private boolean mEmptyBackground; //only for Background. If there's no music registered, the list is "empty"
    private boolean mBackground;
    protected boolean mUsesShuffleList;
    protected boolean mUsesFadeEffect;
    protected ArrayList<Integer> mShuffleOrderList;
    protected int mCurrentShuffleIndex;

    public interface PlaybackStateCallback{
        int ERROR_NO_VALID_FILE = 1;
        int ERROR_WRONG_STATE = 2;
        void onPlaybackStop();
        void onPlaybackPlay();
        void onPlaybackPause();
        void onPlaybackResume();
        void onPlaybackError(int errorCode);
    }

    public MusicList(){
        mMediaPlayer = null;
        mSecondaryMediaPlayer = null;
        mVolumePercentage = 100;
        mState = PlaybackState.STOPPED;
        mPausedWhileHadTaskScheduled = false;
        mList = new ArrayList<>();
    }

    public MusicList(ArrayList<SoundFile> list, boolean loopable, boolean autostart, int rangeStart, int rangeEnd, int volume, String name){
        this();
        mList = list;
        mLoopable = loopable;
        mAutostart = autostart;
        mDelayRangeStart = rangeStart;
        mDelayRangeEnd = rangeEnd;
        mVolume = volume;
        mListName = name;
        mBackground = false;
    }

    public MusicList(ArrayList<SoundFile> list, int volume){
        this();
        mList = list;
        mLoopable = true;
        mAutostart = true;
        mDelayRangeStart = 0;
        mDelayRangeEnd = 0;
        mVolume = volume;
        mBackground = true;
        mListName = "[BACKGROUND]";

    }

    public boolean isLoopable() {
        return mLoopable;
    }

    public void setLoopable(boolean loopable) {
        mLoopable = loopable;
    }

    public boolean isAutostart() {
        return mAutostart;
    }

    public void setAutostart(boolean autostart) {
        mAutostart = autostart;
    }

    public int getDelayRangeStart() {
        return mDelayRangeStart;
    }

    public void setDelayRangeStart(int delayRangeStart) {
        mDelayRangeStart = delayRangeStart;
    }

    public int getDelayRangeEnd() {
        return mDelayRangeEnd;
    }

    public void setDelayRangeEnd(int delayRangeEnd) {
        mDelayRangeEnd = delayRangeEnd;
    }

    public int getVolume() {
        return mVolume;
    }

    public void setVolume(int volume) {
        mVolume = volume;
    }

    public void setList(ArrayList<SoundFile> list){
        mList = list;
    }
    public ArrayList<SoundFile> getList() {
        return mList;
    }

    public void setObserver(PlaybackStateCallback obs){
        mCallback = obs;
    }

    /**
     * The new percentage is applied at once to any player that exists. A player created later
     * picks it up through getEffectiveVolume().
     */
    public synchronized void setVolumePercentage(int newValue){
        mVolumePercentage = newValue;
        if(mSecondaryMediaPlayer != null) {
            float value = 0.01f * (mVolume * (mVolumePercentage/100f));
            mSecondaryMediaPlayer.setVolume(value, value);
        }
        if(mMediaPlayer != null) {
            float value = 0.01f * (mVolume * (mVolumePercentage/100f));
            mMediaPlayer.setVolume(value, value);
        }
    }

    public synchronized boolean isActivelyPlaying(){
        return mState == PlaybackState.PLAYING;
    }
    public synchronized boolean isListRunning(){
        return mState == PlaybackState.PLAYING || mState == PlaybackState.WAITING;
    }
    public synchronized boolean isStopped(){
        return mState == PlaybackState.STOPPED || mState == PlaybackState.ERROR;
    }
    public synchronized boolean isPaused(){
        return mState == PlaybackState.PAUSED;
    }

    /**
     * Toggle. A running or waiting list pauses, a paused one resumes, and a stopped one starts.
     * ERROR is ignored.
     */
    public synchronized void changePlayback(){
        if(mState != PlaybackState.ERROR) {
            if (isListRunning())
                pausePlayback();
            else if (isPaused())
                resumePlayback();
            else
                startPlayback();
        }
    }

    private void printDebugStatus(){
    }

    /**
     * Shuffle mode builds one shuffled order of all indices and walks it, wrapping to the start
     * after the last entry. Without shuffle, each pick is random and independent, so a track can
     * repeat right away.
     */
    private int getNextIndex(){
        int index;
        if(mUsesShuffleList){
            if(mShuffleOrderList == null) {
                mShuffleOrderList = new ArrayList<>();  //generate a list of keys
                for(int i = 0; i < mList.size(); i++)
                    mShuffleOrderList.add(i);
                Collections.shuffle(mShuffleOrderList, new Random()); //and shuffle it
                mCurrentShuffleIndex = -1;                        //reset index to start
            }
            mCurrentShuffleIndex++;
            if(mCurrentShuffleIndex >= mList.size())
                mCurrentShuffleIndex = 0;                     //reset index back to start
            index = mShuffleOrderList.get(mCurrentShuffleIndex);
            return index;

        }else{
            Random random = new Random();
            index = random.nextInt(mList.size());
            return index;
        }
    }

    /**
     * Maps mVolume and mVolumePercentage to MediaPlayer's 0..1 scale. For example, mVolume 80 at
     * 50% gives 0.01 * (80 * 0.5) = 0.4.
     */
    private float getEffectiveVolume(){
        return 0.01f * (mVolume * (mVolumePercentage/100f));
    }

    /**
     * Returns false when the player was not prepared. If the chosen file is missing, it is removed
     * from the list. When only the next track is being chosen, for the secondary player, another
     * one is chosen for it. Otherwise startPlayback() is called again, so that nested call has
     * already handled playback or the error, and the caller must not start this player.
     */
    private boolean prepareMediaPlayerForNextSong(MediaPlayer mediaPlayer){
        int index = getNextIndex();
        String path = mList.get(index).getPath();
        if (!(new File(path)).exists()) {
            mList.remove(index);
            // The shuffled order still counts the removed track, so it is drawn again.
            mShuffleOrderList = null;
            if (mediaPlayer == mSecondaryMediaPlayer && !mList.isEmpty())
                return prepareMediaPlayerForNextSong(mediaPlayer);
            startPlayback();
            return false;
        } else {
            mediaPlayer.reset();
            try{
                mediaPlayer.setDataSource(mList.get(index).getPath());
            }catch(Exception e){
                Log.e(TAG, "Exception on setting datasource for the media player:\n" + Log.getStackTraceString(e));
                return false;
            }
            try {
                mediaPlayer.prepare();
            } catch (Exception e) {
                Log.e(TAG, "Exception on preparing the media player:\n" + Log.getStackTraceString(e));
                return false;
            }

            float value = getEffectiveVolume();
            mediaPlayer.setVolume(value, value);
            return true;
        }
    }

    private void safellyStopNonEnqueueTimers(){
        //if there is a scheduled task, we gotta wipe them out before we leave
        if(mSimpleLoop && mSimpleLoopTimer != null){
            mSimpleLoopTimer.cancel();
            mSimpleLoopTimerTask = null;
            mSimpleLoopTimer.purge();
            mSimpleLoopTimer = null;
        }
        if(mSecondaryMediaPlayerTimer != null){
            mSecondaryMediaPlayerTimer.cancel();
            mSecondaryMediaPlayerTimerTask = null;
            mSecondaryMediaPlayerTimer.purge();
            mSecondaryMediaPlayerTimer = null;
        }
    }

    /**
     * Only used for multi-track loops without a delay range. It prepares the next track on the
     * secondary player and schedules its start near the end of the current one. For example, a
     * 180000 ms track at position 0 gives a wait of 179000 ms.
     */
    private void setupSecondaryMediaPlayer(){
        if(!mSimpleLoop) {
            if(mSecondaryMediaPlayer==null)
                mSecondaryMediaPlayer = new MediaPlayer();
            // Not prepared: there is no secondary player, so onCompletion starts the next track on
            // the primary one.
            if (!prepareMediaPlayerForNextSong(mSecondaryMediaPlayer)) {
                mSecondaryMediaPlayer.release();
                mSecondaryMediaPlayer = null;
                return;
            }
            mSecondaryMediaPlayerTimer = new Timer();

            //using math with min values just to make sure we actually will have a valid time. This is a safety tip really
            long waitingTime = Math.max(1, mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition() - FADE_TIME);

            //fade is only used when the remaining time is longer than the fade length
            if(mUsesFadeEffect && waitingTime > FADE_TIME) {
                mSecondaryMediaPlayerTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        //set the secondary media to silent
                        mSecondaryMediaPlayer.setVolume(0, 0);
                        //start secondary media
                        mSecondaryMediaPlayer.start();
                        //start fade effect
                        for (int i = 0; i < FADE_STEPS; i++) {
                            //if at any point we realize we're no longer on the playing state, break the fade
                            synchronized (MusicList.this) {
                                 // The check is repeated on every step because pause or stop can
                                 // run between steps, and the fade must not keep changing volumes
                                 // after that.
                                 if (mState != PlaybackState.PLAYING) break;
                                try {
                                    //separate this equally along the time given
                                    Thread.sleep(FADE_TIME / FADE_STEPS);
                                    // The 0.1f factor equals 1/FADE_STEPS only while FADE_STEPS is
                                    // 10. Across the steps the primary goes from full volume down
                                    // to 0.1 and the secondary from 0.1 up to full volume, which it
                                    // keeps as the next primary. Each step sleeps
                                    // FADE_TIME/FADE_STEPS (100 ms) while holding the lock, so
                                    // other synchronized calls wait for it.
                                    float valuePrimary = getEffectiveVolume() * 0.1f * (FADE_STEPS - i);
                                    float valueSecondary = getEffectiveVolume() * 0.1f * (i + 1);
                                    mMediaPlayer.setVolume(valuePrimary, valuePrimary);
                                    mSecondaryMediaPlayer.setVolume(valueSecondary, valueSecondary);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                };

                mSecondaryMediaPlayerTimer.schedule(mSecondaryMediaPlayerTimerTask, waitingTime);
                printDebugStatus();

            }else{
                // Without a fade, the secondary starts TIME_BEFORE_STARTING_SECONDARY_PLAYBACK
                // (500 ms) before the primary ends. It only starts if the list is still PLAYING.
                mSecondaryMediaPlayerTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (MusicList.this) {
                            if(mState == PlaybackState.PLAYING) //safe check
                                mSecondaryMediaPlayer.start();
                        }
                    }
                };
                printDebugStatus();
                waitingTime = Math.max(1, mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition() - TIME_BEFORE_STARTING_SECONDARY_PLAYBACK);
                mSecondaryMediaPlayerTimer.schedule(mSecondaryMediaPlayerTimerTask, waitingTime);


            }
        }
    }


    /**
     * Valid only from STOPPED or WAITING. Any other state reports ERROR_WRONG_STATE to the
     * callback and then throws.
     */
    public synchronized void startPlayback(){

        if(mState == PlaybackState.ERROR)
            return;

        // An empty background list fakes PLAYING so that toggling keeps working. An empty
        // non-background list goes to ERROR.
        if (mList.isEmpty()) {
            if(mBackground) {
                mEmptyBackground = true;
                mState = PlaybackState.PLAYING; //we'll "fake" start the background just to keep the flow of other functions functioning
            }
            else {
                mState = PlaybackState.ERROR;
                if(mCallback != null)
                    mCallback.onPlaybackError(PlaybackStateCallback.ERROR_NO_VALID_FILE);
            }
            return;
        }

        if(mState == PlaybackState.STOPPED || mState == PlaybackState.WAITING) {
            if (mMediaPlayer == null)
                mMediaPlayer = new MediaPlayer();

            if (prepareMediaPlayerForNextSong(mMediaPlayer)) {

                mMediaPlayer.setOnCompletionListener(this);

                // A single loopable track without a delay range is looped by seeking to 0 just
                // before its end, so no second player is needed.
                mSimpleLoop = mList.size() == 1 && mLoopable && mDelayRangeEnd == 0;
                if(mSimpleLoop) {
                    mSimpleLoopTimer = new Timer();
                    mSimpleLoopTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            mMediaPlayer.seekTo(0);
                        }
                    };
                    // Both the first delay and the repeat period are duration - 100 ms. For
                    // example, a 30000 ms track seeks back to 0 every 29900 ms.
                    long waitingTime = mMediaPlayer.getDuration() - TIME_BEFORE_RESET_SINGLE_LOOP;
                    mSimpleLoopTimer.schedule(mSimpleLoopTimerTask, waitingTime, waitingTime);

                    mSecondaryMediaPlayer = null;

                }else if(mLoopable && mDelayRangeEnd == 0){
                    //if the list has more than one file and is loopable and there is no delayRange
                    setupSecondaryMediaPlayer();
                }
                mMediaPlayer.start();
                mState = PlaybackState.PLAYING;
                if (mCallback != null)
                    mCallback.onPlaybackPlay();
            } else if (mState == PlaybackState.STOPPED || mState == PlaybackState.WAITING) {
                // The file could not be played; a missing file's nested call has already moved on.
                mState = PlaybackState.ERROR;
                if (mCallback != null)
                    mCallback.onPlaybackError(PlaybackStateCallback.ERROR_NO_VALID_FILE);
            }
        }else {
            if (mCallback != null)
                mCallback.onPlaybackError(PlaybackStateCallback.ERROR_WRONG_STATE);
            throw new RuntimeException("Cannot call startPlayback() from a state other than STOP or WAITING! Current state is: " + mState);
        }
    }

    /**
     * Delays are in whole seconds, drawn from [start, end). For example, start 5 and end 10 gives
     * 5000..9000 ms. Random.nextInt throws on a bound of 0, which is why equal bounds are handled
     * separately.
     */
    private synchronized void createTaskForNextTrack(){
        mEnqueueTimer = new Timer(); //definitely don't reuse this, let garbage collector destroy it

        Random random = new Random();
        int range = mDelayRangeEnd - mDelayRangeStart;
        if(range < 0) {
            range = 0;
            Log.w(TAG, "Force-fixed a range lower than 0. Values were: " + mDelayRangeStart + " .. " + mDelayRangeEnd);
        }
        long waitingTime;
        if(range == 0) //special case for when min == max. Nextint() doesn't like when its bound value == 0, so we must set it manually
            waitingTime = 1000L * mDelayRangeStart;
        else
            waitingTime = 1000L * (mDelayRangeStart + random.nextInt( range ));

        if(waitingTime < 0) {
            waitingTime = 0;
            Log.w(TAG, "Force-fixed a waiting time lower than 0.");
        }

        // The task calls startPlayback(), which requires WAITING. So the state must stay WAITING
        // until the task fires, or startPlayback throws.
        mEnqueueNextTrackTask = new TimerTask() {
            @Override
            public void run() {
                startPlayback();
            }
        };

        mEnqueueTimer.schedule(mEnqueueNextTrackTask, waitingTime);
        mState = PlaybackState.WAITING;

    }

    /**
     * Ignored unless PLAYING, because completion can arrive asynchronously after a pause or stop.
     * A non-loopable list stops and releases its player here.
     */
    @Override
    public synchronized void onCompletion(MediaPlayer mp) {

        //if we're stopped, we must not do anything. Things like onCompletion might be called ASYNCHRONOUSLY so we need
        //to make sure there won't be changes after onStop etc etc
        if(mState != PlaybackState.PLAYING)
            return;

        if (mSimpleLoop) {
            mMediaPlayer.start();
            return;
        }

        if (mLoopable) {
            // Without a prepared secondary player the next track is started as after a delay.
            if (mDelayRangeEnd > 0 || mSecondaryMediaPlayer == null) {
                mState = PlaybackState.WAITING; // @startPlayback() will change this
                createTaskForNextTrack();

            } else { //if we're not on a range-time shenanigans

                //were using only 2 mediaplayers, and we'll switch them as necessary in this method
                mState = PlaybackState.PLAYING;
                // The secondary player was already started by its timer, so it becomes the
                // primary. The finished player becomes the secondary and is prepared with the next
                // track.
                MediaPlayer aux = mMediaPlayer;
                mMediaPlayer = mSecondaryMediaPlayer;
                mSecondaryMediaPlayer = aux;

                mMediaPlayer.setOnCompletionListener(this);     //new Primary Media Player!
                setupSecondaryMediaPlayer();                    //set up the old (and now should be faded-out to nothing) Media Player to be reused for the next song
                if (mSecondaryMediaPlayer != null)
                    mSecondaryMediaPlayer.setOnCompletionListener(null); //disable notifications for this one

            }

            return;
        }

        mState = PlaybackState.STOPPED;

        if (mCallback != null)
            mCallback.onPlaybackStop();

        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * PLAYING pauses the player and cancels the loop and secondary timers. WAITING cancels the
     * pending next-track timer instead. An empty background only changes the state.
     */
    public synchronized void pausePlayback(){
        if(mState == PlaybackState.ERROR)
            return;

        if(mState == PlaybackState.PLAYING || mState == PlaybackState.WAITING || mState == PlaybackState.DEBUG){
            if(!mEmptyBackground){
                if(mState == PlaybackState.PLAYING) {
                    if (mMediaPlayer == null) //safe check
                        System.out.println("UEEEEEEEEEPA!");
                    mMediaPlayer.pause();
                    // The next track may already have started its overlap or fade.
                    if (mSecondaryMediaPlayer != null && mSecondaryMediaPlayer.isPlaying())
                        mSecondaryMediaPlayer.pause();
                    mPausedWhileHadTaskScheduled = false;
                    safellyStopNonEnqueueTimers();

                }else {
                    // A cancelled java.util.Timer cannot schedule again, which is why
                    // createTaskForNextTrack always makes a new one.
                    mEnqueueTimer.cancel();
                    mEnqueueNextTrackTask = null;
                    mEnqueueTimer.purge();
                    mEnqueueTimer = null;

                    // On resume a new random delay is drawn. The time left before the pause is not
                    // kept.
                    mPausedWhileHadTaskScheduled = true;
                }
            }
            mState = PlaybackState.PAUSED;
            if (mCallback != null)
                mCallback.onPlaybackPause();
            return;


        }
        if (mCallback != null)
            mCallback.onPlaybackError(PlaybackStateCallback.ERROR_WRONG_STATE);
        throw new RuntimeException("Cannot call pausePlayback() from a state other than PLAY or WAITING! Current state is: " + mState);
    }

    /**
     * Valid from any state except STOPPED, and throws when called there. Both players are
     * released, so the next start creates new ones.
     */
    public synchronized void stopPlayback(){
        if(mState == PlaybackState.ERROR)
            return;

        if(mState != PlaybackState.STOPPED) {
            if (!mEmptyBackground) { //ignore cases where the Background is empty

                if (mState == PlaybackState.WAITING) {
                    mEnqueueTimer.cancel();
                    mEnqueueTimer = null;
                    mEnqueueNextTrackTask = null;
                } else { //PLAY or PAUSE state
                    mMediaPlayer.stop();
                }
                safellyStopNonEnqueueTimers();

                mMediaPlayer.release();
                mMediaPlayer = null;
                // The next track's player goes too, whether or not its overlap had begun.
                if (mSecondaryMediaPlayer != null) {
                    mSecondaryMediaPlayer.release();
                    mSecondaryMediaPlayer = null;
                }
            }
            mState = PlaybackState.STOPPED;
            if (mCallback != null)
                mCallback.onPlaybackStop();
            return;
        }

        if (mCallback != null)
            mCallback.onPlaybackError(PlaybackStateCallback.ERROR_WRONG_STATE);
        throw new RuntimeException("Cannot call stopPlayback() from the STOP state");

    }

    public synchronized void resumePlayback(){
        if(mState == PlaybackState.ERROR)
            return;

        if(mState == PlaybackState.PAUSED){
            if(mEmptyBackground){
                mState = PlaybackState.PLAYING; //faking things...
                return;
            }

            // When paused during a delay, resuming schedules a new wait and stays WAITING, but
            // still reports onPlaybackPlay.
            if(mPausedWhileHadTaskScheduled) {
                createTaskForNextTrack();
                if (mCallback != null)
                    mCallback.onPlaybackPlay(); //also faking things!

            }else{
                mMediaPlayer.start();

                if(mSimpleLoop) {
                    mSimpleLoopTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (mMediaPlayer != null)
                                mMediaPlayer.seekTo(0);
                        }
                    };

                    mSimpleLoopTimer = new Timer();
                    // The first seek waits only for the rest of the current pass, and is at least
                    // 50 ms. For example, duration 30000 at position 10000 gives 29900 - 10000 =
                    // 19900 ms, then repeats every 29900 ms.
                    long waitingTime = mMediaPlayer.getDuration() - TIME_BEFORE_RESET_SINGLE_LOOP;
                    long delay = Math.max(50, waitingTime - mMediaPlayer.getCurrentPosition()); //safety
                    mSimpleLoopTimer.schedule(mSimpleLoopTimerTask, delay, waitingTime);


                }else if(mLoopable && mDelayRangeEnd == 0) {
                    //we'll regenerate the next music, but ignore this if we're on delayRange mode
                    setupSecondaryMediaPlayer();
                }

                mState = PlaybackState.PLAYING;
                if (mCallback != null)
                    mCallback.onPlaybackPlay();
            }
            return;
        }

        if (mCallback != null)
            mCallback.onPlaybackError(PlaybackStateCallback.ERROR_WRONG_STATE);
        throw new RuntimeException("Cannot call resumePlayback() from a state other than PLAY or PAUSE! Current state is: " + mState);
    }

    @Override
    public String toString(){
        return "[name: " + mListName + "][state: " + mState + "], [# files list: " + mList.size() + "], [background: " + (mBackground ? "true, [empty back" + (mEmptyBackground ? "true": "false")      + "]" : "false") + "], [loopable: " + (mLoopable ? "true" : "false") + "]";
    }

}
