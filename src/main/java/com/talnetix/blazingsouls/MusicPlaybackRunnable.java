package com.talnetix.blazingsouls;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.talnetix.NativeCalls;

final class MusicPlaybackRunnable implements Runnable {
	final GameRenderer renderer;

	MusicPlaybackRunnable(GameRenderer renderer) {
		this.renderer = renderer;
	}

	@Override
	public final void run() {
		// Set first so stopMusicThread waits for this thread. It is cleared only after the track
		// is released.
		renderer.musicRunning = true;
		// Get minimum buffer size
		int minBuffSize =  AudioTrack.getMinBufferSize(22050,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);

		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				22050,
				AudioFormat.CHANNEL_CONFIGURATION_STEREO,
				AudioFormat.ENCODING_PCM_16BIT,
				minBuffSize,
				AudioTrack.MODE_STREAM);

		// The buffer is capped at 8192 bytes even when the minimum is larger.
		renderer.musicBuffer = new byte[minBuffSize > 8192 ? 8192 : minBuffSize];
		audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
		audioTrack.play();
		
		while (!renderer.musicStopRequested) {
			NativeCalls.InLoadingNow();
			int samples = NativeCalls.MusicFillBuffer(renderer.musicBuffer);
			
			if (samples > 0) {
				// The fill count is in 16-bit samples, so the byte count is twice it: 2048 samples
				// write 4096 bytes. Writing repeats until every byte is queued, or a write fails and
				// the rest of the chunk is dropped.
				int bytesLeft = samples * 2;
				int offset = 0;
				
				while (bytesLeft > 0) {
					int written = audioTrack.write(renderer.musicBuffer, offset, bytesLeft);
					if (written < 0) {
						break;
					}
					bytesLeft -= written;
					offset += written;
				}
			}
		}

		audioTrack.setStereoVolume(0.0F, 0.0F);
		audioTrack.stop();
		audioTrack.release();
		renderer.musicBuffer = null;
		renderer.musicRunning = false;
	}
}
