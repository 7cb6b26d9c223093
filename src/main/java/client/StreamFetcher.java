/*
 * Runs a polling loop that takes each queued ClientRes through its connection states and passes
 * its frames on. A resource at status 0 requests a token, at 1 opens a channel with this fetcher
 * as its callback, and at 3 reads and writes its stream. Frames come back through this object,
 * which counts bytes, reports the first frame and the first key frame to the status callback, and
 * forwards them to the outer callback. The monitor on this guards the queue and mCurrentThread.
 * The loop ends when the queue is empty or the thread is interrupted, and close interrupts and
 * joins it before closing every resource.
 */
package client;

import dc.DC;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class StreamFetcher implements Runnable, FrameProccessCallback {

	public interface StatusCallback {
		public static byte STT_NC_BEGIN = 0;
		public static byte STT_NC_TOKEN_FETCHED = 1;
		public static byte STT_DC_CONNECTED = 3;
		public static byte STT_CLOSED = 4;
		public static byte STT_DC_FRM_FETCHED = 5;
		public static byte STT_DC_KEYFRM_FETCHED = 6;
		public static byte STT_NC_UPDOWNLOADFILE_SUCCESS = 7;
		public static byte STT_NC_VODFILE_SUCCESS = 8;
		void onStatusFetched(ClientRes res, byte status);
	}

	byte status = 0;
	DC dc;
	protected boolean aFrameFetched;
	protected FrameProccessCallback fpu;
	protected Queue<ClientRes> resources = new ConcurrentLinkedQueue<ClientRes>();

	protected Thread mCurrentThread;

	/**
	 * Sleep in milliseconds after a read pass that delivered no frame; it becomes 500 once a GPS
	 * resource is added.
	 */
	int nSleepTime = 10;
	/**
	 * Total payload bytes of all frames seen so far.
	 */
	public long length = 0;
	private boolean firstFrmFetched;
	private boolean firstKeyFrmFetched;
	protected StatusCallback statusCallback;

	public StreamFetcher(FrameProccessCallback fpu) {
		this.fpu = fpu;
	}
	
	public StreamFetcher(FrameProccessCallback fpu, ClientRes clientRes) {
		this.fpu = fpu;
		addResource(clientRes);
	}

	public void setFrameProccessCallback(FrameProccessCallback fpu) {
		this.fpu = fpu;
	}

	public void addResource(ClientRes resource) {
		synchronized (this) {
			// Routes this resource's frame, end and error callbacks through this fetcher.
			resource.setFpu(this);
			resources.offer(resource);
			if (resource.type().equals("GPS")) {
				nSleepTime = 500;
			}
		}
	}

	public void delResource(ClientRes resource) {
		synchronized (this) {
			resource.setFpu(null);
			resources.remove(resource);
		}
	}

	/**
	 * Only the first caller runs the loop; a later call returns at once, as does a call made after
	 * close has already recorded a thread.
	 */
	public void run() {
		synchronized (this) {
			if (mCurrentThread != null) {
				return;
			}

			mCurrentThread = Thread.currentThread();
		}
	

		while (!mCurrentThread.isInterrupted()) {
			// Each resource may overwrite this, so the pause after a pass is the last value set in
			// that pass, or no pause if it stays 0.
			int sleepTime = 0;
			synchronized (this) {
				Iterator<ClientRes> it = resources.iterator();
				if (!it.hasNext()) {
					// With no resources left, the loop and its thread end.
					break;
				}
				for (; it.hasNext() && !mCurrentThread.isInterrupted();) {
					ClientRes res = it.next();
					byte status = res.getStatus();

					switch (status) {
					case 0:
						// A resource that is not ready to reconnect is skipped for this pass and
						// causes a 500 ms pause.
						if (!res.isReadyToReconnect()) {
							sleepTime = 500;
							continue;
						}
						
						int nRet = res.requestToken();
						if (nRet != 0) {
							// error 6160 is never retried
							if(!res.isReconnect() || nRet == 6160){
								res.closeDC();
								it.remove();
							}else {
								res.closeDC();
							}
							seeError(res, nRet);
						} else {
							if (statusCallback != null) {
								statusCallback.onStatusFetched(res, StatusCallback.STT_NC_TOKEN_FETCHED);
							}
						}
						break;

					case 1:
						nRet = res.createChannel(this);
						// On failure a reconnecting resource stays queued with its DC closed; any
						// other is removed.
						if (nRet != 0) {
							if(res.isReconnect()){
								res.closeDC();
							}else{
								res.closeDC();
								it.remove();
							}
							seeError(res, nRet);
						} else {
							if (statusCallback != null) {
								statusCallback
										.onStatusFetched(res, StatusCallback.STT_DC_CONNECTED);
							}
						}
						break;

					case 3:
						// Cleared so that onFrameDataFetched, called from inside readWriteStream,
						// can show whether this read produced a frame.
						aFrameFetched = false;
						nRet = res.readWriteStream();
						if (nRet != 0) {
							if(res.isReconnect()){
								res.closeDC();
							}else{
								res.closeDC();
								it.remove();
							}
							seeError(res, nRet);
						} else {
							if (!aFrameFetched) {
								// No frame this read, so wait nSleepTime, 10 ms by default, before
								// polling again.
								sleepTime = nSleepTime;
							}
						}
						break;
					}

				}
			}

			if (sleepTime != 0) {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Interrupting again restores the flag, so the while condition sees it and the
					// loop ends.
					mCurrentThread.interrupt();
				}
			}
		}

	}

	/**
	 * If run never started, the current thread is recorded so a later run returns at once.
	 * Otherwise the loop thread is interrupted, close waits for that thread to finish, and then
	 * every resource is detached and closed.
	 */
	public void close() {
		boolean threadRun = false;
		synchronized (this) {
			if (mCurrentThread == null) {
				mCurrentThread = Thread.currentThread();
			} else {
				threadRun = true;
			}
		}

		// Cleared before the join, so frames delivered during shutdown are dropped instead of
		// forwarded.
		fpu = null;
		if (threadRun) {
			mCurrentThread.interrupt();
			CRClient.singleton().cancelLastestRequest();
			try {
				mCurrentThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				mCurrentThread.interrupt();
			}

			synchronized (this) {
				Iterator<ClientRes> it = resources.iterator();
				for (; it.hasNext();) {
					ClientRes res = it.next();
					res.setFpu(null);
					res.closeDC();
				}
				resources.clear();
			}
			// Resetting lets run be called again; with the queue now empty, such a run ends at
			// once.
			mCurrentThread = null;
		}
	}

	@Override
	public int onFrameDataFetched(ClientRes resource, ByteBuffer frm) {
		this.length += frm.remaining();
		aFrameFetched = true;
		if (!firstFrmFetched) {
			firstFrmFetched = true;
			if (statusCallback != null) {
				statusCallback.onStatusFetched(resource, StatusCallback.STT_DC_FRM_FETCHED);
			}
		}
		if (!firstKeyFrmFetched && statusCallback != null) {
			// Checked on each frame until a key frame is seen, and only while a status callback is
			// set.
			firstKeyFrmFetched = ClientRes.isKeyFrm(frm);
			if (firstKeyFrmFetched) {
				statusCallback.onStatusFetched(resource, StatusCallback.STT_DC_KEYFRM_FETCHED);
			}
		}
		// Read once into a local, so close setting the field to null between the check and the
		// call cannot cause a NullPointerException.
		FrameProccessCallback fpu = this.fpu;
		return fpu != null ? fpu.onFrameDataFetched(resource, frm) : 0;
	}

	@Override
	public boolean onEndflagFetched(ClientRes resource) {
		FrameProccessCallback fpu = this.fpu;
		return fpu != null ? fpu.onEndflagFetched(resource) : false;
	}

	@Override
	public void seeError(ClientRes resource, int errCode) {
		FrameProccessCallback fpu = this.fpu;
		if (fpu != null) {
			fpu.seeError(resource, errCode);
		}
	}

	public void setStatusCallback(StatusCallback callback) {
		this.statusCallback = callback;
	}
}
