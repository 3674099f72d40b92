package com.torrovo.util;

/*
 * Builds a long hash code of the incorporated data from four CRC-16 values. 
 * This is NOT a crypto thing.
 */
public final class HashCodeBuffer
  {
  private static final short[] crcTable = 
    { 0x0000, (short)0xc0c1, (short)0xc181, 0x0140, (short)0xc301, 0x03c0, 0x0280, (short)0xc241, 
      (short)0xc601, 0x06c0, 0x0780, (short)0xc741, 0x0500, (short)0xc5c1, (short)0xc481, 0x0440, 
      (short)0xcc01, 0x0cc0, 0x0d80, (short)0xcd41, 0x0f00, (short)0xcfc1, (short)0xce81, 0x0e40, 
      0x0a00, (short)0xcac1, (short)0xcb81, 0x0b40, (short)0xc901, 0x09c0, 0x0880, (short)0xc841, 
      (short)0xd801, 0x18c0, 0x1980, (short)0xd941, 0x1b00, (short)0xdbc1, (short)0xda81, 0x1a40, 
      0x1e00, (short)0xdec1, (short)0xdf81, 0x1f40, (short)0xdd01, 0x1dc0, 0x1c80, (short)0xdc41, 
      0x1400, (short)0xd4c1, (short)0xd581, 0x1540, (short)0xd701, 0x17c0, 0x1680, (short)0xd641, 
      (short)0xd201, 0x12c0, 0x1380, (short)0xd341, 0x1100, (short)0xd1c1, (short)0xd081, 0x1040, 
      (short)0xf001, 0x30c0, 0x3180, (short)0xf141, 0x3300, (short)0xf3c1, (short)0xf281, 0x3240, 
      0x3600, (short)0xf6c1, (short)0xf781, 0x3740, (short)0xf501, 0x35c0, 0x3480, (short)0xf441, 
      0x3c00, (short)0xfcc1, (short)0xfd81, 0x3d40, (short)0xff01, 0x3fc0, 0x3e80, (short)0xfe41, 
      (short)0xfa01, 0x3ac0, 0x3b80, (short)0xfb41, 0x3900, (short)0xf9c1, (short)0xf881, 0x3840, 
      0x2800, (short)0xe8c1, (short)0xe981, 0x2940, (short)0xeb01, 0x2bc0, 0x2a80, (short)0xea41, 
      (short)0xee01, 0x2ec0, 0x2f80, (short)0xef41, 0x2d00, (short)0xedc1, (short)0xec81, 0x2c40, 
      (short)0xe401, 0x24c0, 0x2580, (short)0xe541, 0x2700, (short)0xe7c1, (short)0xe681, 0x2640, 
      0x2200, (short)0xe2c1, (short)0xe381, 0x2340, (short)0xe101, 0x21c0, 0x2080, (short)0xe041, 
      (short)0xa001, 0x60c0, 0x6180, (short)0xa141, 0x6300, (short)0xa3c1, (short)0xa281, 0x6240, 
      0x6600, (short)0xa6c1, (short)0xa781, 0x6740, (short)0xa501, 0x65c0, 0x6480, (short)0xa441, 
      0x6c00, (short)0xacc1, (short)0xad81, 0x6d40, (short)0xaf01, 0x6fc0, 0x6e80, (short)0xae41, 
      (short)0xaa01, 0x6ac0, 0x6b80, (short)0xab41, 0x6900, (short)0xa9c1, (short)0xa881, 0x6840, 
      0x7800, (short)0xb8c1, (short)0xb981, 0x7940, (short)0xbb01, 0x7bc0, 0x7a80, (short)0xba41, 
      (short)0xbe01, 0x7ec0, 0x7f80, (short)0xbf41, 0x7d00, (short)0xbdc1, (short)0xbc81, 0x7c40, 
      (short)0xb401, 0x74c0, 0x7580, (short)0xb541, 0x7700, (short)0xb7c1, (short)0xb681, 0x7640, 
      0x7200, (short)0xb2c1, (short)0xb381, 0x7340, (short)0xb101, 0x71c0, 0x7080, (short)0xb041, 
      0x5000, (short)0x90c1, (short)0x9181, 0x5140, (short)0x9301, 0x53c0, 0x5280, (short)0x9241, 
      (short)0x9601, 0x56c0, 0x5780, (short)0x9741, 0x5500, (short)0x95c1, (short)0x9481, 0x5440, 
      (short)0x9c01, 0x5cc0, 0x5d80, (short)0x9d41, 0x5f00, (short)0x9fc1, (short)0x9e81, 0x5e40, 
      0x5a00, (short)0x9ac1, (short)0x9b81, 0x5b40, (short)0x9901, 0x59c0, 0x5880, (short)0x9841, 
      (short)0x8801, 0x48c0, 0x4980, (short)0x8941, 0x4b00, (short)0x8bc1, (short)0x8a81, 0x4a40, 
      0x4e00, (short)0x8ec1, (short)0x8f81, 0x4f40, (short)0x8d01, 0x4dc0, 0x4c80, (short)0x8c41, 
      0x4400, (short)0x84c1, (short)0x8581, 0x4540, (short)0x8701, 0x47c0, 0x4680, (short)0x8641, 
      (short)0x8201, 0x42c0, 0x4380, (short)0x8341, 0x4100, (short)0x81c1, (short)0x8081, 0x4040 
      };
/*
 * The hash code bytes are actually 4 shorts.
 */
  private int[] shortSet;
  private int currentShort;
  private boolean cleanupComplete = false;

/*
 * ***************************************************************************
 * ** C O N S T R U C T O R ****************************************************
 * Constructor - construct the hash code buffer. To incorporate data, use 
 * incorporate();
 * 
 * Initialize the hashcode to 0000000000000000.
 * ***************************************************************************
 */
  public HashCodeBuffer()
    {
    super();
    // All four lanes start at 0, so with nothing incorporated getHashCode returns 0.
    this.shortSet = new int[4];
    this.shortSet[0] = 0;
    this.shortSet[1] = 0;
    this.shortSet[2] = 0;
    this.shortSet[3] = 0;
    this.currentShort = 0;
    }

/*
 * ***************************************************************************
 * ** C L E A N U P ***************************************************************
 * Clean up method.
 * ***************************************************************************
 */
  protected void cleanup()
    {
    
/* 
 * Protect against multiple cleanup calls.
 */
    if (this.cleanupComplete)
      return;

    try
      {
      // After cleanup, getHashCode returns 0 and the next byte goes into lane 0 again, as for a
      // new buffer.
      this.currentShort = 0;
      this.shortSet[0] = 0;
      this.shortSet[1] = 0;
      this.shortSet[2] = 0;
      this.shortSet[3] = 0;
      }
    finally
      {
      // The flag is set in finally, so a second call returns at once even if the reset threw.
      this.cleanupComplete = true;
      }
    }

/*
 * ***************************************************************************
 * ** F I N A L I Z E *************************************************************
 * Finalize method.
 * ***************************************************************************
 */
  protected void finalize() throws Throwable
    {
    try
      {
      // Cleanup runs before super.finalize(), and super.finalize() runs even if cleanup throws.
      this.cleanup();
      }
    finally
      {
      super.finalize();
      }
    }

/*
 * ***************************************************************************
 * ** G E T   H A S H   C O D E *************************************************
 * Get the long hash code of the incorporated data.
 * ***************************************************************************
 */
  public long getHashCode()
    {
    // Each lane holds at most 16 bits, and lane k fills bits 16k..16k+15 of the result. For
    // example, lanes {0x1234, 0, 0, 0xabcd} give 0xabcd000000001234.
    return ((long)this.shortSet[0] & 0x0000ffffL) | 
           (((long)this.shortSet[1] & 0xffffL) << 16L) | 
           (((long)this.shortSet[2] & 0xffffL) << 32L) | 
           (((long)this.shortSet[3] & 0xffffL) << 48L);
    }

/*
 * ***************************************************************************
 * ** I N C O R P O R A T E *****************************************************
 * Incorporate a byte into the hash code buffer.
 * ***************************************************************************
 */
  public void incorporate(byte b)
    {
    // Each byte updates only the lane at currentShort with a table-driven CRC-16 step: the low 8
    // bits of (byte XOR lane) index the table, and that entry is XORed with the lane shifted right
    // by 8. The final mask keeps the lane within 0..0xffff, so the right shift never carries set
    // bits down from above bit 15.
    this.shortSet[this.currentShort] = (int)((crcTable[(int)((b ^ 
      this.shortSet[this.currentShort]) & 0x000000ff)] ^ 
      (this.shortSet[this.currentShort] >> 8)) & 0x0000ffff);

    // Lanes are used in turn 0,1,2,3,0,... so byte n goes into lane n % 4. Feeding the same bytes
    // in another order or at another offset gives a different code.
    if (++this.currentShort > 3)
      this.currentShort = 0;
    }

/*
 * ***************************************************************************
 * ** I N C O R P O R A T E *****************************************************
 * Incorporate a long into the hash code buffer.
 * ***************************************************************************
 */
  public void incorporate(long l)
    {
    // lx is a copy, so the shifts in the loop leave l untouched. The right shift is signed, but
    // each step keeps only the low 8 bits, so a negative long gives the same bytes as its unsigned
    // form.
    long lx = l;
  
/*
 * Send the bytes in LSByte to MSByte order.
 */
    for (int i = 0; i < 8; ++i, lx >>= 8)      
      this.incorporate((byte)(lx & 0xff));
    }

/*
 * ***************************************************************************
 * ** I N C O R P O R A T E *****************************************************
 * Incorporate a byte array into the hash code buffer.
 * ***************************************************************************
 */
  public void incorporate(byte[] buf, int start, int length)
    {
    int pos = start;

    // A zero or negative length incorporates nothing. Otherwise buf[start..start+length-1] must
    // lie within the array or indexing throws partway, leaving the bytes already read
    // incorporated.
    while (--length >= 0)
      {
      this.incorporate(buf[pos]);
      ++pos;
      }
    }
  }
