package com.brirato.niceeyeslive.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the live frames as H.264 and the microphone as AAC into an MP4 file. Frames come in
 * through encodeVideoFrame, already in videoColorFormat; the audio is read on its own thread.
 */
public class AvRecorder
{
	private static final String logTag = "AvRecorder";
	private static final String VIDEO_MIME = "video/avc";
	private static final String AUDIO_MIME = "audio/mp4a-latm";
	private static final int FRAME_RATE = 30;
	private static final int IFRAME_INTERVAL = 1;
	private static final int SAMPLE_RATE = 44100;
	private static final int AUDIO_BIT_RATE = 64000;
	// 1024 mono 16-bit samples, one AAC frame
	private static final int AUDIO_CHUNK = 2048;
	private static final long TIMEOUT_US = 10000;

	//The encoder's input colour format, known once start has chosen the encoder
	public int videoColorFormat = 0;

	private MediaCodec videoEncoder;
	private final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();
	private long firstFrameNs;

	private MediaCodec audioEncoder;
	private final MediaCodec.BufferInfo audioInfo = new MediaCodec.BufferInfo();
	private AudioRecord audioRecord;
	private Thread audioThread;
	private volatile boolean audioRunning;
	// Shared with the audio thread, which measures its timestamps from the first video frame
	private volatile long audioBaseNs;

	//Muxer state, guarded by muxerLock (written from both threads)
	private final Object muxerLock = new Object();
	private MediaMuxer muxer;
	private boolean withAudio;
	private int videoTrack;
	private int audioTrack;
	private boolean muxerStarted;
	// Samples encoded before both tracks are known; written when the muxer starts
	private final List<Object[]> pending = new ArrayList<Object[]>();

	public AvRecorder()
	{
	}

