/*
 * Drives the scan screen and the send screen under Robolectric, using shadow Bluetooth objects in
 * place of a real sign. choose builds the scan activity, feeds it scan results, taps one device,
 * attaches a fake fff0 service, and swaps in a callback that forwards connection and discovery
 * events to the app while copying every write into frames. Each test then clicks send-screen
 * controls and checks the captured frames, toasts, screen text and the con.txt file. download and
 * columns rebuild glyph frames from pieces and from the font files, so expected glyph bytes come
 * from the same fonts the app copies.
 */
package com.ixralio.bluetooth.le;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.amoheartrate.bluetooth.le.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

/** Plays the door sign through Robolectric's Bluetooth shadows and reads every frame it is sent. */
@RunWith(RobolectricTestRunner.class)
public class DoorSignTest {
	/**
	 * Device names are 门 plus the address's first character, giving "门1" for A and "门A" for B.
	 */
	static final String A = "11:22:33:44:55:66", B = "AA:BB:CC:DD:EE:FF";
	static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	static final UUID CHAR6 = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	final List<byte[]> frames = new ArrayList<>();
	DeviceScanActivity scan;
	ActivityController<BTCSendActivity> screen;

	/** Starts the launcher, lets the sign and another device answer the scan, and picks the sign. */
	BTCSendActivity choose(String address) {
		scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
		BluetoothAdapter.LeScanCallback found = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		// A is reported twice so the tests can check that the list keeps one entry per address.
		for (String a : new String[] {A, B, A}) {
			BluetoothDevice d = ShadowBluetoothDevice.newInstance(a);
			shadowOf(d).setName("门" + a.charAt(0));
			found.onLeScan(d, -60, new byte[0]);
		}
		idle();
		ListView list = scan.getListView();
		// A fresh device with the same address is found because device equality goes by address.
		int at = DeviceScanActivity.mLeDeviceListAdapter.getPosition(ShadowBluetoothDevice.newInstance(address));
		shadowOf(list).performItemClick(at);
		ShadowBluetoothGatt gatt = shadowOf(DeviceScanActivity.mBLE);
		BluetoothGattService service = new BluetoothGattService(SERVICE, 0);
		service.addCharacteristic(new BluetoothGattCharacteristic(CHAR6,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		gatt.addDiscoverableService(service);
		final BluetoothGattCallback app = gatt.getGattCallback();
		// The app's own callback is kept for connection and discovery events, while writes are
		// checked to target CHAR6 and copied, so each stored frame stays as it was written.
		gatt.setGattCallback(new BluetoothGattCallback() {
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
			public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				assertEquals(CHAR6, c.getUuid());
				frames.add(c.getValue().clone());
			}
		});
		// Connecting leads to discovery and then to the send screen's intent, which is read back
		// to build that activity.
		gatt.notifyConnection(address);
		screen = Robolectric.buildActivity(BTCSendActivity.class, shadowOf(scan).getNextStartedActivity()).setup();
		return screen.get();
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static String text(BTCSendActivity send, int id) { return ((TextView) send.findViewById(id)).getText().toString(); }

	static File file(String name) { return new File(RuntimeEnvironment.getApplication().getFilesDir(), name); }

	/**
	 * Passes when the XOR of all bytes is zero, which is the check each frame is expected to meet.
	 */
	static void xorZero(byte[] frame) {
		byte x = 0;
		for (byte b : frame) x ^= b;
		assertEquals(0, x);
	}

	static String ring(int n) {
		StringBuilder s = new StringBuilder();
		// Writes 27-character lines: address ending in the index in hex, a name of 门 plus two
		// digits, and the index as seven digits; e.g. i = 10 gives "00:00:00:00:00:0A门100000010".
		for (int i = 0; i < n; i++) s.append(String.format("00:00:00:00:00:%02X门%02d%07d\r\n", i, i, i));
		return s.toString();
	}

	@Test
	public void launcherListsEachDeviceOnceAndOpensTheChosenOneWithItsSavedNameAndNumber() throws Exception {
		// The trailing "3" is too short to match any address, so lookup skips it.
		Files.write(file("con.txt").toPath(), (B + "后门1234567\r\n" + A + "前门7654321\r\n3\r\n").getBytes("UTF-8"));
		BTCSendActivity send = choose(A);
		assertEquals(2, DeviceScanActivity.mLeDeviceListAdapter.getCount());
		assertEquals("门1\n" + A, ((TextView) scan.getListView().getChildAt(0)).getText().toString());
		assertEquals(A, DeviceScanActivity.mBLE.getDevice().getAddress());
		assertEquals(A, DeviceScanActivity.bluetoothAddress);
		assertEquals("前门", text(send, R.id.editText));
		assertEquals("7654321", text(send, R.id.editText2));
	}

	@Test
	public void sendScreenOpensWithItsListsAndTheFontsCopied() throws Exception {
		BTCSendActivity send = choose(B);
		assertEquals("门A", text(send, R.id.editText));
		assertEquals("", text(send, R.id.editText2));
		Spinner fonts = send.findViewById(R.id.fonts), speed = send.findViewById(R.id.speed);
		assertEquals(6, fonts.getCount());
		assertEquals("微软黑体", fonts.getSelectedItem());
		assertEquals(16, speed.getCount());
		assertEquals("16", speed.getSelectedItem());
		assertEquals(0, ((ProgressBar) send.findViewById(R.id.progressBar1)).getProgress());
		// Each raw font resource is expected to have been copied byte for byte into the files
		// directory as name.bin.
		for (String f : new String[] {"asc16", "asc16s", "gbk16", "hzk16", "hzk16w", "hzk16ws", "kcp949", "vu16"}) {
			byte[] raw = send.getResources().openRawResource(send.getResources().getIdentifier(f, "raw", send.getPackageName())).readAllBytes();
			assertTrue(raw.length > 0);
			assertArrayEquals(f, raw, Files.readAllBytes(file(f + ".bin").toPath()));
		}
	}

	@Test
	public void openStopAndCloseSendTheirFramesWithTheId() {
		BTCSendActivity send = choose(A);
		((EditText) send.findViewById(R.id.editText2)).setText("9876543");
		for (int id : new int[] {R.id.button2, R.id.button3, R.id.button4}) send.findViewById(id).performClick();
		assertEquals(3, frames.size());
		for (int i = 0; i < 3; i++) {
			byte[] f = frames.get(i);
			// Byte 2 is taken from the frame itself, so only xorZero checks it. The id 9876543 is
			// 0x96B43F, and bytes 7 are 1, 2, 3 for open, stop and close.
			assertArrayEquals(new byte[] {(byte) 0xcc, 9, f[2], 0, (byte) 0x96, (byte) 0xb4, 0x3f, (byte) (i + 1), 0x0d}, f);
			xorZero(f);
		}
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aDoorNumberOfAnotherLengthIsToldAndSentAsZero() {
		BTCSendActivity send = choose(A);
		((EditText) send.findViewById(R.id.editText2)).setText("123456");
		send.findViewById(R.id.button2).performClick();
		assertEquals("ID号必需是7位", ShadowToast.getTextOfLatestToast());
		// With the id sent as zero, byte 2 is what makes the XOR zero: 0xcc ^ 9 ^ 1 ^ 0x0d = 0xc9,
		// and with 2 at byte 7 it is 0xca.
		assertArrayEquals(new byte[] {(byte) 0xcc, 9, (byte) 0xc9, 0, 0, 0, 0, 1, 0x0d}, frames.get(0));
		((EditText) send.findViewById(R.id.editText2)).setText("12a4567");
		send.findViewById(R.id.button3).performClick();
		assertArrayEquals(new byte[] {(byte) 0xcc, 9, (byte) 0xca, 0, 0, 0, 0, 2, 0x0d}, frames.get(1));
	}

	@Test
	public void setClockSendsTheTimeInBcd() {
		BTCSendActivity send = choose(A);
		send.findViewById(R.id.TimeButton).performClick();
		assertEquals("校时间完成", ShadowToast.getTextOfLatestToast());
		byte[] f = frames.get(0);
		assertEquals(15, f.length);
		assertArrayEquals(new byte[] {(byte) 0xcc, 0, 1, 0x62, 0x0a}, Arrays.copyOf(f, 5));
		xorZero(f);
		int[] v = new int[7];
		// Reads each byte as two BCD digits, e.g. 0x59 gives 5 * 10 + 9 = 59.
		for (int i = 0; i < 7; i++) v[i] = (f[5 + i] >> 4) * 10 + (f[5 + i] & 0xf);
		Calendar c = Calendar.getInstance();
		c.set(2000 + v[0], v[1] - 1, v[2], v[3], v[4], v[5]);
		assertTrue(Math.abs(c.getTimeInMillis() - System.currentTimeMillis()) < 3000);
		// Maps Calendar's Sunday = 1 to Saturday = 7 onto Monday = 1 to Sunday = 7: Monday 2 gives
		// (2 + 5) % 7 + 1 = 1, and Sunday gives 7.
		assertEquals((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1, v[6]);
	}

	/** Downloads text in the font at that place of the list and returns the whole glyph frames sent. */
	List<byte[]> download(BTCSendActivity send, int font, String text) throws Exception {
		((Spinner) send.findViewById(R.id.fonts)).setSelection(font);
		idle();
		((EditText) send.findViewById(R.id.WriteText)).setText(text);
		Button write = send.findViewById(R.id.WriteButton);
		write.performClick();
		assertEquals("下载中", write.getText().toString());
		// The download ends asynchronously, so the main looper is idled every 20 ms until the
		// button is enabled again or 20 seconds pass.
		for (long end = System.currentTimeMillis() + 20000; !write.isEnabled() && System.currentTimeMillis() < end; idle())
			Thread.sleep(20);
		assertEquals("发送", write.getText().toString());
		assertEquals(100, ((ProgressBar) send.findViewById(R.id.progressBar1)).getProgress());
		// The first frame is the settings frame and the last is the clock frame, marked by 0x62 at
		// byte 3 as in the set-clock test; everything between is glyph data.
		byte[] settings = frames.get(0), clock = frames.get(frames.size() - 1);
		assertArrayEquals(new byte[] {(byte) 0xcc, 0, 1, (byte) 0x8c, 6, 1, 16}, Arrays.copyOf(settings, 7));
		xorZero(settings);
		assertEquals(0x62, clock[3]);
		List<byte[]> glyphs = new ArrayList<>();
		byte[] frame = new byte[0];
		for (byte[] piece : frames.subList(1, frames.size() - 1)) {
			// A piece starting with 1 begins a new glyph frame. Each piece is at most 19 bytes and
			// loses its first byte when joined.
			if (piece[0] == 1) {
				if (frame.length > 0) glyphs.add(frame);
				frame = new byte[0];
			}
			assertTrue(piece.length <= 19);
			frame = Arrays.copyOf(frame, frame.length + piece.length - 1);
			System.arraycopy(piece, 1, frame, frame.length - piece.length + 1, piece.length - 1);
		}
		glyphs.add(frame);
		for (byte[] g : glyphs) {
			// Byte 4 gives the length of what follows the five-byte header, and each rebuilt frame
			// must also pass xorZero.
			assertEquals(g.length, (g[4] & 0xff) + 5);
			xorZero(g);
		}
		return glyphs;
	}

	/** The glyph as the sign takes it: columns of two bytes, top row in the high bit, lit pixels 0. */
	static byte[] columns(String font, long at, int width) throws Exception {
		byte[] rows = new byte[width * 2];
		RandomAccessFile f = new RandomAccessFile(file(font), "r");
		f.seek(at);
		f.readFully(rows);
		f.close();
		byte[] out = new byte[width * 2];
		// Turns 16 rows of width bits into two bytes per column, the first holding rows 0 to 7 and
		// the second rows 8 to 15. For width 8, row i is byte i of the read data.
		for (int j = 0; j < width; j++)
			for (int i = 0; i < 16; i++)
				if ((rows[i * width / 8 + j / 8] & (0x80 >> (j % 8))) != 0) out[j * 2 + i / 8] |= 0x80 >> (i % 8);
		byte[] blank = new byte[out.length];
		Arrays.fill(blank, (byte) 0xff);
		// Inverting makes lit pixels 0; the blank check fails the test if the font spot held no
		// pixels.
		for (int j = 0; j < out.length; j++) out[j] ^= 0xff;
		assertFalse(Arrays.equals(out, blank));
		return out;
	}

	static byte[] glyph(byte[] frame, int address, int length) {
		// The big-endian target address sits in bytes 5 and 6, and the glyph data starts at byte
		// 7.
		assertEquals(address, (frame[5] & 0xff) << 8 | frame[6] & 0xff);
		return Arrays.copyOfRange(frame, 7, 7 + length);
	}

	@Test
	public void downloadSendsSettingsEachGlyphFromTheFontAndTheClock() throws Exception {
		BTCSendActivity send = choose(A);
		((android.widget.CheckBox) send.findViewById(R.id.checkBox2)).setChecked(true);
		List<byte[]> g = download(send, 3, "A中");
		// Byte 7 of the settings frame is expected to be 2 when checkBox2 is ticked.
		assertEquals(2, frames.get(0)[7]);
		assertEquals(2, g.size());
		// 'A' is 0x41 in the 16-byte-per-character ASCII font. The next glyph sits 16 bytes later,
		// at 0x110, and 中 (GB2312 0xD6D0) is found by row and cell over 94 cells of 32 bytes.
		assertArrayEquals(columns("asc16.bin", 0x41 * 16, 8), glyph(g.get(0), 0x100, 16));
		assertArrayEquals(columns("hzk16ws.bin", ((0xd6 - 0xa1) * 94 + 0xd0 - 0xa1) * 32, 16), glyph(g.get(1), 0x110, 32));
		// A second download is started and the screen destroyed. Once the frames already queued
		// are cleared, none may arrive in the next 300 ms.
		send.findViewById(R.id.WriteButton).performClick();
		screen.destroy();
		Thread.sleep(100);
		idle();
		frames.clear();
		Thread.sleep(300);
		idle();
		assertEquals(0, frames.size());
	}

	@Test
	public void vietnameseGlyphsComeFromTheirTableAndANarrowOneTakes18Bytes() throws Exception {
		BTCSendActivity send = choose(A);
		List<byte[]> g = download(send, 4, "ấ\nấ");
		RandomAccessFile f = new RandomAccessFile(file("vu16.bin"), "r");
		// vu16.bin has a table at 0x18 of four-byte offsets per code point from 0x20. readInt is
		// big-endian, so reverseBytes reads the little-endian offset for U+1EA5.
		f.seek(0x18 + (0x1ea5 - 0x20) * 4);
		long at = Integer.reverseBytes(f.readInt());
		f.close();
		// Byte 39 follows the 32 glyph bytes and holds 0x12, the step to the next address: the
		// second ấ lands at 0x100 + 0x12 = 0x112.
		assertEquals(0x12, g.get(0)[39]);
		assertArrayEquals(columns("vu16.bin", at, 16), glyph(g.get(0), 0x100, 32));
		glyph(g.get(1), 0x112, 32);
	}

	@Test
	public void koreanGlyphsComeFromTheCodePage949Font() throws Exception {
		BTCSendActivity send = choose(A);
		List<byte[]> g = download(send, 5, "한门");
		// 한 is CP949 0xC7D1, located with 188 cells per lead byte, and 门 is GBK 0xC3C5 in the
		// Chinese font. The second glyph follows the first 32 bytes at 0x120.
		assertArrayEquals(columns("kcp949.bin", ((0xc7 - 0x81) * 188 + 0xd1 - 0x81 + 62) * 32 + 0x10, 16), glyph(g.get(0), 0x100, 32));
		assertArrayEquals(columns("gbk16.bin", ((0xc3 - 0xa1) * 94 + 0xc5 - 0xa1) * 32, 16), glyph(g.get(1), 0x120, 32));
	}

	String saved() throws Exception { return new String(Files.readAllBytes(file("con.txt").toPath()), "UTF-8"); }

	void change(BTCSendActivity send, String name, String number) {
		((EditText) send.findViewById(R.id.editText)).setText(name);
		((EditText) send.findViewById(R.id.editText2)).setText(number);
		BluetoothGatt link = DeviceScanActivity.mBLE;
		send.findViewById(R.id.button).performClick();
		// Changing device must close the link, empty the shared list and reopen the scan screen.
		assertTrue(shadowOf(link).isClosed());
		assertEquals(0, DeviceScanActivity.mLeDeviceListAdapter.getCount());
		assertEquals(DeviceScanActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changeDeviceSavesTheEditsForTheNextChoiceOfThatDevice() throws Exception {
		change(choose(A), "东门", "1234567");
		BTCSendActivity send = choose(A);
		assertEquals("东门", text(send, R.id.editText));
		assertEquals("1234567", text(send, R.id.editText2));
		change(send, "北", "1234567");
		// Saving A twice leaves one line for A, replaced rather than duplicated.
		assertEquals(A + "北1234567\r\n", saved());
		change(choose(B), "西门", "7654321");
		// A device not yet saved is added as a new line after the existing ones.
		assertEquals(A + "北1234567\r\n" + B + "西门7654321\r\n", saved());
	}

	@Test
	public void the101stDeviceTakesSlot0AndTheNextTheSlotThatTheRingNames() throws Exception {
		Files.write(file("con.txt").toPath(), ring(100).getBytes("UTF-8"));
		change(choose(A), "东门", "1234567");
		String ring = ring(100);
		assertEquals(A + "东门1234567\r\n" + ring.substring(ring.indexOf('\n') + 1) + "1\r\n", saved());
		change(choose(B), "西门", "7654321");
		String[] lines = saved().split("\r\n");
		assertEquals(101, lines.length);
		assertEquals(B + "西门7654321", lines[1]);
		assertEquals("2", lines[100]);
	}
}
