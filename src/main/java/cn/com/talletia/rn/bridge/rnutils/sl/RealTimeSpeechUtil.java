/*
 * Runs a two-way real-time audio session alongside an IJK player. One thread pulls audio from the
 * player and plays it through an AudioTrack, and another records the microphone and sends it. An
 * optional third thread encodes the recorded PCM to ADTS-framed AAC before sending. startPlayAudio
 * must run before startSendAudio, because it stores the context, player controller and sample rate
 * that the send and encode paths read. Volatile flags link the public start and stop calls to the
 * worker loops: stopping only clears a flag, each thread releases its own audio objects when its
 * loop ends, and every loop also ends once the player stops playing.
 */
package cn.com.talletia.rn.bridge.rnutils.sl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import cn.com.talletia.rn.bridge.rnmodel.sl.IOTCameraIJKModule;
import cn.com.talletia.rn.bridge.rnutils.sl.video.VideoPlayParam;

import com.facebook.react.bridge.Callback;
import com.tencent.mars.xlog.Log;
import com.talletia.homegatewaycamera.ijk.widget.media.IjkPlayerController;
import com.welvitor.homecare.utils.BytesTransUtil;
import com.welvitor.homecare.utils.SoundReceiver;
import com.welvitor.homecare.utils.SoundUtils;

import ijk.media.player.IjkMediaPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.videolan.libijk.VoiceTalkController;

public class RealTimeSpeechUtil {
    private static final String TAG = "RealTimeSpeechUtil";
    private static final String EVENT_GET_SOUND_DECIBEL = "getSoundDecibel";
    private static final int SAMPLE_RATE_16K = 16000;
    private static final int SAMPLE_RATE_8K = 8000;
    private static final int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_BIT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Set to 16-bit PCM in preparePlayAudio and used for both the track and the recorder.
     */
    private int audioEncoding;          //音频编码
    /**
     * Read from the player in preparePlayAudio, falling back to 8000 Hz; the track, the recorder,
     * the AAC encoder and the ADTS header all use this one value.
     */
    private int audioSample;                //音频采样率

    private AudioRecord audioRecord;      //录音对象
    private AudioTrack audioTrack;          //播放对象
    private IjkMediaPlayer ijkMediaPlayer;

    /**
     * Cleared by stopPlayAudio; the play thread checks it once per pass, so playback ends after
     * the current buffer.
     */
    private volatile boolean audioIsPlaying;      //音频播放线程控制标志位
    private volatile boolean audioIsSending;          //音频发送线程控制标志位
    /**
     * Set false by startPlayAudio and true by stopPlayAudio; while true, the play loop writes
     * nothing to the track and sets the player volume to zero.
     */
    private volatile boolean isMute;                //整个对声的静音与取消静音
    //喇叭声音增强增益
    private LoudnessEnhancer enhancer;
    //是否开启本地采集的声音增强
    private volatile boolean boostAudio;
    //回音消除对象
    private AcousticEchoCanceler echoCanceler;

    //降噪对象
    private NoiseSuppressor noiseSuppressor;

    //自动增益控制
    private AutomaticGainControl automaticGainControl;

    private AudioManager audioManager;

    private Context context;
    /**
     * When null or empty, PCM goes out through the player controller; otherwise it goes through
     * VoiceTalkController. The send thread clears it when it ends.
     */
    private volatile String audioSendUrl;
    /**
     * When true, recorded PCM goes into the queue for the encoder thread instead of straight out;
     * the encoder loop runs only while it stays true, so clearing it stops that thread.
     */
    private volatile boolean needSendAACAudio;
    /**
     * Hands buffers from the send thread (producer) to the encoder thread (consumer); it is
     * created on the first AAC session, reused afterwards, and emptied by the encoder thread when
     * it ends.
     */
    private LinkedBlockingQueue<byte[]> pcmAudioQueue;
    private VideoPlayParam videoPlayParam;

    private MediaCodec aacMediaCodec;

    private IjkPlayerController ijkPlayerController;

    /**
     * Kept so the start methods can tell whether a worker is still alive and avoid starting a
     * second one.
     */
    private volatile Thread playAudioThread;

    private volatile Thread sendAudioThread;

    private volatile Thread encodeAudioThread;

    public RealTimeSpeechUtil() {
        // The shared VideoPlayParam instance decides through isLiveVideo the audio mode, usage and
        // stream types chosen below.
        videoPlayParam = VideoPlayParam.getInstance();
    }

