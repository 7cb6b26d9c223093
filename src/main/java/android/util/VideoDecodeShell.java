/*
 * Decodes a video stream on its own thread. Raw frames arrive through onFrameFetched, are parsed
 * into Frame objects by one of two header layouts, and are queued. The run loop polls that queue,
 * paces decoding by frame timestamps, and drops queued non-key frames when the backlog exceeds
 * decode_capacity. It decodes each frame into a shared reusable buffer and reports bitmaps or
 * errors through the callbacks. start() must create the decoder and thread first, pumpFrame wakes
 * the waiting loop, and close() stops the thread before closing the decoder.
 */
package android.util;

import android.graphics.Bitmap;

import c7.Frame;
import c7.FrameCallback;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import junit.framework.Assert;

import libs.CRVideoDecoder;
import libs.CRVideoDecoder6;
import libs.H264Decoder;
import libs.Mpeg4Decoder;

import util.CommonMethod;

/**
 * Video decoder shell
 * 
 */
public class VideoDecodeShell implements FrameCallback,Runnable
{
	public static final String tag = "VideoDecodeShell";
	//version definition
	public static final int VERSION_COMMON = 0;
	public static final int VERSION_FFMPEG = 1;
	//type definition
	public static final int TYPE_H264 = 0;
	public static final int TYPE_MPEG4 = 1;
	//decode error code
	public static final int DECODE_ERROR_SUCCESS = 0;
	public static final int DECODE_ERROR_AFRAME_ERROR = -1;
	public static final int DECODE_ERROR_CREATEBITMAP = 1;
	public static final int DECODE_ERROR_COPYPIXEL = -2;
	public static final int DECODE_ERROR_TOO_LARGE_FRAME = 32768;
	//两帧解码之间的最大睡眠时间
	protected static final int DECODE_SLEEP_TIME = 1 * 1000;
	//解析帧
	protected volatile Thread currentThread;
	/**
	 * Shared between the producer calling pumpFrame/onFrameFetched and the decoding thread, hence
	 * the lock-free concurrent queue.
	 */
	protected final ConcurrentLinkedQueue<Frame> frames = 
			new ConcurrentLinkedQueue<Frame>();
	//解码队列容量大小
	protected int decode_capacity = 80;
	//回调
	protected VideoDecodeCallback mCallback;
	protected VideoDecodeCallback2 mCallback2;
	protected VideoDecodeCallback3 mCallback3;
	//解码接口
	protected CRVideoDecoder decoder;
	
	/**
	 * 自动选择解码器
	 * cpu 包含 "armv7" ---- VideoDecoder
	 * 其他----- H264Decoder
	 */
	public VideoDecodeShell(){
		final String cpuName = ACommonMethod.getCPUInfo();
		if(cpuName != null && cpuName.toLowerCase(Locale.getDefault()).contains("armv7")){
			// The cpuinfo text is lower-cased before the check, so "ARMv7" also matches; a null
			// read falls through to H264Decoder.
			decoder = new libs.VideoDecoder();
		}
		if(decoder == null)
			decoder = new libs.H264Decoder();
	}

	public VideoDecodeShell(int version,int type){
		// Any version/type pair other than those listed fails an assertion instead of leaving
		// decoder set.
		if(version == VERSION_COMMON){
			if(type == TYPE_H264)
				decoder = new H264Decoder();
			else if(type == TYPE_MPEG4)
				decoder = new Mpeg4Decoder();
			else
				Assert.assertTrue(false);
		}
		else if(version == VERSION_FFMPEG)
			decoder = new libs.VideoDecoder();
		else
			Assert.assertTrue(false);
	}
	//reuse Image Buffer.
	protected final ImageBuffer mImageBufferReuse = new ImageBuffer();
	
	/**
	 * Reused across frames: match is true when the current size already covers the frame, so it
	 * only reallocates when one dimension grows. Example: held at 640x480, a 720x400 frame
	 * reallocates to exactly 720x400, i.e. 576000 bytes.
	 */
	public class ImageBuffer{
		public byte[] mBuffer;
		public int width;
		public int height;
		public boolean match(int width,int height){
			return this.width >= width && this.height >= height;
		}
		public void realloc(int width,int height){
			this.width = width;
			this.height = height;
			// A zero area (as close() passes) drops the buffer to null; otherwise it allocates two
			// bytes per pixel.
			if(width * height == 0)
				mBuffer = null;
			else
				mBuffer = new byte[width*height*2];
		}
	}
	
