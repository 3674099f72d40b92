/*
 * Static native methods with no Java body; all but outputDebugString take an int handle first, as
 * SEInputStream passes its cmdPB to readClient.
 */
package seldabex.servletexec;

public class NSAPINativeLib
{
  public native static byte writeClient(int p, byte[] b, int l, boolean f);

  public native static byte[] readClient(int p, int l);

  public native static int bytesAvailable(int p);

  public native static void outputDebugString(byte[] b);

  public native static String getRealPath(int p, String s);
  
  public native static String getClientCertificate(int p);
}
