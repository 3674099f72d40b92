/*
 * Declares static native calls with no Java bodies, most taking an int ecb handle first.
 * JSOutputStream treats a nonzero byte returned by writeClient as a write error.
 */
package seldabex.servletexec;

public class ISAPINativeLib 
{
  public static native byte writeHeaders(int ecb, byte[] name, byte[] data);
  public static native byte writeClient(int ecb, byte[] data, int num, boolean async);
  public static native byte[] readClient(int ecb, int readLen);
  public static native int bytesAvailable(int ecb);
  public static native void outputDebugString(byte[] data);
  public static native String getRealPath(int ecb, String path);
  public static native void enableIISSecurity();
  public static native void disableIISSecurity();
  public static native String getClientCertificate(int ecb);
}