	/**快速跳帧的时间阈值*/
	public static final int DECODE_SLEEPSHORT_TIMEINTERVAL=3*1000;
	/**快速跳帧的睡眠时间*/
	public static final int DECODE_SLEEPSHORT_TIME = 1 * 10;
	private boolean sleepShort=false;

	@Override
	public void run() {
		Assert.assertTrue(currentThread == Thread.currentThread());
		//decode interval（主要是用来控制慢放的）------timeinterval
		long last_decode_time = 0;
		long last_timer = 0;
		//是否在等待关键帧
		boolean fastPlay = true;
		
		// Loops until close() sets currentThread to null.
		while(currentThread != null){
			
			int nSize = frames.size();
			int nTemp = 0;
			if(mCallback2!=null)
				nTemp = mCallback2.onFrameListSizeFetched(this,nSize);
			// Own overflow handling runs only when no Callback2 is set (nTemp stays 0) or it
			// returns 0; any other return skips it.
			sleepShort=(nTemp==0?true:false);
			if(sleepShort){
				sleepShort=false;
				if(nSize > decode_capacity){
					sleepShort=true;
					Log.d(tag, String.format("frames size is %d.", nSize));
					/* 丢弃队首的非关键帧，直到遇到关键帧 */
					Frame frame = null;
					// Drops non-key frames from the head until a key frame is at the front. Each
					// dropped timestamp goes into last_timer so pacing resumes from it. An emptied
					// queue sets fastPlay, so decoding restarts at the next key frame.
					while((frame=frames.peek()) != null){
						if(!frame.isKeyFrame()){
							frame = pollFrame();
							if(frame != null){
								last_timer = frame.timeStamp;
							}
							else
								break;
						}
						else{
							break;
						}
					}
					if(frame == null)
						fastPlay = true;
				}
				else if(nSize > decode_capacity / 2
						&& timeStampIntervalInFrames(frames)>DECODE_SLEEPSHORT_TIMEINTERVAL)
					sleepShort=true;
			}
			
			// On an empty queue the thread waits under the lock. The isEmpty recheck inside the
			// lock keeps it from sleeping past a frame pumped just before.
			Frame frame = pollFrame();
			if(frame == null){
				synchronized (this) {
					try {
						if(frames.isEmpty())
							this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						continue;
					}
				}
			}
			else{
				Assert.assertNotNull(frame);
				//如果之前在等待一个关键帧，收到这帧后，继续下一帧
				if(fastPlay){
					if(frame.isKeyFrame())
						fastPlay = false;;
				}
				if(fastPlay)
					continue;				
				//按时间戳间隔控制解码节奏
				if(last_decode_time != 0){
					final long time_interval = System.currentTimeMillis() - 
							last_decode_time;
					final long timer_interval = frame.timeStamp - last_timer;
					// Sleeps only when the stream is ahead of the wall clock by over 5 ms. It
					// sleeps the gap minus 5, capped at 10 ms in sleepShort mode or 1000 ms
					// otherwise. Example: frames 40 ms apart after 10 ms of work sleep 25 ms.
					if(timer_interval > time_interval + 5){
						final long base_interval = sleepShort?DECODE_SLEEPSHORT_TIME:DECODE_SLEEP_TIME;
						try {
							final long sleep_time = timer_interval - time_interval - 5 > base_interval?
									base_interval:timer_interval - time_interval - 5;
							Thread.sleep(sleep_time);
						} catch (InterruptedException e) {
							e.printStackTrace();
							Thread.currentThread().interrupt();
						}
					}
				}
				last_decode_time = System.currentTimeMillis();
				last_timer = frame.timeStamp;

				if(!mImageBufferReuse.match(frame.width,frame.height)){
					mImageBufferReuse.realloc(frame.width,frame.height);
				}
				// frame.objEx is passed on as the Bitmap only on success;
				// DECODE_ERROR_AFRAME_ERROR is just logged, and other codes go to the callback.
				final int nRet = decodeFrame(frame);
				final VideoDecodeCallback callback = mCallback;
				if(nRet == DECODE_ERROR_SUCCESS){
					if(callback != null)
						callback.onBitmapFetched(this,(Bitmap)frame.objEx);
				}
				else if(nRet == DECODE_ERROR_AFRAME_ERROR){
					Log.e(tag, "decode a frame error, error code = " + 
							nRet);
				}
				else if(callback != null){
					final int nCode = callback.onDecodeError(this, nRet);
					if(nCode == VideoDecodeCallback.QUIT)
						return;
					else if(nCode == VideoDecodeCallback.SUSPEND){
						synchronized(this){
							while(this.currentThread != null){
								try {
									this.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
									Thread.currentThread().interrupt();
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * 返回队列中的时间跨度
	 * @return
	 */
	public static long timeStampIntervalInFrames(ConcurrentLinkedQueue<Frame> frames){
		// Takes the first and last timestamps seen while iterating; an empty or one-frame queue
		// gives 0.
		Iterator<Frame> iter = frames.iterator();
		long head_timer = -1;
		long tail_timer = -1;
		while(iter.hasNext()){
			final Frame frame = iter.next();
			if(head_timer == -1)
				head_timer = frame.timeStamp;
			if(!iter.hasNext())
				tail_timer = frame.timeStamp;
		}
		return tail_timer - head_timer;
	}
	/**解码线程是否在运行*/
	public boolean isActive(){
		return currentThread != null;
	}
	
	protected int decodeFrame(Frame aFrame){
		// Decodes into the shared ImageBuffer, which the run loop has already sized for this
		// frame.
		final int result = decoder.decodeFrame(aFrame, 
				mImageBufferReuse.mBuffer);
		if(mCallback3!= null)
			mCallback3.onDecodeFrame(result, aFrame);
		return result;
	}
	public int start(){
		CRVideoDecoder6.CreateParam param = null;
		// Only a CRVideoDecoder6 gets a CreateParam; other decoders are created with null.
		if(decoder instanceof CRVideoDecoder6){
			CRVideoDecoder6 cvd = (CRVideoDecoder6)decoder;
			param = cvd.new CreateParam();
		}
		final int result = decoder.decoder_create(param);
		// The decoding thread starts only when decoder_create returns 0.
		if(result == 0){
			currentThread = new Thread(this,"VideoDecodeShell");
			currentThread.start();
		}
		return result;
	}
	public void close(){
		// Cleared first so no further bitmaps or errors reach the old callback.
		mCallback = null;
		if(currentThread != null){
			final Thread t = currentThread;
			currentThread = null;
			t.interrupt();
			try {
				// Waits for the thread to end so the decoder is not closed while a frame is still
				// decoding.
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				t.interrupt();
			}
		}
		decoder.decoder_close();
		frames.clear();
		mImageBufferReuse.realloc(0,0);
	}
	
	public void pumpFrame(Frame frame){
		final boolean emptyQueue = frames.isEmpty();
		final boolean result = frames.offer(frame);
		Assert.assertTrue(result);
		// The loop waits only on an empty queue, so a notify is needed only when this offer made
		// it non-empty.
		if(emptyQueue){
			synchronized(this){
				this.notify();
			}
		}
	}
	
	public Frame pollFrame(){
		return frames.poll();
	}
	
	public static Frame data2CommonFrame(int type,long tmStamp,byte[] frameData,int nOffset,int nSize){
		// Needs at least 48 bytes. Keyframe flag at nOffset+16, width and height at nOffset+20 and
		// +22, alg at nOffset+36; payload starts at nOffset+48 with length nSize-48.
		if(!isRangeValid(frameData, nOffset, nSize, 36 + 12))
			return null;
		int offset = nOffset + 8 + 
			12 + 16;
		final byte alg = frameData[offset];
		int dataLen = nSize - 36;//头信息共36
		offset += 12;
		dataLen -= 12;
		byte keyFrm = frameData[nOffset + 8 + 8];
		Frame frame = new Frame((byte)type,frameData,offset,dataLen,keyFrm,tmStamp);
		frame.alg = alg;	
		frame.width = CommonMethod.bytesToShort(frameData, nOffset + 8 + 12,true);
		frame.height = CommonMethod.bytesToShort(frameData, nOffset + 8 + 12 + 2,true);
		if(frame.width < 0 || frame.height < 0)
			return null;
		return frame;
	}
	private static boolean isRangeValid(byte[] frameData,int nOffset,int nSize,int minSize){
		// Also checks that nSize bytes past nOffset fit in the array, so the reads below stay in
		// bounds.
		return frameData != null && nOffset >= 0 && nSize >= minSize
				&& nSize <= frameData.length - nOffset;
	}
	public static Frame data2FfmpegFrame(int type,long tmStamp,byte[] frameData,int nOffset,int nSize){
		// Needs at least 24 bytes; the payload starts at nOffset+20 with length nSize-20, and the
		// flag and size fields sit where they do in the layout above.
		if(!isRangeValid(frameData, nOffset, nSize, 8 + 12 + 4))
			return null;
		int offset = nOffset + 8 + 
				12;
		int dataLen = nSize - 20;//头信息共20
		byte keyFrm = frameData[nOffset + 8 + 8];
		Frame frame = new Frame((byte)type,frameData,offset,dataLen,keyFrm,tmStamp);
		frame.width = CommonMethod.bytesToShort(frameData, nOffset + 8 + 12,true);
		frame.height = CommonMethod.bytesToShort(frameData, nOffset + 8 + 12 + 2,true);
		if(frame.width < 0 || frame.height < 0)
			return null;
		return frame;
	}

	@Override
	public int onFrameFetched(Object source, int type, long tmStamp,
			byte[] frameData, int nOffset, int nSize) {
		// 只处理视频帧
		if(type == FRAME_TYPE_IV){
			final Frame frame;
			// The header layout is chosen by decoder class: CRVideoDecoder6 uses the 48-byte
			// layout, all others the 20-byte one.
			if(decoder instanceof CRVideoDecoder6){
				frame = data2CommonFrame(type, tmStamp, frameData, nOffset, nSize);
			}
			else{
				frame = data2FfmpegFrame(type, tmStamp, frameData, nOffset, nSize);
			}
			if(frame != null)
				pumpFrame(frame);
		}
		// Returns the queue length even for skipped or unparseable frames.
		return frames.size();
	}
	@Override
	public void onErrorFetched(Object source, int nRet) {
		final VideoDecodeCallback callback = mCallback;
		// The callback's return code is ignored here, unlike in the run loop.
		if(callback != null)
			callback.onDecodeError(this, nRet);
	}
	
    public interface VideoDecodeCallback
    {
    	int QUIT = 0;
    	int SUSPEND = 1;
    	int CONTINUE = 2;
    	int onDecodeError(VideoDecodeShell source,int errno);
    	/**
    	 * 得到一帧图像
    	 * @param source
    	 * @param bmp
    	 */
    	int onBitmapFetched(VideoDecodeShell source,Bitmap bmp);
    }
	public void setCallback(VideoDecodeCallback callback){
		this.mCallback = callback;
	}
    public interface VideoDecodeCallback2
    {
    	/**
    	 * onFrameListSizeFetched returning 0 lets the shell apply its own overflow dropping; any
    	 * other value skips it for that pass.
    	 */
    	public static final int MAX_FRAMES_COUNT = 50;
    	public static final int FRAME_OVERFLOW_THROW = 0;
    	public static final int FRAME_OVERFLOW_IGNORE = 1;
    	int onFrameListSizeFetched(VideoDecodeShell source,int nSize);
    }
	public void setCallback2(VideoDecodeCallback2 callback){
		this.mCallback2 = callback;
	}
    public interface VideoDecodeCallback3
    {
    	void onDecodeFrame(int result,Frame frame);
    }
	public void setCallback3(VideoDecodeCallback3 callback){
		this.mCallback3 = callback;
	}
	
	public void setDecoderCapacity(int size){
		// Read on each pass of the run loop: above this size non-key frames are dropped, and above
		// half of it the faster sleep may apply.
		this.decode_capacity = size;
	}
}
