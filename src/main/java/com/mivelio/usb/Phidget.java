/*
 * Wraps one opened Android USB device interface for the native Phidget library, which the static
 * block loads when the class is first used. Identity and descriptor fields are public and filled
 * in from outside. setDeviceAndConnection then stores the connection and prepares an asynchronous
 * request on the interface's first endpoint. The read, write and control helpers share that
 * connection and return null or a negative code without it, so they work only between a successful
 * setup and close.
 */
package com.mivelio.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import static android.hardware.usb.UsbConstants.USB_CLASS_VENDOR_SPEC;
import static android.hardware.usb.UsbConstants.USB_DIR_IN;
import static android.hardware.usb.UsbConstants.USB_DIR_OUT;
import static android.hardware.usb.UsbConstants.USB_TYPE_CLASS;
import static android.hardware.usb.UsbConstants.USB_TYPE_STANDARD;
import static android.hardware.usb.UsbConstants.USB_TYPE_VENDOR;
import static com.mivelio.usb.PhidgetUsbConstants.USB_GET_DESCRIPTOR;
import static com.mivelio.usb.PhidgetUsbConstants.USB_HID_SET_REPORT;
import static com.mivelio.usb.PhidgetUsbConstants.USB_LANG_US_ENGLISH;
import static com.mivelio.usb.PhidgetUsbConstants.USB_PHIDGET_LABEL_STRING_INDEX;
import static com.mivelio.usb.PhidgetUsbConstants.USB_RECIPIENT_DEVICE;
import static com.mivelio.usb.PhidgetUsbConstants.USB_RECIPIENT_INTERFACE;
import static com.mivelio.usb.PhidgetUsbConstants.USB_SET_DESCRIPTOR;
import static com.mivelio.usb.PhidgetUsbConstants.USB_STRING_DESCRIPTOR;

public class Phidget
{
	static {
		// Loading runs once, at class initialization. Any failure becomes an
		// ExceptionInInitializerError, which leaves the class unusable, and the message adds an
		// install hint chosen by the os.name prefix.
		try {
			System.loadLibrary("phidget22java");
		} catch (UnsatisfiedLinkError e) {
			String os = System.getProperty("os.name");
			if (os.startsWith("Linux")) {
				throw new ExceptionInInitializerError(e.getMessage() +
				"\nCould not locate the Phidget C library (libphidget22java.so)." +
				"\nMake sure it is installed, and add it' s path to LD_LIBRARY_PATH.");
			} else if (os.startsWith("Windows")) {
				throw new ExceptionInInitializerError(e.getMessage() +
				"\nCould not locate the Phidget C library." +
				"\nThe Windows Mivelio MSI must be installed.");
			} else if (os.startsWith("Mac")) {
				throw new ExceptionInInitializerError(e.getMessage() +
				"\nCould not locate the Phidget C library." +
				"\nThe Mac Mivelio DMG must be installed.");
			} else {
				throw new ExceptionInInitializerError(e.getMessage() +
				"\nCould not locate the Phidget C library.");
			}
		}
	}

	/**
	 * String descriptor index used by both refreshLabel and setLabel. It is ORed into the low byte
	 * of the request value, so it must stay within 0 to 255.
	 */
	public int labelIndex = USB_PHIDGET_LABEL_STRING_INDEX;

	public int id;
	public String name;
	public int serialNumber;
	public int inputReportSize;
	public int outputReportSize;
	public int interfaceClass;
	public int vID;
	public int pID;
	public int version;
	public String productString;
	public String skuString;
	public byte[] label;
	public int interfaceNum;
	public int maxPacketEP0;
	public int maxPacketEP1;
	public int wMaxPacketSizeEP1;
	public int maxPacketEP2;
	public int ep1type;
	public int ep2type;
	public int skuIndex;

	private UsbDevice device = null;
	private UsbDeviceConnection conn = null;
	private UsbInterface intf = null;
	private UsbEndpoint endpoint = null;
	private UsbEndpoint endpointOut = null;
	private UsbRequest request = null;
	private ByteBuffer requestBuffer = null;

	public void refreshLabel() {
		refreshLabel(this, conn);
	}

