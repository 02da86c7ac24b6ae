/*
 * A working replacement for the BASS audio library, written for this project: the native library
 * has no build that runs here. It decodes what javax.sound.sampled reads (WAV, AIFF, AU) to 16-bit
 * PCM, keeps each channel's play position on SystemClock and computes FFT spectra of the decoded
 * samples. It makes no sound: effects only keep their parameters, and it reads no music modules.
 */
package com.un4seen.bass;

import android.content.res.AssetManager;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class BASS {
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_DATA_FFT1024 = 0x80000002;
    public static final int BASS_FX_DX8_PARAMEQ = 7;
    public static final int BASS_FX_DX8_REVERB = 8;

    /** A file inside the app's assets. */
    public static class Asset {
        final AssetManager manager;
        final String file;

        public Asset(AssetManager manager, String file) {
            this.manager = manager;
            this.file = file;
        }
    }

    public static class BASS_DX8_PARAMEQ {
        public float fCenter, fBandwidth, fGain;
    }

    public static class BASS_DX8_REVERB {
        public float fReverbMix;
    }

    // a decoded stream: interleaved 16-bit samples, played from base bytes since start (-1: stopped)
    private static class Channel {
        short[] pcm;
        int rate, channels;
        long base, start = -1;
    }

    private static final Map<Integer, Channel> channels = new HashMap<>();
    // effect handle -> the parameters last set on it (null until set)
    private static final Map<Integer, Object> effects = new HashMap<>();
    private static int lastHandle, freq;

    /**
     * Device and flags are ignored and the call always succeeds in this stub, even when repeated.
     * The real BASS_Init opens the given output device and fails if BASS is already initialised.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        BASS.freq = freq;
        return true;
    }

    public static boolean BASS_Free() {
        channels.clear();
        effects.clear();
        boolean wasInit = freq != 0;
        freq = 0;
        return wasInit;
    }

    public static boolean BASS_Stop() {
        for (Channel c : channels.values()) {
            c.base = position(c);
            c.start = -1;
        }
        return true;
    }

    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        return stream(null, file, offset, length);
    }

    public static int BASS_StreamCreateFile(Asset asset, long offset, long length, int flags) {
        return stream(asset.manager, asset.file, offset, length);
    }

    // offset and length pick the bytes of the file to decode (length 0: to its end)
    private static int stream(AssetManager assets, String file, long offset, long length) {
        if (freq == 0)
            return 0;
        try (InputStream in = assets == null ? new FileInputStream(file) : assets.open(file)) {
            in.skipNBytes(offset);
            byte[] data = length == 0 ? in.readAllBytes() : in.readNBytes((int) length);
            AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
            AudioFormat f = audio.getFormat();
            AudioFormat pcm16 = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
            byte[] bytes = AudioSystem.getAudioInputStream(pcm16, audio).readAllBytes();
            Channel c = new Channel();
            c.rate = (int) f.getSampleRate();
            c.channels = f.getChannels();
            c.pcm = new short[bytes.length / 2 / c.channels * c.channels];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(c.pcm);
            channels.put(++lastHandle, c);
            return lastHandle;
        } catch (Exception e) {
            return 0;
        }
    }

    // no music module format is read here
    public static int BASS_MusicLoad(String file, long offset, int length, int flags, int freq) {
        return 0;
    }

    public static int BASS_MusicLoad(Asset asset, long offset, int length, int flags, int freq) {
        return 0;
    }

    public static boolean BASS_StreamFree(int handle) {
        return channels.remove(handle) != null;
    }

    // MusicLoad makes no handles, so there is never one to free
    public static boolean BASS_MusicFree(int handle) {
        return false;
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel c = channels.get(handle);
        if (c == null)
            return false;
        c.base = restart ? 0 : position(c);
        c.start = SystemClock.uptimeMillis();
        return true;
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        Channel c = channels.get(handle);
        return c == null || mode != BASS_POS_BYTE ? -1 : c.pcm.length * 2L;
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Channel c = channels.get(handle);
        return c == null || mode != BASS_POS_BYTE ? -1 : position(c);
    }

    private static long position(Channel c) {
        if (c.start < 0)
            return c.base;
        // The position follows SystemClock, which under Robolectric moves only as a test advances
        // it, so a track plays exactly as fast as the test steps time. The real library reports
        // how far output has actually played.
        long frames = (SystemClock.uptimeMillis() - c.start) * c.rate / 1000;
        return Math.min(c.base + frames * c.channels * 2, c.pcm.length * 2L);
    }

    // FFT1024: 1024 samples (channels mixed) from the play position, Hann window, 512 magnitudes
    public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int flags) {
        Channel c = channels.get(handle);
        if (c == null || flags != BASS_DATA_FFT1024)
            return -1;
        double[] samples = new double[1024];
        int from = (int) (position(c) / 2);
        for (int i = 0; i < 1024; i++) {
            double sum = 0;
            for (int k = 0; k < c.channels; k++) {
                int at = from + i * c.channels + k;
                if (at < c.pcm.length)
                    sum += c.pcm[at];
            }
            samples[i] = sum / c.channels / 32768 * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / 1024));
        }
        Complex[] bins = new FastFourierTransformer(DftNormalization.STANDARD).transform(samples, TransformType.FORWARD);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 512; i++)
            buffer.putFloat(i * 4, (float) (bins[i].abs() / 512));
        return 2048;
    }

    public static int BASS_ChannelSetFX(int handle, int type, int priority) {
        if (!channels.containsKey(handle))
            return 0;
        effects.put(++lastHandle, null);
        return lastHandle;
    }

    public static boolean BASS_FXSetParameters(int handle, Object params) {
        if (!effects.containsKey(handle))
            return false;
        try {
            Object kept = params.getClass().getConstructor().newInstance();
            copy(params, kept);
            effects.put(handle, kept);
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    public static boolean BASS_FXGetParameters(int handle, Object params) {
        Object kept = effects.get(handle);
        if (kept == null)
            return effects.containsKey(handle);
        if (kept.getClass() != params.getClass())
            return false;
        try {
            copy(kept, params);
            return true;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    private static void copy(Object from, Object to) throws IllegalAccessException {
        for (Field f : from.getClass().getFields())
            f.set(to, f.get(from));
    }
}
