/*
 * Stand-in USB device for the tests: a Robolectric shadow of android.hardware.usb.UsbDeviceConnection
 * that answers control transfers as the device would, from what it holds. Input reports still go
 * in with writeIncomingData and bulk OUT data comes out with readOutgoingData, as in Robolectric's
 * own shadow. Its Request shadow lets UsbRequest.cancel end a pending read.
 */
package com.mivelio.usb;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

import static android.hardware.usb.UsbConstants.USB_DIR_IN;
import static android.hardware.usb.UsbConstants.USB_TYPE_CLASS;
import static android.hardware.usb.UsbConstants.USB_TYPE_MASK;
import static android.hardware.usb.UsbConstants.USB_TYPE_STANDARD;
import static android.hardware.usb.UsbConstants.USB_TYPE_VENDOR;
import static com.mivelio.usb.PhidgetUsbConstants.USB_GET_DESCRIPTOR;
import static com.mivelio.usb.PhidgetUsbConstants.USB_HID_SET_REPORT;
import static com.mivelio.usb.PhidgetUsbConstants.USB_SET_DESCRIPTOR;
import static com.mivelio.usb.PhidgetUsbConstants.USB_STRING_DESCRIPTOR;
import static com.mivelio.usb.PhidgetUsbConstants.USB_STRING_DESCRIPTOR_TYPE;

@Implements(UsbDeviceConnection.class)
public class StandInDevice extends ShadowUsbDeviceConnection
{
	private final Map<Integer, byte[]> descriptors = new HashMap<>();
	private final Map<Integer, byte[]> vendorData = new HashMap<>();
	private byte[] outputReport = null;

	/** Builds a device with one interface (endpoint 0 interrupt IN, endpoint 1 bulk OUT) and plugs it in. */
	public static void plugIn() {
		UsbInterface intf = new UsbInterface(0, 0, "intf", UsbConstants.USB_CLASS_HID, 0, 0);
		intf.setEndpoints(new UsbEndpoint[] {
			new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1),
			new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
		config.setInterfaces(new UsbInterface[] {intf});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x0001, 0, 0, 0,
				"maker", "product", "1.00", new UsbConfiguration[] {config}, "12345",
				false, false, false, false, false).build(new IUsbSerialReader.Default());
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, true);
	}

	public void putDescriptor(int value, byte[] descriptor) {
		descriptors.put(value, descriptor);
	}

	/** Holds text as string descriptor index: length, type, then UTF-16LE. */
	public void putString(int index, String text) {
		byte[] chars = text.getBytes(StandardCharsets.UTF_16LE);
		byte[] descriptor = new byte[chars.length + 2];
		descriptor[0] = (byte) descriptor.length;
		descriptor[1] = USB_STRING_DESCRIPTOR_TYPE;
		System.arraycopy(chars, 0, descriptor, 2, chars.length);
		putDescriptor(USB_STRING_DESCRIPTOR | index, descriptor);
	}

	public byte[] getOutputReport() {
		return outputReport;
	}

	@Implementation
	@Override
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		int type = requestType & USB_TYPE_MASK;
		boolean in = (requestType & USB_DIR_IN) != 0;
		if (type == USB_TYPE_STANDARD && in && request == USB_GET_DESCRIPTOR)
			return copyBack(descriptors.get(value), buffer, length);
		if (type == USB_TYPE_STANDARD && !in && request == USB_SET_DESCRIPTOR) {
			descriptors.put(value, Arrays.copyOf(buffer, length));
			return length;
		}
		if (type == USB_TYPE_CLASS && !in && request == USB_HID_SET_REPORT) {
			outputReport = Arrays.copyOf(buffer, length);
			return length;
		}
		// Vendor IN requests echo whatever the last OUT with the same request and value stored
		// here, which a real device need not do.
		if (type == USB_TYPE_VENDOR) {
			int key = request << 16 | value;
			if (in)
				return copyBack(vendorData.get(key), buffer, length);
			vendorData.put(key, Arrays.copyOf(buffer, length));
			return length;
		}
		return -1;
	}

	/** Copies held bytes, at most length of them; -1 (a stall) where nothing is held. */
	private static int copyBack(byte[] held, byte[] buffer, int length) {
		if (held == null)
			return -1;
		int n = Math.min(held.length, length);
		System.arraycopy(held, 0, buffer, 0, n);
		return n;
	}

	@Implements(UsbRequest.class)
	public static class Request extends ShadowUsbRequest
	{
		/** Ends the input stream that a pending queue() reads, so that the read gets nothing. */
		@Implementation
		protected boolean cancel() throws IOException {
			PipedOutputStream incoming = ReflectionHelpers.getField(this, "incomingDataPipedOutputStream");
			incoming.close();
			return true;
		}
	}
}
