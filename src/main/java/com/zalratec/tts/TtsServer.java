/*
 * Turns text into speech. The native engine synthesizes text on a worker thread and hands PCM
 * chunks back through a static callback, which this service writes into an AudioTrack. Binding
 * calls getService, which installs the internal callback into the static field that TtsJni reads.
 * speak stores the text in the single TtsJob and wakes TtsThread, which calls JniSpeak and then
 * reports completion through a main-looper handler. Control methods first query engine status,
 * which creates the engine lazily and returns PLAY_STATUS_ERROR if creation fails.
 */
package com.zalratec.tts;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.zalratec.ReaderApplication;
import com.zalratec.control.PluginManager;

import unnamed.StringUtils;
import unnamed.LogUtil;

/**
 * 文字转语音service类
 */
public class TtsServer extends Service {
    private static final String LOG_TAG = "TtsServer";

    /**
     * 16000 Hz mono 16-bit PCM is 32000 bytes per second, so the 8000-byte AudioTrack buffer holds
     * about a quarter second of audio.
     */
    private static final int sSampleRate = 8000 * 2;
    private static final int sBuffSize = 8000;
    /**
     * These map a 0 to 100 speed onto the signed 16-bit range; see setSpeed.
     */
    private static final int sSpeedRange = 65535;
    private static final int sSpeedOffest = -32768;
    private static final int sStreamType = AudioManager.STREAM_MUSIC;

    /**
     * Static because TtsJni's native callbacks are static. It is set when a client calls
     * getService and cleared by release.
     */
    protected static TtsCallback sCallback;
    private AudioTrack mAudio = null;
    private TtsJob mCurJob = null;
    private TtsCallback mInternalCallback = null;
    private int mLastErrCode = 0;
    private TtsNotifyCallback mNotifyCallback = null;
    /**
     * Id of the job the worker thread last handed to the engine. Progress callbacks for any other
     * job are dropped.
     */
    private int mSpeakRunningJobId = 0;
    private TtsThread mThread = null;
    private Handler mHanlder;

