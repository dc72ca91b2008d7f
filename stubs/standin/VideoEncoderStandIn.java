package standin;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Deflater;

/**
 * Stand-in for the device's hardware video encoder, the MediaCodec for video/avc. Robolectric's
 * MediaCodec keeps the buffers and their queues; this adds the encoder's input surface, a buffer
 * queue (an ImageReader) that whatever draws into it fills, and the encoding: each frame that
 * arrives goes into an input buffer as RGBA rows, and the codec turns it into one encoded sample,
 * the rows deflated (a key frame each, up to 1280x720).
 */
@Implements(MediaCodec.class)
public class VideoEncoderStandIn extends ShadowMediaCodec {
    static final int MAX_WIDTH = 1280;
    static final int MAX_HEIGHT = 720;
    private static final int FRAME_BYTES = MAX_WIDTH * MAX_HEIGHT * 4;

    /** The encoders given an input surface since install, in order. */
    public static final List<VideoEncoderStandIn> encoders = new CopyOnWriteArrayList<>();

    /** The format the encoder was configured with, and the frames that reached its input. */
    public MediaFormat format;
    public volatile int frames;

    @RealObject
    private MediaCodec codec;
    private ImageReader input;
    private HandlerThread thread;
    private boolean released;
    private long firstFrameNanos;

    static void install() {
        encoders.clear();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new CodecConfig(FRAME_BYTES, FRAME_BYTES + FRAME_BYTES / 1000 + 64, new Encoding()));
    }

    /** Frames in, encoded samples out. */
    private static final class Encoding implements CodecConfig.Codec {
        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            if (format.getInteger(MediaFormat.KEY_WIDTH) > MAX_WIDTH
                    || format.getInteger(MediaFormat.KEY_HEIGHT) > MAX_HEIGHT) {
                throw new IllegalArgumentException("frame size above " + MAX_WIDTH + "x" + MAX_HEIGHT);
            }
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            Deflater deflater = new Deflater();
            deflater.setInput(in);
            deflater.finish();
            while (!deflater.finished()) {
                if (deflater.deflate(out) == 0 && !out.hasRemaining()) {
                    throw new IllegalStateException("sample larger than the output buffer");
                }
            }
            deflater.end();
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        format = codec.getInputFormat();
        thread = new HandlerThread("VideoEncoderStandIn");
        thread.start();
        input = ImageReader.newInstance(format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT), PixelFormat.RGBA_8888, 2);
        input.setOnImageAvailableListener(this::onFrame, new Handler(thread.getLooper()));
        encoders.add(this);
        return input.getSurface();
    }

    /** A frame was drawn into the input surface; without a free input buffer it is dropped. */
    private synchronized void onFrame(ImageReader reader) {
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        try {
            int index = released ? -1 : codec.dequeueInputBuffer(0);
            if (index < 0) {
                return;
            }
            ByteBuffer in = codec.getInputBuffer(index);
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer pixels = plane.getBuffer();
            int row = image.getWidth() * 4;
            for (int y = 0; y < image.getHeight(); y++) {
                pixels.clear().position(y * plane.getRowStride()).limit(y * plane.getRowStride() + row);
                in.put(pixels);
            }
            long now = System.nanoTime();
            if (frames++ == 0) {
                firstFrameNanos = now;
            }
            codec.queueInputBuffer(index, 0, in.position(), (now - firstFrameNanos) / 1000,
                    MediaCodec.BUFFER_FLAG_KEY_FRAME);
        } finally {
            image.close();
        }
    }

    @Implementation
    protected synchronized void native_release() {
        released = true;
        if (input != null) {
            input.close();
            thread.quitSafely();
        }
    }
}
