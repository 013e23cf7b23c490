/*
 * Stand-in for the native library phidget22java, which com.mivelio.usb.Phidget loads as its
 * class loads. It holds nothing: Phidget calls no native method. The build compiles it into
 * target/native/libphidget22java.so for the tests.
 */
