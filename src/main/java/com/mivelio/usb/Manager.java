package com.mivelio.usb;

import android.hardware.usb.UsbDeviceConnection;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static android.hardware.usb.UsbConstants.USB_DIR_IN;
import static android.hardware.usb.UsbConstants.USB_TYPE_STANDARD;
import static com.mivelio.usb.PhidgetUsbConstants.USB_GET_DESCRIPTOR;
import static com.mivelio.usb.PhidgetUsbConstants.USB_LANG_US_ENGLISH;
import static com.mivelio.usb.PhidgetUsbConstants.USB_RECIPIENT_DEVICE;
import static com.mivelio.usb.PhidgetUsbConstants.USB_STRING_DESCRIPTOR;

public class Manager
{
	public static String getStringDescriptor(UsbDeviceConnection conn, int index) {
		// A descriptor's length field is one byte, so it holds 255 bytes at most, and 256 always
		// fits a whole one.
		byte stringDesc[] = new byte[256];
		int bytesRecieved = conn.controlTransfer(
			USB_DIR_IN | USB_TYPE_STANDARD | USB_RECIPIENT_DEVICE, //requestType
			USB_GET_DESCRIPTOR,
			USB_STRING_DESCRIPTOR | index, //value
			USB_LANG_US_ENGLISH, //index
			stringDesc, //buffer
			stringDesc.length, //length
			500); //timeout in ms
		// A failed transfer, or one shorter than the 2-byte header, has no text.
		if (bytesRecieved < 2)
			return null;
		// The text follows the header, in UTF-16LE as USB encodes string descriptors.
		return new String(stringDesc, 2, bytesRecieved - 2, StandardCharsets.UTF_16LE);
	}

	/**
	 * type is one of the pre-shifted descriptor types of PhidgetUsbConstants, such as
	 * USB_DEVICE_DESCRIPTOR or USB_CONFIG_DESCRIPTOR.
	 */
	public static byte[] getDeviceDescriptor(UsbDeviceConnection conn, int type, int index) {
		byte desc[] = new byte[256];
		int bytesRecieved = conn.controlTransfer(
			USB_DIR_IN | USB_TYPE_STANDARD | USB_RECIPIENT_DEVICE, //requestType
			USB_GET_DESCRIPTOR,
			type | index, //value
			0, //index
			desc, //buffer
			desc.length, //length
			500); //timeout in ms
		// Only a negative count means failure. A zero-byte answer gives an empty array.
		if (bytesRecieved < 0)
			return null;
		// Trims the array to the bytes received, e.g. 18 for a device descriptor.
		return Arrays.copyOf(desc, bytesRecieved);
	}
}
