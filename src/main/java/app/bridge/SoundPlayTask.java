/*
 * Plays one short game sound on the calling thread, chosen by mode. Mode 0 synthesizes a card
 * sound for the kind string in payload and plays it through an AudioTrack, waiting until it has
 * sounded before releasing the track. Any other mode plays the File in payload with a MediaPlayer
 * and returns at once, leaving release to PlayerReleaseListener or to the error path. The volume
 * scales the synthesized samples or sets both MediaPlayer channels.
 */
package app.bridge;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import java.io.File;

public final class SoundPlayTask implements Runnable {
   public final int mode;
   public final Object payload;
   public final double volume;

   public SoundPlayTask(Object payload, double volume, int mode) {
      this.mode = mode;
      this.payload = payload;
      this.volume = volume;
   }

   @Override
   public final void run() {
      switch(mode) {
      case 0: {
         // synthesizes a short card sound of the given kind
         String kind = (String)payload;
         // Kinds other than shuffle, take and deal, such as place, use the default branch in this
         // switch and in the later ones.
         double duration;
         switch(kind) {
         case "shuffle":
            duration = 0.42;
            break;
         case "take":
            duration = 0.18;
            break;
         case "deal":
            duration = 0.13;
            break;
         default:
            duration = 0.16;
         }

         double sampleRate = 44100;
         // Example: shuffle lasts 0.42 s, giving 44100 × 0.42 = 18522 mono samples; the cast
         // truncates any fraction.
         int sampleCount = (int)(sampleRate * duration);
         short[] samples = new short[sampleCount];
         // The fixed seed makes every play of a kind produce identical samples.
         int seed = 826366246;
         double noise = 0.0;
         for(int i = 0; i < sampleCount; i++) {
            double time = i / sampleRate;
            // linear congruential noise, smoothed by a one-pole low-pass filter
            seed = 1103515245 * seed + 12345;
            double attack = 1.0;
            // Bits 16 to 30 of the seed give 0 to 32767, so the raw value runs from -1.0 to just
            // under 1.0; the generator relies on Java int multiplication wrapping on overflow.
            noise = ((seed >>> 16 & 0x7fff) / 16384.0 - 1.0) * 0.09 + noise * 0.91;
            // The attack rises linearly over the first 14 ms and then stays at 1.0; at 7 ms it is
            // 0.5.
            double ramp = time / 0.014;
            if (!(ramp > 1.0)) {
               attack = ramp;
            }

            double decayRate;
            switch(kind) {
            case "shuffle":
               decayRate = 7.0;
               break;
            case "take":
               decayRate = 13.0;
               break;
            case "deal":
               decayRate = 18.0;
               break;
            default:
               decayRate = 15.0;
            }

            // Exponential decay per kind: shuffle at 7 per second has fallen to exp(-2.94), about
            // 0.05, by its end at 0.42 s.
            double envelope = Math.exp(-time * decayRate) * attack;
            double frequency;
            switch(kind) {
            case "shuffle":
               frequency = 205.0;
               break;
            case "take":
               frequency = 280.0;
               break;
            case "deal":
               frequency = 350.0;
               break;
            default:
               frequency = 235.0;
            }

            // Two sines, one at the kind's frequency and one at 0.53 times it; 6.283185307179586
            // is 2π, so deal mixes 350 Hz with 185.5 Hz.
            double sin = Math.sin(frequency * 6.283185307179586 * time);
            double sin1 = Math.sin(frequency * 0.53 * 6.283185307179586 * time);
            double gain;
            switch(kind) {
            case "shuffle":
               gain = 0.17;
               break;
            case "take":
               gain = 0.18;
               break;
            case "deal":
               gain = 0.14;
               break;
            default:
               gain = 0.2;
            }

            // Weights 0.1, 0.18 and 0.72 mix the low sine, base sine and noise; the sum is scaled
            // by envelope, gain and volume, floored at -1.0, and mapped to 16-bit by 32767.
            samples[i] = (short)(Math.max((sin1 * 0.1 + (sin * 0.18 + 0.72 * noise)) * envelope * (gain * volume), -1.0) * 32767);
         }

         AudioTrack track = null;

         try {
            // MODE_STATIC needs the whole clip in one buffer, written before play and sized
            // sampleCount × 2 bytes for 16-bit mono.
            track = (new AudioTrack.Builder()).setAudioAttributes((new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).setAudioFormat((new AudioFormat.Builder()).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(44100).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()).setBufferSizeInBytes(sampleCount * 2).setTransferMode(AudioTrack.MODE_STATIC).build();
            track.write(samples, 0, sampleCount);
            track.play();
            // play returns immediately, so the thread sleeps for the clip length plus 35 ms before
            // stopping; take sleeps 180 + 35 = 215 ms.
            Thread.sleep((long)(1000 * duration) + 35);
         } catch (Exception exception) {
            if (track != null) {
               try {
                  track.stop();
               } catch (Exception ignored) {
               }
            }

            if (track != null) {
               track.release();
               return;
            }

            return;
         } catch (Throwable throwable) {
            if (track != null) {
               try {
                  track.stop();
               } catch (Exception ignored) {
               }
            }

            if (track != null) {
               track.release();
            }

            throw throwable;
         }

         try {
            // A failed stop is ignored so that release still runs.
            track.stop();
         } catch (Exception ignored) {
         }

         track.release();
         return;
      }
      default: {
         // This mode expects a File in payload; anything else throws ClassCastException before a
         // player is created.
         File file = (File)payload;

         MediaPlayer player = null;
         try {
            player = new MediaPlayer();
            player.setAudioAttributes((new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(file.getAbsolutePath());
            // MediaPlayer takes 0.0 to 1.0 per channel; the same value goes to the left and right
            // channels.
            float playerVolume = (float)volume;
            player.setVolume(playerVolume, playerVolume);
            player.setOnCompletionListener(new PlayerReleaseListener());
            // prepare is synchronous, so the file loads on this thread before start.
            player.prepare();
            player.start();
         } catch (Exception ignored) {
            // A file that cannot be played never completes, so its player is released here.
            if (player != null) {
               player.release();
            }
         }
         return;
      }
      }
   }
}