	public static void refreshLabel(Phidget phidget, UsbDeviceConnection conn) {
		int bytesRecieved;
		byte stringDesc[] = new byte[256];

		// Asks first for only the 2-byte descriptor header, whose byte 0 is the descriptor's total
		// length, then requests exactly that many bytes. The stored label keeps the header, so a
		// two-character UTF-16LE label comes back as 6 bytes. A short header or a failed transfer
		// stores a single zero byte instead of null.
		bytesRecieved = conn.controlTransfer(
			USB_DIR_IN | USB_TYPE_STANDARD | USB_RECIPIENT_DEVICE, //requestType
			USB_GET_DESCRIPTOR,
			USB_STRING_DESCRIPTOR | phidget.labelIndex, //value
			USB_LANG_US_ENGLISH, //index
			stringDesc, //buffer
			2, //length
			500); //timeout in ms
		if (bytesRecieved == 2) {
			bytesRecieved = conn.controlTransfer(
				USB_DIR_IN | USB_TYPE_STANDARD | USB_RECIPIENT_DEVICE, //requestType
				USB_GET_DESCRIPTOR,
				USB_STRING_DESCRIPTOR | phidget.labelIndex, //value
				USB_LANG_US_ENGLISH, //index
				stringDesc, //buffer
				stringDesc[0], //length
				500); //timeout in ms
			if (bytesRecieved >= 0) {
				phidget.label = new byte[bytesRecieved];
				for (int j = 0; j < bytesRecieved; j++) {
					phidget.label[j] = stringDesc[j];
				}
			} else {
				phidget.label = new byte[1];
				phidget.label[0] = 0;
			}
		} else {
			phidget.label = new byte[1];
			phidget.label[0] = 0;
		}
	}

	/**
	 * Call this after inputReportSize is set, because the read buffer is sized from it. Device,
	 * connection and interface are stored before the request is initialized, so close still
	 * releases them when this returns false. On false the request stays null and read returns
	 * null.
	 */
	public boolean setDeviceAndConnection(UsbDevice device, UsbDeviceConnection conn, UsbInterface intf) {
		this.device = device;
		this.conn = conn;
		this.intf = intf;
		this.endpoint = intf.getEndpoint(0);
		this.request = new UsbRequest();
		if (!this.request.initialize(conn, endpoint)) {
			this.request = null;
			return false;
		}
		this.requestBuffer = ByteBuffer.allocate(inputReportSize);
		return true;
	}

	/**
	 * Cancels the request that read queues; does nothing before setup succeeds or after close.
	 */
	public void cancelRead() {
		if (this.request != null)
			this.request.cancel();
	}

	/**
	 * The interface is released before its connection is closed, and the connection is closed only
	 * when a device is stored. The request is closed separately, which also drops the read buffer.
	 */
	public void close() {
		if (device != null) {
			if (conn != null) {
				if (intf != null) {
					conn.releaseInterface(intf);
					intf = null;
				}
				conn.close();
				conn = null;
			}
			device = null;
		}
		if (this.request != null) {
			this.request.close();
			this.request = null;
			this.requestBuffer = null;
		}
	}

	/**
	 * Sends a HID SET_REPORT through the default control endpoint. Vendor-specific interfaces get
	 * -8001, the same as a missing connection, and data must be exactly outputReportSize bytes or
	 * the result is -8002.
	 */
	public int write(byte[] data) {
		if (this.conn == null || interfaceClass == USB_CLASS_VENDOR_SPEC)
			return -8001;

		if (data.length != this.outputReportSize)
			return -8002;

		// Value 0x0200 puts report type 2 in the high byte and report ID 0 in the low byte.
		return this.conn.controlTransfer(
				USB_DIR_OUT | USB_TYPE_CLASS | USB_RECIPIENT_INTERFACE, //requestType
				USB_HID_SET_REPORT,
				0x0200, //value: output report
				this.interfaceNum, //index
				data, //buffer
				data.length, //length
				500); //timeout in ms
	}

	/**
	 * Looks up the OUT endpoint as the interface's second endpoint on first use, then caches it.
	 * Returns bytes sent or a negative error.
	 */
	public int bulkWrite(byte[] buffer, int timeout) {
		if (this.endpointOut == null && this.intf != null)
			this.endpointOut = this.intf.getEndpoint(1);
		if (this.conn == null || this.endpointOut == null)
			return -8001;

		return this.conn.bulkTransfer(this.endpointOut, buffer, buffer.length, timeout);
	}

