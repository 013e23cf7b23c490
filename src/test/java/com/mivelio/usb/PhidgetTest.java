/*
 * Robolectric tests of Phidget's USB calls, run against the StandInDevice shadow of the
 * connection. Before each test, openDevice plugs in the device, opens it, claims its first
 * interface and fills Phidget's report sizes and interface fields; bind then hands Phidget the
 * device, connection and interface. Each test drives reads, writes, control transfers, labels or
 * descriptors and checks what the shadow received or what Phidget returned.
 */
package com.mivelio.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import static android.hardware.usb.UsbConstants.USB_CLASS_VENDOR_SPEC;
import static com.mivelio.usb.PhidgetUsbConstants.USB_CONFIG_DESCRIPTOR;
import static com.mivelio.usb.PhidgetUsbConstants.USB_DEVICE_DESCRIPTOR;
import static com.mivelio.usb.PhidgetUsbConstants.USB_PHIDGET_LABEL_STRING_INDEX;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PhidgetTest
{
	private static final byte[] REPORT = {1, 2, 3, 4, 5, 6, 7, 8};

	private UsbDevice device;
	private UsbInterface intf;
	private UsbDeviceConnection conn;
	private StandInDevice standIn;
	private Phidget phidget;

	@Before
	public void openDevice() {
		StandInDevice.plugIn();
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// plugIn adds one device, so the first one listed is it.
		device = manager.getDeviceList().values().iterator().next();
		intf = device.getInterface(0);
		conn = manager.openDevice(device);
		conn.claimInterface(intf, true);
		// The shadow behind conn is how tests feed input reports, store descriptors and inspect
		// what was sent.
		standIn = Shadow.extract(conn);
		phidget = new Phidget();
		// Both sizes match the 8 bytes of REPORT, so a 7-byte write is the wrong length.
		phidget.inputReportSize = 8;
		phidget.outputReportSize = 8;
		phidget.interfaceNum = intf.getId();
		phidget.interfaceClass = intf.getInterfaceClass();
	}

	private boolean bind() {
		return phidget.setDeviceAndConnection(device, conn, intf);
	}

	@Test
	public void loadFailsWithInstallHintWhereLibraryIsMissing() throws Exception {
		// Defines Phidget itself from its class bytes, so its static initializer runs again, and
		// findLibrary gives a path that doesn't exist; the test expects that initializer to fail
		// with a message naming the library and LD_LIBRARY_PATH.
		ClassLoader noLibrary = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals(Phidget.class.getName()))
					return super.loadClass(name, resolve);
				// Reading the bytes here keeps the class from being delegated to the parent, which
				// would return the class the parent already has.
				try (InputStream in = getParent().getResourceAsStream("com/mivelio/usb/Phidget.class")) {
					byte[] code = in.readAllBytes();
					return defineClass(name, code, 0, code.length);
				} catch (java.io.IOException e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			@Override
			protected String findLibrary(String libname) {
				return "/nonexistent/lib" + libname + ".so";
			}
		};
		try {
			Class.forName(Phidget.class.getName(), true, noLibrary);
			fail("Phidget loaded without its library");
		} catch (ExceptionInInitializerError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("libphidget22java.so"));
			assertTrue(e.getMessage(), e.getMessage().contains("LD_LIBRARY_PATH"));
		}
	}

	@Test
	public void bindReadsInputReportsFromEndpointZero() {
		assertTrue(bind());
		standIn.writeIncomingData(REPORT);
		assertArrayEquals(REPORT, phidget.read());
	}

	@Test
	public void cancelReadEndsPendingRead() throws Exception {
		bind();
		// result starts non-null, so a null afterwards shows that read really returned null.
		byte[][] result = {REPORT};
		Thread reader = new Thread(() -> result[0] = phidget.read());
		reader.setDaemon(true);
		reader.start();
		// Polls up to 100 times at 10 ms, about one second, for the reader to block, so that
		// cancelRead meets a pending read.
		for (int i = 0; i < 100 && reader.getState() != Thread.State.TIMED_WAITING; i++)
			Thread.sleep(10);
		phidget.cancelRead();
		// The 5 s bound fails the test instead of hanging if cancel doesn't end the read; the
		// daemon flag keeps a stuck thread from holding the JVM open.
		reader.join(5000);
		assertFalse(reader.isAlive());
		assertNull(result[0]);
	}

	@Test
	public void writeSendsOutputReport() {
		bind();
		assertEquals(8, phidget.write(REPORT));
		assertArrayEquals(REPORT, standIn.getOutputReport());
	}

	@Test
	public void writeRefusesWrongLengthAndVendorInterface() {
		bind();
		// 7 bytes against an outputReportSize of 8 is expected to give -8002 with nothing sent.
		assertEquals(-8002, phidget.write(new byte[7]));
		assertNull(standIn.getOutputReport());
		// With the interface class set to vendor-specific, the test expects write to give -8001
		// and send nothing.
		phidget.interfaceClass = USB_CLASS_VENDOR_SPEC;
		assertEquals(-8001, phidget.write(REPORT));
		assertNull(standIn.getOutputReport());
	}

	@Test
	public void bulkWriteSendsOnEndpointOne() throws Exception {
		bind();
		assertEquals(8, phidget.bulkWrite(REPORT, 100));
		byte[] sent = new byte[8];
		standIn.readOutgoingData(sent);
		assertArrayEquals(REPORT, sent);
	}

	@Test
	public void controlReadGivesOnlyBytesReceived() {
		bind();
		byte[] data = {9, 8, 7};
		assertEquals(3, phidget.controlWrite(0x10, 0x20, data, 100));
		// 16 bytes are asked for but 3 are held, so the shadow's copyBack gives 3 and only those
		// come back.
		assertArrayEquals(data, phidget.controlRead(0x10, 0x20, 16, 100));
		// Nothing is held under request 0x11, so the shadow answers -1 and the test expects null.
		assertNull(phidget.controlRead(0x11, 0x20, 16, 100));
	}

	@Test
	public void refreshLabelKeepsRawDescriptor() {
		bind();
		// With no label descriptor held, the label is expected to be a single zero byte.
		phidget.refreshLabel();
		assertArrayEquals(new byte[] {0}, phidget.getLabel());
		standIn.putString(USB_PHIDGET_LABEL_STRING_INDEX, "Lab");
		phidget.refreshLabel();
		// putString builds 8 bytes, header 8 and 3 and then "Lab" in UTF-16LE, and getLabel keeps
		// the whole descriptor, header included.
		assertArrayEquals(new byte[] {8, 3, 'L', 0, 'a', 0, 'b', 0}, phidget.getLabel());
	}

	@Test
	public void setLabelWritesAndReadsBack() {
		bind();
		// A 23-byte label is refused with -8002 and leaves the label unchanged.
		assertEquals(-8002, phidget.setLabel(new byte[23]));
		phidget.refreshLabel();
		assertArrayEquals(new byte[] {0}, phidget.getLabel());
		byte[] label = {6, 3, 'o', 0, 'k', 0};
		assertEquals(6, phidget.setLabel(label));
		assertArrayEquals(label, phidget.getLabel());
	}

	@Test
	public void getDescriptorGivesText() {
		bind();
		standIn.putString(2, "Thermo");
		assertEquals("Thermo", phidget.getDescriptor(2));
		assertNull(phidget.getDescriptor(3));
	}

	@Test
	public void getDeviceDescriptorGivesBytes() {
		bind();
		// 18 bytes, whose first byte is the descriptor's own length.
		byte[] descriptor = {18, 1, 0, 2, 0, 0, 0, 8, 0x34, 0x12, 1, 0, 0, 1, 1, 2, 3, 1};
		standIn.putDescriptor(USB_DEVICE_DESCRIPTOR, descriptor);
		assertArrayEquals(descriptor, phidget.getDeviceDescriptor(USB_DEVICE_DESCRIPTOR, 0));
		// No configuration descriptor is held, so the shadow stalls and null is expected.
		assertNull(phidget.getDeviceDescriptor(USB_CONFIG_DESCRIPTOR, 0));
	}

	@Test
	public void closeEndsReadsAndWrites() {
		bind();
		phidget.close();
		assertNull(phidget.read());
		assertEquals(-8001, phidget.write(REPORT));
	}

	@Test
	public void everyTransferNeedsConnection() {
		// A Phidget that was never bound is expected to give null or -8001 from each call.
		Phidget unbound = new Phidget();
		assertNull(unbound.read());
		assertEquals(-8001, unbound.write(REPORT));
		assertEquals(-8001, unbound.bulkWrite(REPORT, 100));
		assertEquals(-8001, unbound.controlWrite(0x10, 0, REPORT, 100));
		assertNull(unbound.controlRead(0x10, 0, 8, 100));
		assertEquals(-8001, unbound.setLabel(REPORT));
		assertNull(unbound.getDescriptor(2));
		assertNull(unbound.getDeviceDescriptor(USB_DEVICE_DESCRIPTOR, 0));
	}
}
