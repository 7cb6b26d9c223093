/*
 * Plays one live video stream on a surface. rendOneCamera or rend builds the request from Client's
 * static settings and creates a StreamFetcher whose frame callback feeds each frame into a
 * RealtimeDecoder, then starts that decoder. The decoder's run starts the fetcher on its own
 * thread and decodes on the decoder's thread, and decoded bitmaps are drawn by the parent view.
 * stopRend drops the callback, closes the decoder and with it the fetcher, and clears the surface.
 */
package com.selravia.mcu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.VideoDecodeShell;

import client.ClientRes;
import client.FrameProccessCallback;
import client.InputVideo;
import client.StreamFetcher;

import java.nio.ByteBuffer;

import junit.framework.Assert;

public class RenderView extends SDKRenderSurfaceView {
	
	public static final String tag = "RealtimeRenderView";
	
	/**
	 * Extends StatusCallback so that the same object also receives the fetcher's connection and
	 * first-frame statuses.
	 */
	public interface RenderCallback extends StreamFetcher.StatusCallback {
		int QUIT = 0;
		int SUSPEND = 1;
		int CONTINUE = 2;
		
		int onRendError(RenderView view, int errorCode);
	}

	protected RealtimeDecoder decoder;
	protected RenderCallback callback;

	public RenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RenderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RenderView(Context context) {
		super(context);
	}

	@Override
	public void stopRend() {
		// Cleared before closing, so decode errors raised while shutting down get the SUSPEND
		// default.
		callback = null;
		if (decoder != null) {
			decoder.close();
			decoder = null;
		}

		super.stopRend();
	}

	@Override
	public int onDecodeError(VideoDecodeShell decoder, int errorCode) {
		// Without a callback, errors are answered with SUSPEND.
		return callback != null ? callback.onRendError(this, errorCode) : RenderCallback.SUSPEND;
	}

	/**
	 * The callback must be set before this call, because its current value is handed to the
	 * fetcher here.
	 */
	public int rendOneCamera(String puid, int resIdx) {
		decoder = new RealtimeDecoder(0, 0);
		InputVideo iv = new SDKInputVideo();

		setReqestStreamParam(iv);
		
		iv.puid = puid;
		iv.resIdx = String.valueOf(resIdx);
		StreamFetcher sf = new StreamFetcher(new FrameProccessCallback() {
			@Override
			public void seeError(ClientRes res, int errCode) {
				decoder.onErrorFetched(res, errCode);
			}
			@Override
			public int onFrameDataFetched(ClientRes res, ByteBuffer framedata) {
				// Frame type and timestamp are read from the buffer; position and remaining mark
				// the payload within the backing array, so the buffer must be array-backed.
				int type = ClientRes.getStreamType(framedata);
				long tmStamp = ClientRes.getTimeStamp(framedata);
				int offset = framedata.position();
				int length = framedata.remaining();
				
				decoder.onFrameFetched(res, type, tmStamp, framedata.array(),
						offset, length);

				return 0;
			}
			@Override
			public boolean onEndflagFetched(ClientRes res) {
				// A live stream is treated as never sending an end flag, so receiving one fails
				// the assertion.
				Assert.assertTrue(false);
				return false;
			}
		}, iv);
		sf.setStatusCallback(callback);
		
		decoder.setStreamFetcher(sf);
		decoder.setCallback(this);
		return decoder.start();
	}

	private void setReqestStreamParam(InputVideo iv) {
		ClientRes.RequestStreamParam rsp = iv.new RequestStreamParam();
		rsp.resolution = fromIResolution(Client.resolution);
		rsp.bps = Client.bps;
		rsp.fps = Client.fps;
		rsp.encodeAlg = Client.alg;
		rsp.p2pMode = false;
		rsp.streamType = Client.isTranscode ? "TRANSCODE" : "REALTIME";
		iv.setReqestStreamParam(rsp);
	}

	/**
	 * ONE_THIRD_D1 maps to D1_DEVIDE3 and the other values map by the same name.
	 */
	private InputVideo.Resolution fromIResolution(IResolution resolution) {
		InputVideo.Resolution result = null;
		
		switch (resolution) {
		case CIF:
			result = InputVideo.Resolution.CIF;
			break;
		case QVGA:
			result = InputVideo.Resolution.QVGA;
			break;
		case ONE_THIRD_D1:
			result = InputVideo.Resolution.D1_DEVIDE3;
			break;
		case QCIF:
			result = InputVideo.Resolution.QCIF;
			break;
		}
		
		return result;
	}

	public int rend(InputVideo iv) {
		// A decoder must not already be set: call stopRend before rendering again.
		Assert.assertNull(decoder);
		
		iv.setProfile(InputVideo.TranscodeProfile.baseline);
		decoder = new RealtimeDecoder(0, 0);
		
		setReqestStreamParam(iv);
		
		StreamFetcher sf = new StreamFetcher(new FrameProccessCallback() {
			@Override
			public void seeError(ClientRes res, int errCode) {
				decoder.onErrorFetched(res, errCode);
			}
			@Override
			public int onFrameDataFetched(ClientRes res, ByteBuffer framedata) {
				int type = ClientRes.getStreamType(framedata);
				long tmStamp = ClientRes.getTimeStamp(framedata);
				int offset = framedata.position();
				int length = framedata.remaining();
				
				decoder.onFrameFetched(res, type, tmStamp, framedata.array(),
						offset, length);

				return 0;
			}
			@Override
			public boolean onEndflagFetched(ClientRes res) {
				Assert.assertTrue(false);
				return false;
			}
		}, iv);
		sf.setStatusCallback(callback);
		
		decoder.setStreamFetcher(sf);
		decoder.setCallback(this);
		return decoder.start();
	}

	@Override
	public boolean isRending() {
		return decoder != null && decoder.isActive();
	}
	
	public void setCallback(RenderCallback callback) {
		this.callback = callback;
	}

	class RealtimeDecoder extends VideoDecodeShell {

		private StreamFetcher fether;

		public RealtimeDecoder(int version, int type) {
			super(version, type);
		}

		public void setStreamFetcher(StreamFetcher fether) {
			this.fether = fether;
		}

		/**
		 * The fetcher thread is started while holding the fetcher's own monitor, the same lock its
		 * addResource and close take. Without a fetcher nothing is decoded.
		 */
		@Override
		public void run() {
			if (fether != null) {
				synchronized (fether) {
					new Thread(fether).start();
				}

				super.run();
			}
		}

		@Override
		public void close() {
			// Closing the fetcher interrupts its thread and waits for it, then closes each of its
			// resources.
			super.close();
			if (fether != null) {
				synchronized (fether) {
					fether.close();
					fether = null;
				}
			}
		}
	}
	
	class SDKInputVideo extends InputVideo {

		public SDKInputVideo() {
		}

		@Override
		public String puid() {
			// Returns the puid field that rendOneCamera fills in.
			return puid;
		}
		
	}
}