    /**
     * @Description: 实时播放音频的线程
     * @Param:
     * @Return:
     */
    public final Runnable playAudioRunnable = () -> {

        Log.d(TAG, "playAudioRunnable: thread start");

        // createAudioTrack returns the minimum buffer size even when it fails, so success is
        // judged by the audioTrack field, not the size.
        int bufferSize = createAudioTrack();
        if (audioTrack == null) {
            Log.e(TAG, "playAudioRunnable: audioTrack is null, so return");
            return;
        }

        Log.d(TAG, "playAudioRunnable: bufferSize = " + bufferSize);
        byte[] byteBuffer = new byte[bufferSize];

        // Remembered so the loop can notice a change of headset state on Android 12 and later.
        int hasHeadsetStatus = SoundReceiver.getInstance().hasHeadsetStatus(context);
        audioTrack.play();

        // OpRealTime(1, ...) here is paired with OpRealTime(0, ...) after the loop, again only
        // while the player is still playing.
        if (playerIsValid()) {
            ijkMediaPlayer.OpRealTime(1, audioSample);
            ijkMediaPlayer.SetRealTimeTalkFlag(0);
        }
        // Runs until stopPlayAudio clears the flag or the player stops; each pass asks the player
        // for bufferSize bytes into byteBuffer and writes them to the track.
        while (audioIsPlaying
                && playerIsValid()
        ) {
            ijkMediaPlayer.GetEfData(bufferSize, byteBuffer);

            try {
                // Muted passes still pull data from the player but drop it, so the player keeps
                // advancing while nothing is heard.
                if (!isMute) {
                    audioTrack.write(byteBuffer, 0, bufferSize);
                } else {
                    ijkMediaPlayer.setVolume(0, 0);
                }
            } catch (Exception e) {
                // A failed write stops the track and leaves the loop; the cleanup below still runs
                // and releases the track.
                e.printStackTrace();
                audioTrack.pause();
                audioTrack.stop();
                break;
            }
            //Android12以上, 如果插拔耳机, 需要同步当前耳机
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On a change, the new status is stored and output is rerouted to a wired headset,
                // a Bluetooth headset, or the speaker otherwise, the same choice made in
                // startPlayAudio and onHeadSetListener.
                if (hasHeadsetStatus != SoundReceiver.getInstance().hasHeadsetStatus(context)) {
                    hasHeadsetStatus = SoundReceiver.getInstance().hasHeadsetStatus(context);
                    if (hasHeadsetStatus == SoundReceiver.HEADSET_STATUS_WIRED) {
                        SoundUtils.myChangeToHeadset(context, audioManager, true, videoPlayParam.isLiveVideo());
                    } else if (hasHeadsetStatus == SoundReceiver.HEADSET_STATUS_BLUETOOTH) {
                        SoundUtils.myChangeToHeadset(context, audioManager, false, videoPlayParam.isLiveVideo());
                    } else {
                        SoundUtils.myChangeToSpeaker(audioManager, videoPlayParam.isLiveVideo());
                    }
                }
            }

        }

        if (playerIsValid()) {
            ijkMediaPlayer.OpRealTime(0, audioSample);
        }

        // The enhancer is bound to the track's session, so it is released before the track.
        if (enhancer != null) {
            enhancer.setEnabled(false);
            enhancer.release();
            enhancer = null;
        }