	/**
	 * Returns 0 when recording has started: -1 no H.264 encoder takes a YUV420 format, -2 the
	 * video encoder failed to start, -3 the file could not be opened. The microphone is optional.
	 */
	public synchronized int start(int width, int height, String mp4Path)
	{
		// Starting again finishes the previous recording first, so its file is closed before this
		// one opens.
		if(videoEncoder != null)
			stop();
		// Reset for each recording; -1 means not yet known, for both the time base and the track
		// indexes.
		videoColorFormat = 0;
		firstFrameNs = -1;
		audioBaseNs = -1;
		videoTrack = -1;
		audioTrack = -1;
		muxerStarted = false;
		pending.clear();

		MediaCodecInfo codecInfo = null;
		// The first matching encoder in the codec list wins. Frames must then arrive in the layout
		// it was chosen for.
		for(int i = 0; i < MediaCodecList.getCodecCount() && codecInfo == null; i++)
		{
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if(!info.isEncoder())
				continue;
			for(String type : info.getSupportedTypes())
			{
				if(!type.equalsIgnoreCase(VIDEO_MIME))
					continue;
				for(int format : info.getCapabilitiesForType(type).colorFormats)
				{
					if(format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
							|| format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
					{
						videoColorFormat = format;
						codecInfo = info;
						break;
					}
				}
				// Only the first "video/avc" entry of a codec is checked, whether or not one of
				// its formats matched.
				break;
			}
		}
		if(codecInfo == null)
			return -1;

		try
		{
			MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, videoColorFormat);
			// For example, 1280x720 gives 1280 * 720 * 4 = 3,686,400 bit/s.
			format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
			videoEncoder = MediaCodec.createByCodecName(codecInfo.getName());
			videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			videoEncoder.start();
		}
		catch(Exception e)
		{
			Log.e(logTag, "video encoder", e);
			// release() also frees anything already created, such as the video encoder when the
			// muxer fails.
			release();
			return -2;
		}

		try
		{
			muxer = new MediaMuxer(mp4Path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		}
		catch(Exception e)
		{
			Log.e(logTag, "muxer", e);
			release();
			return -3;
		}

		// A failed microphone does not fail start. withAudio false lets the muxer start as soon as
		// the video track is known.
		withAudio = startAudio();
		return 0;
	}

	//Opens the microphone and the AAC encoder; false leaves the recording video only
	private boolean startAudio()
	{
		try
		{
			int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if(minSize <= 0)
				return false;
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4 * AUDIO_CHUNK));
			if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
			{
				releaseAudio();
				return false;
			}
			MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME, SAMPLE_RATE, 1);
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
			// This matches AUDIO_CHUNK, so one read normally fits in one input buffer.
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_CHUNK);
			audioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME);
			audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			audioEncoder.start();
			audioRecord.startRecording();
			if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
			{
				releaseAudio();
				return false;
			}
		}
		catch(Exception e)
		{
			Log.e(logTag, "audio", e);
			releaseAudio();
			return false;
		}

		audioRunning = true;
		audioThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				recordAudio();
			}
		}, logTag);
		audioThread.start();
		return true;
	}

	/**
	 * Runs on the audio thread until audioRunning clears or a read fails, then ends the audio
	 * stream. It takes muxerLock but never this object's lock.
	 */
	private void recordAudio()
	{
		byte[] pcm = new byte[AUDIO_CHUNK];
		long lastPtsUs = -1;
		try
		{
			while(audioRunning)
			{
				int read = audioRecord.read(pcm, 0, pcm.length);
				// A negative count is an error code from AudioRecord.
				if(read < 0)
					break;
				long baseNs = audioBaseNs;
				// Sound from before the first frame is dropped
				if(read == 0 || baseNs < 0)
					continue;
				// The time since the first frame, less the length of this chunk, so the stamp
				// marks where the chunk began. 2048 bytes is 1024 samples, or 23219 us. Read 500
				// ms after the first frame, the chunk is stamped 476781.
				long ptsUs = (System.nanoTime() - baseNs) / 1000 - (read / 2) * 1000000L / SAMPLE_RATE;
				if(ptsUs < 0)
					continue;
				// Keeps the stamps strictly rising even when two reads land on the same clock
				// value.
				ptsUs = Math.max(ptsUs, lastPtsUs + 1);
				lastPtsUs = ptsUs;
				int index = audioEncoder.dequeueInputBuffer(TIMEOUT_US);
				if(index >= 0)
				{
					ByteBuffer input = audioEncoder.getInputBuffers()[index];
					input.clear();
					// If the input buffer is smaller than the read, the rest of the chunk is
					// dropped.
					int size = Math.min(read, input.remaining());
					input.put(pcm, 0, size);
					audioEncoder.queueInputBuffer(index, 0, size, ptsUs, 0);
				}
				drain(audioEncoder, false, false);
			}
			// One past the last stamp, or 0 when no chunk was queued, since lastPtsUs is then -1.
			endStream(audioEncoder, Math.max(lastPtsUs + 1, 0), false);
		}
		catch(Exception e)
		{
			Log.e(logTag, "audio thread", e);
		}
		finally
		{
			// Without an audio track the video need not wait for one
			synchronized(muxerLock)
			{
				if(audioTrack < 0)
				{
					withAudio = false;
					if(!muxerStarted && videoTrack >= 0)
						startMuxer();
				}
			}
		}
	}

	/**
	 * Hands one frame (width*height*3/2 bytes in videoColorFormat) to the encoder; the bytes are
	 * copied before returning. A frame is dropped when the encoder has no free input buffer.
	 */
	public synchronized void encodeVideoFrame(byte[] yuv, long nanoTime)
	{
		if(videoEncoder == null)
			return;
		// The first frame is time zero for both streams.
		if(firstFrameNs < 0)
		{
			firstFrameNs = nanoTime;
			// Setting this lets the audio thread start queueing.
			audioBaseNs = nanoTime;
		}
		try
		{
			int index = videoEncoder.dequeueInputBuffer(TIMEOUT_US);
			if(index >= 0)
			{
				ByteBuffer input = videoEncoder.getInputBuffers()[index];
				input.clear();
				int size = Math.min(yuv.length, input.remaining());
				input.put(yuv, 0, size);
				// For example, a frame 33,000,000 ns after the first is stamped 33000 us.
				videoEncoder.queueInputBuffer(index, 0, size, (nanoTime - firstFrameNs) / 1000, 0);
			}
			drain(videoEncoder, true, false);
		}
		catch(IllegalStateException e)
		{
			Log.e(logTag, "encodeVideoFrame", e);
		}
	}

	/**
	 * Ends both streams, writes what is left and closes the file; the MP4 is complete on return.
	 */
	public synchronized void stop()
	{
		if(videoEncoder == null)
			return;
		if(audioThread != null)
		{
			audioRunning = false;
			try
			{
				// The join happens before the video stream ends so that all audio is written
				// before muxer.stop. It cannot deadlock, because the audio thread never takes this
				// lock.
				audioThread.join();
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			audioThread = null;
		}
		try
		{
			// The video end-of-stream stamp is now, measured from the first frame, or 0 if no
			// frame came.
			long lastPtsUs = firstFrameNs < 0 ? 0 : (System.nanoTime() - firstFrameNs) / 1000;
			endStream(videoEncoder, lastPtsUs, true);
			synchronized(muxerLock)
			{
				// A track may still be waiting for the other one (e.g. the audio never started)
				if(!muxerStarted && (videoTrack >= 0 || audioTrack >= 0))
					startMuxer();
				if(muxerStarted)
					muxer.stop();
			}
		}
		catch(Exception e)
		{
			Log.e(logTag, "stop", e);
		}
		// Runs even when stopping failed, so the codecs and file are always released.
		release();
	}

	//Queues the end-of-stream flag, then drains the encoder until it gives it back
	private void endStream(MediaCodec codec, long ptsUs, boolean video)
	{
		int index = -1;
		// Up to 100 tries of 10 ms each. Output is drained between tries so that the codec can
		// free an input buffer. If none frees, no end-of-stream flag is queued.
		for(int i = 0; i < 100 && index < 0; i++)
		{
			index = codec.dequeueInputBuffer(TIMEOUT_US);
			if(index < 0)
				drain(codec, video, false);
		}
		if(index >= 0)
		{
			codec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			drain(codec, video, true);
		}
	}

	private void drain(MediaCodec codec, boolean video, boolean endOfStream)
	{
		// Each codec has its own BufferInfo, because drain runs on both the caller's thread and
		// the audio thread.
		MediaCodec.BufferInfo info = video ? videoInfo : audioInfo;
		ByteBuffer[] outputs = codec.getOutputBuffers();
		// At the end of stream it waits up to about a second for the last buffers
		int waits = 0;
		while(true)
		{
			// This does not block while recording. At the end of the stream it waits 10 ms per
			// try.
			int index = codec.dequeueOutputBuffer(info, endOfStream ? TIMEOUT_US : 0);
			if(index == MediaCodec.INFO_TRY_AGAIN_LATER)
			{
				if(!endOfStream || ++waits > 100)
					break;
			}
			else if(index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
				outputs = codec.getOutputBuffers();
			else if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
				addTrack(video, codec.getOutputFormat());
			else if(index >= 0)
			{
				// The codec config also comes in the output format, which the muxer takes
				if((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
					info.size = 0;
				if(info.size > 0)
					writeSample(video, outputs[index], info);
				codec.releaseOutputBuffer(index, false);
				if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					break;
			}
		}
	}

	private void addTrack(boolean video, MediaFormat format)
	{
		synchronized(muxerLock)
		{
			// Tracks cannot be added once the muxer runs, so a format arriving later is ignored.
			if(muxerStarted)
				return;
			if(video)
				videoTrack = muxer.addTrack(format);
			else
				audioTrack = muxer.addTrack(format);
			// The muxer starts once video is known and audio is known or no longer expected.
			if(videoTrack >= 0 && (audioTrack >= 0 || !withAudio))
				startMuxer();
		}
	}

	//Called with muxerLock held
	private void startMuxer()
	{
		muxer.start();
		muxerStarted = true;
		for(Object[] sample : pending)
		{
			// Pending audio samples are dropped when no audio track was added.
			int track = (Boolean)sample[0] ? videoTrack : audioTrack;
			if(track >= 0)
				muxer.writeSampleData(track, (ByteBuffer)sample[1], (MediaCodec.BufferInfo)sample[2]);
		}
		pending.clear();
	}

	private void writeSample(boolean video, ByteBuffer data, MediaCodec.BufferInfo info)
	{
		synchronized(muxerLock)
		{
			if(muxerStarted)
			{
				int track = video ? videoTrack : audioTrack;
				if(track >= 0)
					muxer.writeSampleData(track, data, info);
				return;
			}
			// The sample is copied because the codec reuses its output buffer after
			// releaseOutputBuffer.
			data.position(info.offset);
			data.limit(info.offset + info.size);
			ByteBuffer copy = ByteBuffer.allocate(info.size);
			copy.put(data);
			copy.flip();
			MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
			copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
			pending.add(new Object[]{video, copy, copyInfo});
		}
	}

	//release() is allowed in any state and stops what is running
	private void releaseAudio()
	{
		if(audioRecord != null)
			audioRecord.release();
		audioRecord = null;
		if(audioEncoder != null)
			audioEncoder.release();
		audioEncoder = null;
	}

	private void release()
	{
		releaseAudio();
		if(videoEncoder != null)
			videoEncoder.release();
		videoEncoder = null;
		if(muxer != null)
			muxer.release();
		muxer = null;
		synchronized(muxerLock)
		{
			pending.clear();
		}
	}
}
