package examples;

import android.content.Context;

import client.ClientNode;
import client.ClientRes;
import client.DomainNode;
import client.FrameProccessCallback;
import client.InputVideo;
import client.PTZ;
import client.PeerUnit;
import client.ReplayStreamFetcher;
import client.StorageCell;
import client.StoredFileInfo;
import client.StreamFetcher;

import com.selravia.mcu.Client;
import com.selravia.mcu.IResolution;
import com.selravia.mcu.RenderView;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What a caller of the video SDK writes: log in to the platform, list its resources, render one
 * camera for a moment, turn it, find a stored file of that camera and replay it to its end, log
 * out. Returns what it saw, one line per step.
 */
public class VideoExample {

	public static String run(Context context, String addr, int port, String user, String password, String epid)
			throws Exception {
		StringBuilder seen = new StringBuilder();
		Client client = Client.getInstance(context);
		// On failure this throws before the try, so no logout runs.
		int rc = client.login(addr, port, user, password, epid);
		if (rc != 0) {
			throw new IllegalStateException("login failed: " + rc);
		}
		try {
			// the resource tree: domains, their units, the units' resources
			DomainNode root = DomainNode.getInstance();
			// Return codes are ignored here; a failed step leaves the tree partly filled.
			root.getDomainNodes();
			root.getAllPeerUnits();
			root.getPeerUnitsResources();
			InputVideo camera = null;
			// Only units directly under root are listed. The camera is the first InputVideo met,
			// and it stays null if there is none, which the steps below rely on not happening.
			for (ClientNode unit : root.children()) {
				if (unit instanceof PeerUnit) {
					seen.append("unit ").append(unit.name).append(':');
					for (ClientNode res : unit.children()) {
						seen.append(' ').append(res.type()).append(' ').append(res.name).append(';');
						if (camera == null && res instanceof InputVideo) {
							camera = (InputVideo) res;
						}
					}
					seen.append('\n');
				}
			}

			// live view: the stream settings go with the request
			client.setResolution(IResolution.CIF);
			// Resolution and frame rate must be set before rend.
			client.setFps(8);
			final CountDownLatch keyFrame = new CountDownLatch(1);
			RenderView view = new RenderView(context);
			view.setCallback(new RenderView.RenderCallback() {
				@Override
				public void onStatusFetched(ClientRes res, byte status) {
					if (status == StreamFetcher.StatusCallback.STT_DC_KEYFRM_FETCHED) {
						keyFrame.countDown();
					}
				}

				@Override
				public int onRendError(RenderView v, int errorCode) {
					return CONTINUE;
				}
			});
			view.rend(camera);
			// Waits up to 10 s for the first key frame, then shows one more second; stopped either
			// way.
			boolean shown = keyFrame.await(10, TimeUnit.SECONDS);
			Thread.sleep(1000);
			view.stopRend();
			seen.append("live ").append(camera.name).append(shown ? ": shown\n" : ": nothing\n");

			// turn the camera left for a moment
			PTZ ptz = camera.getPtz();
			// Only the turn's code is reported; stopTurn's result isn't looked at.
			int turned = ptz.turnLeft();
			Thread.sleep(300);
			ptz.stopTurn();
			seen.append("ptz ").append(turned == 0 ? "turned\n" : "failed " + turned + "\n");

			// stored files of the camera, then replay the first one to its end mark
			StorageCell disk = (StorageCell) camera.getStorageCells().get(0);
			List<String> types = Arrays.asList("A");
			// get(0) below runs before rc is looked at, so an empty list throws there.
			rc = disk.queryStorageFilesByCondition(camera, types, 0, Integer.MAX_VALUE, 0, 20);
			StoredFileInfo file = disk.getStoredFiles().get(0);
			seen.append("files ").append(rc == 0 ? disk.getStoredFiles().size() : rc).append(", first ").append(file.name).append('\n');
			disk.setDstFile(file);
			final AtomicInteger frames = new AtomicInteger();
			final CountDownLatch end = new CountDownLatch(1);
			ReplayStreamFetcher replay = new ReplayStreamFetcher(new FrameProccessCallback() {
				@Override
				public int onFrameDataFetched(ClientRes res, ByteBuffer frame) {
					frames.incrementAndGet();
					return 0;
				}

				@Override
				public boolean onEndflagFetched(ClientRes res) {
					end.countDown();
					return true;
				}

				@Override
				public void seeError(ClientRes res, int errCode) {
					// An error also releases the wait, so it doesn't run the full 30 s.
					end.countDown();
				}
			}, disk);
			new Thread(replay).start();
			// The fetcher is closed whether or not the end mark came.
			boolean ended = end.await(30, TimeUnit.SECONDS);
			replay.close();
			seen.append("replay ").append(frames.get()).append(ended ? " frames to the end\n" : " frames, no end\n");
		} finally {
			// Runs only after a successful login, whatever fails in between.
			client.logout();
		}
		return seen.toString();
	}
}
