package seldabex.servletexec;

/**
 * One file held in the SSIFileCache: its real path, its contents and their size in bytes.
 */
public class SSIFileCacheInfo {
  public String path;
  public byte[] file;
  public int size;

  public SSIFileCacheInfo(String path, byte[] file) {
    this.path = path;
    this.file = file;
    // A null file throws NullPointerException here.
    this.size = file.length;
  }
}