	public int controlWrite(int request, int value, byte[] buf, int timeout) {
		if (this.conn != null)
			return this.conn.controlTransfer(
					USB_DIR_OUT | USB_TYPE_VENDOR | USB_RECIPIENT_INTERFACE, //requestType
					request,
					value,
					this.interfaceNum, //index
					buf, //buffer
					buf.length, //length
					timeout); //timeout in ms
		else
			return -8001;
	}

	/**
	 * Returns a copy trimmed to the bytes actually received, so asking for 64 when the device
	 * sends 10 yields a 10-byte array. A negative transfer result gives null.
	 */
	public byte[] controlRead(int request, int value, int length, int timeout) {
		if (this.conn != null) {
			byte[] buf = new byte[length];
			int res = this.conn.controlTransfer(
					USB_DIR_IN | USB_TYPE_VENDOR | USB_RECIPIENT_INTERFACE, //requestType
					request,
					value,
					this.interfaceNum, //index
					buf, //buffer
					length, //length
					timeout); //timeout in ms

			if (res < 0)
				return null;

			byte[] data = new byte[res];
			for (int i = 0; i < res; i++)
				data[i] = buf[i];
			return data;
		} else
			return null;
	}

	/**
	 * Labels over 22 bytes are rejected before any transfer. On success, label is read back from
	 * the device rather than copied from the argument, so it holds the descriptor exactly as the
	 * device stores it.
	 */
	public int setLabel(byte[] label) {
		if (this.conn == null) return -8001;
		if (label.length > 22) return -8002;
		int res = this.conn.controlTransfer(
				USB_DIR_OUT | USB_TYPE_STANDARD | USB_RECIPIENT_DEVICE, //requestType
				USB_SET_DESCRIPTOR,
				USB_STRING_DESCRIPTOR | this.labelIndex, //value
				USB_LANG_US_ENGLISH, //index
				label, //buffer
				label.length, //length
				500); //timeout in ms
		if (res >= 0) {
			refreshLabel();
		}
		return res;
	}

	/**
	 * Blocks for one input report. The request is queued for up to inputReportSize bytes, and
	 * requestWait waits for any completed request on the connection. Data is returned only when
	 * that request is this one, sized by the buffer position, which marks how many bytes arrived.
	 */
	public byte[] read() {
		if (this.conn == null || this.endpoint == null || this.request == null) {
			return null;
		}

		//Reset byte buffer for new read
		this.requestBuffer.clear();
		if (!this.request.queue(this.requestBuffer, this.inputReportSize)) {
			return null;
		}

		if (this.conn.requestWait() == this.request) {
			byte[] data = new byte[this.requestBuffer.position()];
			this.requestBuffer.rewind();
			this.requestBuffer.get(data);
			return data;
		}

		return null;
	}

	public int getvID() {
		return vID;
	}

	public int getpID() {
		return pID;
	}

	public int getVersion() {
		return version;
	}

	public int getInterfaceNum() {
		return interfaceNum;
	}

	public int getInputReportSize() {
		return inputReportSize;
	}

	public int getOutputReportSize() {
		return outputReportSize;
	}

	public byte[] getLabel() {
		return label;
	}

	public int getSerialNumber() {
		return this.serialNumber;
	}

	public int getInterfaceClass() {
		return this.interfaceClass;
	}

	public String getUniqueName() {
		return this.name;
	}

	public String getProductString() {
		return this.productString;
	}

	public String getSkuString() {
		return this.skuString;
	}

	public int getMaxPacketEP0() {
		return this.maxPacketEP0;
	}

	public int getMaxPacketEP1() {
		return this.maxPacketEP1;
	}

	public int getWMaxPacketSizeEP1() {
		return this.wMaxPacketSizeEP1;
	}

	public int getMaxPacketEP2() {
		return this.maxPacketEP2;
	}

	public int getEp1type() {
		return this.ep1type;
	}

	public int getEp2type() {
		return this.ep2type;
	}

	/**
	 * Both descriptor helpers delegate to Manager on the stored connection and return null before
	 * setup or after close.
	 */
	public String getDescriptor(int index) {
		if (this.conn == null) return null;
		return Manager.getStringDescriptor(this.conn, index);
	}

	 public byte[] getDeviceDescriptor(int type, int index) {
		if (this.conn == null) return null;
		return Manager.getDeviceDescriptor(this.conn, type, index);
	}
}
