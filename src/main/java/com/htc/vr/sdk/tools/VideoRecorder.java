package com.htc.vr.sdk.tools;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Encodes frames rendered to an input surface with MediaCodec and writes them to an MP4 file.
 * The sequence for correct behavior:
 * 1. call VideoRecorder.prepare() first and get input surface, then configure GL and render to surface
 * 2. call VideoRecorder.start() to begin recording
 * 3. call VideoRecorder.quit() to stop; encoder and muxer are released when the thread ends.
 */
public class VideoRecorder extends Thread {
	private final static String TAG = VideoRecorder.class.getSimpleName();

	private static final String MIME_TYPE = "video/avc";
	private static final int FRAME_RATE = 30;
	private static final int IFRAME_INTERVAL = 10;
	private static final int TIMEOUT_US = 10000;
	private static final boolean DEBUG = false;

	private MediaMuxer muxer;
	private MediaCodec encoder;
	private int width;
	private int height;
	private int bitrate;
	private String outputPath;

	private boolean isMuxerStarted = false;
	private int trackIndex = -1;

	private AtomicBoolean quit = new AtomicBoolean(false);

	private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

	private Surface surface;

	public VideoRecorder(int width, int height, int bitrate, String outputPath) {
		super(TAG);
		this.width = width;
		this.height = height;
		this.bitrate = bitrate;
		this.outputPath = outputPath;
	}

	/**
	 * Stops the record loop; the encoder and muxer are released when the thread ends.
	 */
	public final void quit() {
		quit.set(true);
	}

	public void prepare() {
		try {
			prepareEncoder();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void run() {
		try {
			// The muxer is created here on the recorder thread, while prepare() creates the
			// encoder on the caller's thread. run() depends on prepare() having been called first,
			// because recordLoop() reads the encoder.
			muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			recordLoop();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			release();
		}
	}

	// write encorder output to muxer
	private void recordLoop() {
		int outId;
		for (; ; ) {
			// The loop ends without an end-of-stream signal, so output still inside the encoder
			// when quit is seen is not written.
			if (quit.get()) {
				break;
			}
			// Each dequeue waits at most TIMEOUT_US (10 ms), plus the 10 ms sleep below, so a quit
			// is noticed within about 20 ms.
			outId = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
			switch (outId) {
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					handleFormatChange();
					break;
				case MediaCodec.INFO_TRY_AGAIN_LATER:
					try {
						// wait 10ms
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
					break;
				default:
					if (outId >= 0) {
						// Sample data cannot be written until the format-change case has added the
						// track and started the muxer.
						if (!isMuxerStarted) {
							throw new IllegalStateException("MediaMuxer dose not call addTrack(format) ");
						}

						handleEncodedData(outId);
						// Every dequeued buffer must be given back to the codec, or the encoder
						// runs out of output buffers and stalls.
						encoder.releaseOutputBuffer(outId, false);
					}
					break;
			}
		}
	}

	private void handleEncodedData(int outId) {
		ByteBuffer buffer = encoder.getOutputBuffer(outId);
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			// The codec config data was pulled out and fed to the muxer when we got
			// the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
			bufferInfo.size = 0;
		}
		// Zero-size buffers, including config buffers cleared above, are returned without writing.
		if (bufferInfo.size == 0) {
			buffer = null;
		}
		if (buffer != null) {
			((Buffer) buffer).position(bufferInfo.offset);
			((Buffer) buffer).limit(bufferInfo.offset + bufferInfo.size);
			muxer.writeSampleData(trackIndex, buffer, bufferInfo);
		}
	}

	private void handleFormatChange() {
		// The muxer takes no new tracks after start(), so only one format change per recording is
		// accepted.
		if (isMuxerStarted) {
			throw new IllegalStateException("output format already changed!");
		}
		MediaFormat newFormat = encoder.getOutputFormat();
		Log.i(TAG, "format changed: " + newFormat.toString());
		trackIndex = muxer.addTrack(newFormat);
		muxer.start();
		isMuxerStarted = true;
	}

	private void prepareEncoder() throws IOException {

		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

		Log.d(TAG, "created video format: " + format);
		encoder = MediaCodec.createEncoderByType(MIME_TYPE);
		encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		// The input surface must be created after configure() and before start().
		surface = encoder.createInputSurface();
		encoder.start();
	}

	public Surface getInputSurface() {
		return surface;
	}

	/**
	 * check quit
	 */
	public boolean isRecording() {
		return !quit.get();
	}

	private void release() {
		// This runs from finally, so the codec and the file are released even when the loop
		// throws.
		if (encoder != null) {
			// stop() throws when the codec is in an error state; it is released all the same.
			try {
				encoder.stop();
			} catch (IllegalStateException ise) {
			}
			encoder.release();
			encoder = null;
		}
		if (muxer != null) {
			// stop() throws an exception if it hasn't been fed any data.
			try {
				muxer.stop();
			} catch (IllegalStateException ise) {
			}
			muxer.release();
			muxer = null;
		}
	}
}
