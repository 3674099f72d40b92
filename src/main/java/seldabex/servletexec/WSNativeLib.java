package seldabex.servletexec;

/**
 * Native entry point. The int is the handle SEInputStream passes when the OS is "Mac OS"; the
 * native host registers the library.
 */
public class WSNativeLib 
{
  /**
   * The host supplies the native body; if it is not registered, the call throws
   * UnsatisfiedLinkError.
   */
  public static native byte[] readHTTPData(int cmdPB, int len);
}