    public TtsServer() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new TtsServiceBinder();
    }

    @Override
    public void onCreate() {
        mThread = new TtsThread();
        mInternalCallback = new TtsServerCallback();
        mCurJob = new TtsJob();
        // Posting to the main looper makes client notifications run on the UI thread instead of
        // the worker thread or the native callback thread.
        mHanlder = new Handler(ReaderApplication.getAppContext().getMainLooper());
        mThread.start();
        LogUtil.debug(LOG_TAG, "creat audio track   ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The thread may be waiting, so requestStop also wakes it to see the stop flag.
        mThread.requestStop();
        TtsJni.JniDestory();
        LogUtil.debug(LOG_TAG, "destroy   ");
    }

    /**
     * 设置语音速度
     *
     * @param speed 语速 [0-100]
     * @return boolean
     */
    public synchronized boolean setSpeed(int speed) {
        if (getStatus() != TtsJni.PLAY_STATUS_ERROR) {
            boolean ret = false;
            // Speed 0 gives -32768. Speed 50 gives 3276750 / 100 = 32767, minus 32768, which is
            // -1. Speed 100 gives 32767. Results outside that range are clamped to the short range
            // below.
            int value = speed * sSpeedRange / 100 + sSpeedOffest;
            // 限制在 short 范围内
            if (value > Short.MAX_VALUE) {
                value = Short.MAX_VALUE;
            } else if (value < Short.MIN_VALUE) {
                value = Short.MIN_VALUE;
            }
            ret = TtsJni.JniSetDefSpeed(value) == 0;
            return ret;
        }
        return false;
    }

    /**
     * 设置语音人
     *
     * @param role 1 女生 other 男生
     * @see com.zalratec.tts.TtsJni#ROLE_XIAOFENG
     */
    public synchronized boolean changeRole(int role) {
        if (getStatus() != TtsJni.PLAY_STATUS_ERROR) {
            boolean ret = false;
            // Only role 1 selects ROLE_XIAOFENG; every other value selects ROLE_XIAOYAN.
            ret = TtsJni.JniSetDefRole(role == 1 ?
                    TtsJni.ROLE_XIAOFENG :
                    TtsJni.ROLE_XIAOYAN) == 0;
            return ret;
        }
        return false;
    }

    /**
     * 设置音量
     *
     * @param volume 音量
     */
    public synchronized boolean setVolume(int volume) {
        if (getStatus() != TtsJni.PLAY_STATUS_ERROR) {
            boolean ret = false;
            ret = TtsJni.JniSetDefVolume(volume) == 0;
            return ret;
        }
        return false;
    }

    /**
     * 语音合成
     *
     * @param jobId 任务ID
     */
    public synchronized boolean speak(int jobId, String text) {
        // A new job is accepted only when the engine is stopped or finished and no job is marked
        // running. Otherwise the call returns false and the text is not kept.
        int ret = getStatus();
        if (ret != TtsJni.PLAY_STATUS_ERROR
                && (ret == TtsJni.PLAY_STATUS_STOP || ret == TtsJni.PLAY_STATUS_FINISH)) {
            if (!mCurJob.isRunning()) {
                // setText resets offset and progress; start marks the job running and wakes the
                // worker thread.
                mCurJob.setText(jobId, text);
                mCurJob.start();
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 停止语音
     */
    public synchronized void stop() {
        if (mCurJob != null && mCurJob.isRunning()) {
            // finish(0) clears the running flag whatever the job id, so the write loop in play
            // exits after its current chunk.
            mCurJob.finish(0);
            if (null != mNotifyCallback) {
                mNotifyCallback.onFinish(mCurJob.getJobId());
            }
        }

        if (getStatus() == TtsJni.PLAY_STATUS_SPEAK) {
            TtsJni.JniStop();
        }

        if (null != mAudio && mAudio.getState() == AudioTrack.STATE_INITIALIZED) {
            // flush after pause discards audio already queued, so a later start does not play the
            // rest of the stopped text.
            mAudio.pause();
            mAudio.flush();
        }
    }

    /**
     * 暂停语音
     */
    public synchronized void pause() {
        if (null != mAudio && mAudio.getState() == AudioTrack.STATE_INITIALIZED) {
            // Only the AudioTrack is paused, not the engine. play leaves a paused track paused, so
            // output stays held until start is called.
            mAudio.pause();
        }
    }

    /**
     * 暂停后重新开始
     *
     * @return boolean
     */
    public synchronized boolean start() {
        if (null == mAudio) {
            // The track is created lazily on the first start. Before that, play rejects every
            // chunk because mAudio is null.
            mAudio = new AudioTrack(sStreamType,
                    sSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, sBuffSize, AudioTrack.MODE_STREAM);
        }
        if (null != mAudio && mAudio.getState() == AudioTrack.STATE_INITIALIZED) {
            mAudio.play();
        }
        if (mCurJob != null && mCurJob.isRunning()) {
            // Calling start again on a running job wakes the worker thread once more, and getText
            // then continues from the accumulated offset.
            mCurJob.start();
        }
        return true;
    }

    /**
     * 释放资源
     */
    public synchronized void release() {
        stop();
        if (null != mAudio) {
            mAudio.release();
            mAudio = null;
        }
        // Clearing the static callback stops native output from reaching this instance until
        // getService is called again.
        sCallback = null;
    }

    /**
     * 设置音频合成回调
     *
     * @param callback 回调接口
     */
    public void setCallback(TtsNotifyCallback callback) {
        mNotifyCallback = callback;
    }

    /**
     * 返回当前语音合成状态
     *
     * @return int
     * @see {@link com.zalratec.tts.TtsJni#PLAY_STATUS_ERROR}
     */
    private int getStatus() {
        // Every control method goes through this check, so the engine is created on first use. A
        // failed create returns PLAY_STATUS_ERROR and leaves the error code in mLastErrCode.
        if (initTts()) {
            return TtsJni.JniIsPlaying();
        }
        return TtsJni.PLAY_STATUS_ERROR;
    }

    /**
     * 初始化TTS
     */
    private boolean initTts() {
        if (!TtsJni.JniIsCreated()) {
            mLastErrCode = TtsJni.JniCreate(PluginManager.getInstance().getFilePath(5001));
            if (0 != mLastErrCode) {
                return false;
            }
        }
        return true;
    }

    /**
     * 播放合成的音频
     *
     * @param data   音频数据
     */
    private boolean play(byte[] data, int offset, int length) {
        if (null == mAudio || mAudio.getState() != AudioTrack.STATE_INITIALIZED) {
            LogUtil.error(LOG_TAG, "mAudio STATE_INITIALIZED");
            return false;
        }

        // Rejects a range that does not fit in data, for example offset 0 and length 9000 with an
        // 8000-byte array.
        if (offset < 0 || length <= 0 || null == data || data.length < offset + length) {
            return false;
        }
        int hasWrite = 0;
        while (true) {
            int ws = 0;
            try {
                // write may accept fewer bytes than asked, so the loop advances hasWrite and
                // retries with the rest. For example, length 8000 with a first write of 5000
                // continues from offset + 5000 for the remaining 3000 bytes.
                ws = mAudio.write(data, offset + hasWrite, length - hasWrite);
                // 暂停状态下不自动恢复播放
                if (mAudio.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) {
                    mAudio.play();
                }
                // A negative result is an AudioTrack error code and ends the loop. Zero means
                // there was no room, so the thread waits up to 100 ms before trying again.
                if (ws < 0) {
                    break;
                } else if (ws == 0) {
                    synchronized (this) {
                        try {
                            this.wait(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.error(LOG_TAG, e.toString());
                break;
            }
            hasWrite += ws;
            if (hasWrite >= length) {
                break;
            }
            // A job stopped through stop ends the loop early, so the rest of its audio is not
            // written.
            if (!mCurJob.isRunning()) {
                break;
            }
        }
        return true;
    }

    /**
     * Called on the worker thread after JniSpeak returns. Only a matching running job is finished
     * and reported, so a job already ended by stop, which reports on its own, is not reported
     * twice.
     */
    private synchronized void onFinish(int jobId) {
        if (mCurJob != null && mCurJob.isRunning() && mCurJob.getJobId() == jobId) {
            mCurJob.finish(jobId);
            if (null != mHanlder && null != mNotifyCallback) {
                mHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mNotifyCallback) {
                            mNotifyCallback.onFinish(jobId);
                        }
                    }
                });
            }
        }
    }

    /**
     * 音频合成回调
     */
    public interface TtsNotifyCallback {
        void onProgress(int jobId, int progress);

        void onFinish(int jobId);
    }

    /**
     * Reached from TtsJni's static methods and implemented by TtsServerCallback. play uses the
     * first argument as the number of valid bytes in data.
     */
    public interface TtsCallback {
        boolean onDataOutput(int length, byte[] data);

        void onProgress(int progress);
    }

    class TtsServerCallback implements TtsCallback {

        @Override
        public boolean onDataOutput(int length, byte[] data) {
            return play(data, 0, length);
        }

        @Override
        public void onProgress(int progress) {
            // Progress is applied only when the current job is the one the worker handed to the
            // engine, so late callbacks do not update a replaced job.
            if (mCurJob == null || mCurJob.getJobId() != mSpeakRunningJobId) {
                return;
            }
            mCurJob.setProgress(progress);
            // The reported value includes the offset carried over from earlier resumes; for
            // example, offset 40 plus engine progress 10 reports 50.
            final int curProgress = mCurJob.getProgress();
            if (null != mHanlder && null != mNotifyCallback) {
                mHanlder.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != mNotifyCallback) {
                            mNotifyCallback.onProgress(mSpeakRunningJobId, curProgress);
                        }
                    }
                });
            }
        }

    }

    /**
     * Holds the state of the single speech job. Every method locks the job, and the worker thread
     * also locks it while reading the id and the text, so both come from the same setText.
     */
    class TtsJob {
        private String mBuf;
        private volatile boolean mIsStart = false;
        private int mJobId = 0;
        private int mOffset = 0;
        private int mProgress = 0;

        public TtsJob() {
        }

        public synchronized boolean isRunning() {
            return mIsStart;
        }

        public synchronized void finish(int jobId) {
            // Id 0 finishes whatever job is current; stop relies on this.
            if (jobId == mJobId || 0 == jobId) {
                mIsStart = false;
            }
        }

        public synchronized void setProgress(int curProgress) {
            mProgress = curProgress;
        }

        public synchronized int getProgress() {
            return mOffset + mProgress;
        }

        public synchronized String getText() {
            // The progress reported since the last call is folded into the offset and reset, so
            // each call resumes after the text the engine has already reported.
            mOffset += mProgress;
            mProgress = 0;
            // Resuming continues from the saved progress (bytes of UTF-16 text); dividing by 2 converts
            // it to a character index, e.g. progress 40 with offset 0 resumes at character 20.
            return mBuf.substring(mOffset / 2);
        }

        public synchronized int getJobId() {
            return mJobId;
        }

        public synchronized void setText(int jobId, String buf) {
            mProgress = 0;
            mOffset = 0;
            mJobId = jobId;
            mBuf = new String(buf);
        }

        public synchronized void start() {
            // The flag is set before the thread's lock is taken, so the worker either sees it in
            // its check or is already waiting when notify arrives.
            mIsStart = true;
            if (mThread != null) {
                synchronized (mThread) {
                    mThread.notify();
                }
            }
        }
    }

    class TtsThread extends Thread {
        private volatile boolean mIsStop = false;

        /**
         * The flag is set and notify sent under the thread's lock, so a waiting run loop wakes and
         * then breaks on mIsStop.
         */
        public void requestStop() {
            synchronized (this) {
                mIsStop = true;
                this.notify();
            }
        }

        @Override
        public void run() {
            while (true) {
                LogUtil.debug(LOG_TAG, "server is running");
                String s = null;
                if (null != mCurJob && mCurJob.isRunning()) {
                    synchronized (mCurJob) {
                        // The id and the text are read under the job's lock, so a concurrent
                        // setText cannot pair one job's id with another job's text.
                        mSpeakRunningJobId = mCurJob.getJobId();
                        s = mCurJob.getText();
                    }

                    if (!StringUtils.isBlank(s)) {
                        // This call is treated as blocking: onFinish follows as soon as it
                        // returns, while audio and progress arrive meanwhile through
                        // TtsServerCallback.
                        int ret = TtsJni.JniSpeak(s);
                        LogUtil.debug(LOG_TAG, "speak finish:" + ret);
                        onFinish(mSpeakRunningJobId);
                    }
                } else {
                    synchronized (this) {
                        try {
                            // Sleeps until TtsJob.start or requestStop notifies; both flags are
                            // rechecked under the lock first.
                            if (!mCurJob.mIsStart && !mIsStop) {
                                this.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Checked after every pass, so a stop request ends the loop only after any current
                // JniSpeak call has returned.
                if (mIsStop) {
                    break;
                }
            }
        }
    }

    public class TtsServiceBinder extends Binder {
        public TtsServer getService() {
            // Binding installs the internal callback into the static field, so native output
            // reaches this instance's AudioTrack.
            sCallback = mInternalCallback;
            return TtsServer.this;
        }
    }
}
