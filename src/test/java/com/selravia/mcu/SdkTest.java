/*
 * Runs the SDK's client classes on Robolectric against a platform started from a description file:
 * login, the domain, unit and resource tree, live and stored streams, camera turning, events, the
 * decoder, the render views and the data and unit channels. start creates a fresh platform and
 * Client before every test and stop logs out and closes it, so no session carries over. restart
 * swaps in an edited description for tests that need another layout. Streams run on their own
 * threads and deliver into Frames, waited for on its latch or with await, which polls for up to 10
 * s. Rgb565Bitmap lets Robolectric bitmaps take the decoder's 16-bit pixels.
 */
package com.selravia.mcu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.util.VideoDecodeShell;
import android.view.SurfaceHolder;

import c7.CRChannel;
import c7.ChannelCallback;
import c7.DC7;
import c7.Frame;
import c7.LoginInfo;
import c7.NC7;
import c7.NCAssist;
import c7.PUParam;
import client.CRClient;
import client.CREvent;
import client.ClientNode;
import client.ClientRes;
import client.DomainNode;
import client.FrameProccessCallback;
import client.InputAudio;
import client.InputVideo;
import client.LogicGroup;
import client.PTZ;
import client.PeerUnit;
import client.ReplayStreamFetcher;
import client.StorageCell;
import client.StorageRes;
import client.StoredFileInfo;
import client.StreamFetcher;
import common.POST;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import nc.NC;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowSurfaceView;

import platform.Platform;
import util.MD5;

import selvivia.RenderSurfaceView;

