package com.torrovo.util;

/*
 * A hash key over a byte array, equal to another ByteKey with the same bytes. 
 * The array is kept, not copied.
 */
final class ByteKey
  {
  private byte[] bytes;

  public ByteKey()
    {
    super();
    // An empty key; it equals every other ByteKey whose bytes are empty.
    this.bytes = new byte[0];
    }

  public ByteKey(byte[] bytes)
    {
    super();
    this.bytes = bytes;
    }

  /**
   * Changing the bytes changes hashCode, so never change a key while it sits in a hash table.
   */
  public void setBytes(byte[] bytes)
    {
    this.bytes = bytes;
    }

  public boolean equals(Object obj)
    {
    if (this == obj)
      return true;

    if (!(obj instanceof ByteKey))
      return false;

    return java.util.Arrays.equals(this.bytes, ((ByteKey)obj).bytes);
    }

  public int hashCode()
    {
    return java.util.Arrays.hashCode(this.bytes);
    }
  }
