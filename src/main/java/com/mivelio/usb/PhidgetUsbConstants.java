/*
 * Holds the numeric USB request codes, descriptor values and Phidget descriptor types that Phidget
 * combines into control transfer fields.
 */
package com.mivelio.usb;

public class PhidgetUsbConstants {

	//USB constants
	public static final int USB_RECIPIENT_DEVICE = 0x00;
	public static final int USB_RECIPIENT_INTERFACE = 0x01;

	public static final int USB_GET_DESCRIPTOR = 0x06;
	public static final int USB_SET_DESCRIPTOR = 0x07;

	public static final int USB_HID_SET_REPORT = 0x09;

	public static final int USB_REPORT_DESCRIPTOR = 0x2200;

	/**
	 * These carry the descriptor type in the high byte, so ORing in an index forms the request
	 * value: USB_STRING_DESCRIPTOR | 4 gives 0x0304 for the label string.
	 */
	public static final int USB_DEVICE_DESCRIPTOR = 0x0100;
	public static final int USB_CONFIG_DESCRIPTOR = 0x0200;
	public static final int USB_STRING_DESCRIPTOR = 0x0300;

	public static final int USB_LANG_US_ENGLISH = 0x0409;

	/**
	 * Plain type codes, as found in a descriptor's type byte rather than in a request value.
	 */
	public static final int USB_DEVICE_DESCRIPTOR_TYPE = 0x01;
	public static final int USB_CONFIGURATION_DESCRIPTOR_TYPE = 0x02;
	public static final int USB_STRING_DESCRIPTOR_TYPE = 0x03;
	public static final int USB_INTERFACE_DESCRIPTOR_TYPE = 0x04;
	public static final int USB_ENDPOINT_DESCRIPTOR_TYPE = 0x05;

	// Phidget USB Protocol Constants
	public static final int USBD_PHIDGET_PROTO_VERSION = 0x0110;
	public static final int USB_DESC_TYPE_PHIDGET_DEVICE=0x40;
	public static final int USB_DESC_TYPE_PHIDGET_INTERFACE=0x41;
	public static final int USB_DESC_TYPE_PHIDGET_ENDPOINT=0x42;

	// Phidget labels live at string index 4
	public static final int USB_PHIDGET_LABEL_STRING_INDEX = 0x0004;
}