/**
 * The SDK's jobs through its own classes against the platform stand-in (stubs/platform) on
 * loopback, as a caller joins them: Client, the resource tree, RenderView, PTZ, stored files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = SdkTest.Rgb565Bitmap.class)
public class SdkTest {
	/**
	 * GATE is the unit most tests use; its resources are found by ids of the form
	 * TYPE(GATE-index).
	 */
	static final String GATE = "151000000000000001", USER = "demo", PASSWORD = "demo123", EPID = "system";

	/**
	 * Robolectric's bitmap without its native graphics (which it lacks on Arm Linux) copies only
	 * 4-byte pixels in; the decoder's pictures are RGB 565.
	 */
	@Implements(Bitmap.class)
	public static class Rgb565Bitmap extends ShadowLegacyBitmap {
		/**
		 * The bitmap this shadow stands for, whose config and size decide the copy.
		 */
		@RealObject
		Bitmap real;

		@Implementation
		@Override
		protected void copyPixelsFromBuffer(Buffer src) {
			// Any other config keeps Robolectric's own copy.
			if (real.getConfig() != Bitmap.Config.RGB_565) {
				super.copyPixelsFromBuffer(src);
				return;
			}
			// Each pixel is one little-endian short of 5 bits red, 6 green and 5 blue.
			ShortBuffer in = ((ByteBuffer) src).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
			int[] px = new int[real.getWidth() * real.getHeight()];
			for (int i = 0; i < px.length; i++) {
				int v = in.get(i);
				// Each field is shifted to the top of its byte in ARGB with alpha full, and the
				// masks drop the sign bits the short brings into the int. Example: 0xF800 (pure
				// red) gives 31 << 19 = 0x00F80000, so 0xFFF80000.
				px[i] = 0xFF000000 | (v >> 11 & 31) << 19 | (v >> 5 & 63) << 10 | (v & 31) << 3;
			}
			// setPixels writes the whole bitmap at once, row stride equal to the width.
			real.setPixels(px, 0, real.getWidth(), 0, 0, real.getWidth(), real.getHeight());
		}
	}

	private Platform platform;
	private Client client;
	private Application app;

	@Before
	public void start() throws Exception {
		platform = Platform.start(new File(Platform.DESCRIPTION));
		app = RuntimeEnvironment.getApplication();
		// Granted before the client is created, so it is already held when the client starts.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		client = Client.getInstance(app);
	}

	@After
	public void stop() {
		// Cleared on the singleton so a test's event callback can't fire into the next test; then
		// the logout, and the platform is closed last.
		CRClient.singleton().setEventFetchedCallback(null);
		client.logout();
		platform.close();
	}

	private int login(String password) {
		return client.login(platform.host(), platform.controlPort(), USER, password, EPID);
	}

	/** Logs in and fetches the tree: domains, their units and the units' resources. */
	private DomainNode tree() {
		// Each call returns 0 on success and fills one more level below the one before: domains,
		// then their units, then the units' resources.
		assertEquals(0, login(PASSWORD));
		DomainNode root = DomainNode.getInstance();
		assertEquals(0, root.getDomainNodes());
		assertEquals(0, root.getAllPeerUnits());
		assertEquals(0, root.getPeerUnitsResources());
		return root;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 200 polls 50 ms apart, 10 s in all, then one last assertion, so a timeout fails on
		// the condition's final value.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private static String names(ClientNode node) {
		List<String> names = new ArrayList<>();
		for (ClientNode c : node.children()) {
			// Each child renders as type and name, with its own children in brackets after it when
			// it has any, e.g. SELF Gate [IV Gate camera, ...].
			names.add(c.type() + " " + c.name + (c.children().isEmpty() ? "" : " " + names(c)));
		}
		return names.toString();
	}

	@Test
	public void loginChecksThePassword() {
		assertEquals(24876 + 6, login("wrong"));
		// The failed login leaves no valid session, and the right password then succeeds on the
		// same client.
		assertFalse(client.isValid());
		assertEquals(0, login(PASSWORD));
		assertTrue(client.isValid());
	}

	@Test
	public void logoutEndsTheSessionAndNotifies() throws Exception {
		CountDownLatch ended = new CountDownLatch(1);
		// The notify callback is the only thing that counts the latch down.
		client.setNotifyCallback(ended::countDown);
		assertEquals(0, login(PASSWORD));
		assertEquals(0, DomainNode.getInstance().getDomainNodes());
		client.logout();
		assertTrue(ended.await(5, TimeUnit.SECONDS));
		assertFalse(client.isValid());
		// a new login opens a new session that answers
		assertEquals(0, login(PASSWORD));
		// Answering a tree call shows the new session works, not just the login.
		assertEquals(0, DomainNode.getInstance().getDomainNodes());
	}

	@Test
	public void listsDomainsUnitsResourcesAndLogicGroups() {
		DomainNode root = tree();
		// The first sub-domain's resources are fetched too, or the Yard camera under branch would
		// be missing from the names below.
		assertEquals(0, ((DomainNode) root.getChildren("DOMAIN").get(0)).getPeerUnitsResources());
		assertEquals("Stand-in platform", root.name);
		// A domain's own units come first, then its sub-domains; east holds nothing and shows
		// without brackets.
		assertEquals("[SELF Gate [IV Gate camera, IA Gate microphone, PTZ Gate turret], SELF Recorder [SC Disk],"
				+ " DOMAIN branch [SELF Yard [IV Yard camera]], DOMAIN east]", names(root));
		assertEquals(0, root.getLogicGroup());
		LogicGroup group = (LogicGroup) root.getChildren("LOGICGROUP").get(0);
		assertEquals(0, group.getChildren());
		LogicGroup node = (LogicGroup) group.children().get(0);
		assertEquals(0, node.getChildren());
		assertEquals("Entrances/Front", group.name + "/" + node.name);
		// Logic groups load one level per getChildren call; the node's child is the very camera
		// object the tree holds, not a copy.
		assertSame(root.findById("IV(" + GATE + "-0)"), node.children().get(0));
	}

	@Test
	public void rendersALiveCameraWithTheClientsSettings() throws Exception {
		assertEquals(0, login(PASSWORD));
		client.setResolution(IResolution.QCIF);
		client.setBps(64);
		client.setFps(10);
		// All four settings are read back below from the stream request the platform recorded.
		client.setStreamType(IStreamType.TRANSCODE);
		List<Bitmap> shown = Collections.synchronizedList(new ArrayList<>());
		// doSnapshot is overridden to keep each bitmap it is handed instead of writing a file.
		RenderView view = new RenderView(app) {
			@Override
			protected File doSnapshot(Bitmap bmp) {
				shown.add(bmp);
				return null;
			}
		};
		assertEquals(0, view.rendOneCamera(GATE, 0));
		// Three pictures let the test compare two of them while rendering is still under way.
		await(() -> shown.size() >= 3);
		assertTrue(view.isRending());
		view.stopRend();
		assertFalse(view.isRending());
		Map<String, String> asked = platform.streamRequest(GATE, 0);
		assertEquals("QCIF 64 10 TRANSCODE", asked.get("Resolution") + " " + asked.get("BitRate") + " "
				+ asked.get("FrameRate") + " " + asked.get("StreamType"));
		Bitmap first = shown.get(0), second = shown.get(1);
		// QCIF is 176 by 144 pixels.
		assertEquals(176 + "x" + 144, first.getWidth() + "x" + first.getHeight());
		// Two different pictures show that new frames are decoded, not one frame repeated.
		assertFalse(first.sameAs(second));
		// a camera the platform doesn't have: its refusal reaches the render callback
		CountDownLatch refused = new CountDownLatch(1);
		int[] code = { 0 };
		view.setCallback(new RenderView.RenderCallback() {
			@Override
			public void onStatusFetched(ClientRes res, byte status) {
			}

			@Override
			public int onRendError(RenderView v, int errorCode) {
				code[0] = errorCode;
				refused.countDown();
				return QUIT;
			}
		});
		// rendOneCamera returns 0 even for a unit the platform doesn't have; the refusal comes
		// later, through onRendError.
		assertEquals(0, view.rendOneCamera("151000000000000099", 0));
		assertTrue(refused.await(10, TimeUnit.SECONDS));
		view.stopRend();
		assertEquals(16469, code[0]);
	}

	@Test
	public void turnsTheCamera() throws Exception {
		PTZ ptz = ((InputVideo) tree().findById("IV(" + GATE + "-0)")).getPtz();
		// turnLeft returns at once; the platform's log of both commands is filled later, so it is
		// awaited.
		assertEquals(0, ptz.turnLeft());
		ptz.stopTurn();
		await(() -> platform.ptzLog(GATE, 0).size() == 2);
		assertEquals(Arrays.asList("CTL_PTZ_StartTurnLeft", "CTL_PTZ_StopTurn"), platform.ptzLog(GATE, 0));
		// the session goes on answering after the acknowledgements
		assertEquals(0, DomainNode.getInstance().getLogicGroup());
	}

	@Test
	public void findsAStoredFileAndReplaysItToTheEnd() throws Exception {
		InputVideo camera = (InputVideo) tree().findById("IV(" + GATE + "-0)");
		StorageCell disk = (StorageCell) camera.getStorageCells().get(0);
		// The window from 1765526000 to 1765527000 holds only the file beginning at 1765526400.
		assertEquals(0, disk.queryStorageFilesByCondition(camera, Arrays.asList("A"), 1765526000L, 1765527000L, 0, 10));
		assertEquals(1, disk.getStoredFiles().size());
		StoredFileInfo file = disk.getStoredFiles().get(0);
		assertEquals("/record/gate-0800.mp4 1765526400", file.path + file.name + " " + file.beginTime);
		// setDstFile picks the file the replay reads.
		disk.setDstFile(file);
		List<ByteBuffer> frames = replay(disk);
		// 3 seconds at 8 frames a second, a key frame first, time stamps rising
		assertEquals(24, frames.size());
		assertTrue(ClientRes.isKeyFrm(frames.get(0)));
		// 125 ms between frames is 1000 / 8, one frame at 8 frames a second.
		assertEquals(125, ClientRes.getTimeStamp(frames.get(1)) - ClientRes.getTimeStamp(frames.get(0)));
	}

	@Test
	public void anAlarmOfAStartedCameraReachesTheEventCallback() throws Exception {
		InputVideo camera = (InputVideo) tree().findById("IV(" + GATE + "-0)");
		CREvent[] got = { null };
		CountDownLatch arrived = new CountDownLatch(1);
		// Set on the singleton before the stream starts, so an event can't arrive ahead of it.
		CRClient.singleton().setEventFetchedCallback(e -> {
			got[0] = e;
			arrived.countDown();
		});
		// Starting the camera's live stream is what brings on its alarm.
		StreamFetcher live = new StreamFetcher(new Frames(), camera);
		new Thread(live).start();
		assertTrue(arrived.await(10, TimeUnit.SECONDS));
		live.close();
		CREvent.EventSrc src = got[0].mSrc;
		assertEquals("EVT_IV_MotionDetected Alarm Motion at the gate",
				got[0].mID + " " + got[0].mLevel + " " + got[0].mDesc.getTextContent());
		// generateId rebuilds the camera's own id from the event's unit id, type and index.
		assertEquals(camera.id() + " Gate camera", ClientRes.generateId(src.mSrcID, src.mResType, src.mResIdx) + " " + src.mResName);
	}

	@Test
	public void listensToAUnitsMicrophone() throws Exception {
		Frames frames = new Frames();
		StreamFetcher listen = new StreamFetcher(frames, (InputAudio) tree().findById("IA(" + GATE + "-0)"));
		new Thread(listen).start();
		// Two frames are enough to check the type and the spacing.
		await(() -> frames.list.size() >= 2);
		listen.close();
		assertEquals(2, ClientRes.getStreamType(frames.list.get(0)));
		// Also 125 ms apart, the same spacing as the video.
		assertEquals(125, ClientRes.getTimeStamp(frames.list.get(1)) - ClientRes.getTimeStamp(frames.list.get(0)));
	}

	@Test
	public void deletesAStoredFile() throws Exception {
		InputVideo camera = (InputVideo) tree().findById("IV(" + GATE + "-0)");
		StorageCell disk = (StorageCell) camera.getStorageCells().get(0);
		// The window from 0 to Integer.MAX_VALUE takes every file on the disk.
		assertEquals(0, disk.queryStorageFilesByCondition(camera, Arrays.asList("A"), 0, Integer.MAX_VALUE, 0, 10));
		StoredFileInfo file = disk.getStoredFiles().get(0);
		assertEquals(0, CRClient.singleton().deleteFile(disk, file));
		disk.cleanStorageFiles();
		assertEquals(0, disk.queryStorageFilesByCondition(camera, Arrays.asList("A"), 0, Integer.MAX_VALUE, 0, 10));
		// The cached list is cleared before the new query, so the single remaining file comes from
		// the platform's answer.
		assertEquals(1, disk.getStoredFiles().size());
		assertEquals("gate-0900.mp4", disk.getStoredFiles().get(0).name);
		// the platform no longer holds it
		assertEquals(16469, CRClient.singleton().deleteFile(disk, file));
	}

	@Test
	public void refreshedUnitGroupTwelveFullWalkAndTwoReplaysInARow() throws Exception {
		DomainNode root = tree();
		// a refreshed camera still sits under its unit and domain
		assertEquals(0, root.getPeerUnitsResources(new ArrayList<>(Arrays.asList(GATE))));
		// findById still finds the camera after its unit's resources were fetched again.
		InputVideo camera = (InputVideo) root.findById("IV(" + GATE + "-0)");
		assertEquals("hq", camera.getDomainRoad());
		StorageCell disk = (StorageCell) camera.getStorageCells().get(0);
		// a logic group numbered 12 is found by id
		assertEquals(0, root.getLogicGroup());
		// The second group; its child is then looked up by an id of the form LOGICGROUP(12_1).
		LogicGroup yards = (LogicGroup) root.getChildren("LOGICGROUP").get(1);
		assertEquals(0, yards.getChildren());
		assertSame(yards.children().get(0), root.findById("LOGICGROUP(12_1)"));
		// a walk over the tree reaches every domain, also past the camera that ends the first
		assertEquals(0, ((DomainNode) root.getChildren("DOMAIN").get(0)).getPeerUnitsResources());
		List<String> domains = new ArrayList<>();
		// nextStep moves through the tree one node at a time until it returns null.
		for (ClientNode n = root; n != null; n = n.nextStep()) {
			if (n instanceof DomainNode) {
				domains.add(n.name);
			}
		}
		assertEquals("[Stand-in platform, branch, east]", domains.toString());
		// two replays in a row on the same cell both reach the end mark
		assertEquals(0, disk.queryStorageFilesByCondition(camera, Arrays.asList("A"), 0, Integer.MAX_VALUE, 0, 10));
		// get(1) relies on the full query's list; this file gives 16 frames, 2 seconds at the 8
		// frames a second seen above.
		disk.setDstFile(disk.getStoredFiles().get(1));
		assertEquals(16, replay(disk).size());
		// The second replay reuses the cell and its file with nothing reset in between.
		assertEquals(16, replay(disk).size());
	}

	@Test
	public void aFrameThatComesAsTheDecoderGoesToWaitIsDecoded() throws Exception {
		VideoDecodeShell shell = new VideoDecodeShell(VideoDecodeShell.VERSION_COMMON, VideoDecodeShell.TYPE_H264);
		AtomicReference<Thread> decoding = new AtomicReference<>();
		// Records the thread that runs decoding, so the test can watch where it stops.
		shell.setCallback2((source, size) -> {
			decoding.set(Thread.currentThread());
			return 0;
		});
		CountDownLatch decoded = new CountDownLatch(1);
		shell.setCallback3((result, frame) -> decoded.countDown());
		Frame frame = new Frame(Frame.FRAME_TYPE_VIDEO, new byte[64], 0, 64, (byte) 1, 0);
		frame.width = 176;
		frame.height = 144;
		// the decoder has found the queue empty and stands before its wait when the frame comes
		synchronized (shell) {
			assertEquals(0, shell.start());
			await(() -> decoding.get() != null && decoding.get().getState() == Thread.State.BLOCKED
					&& decoding.get().getStackTrace()[0].getClassName().equals(VideoDecodeShell.class.getName()));
			// The frame is pumped while the decoder is held off; once the block is left it gets in
			// and must take the frame instead of waiting for another.
			shell.pumpFrame(frame);
		}
		// The result is read before close and asserted after, so the shell is closed whatever the
		// outcome.
		boolean got = decoded.await(5, TimeUnit.SECONDS);
		shell.close();
		assertTrue(got);
	}

	@Test
	public void aCustomRenderAreaOutlastsAResizeAndNullRestoresTheAutomaticOne() {
		RenderView view = new RenderView(app) {
			// lockCanvas returns a plain Canvas, so drawing runs without a real surface.
			final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
				@Override
				public Canvas lockCanvas() {
					return new Canvas();
				}
			};

			@Override
			public SurfaceHolder getHolder() {
				return holder;
			}
		};
		view.layout(0, 0, 320, 240);
		// A 320 by 240 layout and one frame set up the automatic area before the custom one is
		// given.
		view.onBitmapFetched(null, Bitmap.createBitmap(176, 144, Bitmap.Config.RGB_565));
		Rect custom = new Rect(10, 20, 110, 120);
		view.setRendRect(custom);
		// turned to portrait
		view.layout(0, 0, 240, 320);
		// The relayout leaves the caller's rect object untouched.
		assertEquals(new Rect(10, 20, 110, 120), custom);
		view.setRendRect(null);
		// With null the area fills the new 240 by 320 view again; rendArea is read directly.
		assertEquals(new Rect(0, 0, 240, 320), view.rendArea);
	}

	@Test
	public void framesAfterASnapshotBecomeTheLastFrame() {
		// External storage is reported mounted, as snapshot writes a picture here.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RenderSurfaceView view = new RenderSurfaceView(app) {
			// isRending forced true and decode errors ignored, so the view takes frames as if
			// playing.
			@Override
			public boolean isRending() {
				return true;
			}

			@Override
			public int onDecodeError(VideoDecodeShell source, int errno) {
				return CONTINUE;
			}
		};
		view.setPictruePath(new File(app.getCacheDir(), "pictures").getPath());
		view.onBitmapFetched(null, Bitmap.createBitmap(176, 144, Bitmap.Config.RGB_565));
		// The snapshot is a file with content.
		assertTrue(view.snapshot().length() > 0);
		Bitmap next = Bitmap.createBitmap(176, 144, Bitmap.Config.RGB_565);
		view.onBitmapFetched(null, next);
		// The bitmap handed in after the snapshot is returned itself, not a copy and not the
		// earlier frame.
		assertSame(next, view.lockLastFrame());
	}

	@Test
	public void subDomainsShareTheirFatherAndKeepTheirWholeRoad() throws Exception {
		// east gains two dotted sub-domains of branch, and a unit Shed is added in north.branch.
		restart("<Domain Name=\"east\"/>", "<Domain Name=\"east\"/><Domain Name=\"north.branch\"/><Domain Name=\"south.branch\"/>"
				+ "<PU PUID=\"151000000000000003\" Name=\"Shed\" ModelType=\"ENC\" Domain=\"north.branch\"/>");
		assertEquals(0, login(PASSWORD));
		DomainNode root = DomainNode.getInstance();
		assertEquals(0, root.getDomainNodes());
		// Dotted names nest: north.branch and south.branch sit under branch, shown by their first
		// part.
		assertEquals("[DOMAIN branch [DOMAIN south, DOMAIN north], DOMAIN east]", names(root));
		// the units of a sub-domain are asked for under its whole road
		DomainNode north = (DomainNode) root.findById("DOMAIN(north.branch)");
		// The sub-domain is found by its whole road, and its unit list holds only Shed.
		assertEquals(0, north.getPeerUnits());
		assertEquals("[SELF Shed]", names(north));
	}

	@Test
	public void aFetcherClosedBeforeItRunsFetchesNothing() throws Exception {
		StreamFetcher live = new StreamFetcher(new Frames(), (InputVideo) tree().findById("IV(" + GATE + "-0)"));
		// Closed before its thread starts: run must return on its own.
		live.close();
		Thread run = new Thread(live);
		run.start();
		run.join(5000);
		assertFalse(run.isAlive());
		// No stream request reached the platform at all.
		assertNull(platform.streamRequest(GATE, 0));
	}

	@Test
	public void sizesALongRecordingOfAUnitsOwnStorage() throws Exception {
		// The unit gains an SG resource with one record of two hours, 1765526400 to 1765533600, at
		// rate 4096.
		restart("<Res Type=\"PTZ\" Idx=\"0\" Name=\"Gate turret\"/>", "<Res Type=\"PTZ\" Idx=\"0\" Name=\"Gate turret\"/>"
				+ "<Res Type=\"SG\" Idx=\"0\" Name=\"Gate card\"><Record BeginTime=\"1765526400\" EndTime=\"1765533600\" Rate=\"4096\"/></Res>");
		DomainNode root = tree();
		StorageRes card = (StorageRes) root.findById("SG(" + GATE + "-0)");
		// The size checked next: 4096 kbit/s is 4096 × 1024 / 8 = 128 × 4096 bytes a second, and
		// 7200 s of it is 3774873600 bytes, past the int range, so the product is a long and
		// compared as text.
		assertEquals(0, card.queryStorageFilesByCondition((InputVideo) root.findById("IV(" + GATE + "-0)"), Arrays.asList("STORAGE"),
				1765526000L, 1765540000L, 0, 10));
		// two hours at 4096 kbit/s
		assertEquals("" + 7200L * 128 * 4096, card.getStoredFiles().get(0).size);
	}

	@Test
	public void aWholeGroupsCamerasSitInTheirNodesAndLinkBack() {
		DomainNode root = tree();
		assertEquals(0, root.getLogicGroup());
		LogicGroup group = (LogicGroup) root.getChildren("LOGICGROUP").get(0);
		assertEquals(0, group.getAllLogicGroupNode());
		// The group's nodes and all its cameras load in two calls, not one getChildren per level.
		assertEquals(0, group.getAllInputVideo());
		LogicGroup front = (LogicGroup) group.children().get(0);
		InputVideo camera = (InputVideo) root.findById("IV(" + GATE + "-0)");
		assertSame(camera, front.children().get(0));
		// The camera links back to the very node it sits in.
		assertSame(front, camera.getLogicGroupParent());
	}

	/** Starts the platform again from its description with piece replaced by with. */
	private void restart(String piece, String with) throws Exception {
		platform.close();
		File description = File.createTempFile("platform", ".xml");
		// Removed when the JVM exits.
		description.deleteOnExit();
		String xml = new String(Files.readAllBytes(Paths.get(Platform.DESCRIPTION)), StandardCharsets.UTF_8);
		// Plain text replacement: a piece not found leaves the description as it was, and the
		// test's own checks fail instead of this helper.
		Files.write(description.toPath(), xml.replace(piece, with).getBytes(StandardCharsets.UTF_8));
		platform = Platform.start(description);
	}

	/** Replays the cell's file to its end mark; the frames it delivered. */
	private static List<ByteBuffer> replay(StorageCell disk) throws InterruptedException {
		Frames frames = new Frames();
		ReplayStreamFetcher replay = new ReplayStreamFetcher(frames, disk);
		new Thread(replay).start();
		// Up to 20 s for the end mark; close runs only after it, so the list then holds every
		// delivered frame.
		assertTrue(frames.end.await(20, TimeUnit.SECONDS));
		replay.close();
		return frames.list;
	}

	/** Keeps the frames a fetcher delivers and counts down at the end mark. */
	static class Frames implements FrameProccessCallback {
		/**
		 * Synchronized because the fetcher's thread adds while the test thread reads.
		 */
		final List<ByteBuffer> list = Collections.synchronizedList(new ArrayList<>());
		final CountDownLatch end = new CountDownLatch(1);

		@Override
		public int onFrameDataFetched(ClientRes res, ByteBuffer frame) {
			list.add(frame);
			return 0;
		}

		@Override
		public boolean onEndflagFetched(ClientRes res) {
			end.countDown();
			return true;
		}

		@Override
		public void seeError(ClientRes res, int errCode) {
		}
	}

	@Test
	public void aDirectEncryptedSessionReadsItsAnswers() throws Exception {
		// A direct unit is added to the platform settings alongside encryption.
		restart("Crypt=\"1\"", "Crypt=\"1\" Direct=\"" + GATE + "\"");
		assertEquals(0, login(PASSWORD));
		PeerUnit gate = (PeerUnit) PeerUnit.skeleton();
		// The unit is filled from the session's answer; its id and name show the encrypted answer
		// was read.
		assertEquals(0, gate.initByCommonDesc());
		assertEquals(GATE + " Gate", gate.puid + " " + gate.name);
	}

	@Test
	public void anUnencryptedSessionDeliversEvents() throws Exception {
		restart("Crypt=\"1\"", "Crypt=\"0\"");
		CountDownLatch alarm = new CountDownLatch(1);
		CRClient.singleton().setEventFetchedCallback(e -> {
			// Only the motion alarm counts; any other event is ignored.
			if ("EVT_IV_MotionDetected".equals(e.mID)) {
				alarm.countDown();
			}
		});
		StreamFetcher live = new StreamFetcher(new Frames(), (InputVideo) tree().findById("IV(" + GATE + "-0)"));
		new Thread(live).start();
		assertTrue(alarm.await(10, TimeUnit.SECONDS));
		live.close();
	}

	@Test
	public void create3GoesOnToLogInOnceConnected() throws Exception {
		POST post = new POST();
		post.UserID = USER;
		post.EPID = EPID;
		NC nc = new NC();
		int[] code = { -1 };
		byte[] hash = MD5.encrypt(PASSWORD.getBytes());
		// create3 runs on its own thread and gets 10 s to finish.
		Thread login = new Thread(() -> code[0] = nc.create3(platform.host(), platform.controlPort(), hash, post));
		login.start();
		login.join(10000);
		// The outcome is captured before the thread is interrupted and joined, so cleanup can't
		// change it.
		boolean loggedIn = !login.isAlive() && code[0] == 0;
		login.interrupt();
		login.join();
		nc.close();
		assertTrue(loggedIn);
	}

	/** A data channel that logs in at port of the loopback with a token. */
	private static DC7 channel(int port) {
		LoginInfo info = new LoginInfo();
		info.addr = InetAddress.getLoopbackAddress().getHostAddress();
		info.port = port;
		info.token = "t";
		DC7 dc = new DC7();
		dc.create(info);
		return dc;
	}

	/** Whether the channel's thread ends by itself; stopped either way. */
	private static boolean ends(DC7 dc, boolean closeFirst) throws InterruptedException {
		Thread t = new Thread(dc);
		if (closeFirst) {
			dc.close();
		}
		t.start();
		t.join(5000);
		// Judged at the 5 s mark; interrupt and join then stop a thread still running so none
		// outlives the test.
		boolean ended = !t.isAlive();
		t.interrupt();
		t.join();
		return ended;
	}

	@Test
	public void aDataChannelThreadEndsWhenClosedFirstOrWhenItCannotConnect() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// The server accepts but never answers, so only the close made beforehand can end the
			// thread.
			assertTrue(ends(channel(silent.getLocalPort()), true));
		}
		int gone;
		try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// Bound then closed: the port has no listener, so the connection is refused.
			gone = s.getLocalPort();
		}
		// no callback: a refused connection ends the thread instead of retrying at once for ever
		assertTrue(ends(channel(gone), false));
	}

	/** Reads what the peer sends until it closes the connection; fails when it keeps it open. */
	private static void closedByPeer(Socket s) throws IOException {
		// A peer that keeps the socket open makes read time out after 5 s with
		// SocketTimeoutException, failing the test.
		s.setSoTimeout(5000);
		while (s.getInputStream().read() >= 0) {
			// the login form, keepalives
		}
	}

	@Test
	public void aDataChannelClosesItsSocketWhenRefusedAndBeforeItReconnects() throws Exception {
		try (ServerSocket dispatch = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			DC7 refused = channel(dispatch.getLocalPort());
			int[] code = { 0 };
			Thread login = new Thread(() -> code[0] = refused.realCreate());
			login.start();
			try (Socket s = dispatch.accept()) {
				// The login is answered with the single byte 2, which the channel must treat as a
				// refusal.
				s.getOutputStream().write(2);
				login.join();
				assertEquals(4118, code[0]);
				// The refused channel must have closed its socket, or this read times out.
				closedByPeer(s);
			}
			// the stream ends while the channel runs: it reconnects, and hangs up the old socket first
			DC7 dc = channel(dispatch.getLocalPort());
			Thread t = new Thread(dc);
			t.start();
			try (Socket s = dispatch.accept()) {
				s.getOutputStream().write(0);
				// One byte 0, then end of stream: the running channel reads to the end of its
				// input.
				s.shutdownOutput();
				try (Socket reconnected = dispatch.accept()) {
					// The reconnection is accepted first; the old socket must then reach end of
					// stream, showing it was closed.
					closedByPeer(s);
				} finally {
					// In finally, so the channel's thread stops even when a check fails.
					t.interrupt();
					t.join();
				}
			}
		}
	}

	@Test
	public void aUnitChannelDeliversAMessageThatArrivesInSegments() throws Exception {
		try (ServerSocket pui = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			LoginInfo info = new LoginInfo();
			info.addr = InetAddress.getLoopbackAddress().getHostAddress();
			info.port = pui.getLocalPort();
			// The password's MD5 hash, not the password itself, goes into the login information.
			info.binPswHash = MD5.encrypt(PASSWORD.getBytes());
			info.param = new PUParam();
			NC7 unit = new NC7();
			int[] code = { -1 };
			Thread login = new Thread(() -> code[0] = unit.create(info));
			login.start();
			try (Socket s = pui.accept()) {
				s.setSoTimeout(5000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				OutputStream out = s.getOutputStream();
				// the login form, the challenge, the unit's hashes, the session with a keepalive every 10 s
				for (int crlf = 0, b = 0; crlf < 4; crlf = b == "\r\n\r\n".charAt(crlf) ? crlf + 1 : 0) {
					b = in.read();
					// -1 means the peer closed before the header ended.
					assertTrue(b >= 0);
				}
				// ByteBuffer writes big-endian, so the 40 bytes start 07 00 00 00 and the rest
				// stay zero.
				out.write(ByteBuffer.allocate(40).putInt(0x07000000).array());
				// readFully takes exactly 32 bytes and fails if the stream ends first.
				in.readFully(new byte[32]);
				// Big-endian int 0, int 2 and short 10: 10 bytes in all.
				out.write(ByteBuffer.allocate(10).putInt(0).putInt(2).putShort((short) 10).array());
				login.join();
				assertEquals(0, code[0]);
				List<byte[]> got = Collections.synchronizedList(new ArrayList<>());
				unit.setCallback(new ChannelCallback() {
					@Override
					public int onPakageFetched(CRChannel channel, ByteBuffer buffer) {
						// Only the first limit bytes are kept, as the backing array may be longer
						// than the message.
						got.add(Arrays.copyOf(buffer.array(), buffer.limit()));
						return 0;
					}

					@Override
					public int createError(CRChannel channel, int errCode) {
						return FRAMES_OVERFLOW_IGNORE;
					}

					@Override
					public void onErrorFetched(CRChannel channel, int errCode) {
					}
				});
				Thread t = new Thread(unit);
				t.start();
				// 10 bytes of the head; the rest of it and part of the body; the rest of the body
				byte[] msg = NCAssist.buildPackage(10, 2, false, "<Msg Name=\"PURsp\"/>".getBytes(), null).array();
				// Bytes 0 to 9, then 10 to 39, then 40 to the end; each part is flushed and
				// followed by 300 ms so it arrives on its own.
				for (int[] part : new int[][] { { 0, 10 }, { 10, 30 }, { 40, msg.length - 40 } }) {
					out.write(msg, part[0], part[1]);
					out.flush();
					Thread.sleep(300);
				}
				await(() -> !got.isEmpty());
				unit.close();
				// The first delivered package equals the whole message byte for byte, so the
				// channel joined the three parts.
				assertArrayEquals(msg, got.get(0));
			}
		}
	}
}
