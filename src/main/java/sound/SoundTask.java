package sound;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/**
 * Runs on its own thread. Mode 1, the only one used, plays the synthesized turn ding: a short
 * two-tone chime that fades out.
 */
public final class SoundTask implements Runnable {
   public final int mode;

   public SoundTask(int mode) {
      this.mode = mode;
   }

   @Override
   public final void run() {
      double duration = 0.35;
      double sampleRate = 44100;
      int sampleCount = (int)(sampleRate * duration);
      short[] samples = new short[sampleCount];
      for(int i = 0; i < sampleCount; i++) {
         double time = i / sampleRate;
         // A 5 ms fade-in avoids a click; the exponential decay gives the bell-like tail.
         double envelope = Math.min(1.0, time / 0.005) * Math.exp(-time * 11.0);
         double tone = Math.sin(880.0 * 6.283185307179586 * time) * 0.7 + Math.sin(1320.0 * 6.283185307179586 * time) * 0.3;
         samples[i] = (short)(tone * envelope * 0.3 * 32767);
      }

      AudioTrack track = null;

      try {
         track = (new AudioTrack.Builder()).setAudioAttributes((new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).setAudioFormat((new AudioFormat.Builder()).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(44100).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setBufferSizeInBytes(sampleCount * 2).setTransferMode(AudioTrack.MODE_STATIC).build();
         track.write(samples, 0, sampleCount);
         track.play();
         // play() returns at once; sleeping the clip length keeps the track alive until it ends.
         Thread.sleep((long)(1000 * duration) + 35);
         track.stop();
      } catch (Exception ignored) {
      } finally {
         if (track != null) {
            track.release();
         }
      }
   }
}