        if (audioTrack != null) {
            audioTrack.pause();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
            // Below Android 12 the headset broadcast listener was registered in preparePlayAudio;
            // it is removed here and the audio routing restored together with the track.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                soundDispose();
            }
            Log.d(TAG, "playAudioRunnable: mAudioTrack release");
        }

        Log.d(TAG, "playAudioRunnable: thread end");
    };

    /**
     * @Description: 录制音频发送的线程
     * @Param:
     * @Return:
     */
    public final Runnable sendAudioRunnable = () -> {

        Log.d(TAG, "sendAudioRunnable: thread start");

        // As with the track, a failed create still returns a size, so success is judged by the
        // audioRecord field.
        int bufferSize = createAudioRecord();
        if (audioRecord == null) {
            Log.e(TAG, "sendAudioRunnable: audioRecord is null, so return");
            // Nothing will feed the encoder thread, so it ends too.
            needSendAACAudio = false;
            return;
        }

        Log.d(TAG, "sendAudioRunnable: bufferSize = " + bufferSize);
        byte[] byteBuffer = new byte[bufferSize];

        // Starts recording only if the recorder is not already recording.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.startRecording();
        }

        // ReverseAudioPlay is paired with ReverseAudioStop after the loop, which runs whenever
        // audioSendUrl is still set.
        if (!TextUtils.isEmpty(audioSendUrl)
                && playerIsValid()) {
            VoiceTalkController.getInstance().ReverseAudioPlay(audioSendUrl);
        }
        int audioRecordReadResult;
        // Runs until stopSendAudio clears audioIsSending or the player stops; a read returning
        // zero or a negative error code skips the pass.
        while (audioIsSending
                && playerIsValid()
        ) {
            audioRecordReadResult = audioRecord.read(byteBuffer, 0, bufferSize);
            Log.d(TAG, "sendAudioRunnable: audioRecordReadResult = " + audioRecordReadResult);
            if (audioRecordReadResult <= 0) {
                continue;
            }

            // Each 16-bit sample is multiplied by 1.35, so 1000 becomes 1350, clipped to the 16-bit
            // range, and the cast back to short truncates toward zero.
            if (boostAudio) {
                //将ByteArray转为ShortArray,主要是为了实现放大， 否则的话咱们放大的时候有可能会超越byte 的范围
                byte[] localByte = new byte[2];
                // Steps two bytes per 16-bit sample; the break guards an odd buffer size so i + 1
                // never runs past the end.
                for (int i = 0; i < bufferSize; i += 2) {
                    if ((i + 1) >= bufferSize) break;
                    localByte[0] = byteBuffer[i];
                    localByte[1] = byteBuffer[i + 1];
                    short s = BytesTransUtil.getInstance().getShort(localByte);
                    s = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, 1.35f * s));
                    // The byte order of the write-back depends on testCPU(): when it returns true
                    // the high byte goes first, otherwise the low byte does.
                    if (BytesTransUtil.getInstance().testCPU()) {
                        byteBuffer[i + 1] = (byte) (s & 0xFF);
                        byteBuffer[i] = (byte) ((s >> 8) & 0xFF);
                    } else {
                        byteBuffer[i] = (byte) (s & 0xFF);
                        byteBuffer[i + 1] = (byte) ((s >> 8) & 0xFF);
                    }
                }

            }

            if (bufferSize != 0) {
                Log.d(TAG, "sendAudioRunnable: needSendBuffer.length = " + bufferSize);
                // Routing: AAC mode queues the PCM for the encoder. Otherwise, an empty
                // audioSendUrl sends raw PCM through the player controller, and a set one sends
                // through VoiceTalkController, which is also given a PCM file path under the
                // external cache directory.
                if (needSendAACAudio) {
                    // A copy, as the next read refills byteBuffer while the encoder may lag.
                    pcmAudioQueue.offer(byteBuffer.clone());
                } else if (TextUtils.isEmpty(audioSendUrl)) {
                    ijkPlayerController.sendRealTimeTalkRtp(byteBuffer, 0);
                } else {
                    VoiceTalkController.getInstance().RealTimeTalkRtp(
                            byteBuffer,
                            bufferSize,
                            0,
                            context.getExternalCacheDir() + "/audio/record.pcm");
                }

                // The decibel level of every buffer is pushed to JavaScript as the getSoundDecibel
                // event, whichever route was taken.
                double decibel = getSoundDecibel(byteBuffer);
                Log.d(TAG, "sendAudioRunnable: decibel = " + decibel);
                IOTCameraIJKModule.sendEventToJs(EVENT_GET_SOUND_DECIBEL, decibel);
            }

        }

        // Ends the reverse audio started before the loop and clears the URL.
        if (!TextUtils.isEmpty(audioSendUrl)) {
            VoiceTalkController.getInstance().ReverseAudioStop();
            audioSendUrl = null;
        }

        // Stops the encoder loop; that thread then empties the queue and releases the codec
        // itself.
        needSendAACAudio = false;

        if (audioRecord != null) {
            // A recorder that never initialized was already released in createAudioRecord, so only
            // an initialized one is stopped and released here.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.stop();
                audioRecord.release();
            }
            audioRecord = null;

            Log.d(TAG, "sendAudioRunnable: audioRecord release");
        }

        // The three effects were attached to the recorder's session in createAudioRecord; each may
        // be null when the device lacks it or its creation failed.
        if (echoCanceler != null) {
            echoCanceler.setEnabled(false);
            echoCanceler.release();
            echoCanceler = null;
            Log.d(TAG, "sendAudioRunnable: echoCanceler release");
        }

        if (noiseSuppressor != null) {
            noiseSuppressor.setEnabled(false);
            noiseSuppressor.release();
            noiseSuppressor = null;
            Log.d(TAG, "sendAudioRunnable: noiseSuppressor release");
        }

        if (automaticGainControl != null) {
            automaticGainControl.setEnabled(false);
            automaticGainControl.release();
            automaticGainControl = null;
            Log.d(TAG, "sendAudioRunnable: automaticGainControl release");
        }

        Log.d(TAG, "sendAudioRunnable: thread finish");
    };

    public final Runnable encodeAudioRunnable = () -> {

        Log.d(TAG, "encodeAudioRunnable: thread start");

        // When the encoder cannot be created, the field stays null and the thread ends without
        // reading the queue.
        createAACMediaCodec();

        if (aacMediaCodec == null) {
            Log.e(TAG, "encodeAudioRunnable: aacMediaCodec is null, so return");
            return;
        }

        ByteBuffer[] encodeInputByteBuffer = aacMediaCodec.getInputBuffers();
        ByteBuffer[] encodeOutputByteBuffer = aacMediaCodec.getOutputBuffers();
        MediaCodec.BufferInfo encodeBufferInfo = new MediaCodec.BufferInfo();
        byte[] audioBuffer;

        int encodeInputBufferIndex;
        int encodeOutputBufferIndex;

        // poll returns at once, with null when the queue is empty, so the loop keeps checking
        // until a buffer arrives or needSendAACAudio turns false.
        while (needSendAACAudio) {

            audioBuffer = pcmAudioQueue.poll();
            if (audioBuffer == null) {
                continue;
            }

            Log.d(TAG, "encodeAudioRunnable: audioBuffer.length = " + audioBuffer.length);

            // A timeout of -1 waits until the encoder frees an input buffer, so each PCM buffer is
            // fed before output is drained.
            encodeInputBufferIndex = aacMediaCodec.dequeueInputBuffer(-1);
            if (encodeInputBufferIndex >= 0) {
                ByteBuffer encodeInputBuffer = encodeInputByteBuffer[encodeInputBufferIndex];
                encodeInputBuffer.clear();
                encodeInputBuffer.put(audioBuffer);
                // The buffer is queued from offset 0 with the PCM length, and every buffer carries
                // a presentation time of 0.
                encodeInputBuffer.limit(audioBuffer.length);
                aacMediaCodec.queueInputBuffer(encodeInputBufferIndex, 0, audioBuffer.length, 0, 0);
            }

            // A timeout of 0 drains only the output that is ready now; a negative index (no output
            // yet, or a format or buffer change) ends the inner loop until the next PCM buffer.
            encodeOutputBufferIndex = aacMediaCodec.dequeueOutputBuffer(encodeBufferInfo, 0);
            while (encodeOutputBufferIndex >= 0) {
                Log.d(TAG, "encodeAudioRunnable: encodeBufferInfo.size = " + encodeBufferInfo.size);
                ByteBuffer encodeOutputBuffer = encodeOutputByteBuffer[encodeOutputBufferIndex];
                //设置ByteBuffer的position
                encodeOutputBuffer.position(encodeBufferInfo.offset);
                encodeOutputBuffer.limit(encodeBufferInfo.offset + encodeBufferInfo.size);

                // Seven bytes are reserved at the front for the ADTS header and the encoded frame
                // is copied after them; a 100-byte frame gives a 107-byte packet.
                byte[] aacAudioBuffer = new byte[encodeBufferInfo.size + 7];
                addADTSToBuffer(aacAudioBuffer, encodeBufferInfo.size + 7);
                //将编码得到的AAC数据 取出到字节数组中
                encodeOutputBuffer.get(aacAudioBuffer, 7, encodeBufferInfo.size);
                // The position is reset to the frame's offset before the buffer goes back to the
                // codec.
                encodeOutputBuffer.position(encodeBufferInfo.offset);
                // Only packets carrying more than 7 payload bytes after the header are sent; for
                // example, a 7-byte frame (packet length 14) is dropped.
                if (aacAudioBuffer.length > 14) {
                    Log.d(TAG, "encodeAudioRunnable: aacAudioBuffer.length = " + aacAudioBuffer.length);
                    ijkPlayerController.sendRealTimeTalkRtp(aacAudioBuffer, 0);
                }
                // Each output buffer is returned to the codec whether or not its frame was sent.
                aacMediaCodec.releaseOutputBuffer(encodeOutputBufferIndex, false);
                encodeOutputBufferIndex = aacMediaCodec.dequeueOutputBuffer(encodeBufferInfo, 0);
            }
        }

        // Leftover PCM is discarded so the next AAC session starts with an empty queue.
        if (!pcmAudioQueue.isEmpty()) {
            pcmAudioQueue.clear();
        }

        if (aacMediaCodec != null) {
            aacMediaCodec.stop();
            aacMediaCodec.release();
            aacMediaCodec = null;
            Log.d(TAG, "encodeAudioRunnable: aacMediaCodec release");
        }

        Log.d(TAG, "encodeAudioRunnable: thread end");
    };

    /**
     * Writes the 7-byte ADTS header in front of each AAC frame, and packetLen must already include
     * those 7 bytes. The header is fixed to AAC LC and one channel; its sampling index is that of
     * the encoder's rate (8 for 16000 Hz, 11 for 8000 Hz).
     */
    private void addADTSToBuffer(byte[] packet, int packetLen) {
        int profile = 2; // AAC LC
        int samplingFreqIndex = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000, 7350).indexOf(audioSample);
        int chanCfg = 1; // 单声道
        // 0xFF then 0xF9 is the ADTS sync word with the MPEG-2 flag set and no CRC, which is why
        // the header is 7 bytes and not 9.
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        // The top two bits hold profile - 1; at 16000 Hz the index is 8, so this byte is (1 << 6)
        // | (8 << 2) | 0 = 0x60.
        packet[2] = (byte) (((profile - 1) << 6) | (samplingFreqIndex << 2) | (chanCfg >> 2));
        // The 13-bit frame length spans bytes 3 to 5. For packetLen 107, byte 3 is 0x40 (channel
        // bits only), byte 4 is (107 & 0x7FF) >> 3 = 13, and byte 5 is ((107 & 7) << 5) | 0x1F =
        // 0x7F.
        packet[3] = (byte) (((chanCfg & 3) << 6) | (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) | 0x1F);
        // The 0x1F before and this byte together set buffer fullness to all ones, and the last two
        // zero bits declare one raw data block per frame.
        packet[6] = (byte) 0xFC;
    }

    /**
     * Reads the bytes as little-endian 16-bit samples; an odd trailing byte is left out, since the
     * array holds length / 2 shorts.
     */
    private short[] byteArrayToShortArray(byte[] bytes) {
        short[] shorts = new short[bytes.length / 2];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().get(shorts);
        return shorts;
    }

    private void createAACMediaCodec() {
        Log.d(TAG, "createAACMediaCodec");
        try {
            // Mono AAC LC at the shared sample rate and a constant 32000 bit/s; input buffers are
            // requested at 3 * 1024 = 3072 bytes, and each queued PCM buffer is copied into one of
            // them whole.
            MediaFormat encodeMediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, audioSample, 1);
            encodeMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 32000);
            encodeMediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
            encodeMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            encodeMediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 3 * 1024);
            aacMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            aacMediaCodec.configure(encodeMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            aacMediaCodec.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @Description: 创建录音对象, 并设置回音消除、降噪、自动增益控制等处理
     * @Param:
     * @Return:
     */
    @SuppressLint("MissingPermission")
    private int createAudioRecord() {
        Log.d(TAG, "createAudioRecord");
        int bufferSize = 0;
        try {
            // This is the minimum buffer for mono 16-bit at audioSample; a negative value is an
            // AudioRecord error code, turned into an exception so the catch below skips creating
            // the recorder.
            bufferSize = AudioRecord.getMinBufferSize(audioSample, AUDIO_CHANNEL, audioEncoding);

            if (bufferSize < 0) {
                throw new IllegalStateException("initAudioRecord: bufferSize is invalid");
            }

            // The send thread allocates its read buffer from the same bufferSize returned here.
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    audioSample,
                    AUDIO_CHANNEL,
                    audioEncoding, bufferSize);

            Log.d(TAG, "createAudioRecord: sate = " + audioRecord.getState());

            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                throw new IllegalStateException("createAudioRecord: create audioRecord failed!");
            }

            // All three effects are bound to this session id, so they act on this recorder's input
            // only.
            int audioSessionId = audioRecord.getAudioSessionId();

            //回音消除
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(audioSessionId);
                if (null != echoCanceler) {
                    echoCanceler.setEnabled(true);
                    Log.d(TAG, "createAudioRecord: AcousticEchoCanceler enabled!");
                } else {
                    Log.d(TAG, "createAudioRecord: failed to create AcousticEchoCanceler!");
                }
            } else {
                Log.d(TAG, "createAudioRecord: AcousticEchoCanceler not available on this device!");
            }

            //降噪
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(audioSessionId);
                if (null != noiseSuppressor) {
                    noiseSuppressor.setEnabled(true);
                    Log.d(TAG, "createAudioRecord: NoiseSuppressor enabled!");
                } else {
                    Log.d(TAG, "createAudioRecord: Failed to create NoiseSuppressor!");
                }
            }

            //自动增益控制
            if (AutomaticGainControl.isAvailable()) {
                automaticGainControl = AutomaticGainControl.create(audioSessionId);
                if (null != automaticGainControl) {
                    automaticGainControl.setEnabled(true);
                    Log.d(TAG, "createAudioRecord: AutomaticGainControl enabled!");
                } else {
                    Log.d(TAG, "createAudioRecord: Failed to create AutomaticGainControl!");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns the computed size even when creation failed afterwards; callers test the
        // audioRecord field instead.
        return bufferSize;
    }

    /**
     * @Description: 创建音频播放器
     * @Param:
     * @Return:
     */
    private int createAudioTrack() {
        Log.d(TAG, "createAudioTrack");
        int bufferSize = 0;

        try {
            // On Android 8.0 and later, live video plays as voice-communication speech and
            // anything else as media music; older versions make the same choice between the
            // voice-call and music streams.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(videoPlayParam.isLiveVideo() ? AudioAttributes.USAGE_VOICE_COMMUNICATION
                                : AudioAttributes.USAGE_MEDIA)
                        .setContentType(videoPlayParam.isLiveVideo() ? AudioAttributes.CONTENT_TYPE_SPEECH
                                : AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                bufferSize = AudioTrack.getMinBufferSize(audioSample, AudioFormat.CHANNEL_OUT_MONO, audioEncoding);
                audioTrack = new AudioTrack.Builder()
                        .setAudioAttributes(audioAttributes)
                        .setBufferSizeInBytes(bufferSize)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(audioEncoding)
                                .setSampleRate(audioSample)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build())
                        .build();
            } else {
                bufferSize = AudioTrack.getMinBufferSize(audioSample, AudioFormat.CHANNEL_OUT_MONO, audioEncoding);
                int streamType = videoPlayParam.isLiveVideo() ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
                audioTrack = new AudioTrack(streamType,
                        audioSample,
                        AudioFormat.CHANNEL_OUT_MONO,
                        audioEncoding,
                        bufferSize,
                        AudioTrack.MODE_STREAM);
            }

            // A track that fails to initialize is released, and the exception skips the enhancer,
            // leaving audioTrack null for the caller's check.
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                audioTrack.release();
                audioTrack = null;
                throw new IllegalStateException("createAudioTrack: create audioTrack failed!");
            }

            audioTrack.setVolume(1.0f);
            enhancer = new LoudnessEnhancer(audioTrack.getAudioSessionId());
            // LoudnessEnhancer gains are in millibels, so 500 asks for a 5 dB boost on the track's
            // session.
            enhancer.setTargetGain(500);
            enhancer.setEnabled(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bufferSize;
    }

    /**
     * @Description: 将byteArray转为ShortArray，然后计算分贝， 公式为  分贝 = 20 * log10 (振幅 / 参考值)
     * @Param:
     * @Return:
     */
    private double getSoundDecibel(byte[] audioData) {
        // 将字节数组转换为短整数数组
        short[] samples = new short[audioData.length / 2];
        // Samples are decoded as little-endian 16-bit values; an odd trailing byte is ignored.
        ByteBuffer.wrap(audioData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);

        double referenceValue = Math.pow(2, 15);  // 假设使用16位PCM编码
        // 计算振幅和参考值
        double[] amplitude = new double[samples.length];
        // Each nonzero sample becomes |s| / 32768, so Short.MIN_VALUE gives exactly 1.0; zero
        // samples stay 0 and are skipped by the log step.
        for (int i = 0; i < samples.length; i++) {
            if (samples[i] != 0) {
                amplitude[i] = Math.abs(samples[i]) / referenceValue;
            }
        }

        double[] decibel = new double[amplitude.length];
        for (int j = 0; j < amplitude.length; j++) {
            if (amplitude[j] > 0) {
                // For s = 16384 the amplitude is 0.5 and 20 * log10(0.5) ≈ -6.02 dB; full scale
                // gives 0 dB and quieter samples give negative values.
                decibel[j] = 20 * Math.log10(amplitude[j]);
            }
        }
        double sum = 0;
        for (double num : decibel) {
            sum += num;
        }
        // The average runs over all samples, with zero samples counting as 0 dB; for samples
        // {16384, 0} the result is about -3.01, and an all-silent buffer returns 0.
        return sum / decibel.length;
    }


    /**
     * @Description: 准备播放音频的相关参数
     * @Param:
     * @Return:
     */
    private void preparePlayAudio(Context context, IjkPlayerController ijkPlayerController) {
        Log.d(TAG, "preparePlayAudio");
        // Runs on every startPlayAudio call, even while a play thread is alive, so these fields
        // are reassigned each time; the send path also reads the context and controller set here.
        this.context = context;
        this.ijkPlayerController = ijkPlayerController;
        ijkMediaPlayer = ijkPlayerController.getIjkMediaPlayer();

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Live video uses communication mode, matching the voice usage chosen in createAudioTrack.
        if (VideoPlayParam.getInstance().isLiveVideo()) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        //设置音频效果增强（需要手机支持）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later, the noise suppression parameter is set only when
            // isHapticPlaybackSupported returns true.
            if (AudioManager.isHapticPlaybackSupported()) {
                audioManager.setParameters("noise_suppression=auto");
            }
        }

        audioEncoding = AUDIO_BIT;
        int sampleRate = ijkMediaPlayer.GetAudioSampleRate();
        // A reported rate of 0 or below falls back to 8000 Hz; otherwise the player's own rate is
        // used, for example 16000.
        audioSample = sampleRate <= 0 ? SAMPLE_RATE_8K : sampleRate;
        Log.d(TAG, "preparePlayAudio: audioEncoding = " + audioEncoding);
        Log.d(TAG, "preparePlayAudio: audioSample = " + audioSample);

        // Below Android 12, headset changes arrive through the broadcast listener; from Android 12
        // on, the play loop polls for them instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            soundFunction();
        }
    }

    /**
     * @Description: 准备发送音频的相关参数
     * @Param:
     * @Return:
     */
    private void prepareSendAudio(boolean needSendAACAudio) {
        Log.d(TAG, "prepareSendAudio: needSendAACAudio = " + needSendAACAudio);

        // Passing false also ends an encoder thread left running, since its loop checks this flag.
        this.needSendAACAudio = needSendAACAudio;

        if (needSendAACAudio) {
            if (pcmAudioQueue == null) {
                pcmAudioQueue = new LinkedBlockingQueue<>();
            }
            // The encoder thread starts before the permission check in startSendAudio; if
            // permission is denied, that method clears the flag again so the thread exits.
            startEncodeAudio();
        }
    }

    private void soundDispose() {
        //取消监听
        SoundReceiver.getInstance().unRegister();
        SoundReceiver.getInstance().removeListener(onHeadSetListener);
        //恢复音量
        SoundUtils.changeToNormal(audioManager);
    }

    //监听, 当耳机插拔的时候, 切换喇叭
    private final SoundReceiver.OnHeadSetListener onHeadSetListener = status -> {
        // Picks the route from the broadcast status: a wired headset, a Bluetooth headset, or the
        // speaker for any other value.
        if (status == SoundReceiver.HEADSET_STATUS_WIRED) {
            SoundUtils.myChangeToHeadset(context, audioManager, true, videoPlayParam.isLiveVideo());
        } else if (status == SoundReceiver.HEADSET_STATUS_BLUETOOTH) {
            SoundUtils.myChangeToHeadset(context, audioManager, false, videoPlayParam.isLiveVideo());
        } else {
            SoundUtils.myChangeToSpeaker(audioManager, videoPlayParam.isLiveVideo());
        }
    };

    /**
     * @Description: 功能监听
     * @Param:
     * @Return:
     */
    private void soundFunction() {
        Log.d(TAG, "soundFunction");
        // Uses the context stored just before by preparePlayAudio, which is the only caller.
        SoundReceiver.getInstance().register(context);
        SoundReceiver.getInstance().addListener(onHeadSetListener);
    }

    private void startEncodeAudio() {
        // A live encoder thread is kept and goes on draining the shared queue; a new one starts
        // only when none is running.
        if (encodeAudioThread == null || !encodeAudioThread.isAlive()) {
            encodeAudioThread = new Thread(encodeAudioRunnable);
            encodeAudioThread.start();
        }
    }

    /**
     * @param context;
     * @param ijkPlayerController;
     * @Description: 开始播放音频
     * @Return:
     */
    public synchronized void startPlayAudio(Context context, IjkPlayerController ijkPlayerController) {
        preparePlayAudio(context, ijkPlayerController);

        audioIsPlaying = true;
        isMute = false;

        // If the earlier play thread is still running, setting the flags is enough: it goes on
        // looping with audioIsPlaying true again, and the routing and thread creation below are
        // skipped.
        if (playAudioThread != null && playAudioThread.isAlive()) {
            return;
        }

        Log.d(TAG, "startPlayAudio");
        // Initial routing: Android 12 and later use the status call that takes a context, and
        // earlier versions use the overload without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (SoundReceiver.getInstance().hasHeadsetStatus(context) == SoundReceiver.HEADSET_STATUS_WIRED) {
                SoundUtils.myChangeToHeadset(context, audioManager, true, videoPlayParam.isLiveVideo());
            } else if (SoundReceiver.getInstance().hasHeadsetStatus(context) == SoundReceiver.HEADSET_STATUS_BLUETOOTH) {
                SoundUtils.myChangeToHeadset(context, audioManager, false, videoPlayParam.isLiveVideo());
            } else {
                SoundUtils.myChangeToSpeaker(audioManager, videoPlayParam.isLiveVideo());
            }
        } else {
            if (SoundReceiver.getInstance().hasHeadsetStatus() == SoundReceiver.HEADSET_STATUS_WIRED) {
                SoundUtils.myChangeToHeadset(context, audioManager, true, videoPlayParam.isLiveVideo());
            } else if (SoundReceiver.getInstance().hasHeadsetStatus() == SoundReceiver.HEADSET_STATUS_BLUETOOTH) {
                SoundUtils.myChangeToHeadset(context, audioManager, false, videoPlayParam.isLiveVideo());
            } else {
                SoundUtils.myChangeToSpeaker(audioManager, videoPlayParam.isLiveVideo());
            }
        }

        playAudioThread = new Thread(playAudioRunnable);
        playAudioThread.start();
    }

    /**
     * @param needSendAACAudio;
     * @param audioSendUrl;
     * @param callback;
     * @Description: 开始录制音频
     * @Return:
     */
    public synchronized void startSendAudio(boolean needSendAACAudio, String audioSendUrl, Callback callback) {
        Log.d(TAG, "startSendAudio: needSendAACAudio: " + needSendAACAudio + ", audioSendUrl = " + audioSendUrl);
        // Runs before the permission check and may already start the encoder thread.
        prepareSendAudio(needSendAACAudio);

        // 检查麦克风权限
        if (checkAudioRecordPermission(context)) {
            Log.d(TAG, "startSendAudio: audio recording permission granted");
            audioIsSending = true;
            this.audioSendUrl = audioSendUrl;

            // A send thread that is still alive is reused rather than a second one being started.
            if (sendAudioThread == null || !sendAudioThread.isAlive()) {
                sendAudioThread = new Thread(sendAudioRunnable);
                sendAudioThread.start();
            }
            // 授予权限
            callback.invoke(1);
        } else {
            Log.d(TAG, "startSendAudio: audio recording permission not granted");
            // No send thread will feed or stop the encoder thread, so it ends at once.
            this.needSendAACAudio = false;
            // 拒绝授权
            callback.invoke(0);
        }
    }

    /**
     * @Description: 停止播放
     * @Param:
     * @Return:
     */
    public synchronized void stopPlayAudio() {
        Log.d(TAG, "stopPlayAudio");
        // Only the flags change; the play thread notices on its next pass and releases the track,
        // the enhancer and, below Android 12, the headset listener itself.
        audioIsPlaying = false;
        isMute = true;
    }

    /**
     * @Description: 停止录制
     * @Param:
     * @Return:
     */
    public synchronized void stopSendAudio() {
        Log.d(TAG, "stopSendAudio");
        // The send thread ends on its next pass and releases the recorder and effects; in AAC mode
        // it also ends the encoder thread through needSendAACAudio.
        audioIsSending = false;
    }

    private boolean checkAudioRecordPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private double getMaxAmplitude(short[] samples) {
        // Returns the largest signed sample, so negative peaks do not count: {-3000, 200} gives
        // 200, and an empty array gives Short.MIN_VALUE.
        short maxA = Short.MIN_VALUE;
        for (short sample : samples) {
            if (sample > maxA) {
                maxA = sample;
            }
        }
        return maxA;
    }

    public boolean isAudioPlaying() {
        return audioIsPlaying;
    }

    public boolean isAudioSending() {
        return audioIsSending;
    }

    public void setBoostAudio(boolean boostAudio) {
        this.boostAudio = boostAudio;
    }

    private boolean playerIsValid() {
        // Every worker loop checks this, so a player that stops playing ends playback and sending
        // even without a stop call.
        return ijkPlayerController.isPlayerPlaying();
    }
}
