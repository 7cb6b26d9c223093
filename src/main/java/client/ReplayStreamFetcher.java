/*
 * Drives replay streams on one thread: run repeatedly steps each StorageRes through its status
 * values, requesting a token, requesting the file, opening the channel and reading the stream, and
 * drops any resource whose step fails after closing it and reporting the error. setPause blocks
 * the loop between resources until resumed.
 */
package client;

import java.util.Iterator;

public class ReplayStreamFetcher extends StreamFetcher
{

	private static final long	serialVersionUID	= -933154693727260452L;

	protected boolean		pauseReadFrame		 = false;

	public void setPause(boolean pause)
	{
		pauseReadFrame = pause;
		if(!pauseReadFrame)
		{
			// Notifies under the same lock the run loop waits on, so a paused loop wakes and
			// rechecks the flag.
			synchronized(ReplayStreamFetcher.this)
			{
				ReplayStreamFetcher.this.notify();
			}

		}
	}

	public ReplayStreamFetcher(FrameProccessCallback fpu, StorageRes res)
	{
		super(fpu, res);
	}

	@Override
	public void run()
	{
		synchronized (ReplayStreamFetcher.this)
		{
			// Only the first thread to call run proceeds; later calls return at once.
			if(mCurrentThread != null) return;
			mCurrentThread = Thread.currentThread();
		}

		int nRet;
		while(!mCurrentThread.isInterrupted())
		{
			Iterator<ClientRes> it = resources.iterator();
			if(!it.hasNext()) break;

			while(it.hasNext())
			{
				StorageRes res = (StorageRes) it.next();
				byte status = res.getStatus();
				switch(status)
				{
				case 0:
				{
					if(res.isReadyToReconnect())
					{
						nRet = res.requestOneToken();
						if(nRet != ERROR_SUCCESS)
						{
							res.closeDC();
							it.remove();
							seeError(res, nRet);
						}
					}
				}
					break;
				case 1: // token received
				{
					nRet = res.voidFile();
					if(nRet != ERROR_SUCCESS)
					{
						res.closeDC();
						it.remove();
						seeError(res, nRet);
					}
					else if(statusCallback != null) statusCallback.onStatusFetched(res, (byte) 1);
				}
					break;
				case 3:
				{
					aFrameFetched = false;
					nRet = res.readWriteStream();
					if(nRet != ERROR_SUCCESS)
					{
						res.closeDC();
						it.remove();
						seeError(res, nRet);
					}
				}
					break;
				case 8: // vod file requested
				{
					nRet = res.createChannel(this);
					if(nRet != ERROR_SUCCESS)
					{
						res.closeDC();
						it.remove();
						seeError(res, nRet);
					}
					else if(statusCallback != null)
					{
						statusCallback.onStatusFetched(res, (byte) 8);
					}
				}
					break;
				default:
					break;
				}
				
				synchronized(ReplayStreamFetcher.this)
				{
					while(pauseReadFrame && !mCurrentThread.isInterrupted())
					{
						try
						{
							ReplayStreamFetcher.this.wait();
						}
						catch(InterruptedException e)
						{
							e.printStackTrace();
							// Catching the exception clears the interrupt flag, so it is set again
							// to let the loop condition end the run.
							mCurrentThread.interrupt();
						}
					}
				}
			}

			// Sleeps between passes only while aFrameFetched is false, which status 3 resets
			// before each read.
			if(!aFrameFetched)
			{
				try
				{
					Thread.sleep(nSleepTime);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
					mCurrentThread.interrupt();
				}
			}
		}
	}

}
