package com.torrovo.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/*
 * Internet Address utilities. Reads and writes InetAddresses to a data 
 * stream as their raw address bytes.
 */
public final class InetAddress
  {
/*
 * The comparator and search values if needed.
 */
  private static Comparator comparator;
  private static Map        cache = new HashMap();
  private static ByteKey    cacheSearchKey = new ByteKey();
/*
 * Comparator for use with TreeSet and TreeMap.
 */
  private static final class InetAddressComparator implements Comparator 
    {

/*
 * ***************************************************************************
 * ** C O M P A R E ***************************************************************
 * Compare method. Compares IP addresses, shortest first.
 * ***************************************************************************
 */
    public int compare(Object obj1, Object obj2)
      {
/*
 * Do shortcut tests for identical and null objects.
 */
      if (obj1 == obj2)
        return 0;

      // A null argument sorts before any address.
      if (obj1 == null)
        return -1;

      if (obj2 == null)
        return 1;

      final byte[] addr1 = ((java.net.InetAddress)obj1).getAddress();
      final int    len1 = addr1.length;
      final byte[] addr2 = ((java.net.InetAddress)obj2).getAddress();
      final int    len2 = addr2.length;
      int val1;
      int val2;
      
      // A shorter address sorts first, so 4-byte addresses come before 16-byte ones. Equal lengths
      // are compared byte by byte.
      if (len1 < len2)
        return -1;
      
      if (len1 > len2)
        return 1;

/*
 * The addresses are of same length so compare each one backwards.
 */
      for (int i = len1 - 1; i >= 0; i--)
        {
        val1 = addr1[i] & 0xff;
        val2 = addr2[i] & 0xff;
      
        if (val1 < val2)
          return -1;
      
        if (val1 > val2)
          return 1;
        }
      
      return 0;
      }
    }

  private static java.net.InetAddress broadcastAddr;

/*
 * ***************************************************************************
 * ** C O N S T R U C T O R ****************************************************
 * Not allowed to construct an InetAddress;
 * ***************************************************************************
 */
  private InetAddress()
    {
    super();
    
    // Throwing here means even reflective construction fails, so the class is used only through
    // its static methods.
    throw new IllegalStateException();
    }

/*
 * ***************************************************************************
 * ** C R E A T E   B R O A D C A S T   A D D R E S S   F O R   L O C A L . . .
 * Get the broadcast address to use for discovering hosts.
 * ***************************************************************************
 */
  public static java.net.InetAddress createBroadcastAddressForLocalLAN() 
    throws IOException
    {
    java.net.InetAddress broadcastAddr = InetAddress.broadcastAddr;
    
    // The lookup is cached after the first success. Two threads that both find null may each
    // resolve the address, and the last write is kept.
    if (broadcastAddr == null)
      {
      broadcastAddr = java.net.InetAddress.getByName("255.255.255.255");
     
      InetAddress.broadcastAddr = broadcastAddr;
      }
    
    return broadcastAddr;
    }

/*
 * ***************************************************************************
 * ** G E T   I N E T   A D D R E S S   C O M P A R A T O R **********************
 * Get a constant comparator for comparing InetAddress objects. Shortest 
 * first.
 * ***************************************************************************
 */
  public static Comparator getInetAddressComparator()
    {
    // Creation is lazy and not synchronized. A race can create more than one comparator, which is
    // harmless because it holds no state.
    if (comparator == null)
      comparator = new InetAddressComparator();

    return comparator;
    }

/*
 * ***************************************************************************
 * ** P A R S E   A D D R E S S *************************************************
 * Create an InetAddress from its address bytes by building the dotted 
 * address string. Created addresses are cached.
 * ***************************************************************************
 */
  private static final java.net.InetAddress parseAddress(byte[] addr)
    {
/*
 * Try the cache.
 */
    final java.net.InetAddress cached;
    
    // The shared search key is changed in place to look up the cache, so the set-and-get pair must
    // stay inside this lock. Cache writes further down take the same lock.
    synchronized (cacheSearchKey)
      {
      cacheSearchKey.setBytes(addr);
    
      cached = (java.net.InetAddress)cache.get(cacheSearchKey);
      }

    if (cached != null)
      return cached;

/*
 * Now we create the dotted IP String from the address bytes.
 */
    int stringBytePos = 0;
    // Four characters per byte covers three digits plus a dot. The trailing dot is dropped when
    // the string is built.
    final char[] stringBytes = new char[4 * addr.length];
    
    for (int i = 0; i < addr.length; ++i)
      {
      int j = addr[i] & 0xff;
      
      boolean test = false;
      
      if (j >= 100)
        {
        test = true;
        stringBytes[stringBytePos++] = (char)(j / 100 + '0');
        
        j = j % 100;
        }
      
      // Once a hundreds digit has been written, a tens digit is always written, even a 0. For
      // example, 105 becomes "105" and not "15".
      if (test || (j >= 10))
        {
        stringBytes[stringBytePos++] = (char)(j / 10 + '0');
        
        j = j % 10;
        }
      
      stringBytes[stringBytePos++] = (char)(j + '0');

      stringBytes[stringBytePos++] = '.';
      }

    try 
      { 
      final java.net.InetAddress newAddr = (addr.length == 16)
        ? java.net.InetAddress.getByAddress(addr)
        : java.net.InetAddress.getByName(new String(stringBytes, 0, --stringBytePos));

      // The key is a new ByteKey built from addr rather than the shared search key, so later
      // searches do not change stored keys.
      synchronized (cacheSearchKey)
        {
        cache.put(new ByteKey(addr), newAddr);
        }
      
      return newAddr;
      } 
    catch (UnknownHostException e) 
      { 
      throw new IllegalArgumentException(e.toString());
      }
    }
  
/*
 * ***************************************************************************
 * ** R E A D   I P   A D D R E S S **********************************************
 * Read an IP address from the data input stream.
 * ***************************************************************************
 */
  public static java.net.InetAddress readIPAddress(DataInput dataInput) 
    throws IOException
    {
    // The one-byte length prefix limits an address to 0..255 bytes, matching the single byte
    // written by writeIPAddress.
    final byte[] addr = new byte[dataInput.readUnsignedByte()];
    
    dataInput.readFully(addr);

    return parseAddress(addr);
    }
  
/*
 * ***************************************************************************
 * ** R E A D   I P   A D D R E S S   A R R A Y **********************************
 * Read an IP address array from the data input stream. Reads array length 
 * then x IP addresses.
 * ***************************************************************************
 */
  public static java.net.InetAddress[] readIPAddressArray(DataInput dataInput) 
    throws IOException
    {
    // The count is one unsigned byte, so at most 255 addresses are read. A count of 0 gives an
    // empty array.
    final java.net.InetAddress[] array = new java.net.InetAddress[dataInput.readUnsignedByte()];

    for (int i = 0; i < array.length; ++i)
      array[i] = readIPAddress(dataInput);
    
    return array;
    }
  
/*
 * ***************************************************************************
 * ** W R I T E   I P   A D D R E S S ********************************************
 * Write an IP addresses to the data output stream.
 * ***************************************************************************
 */
  public static void writeIPAddress(DataOutput dataOutput, 
    java.net.InetAddress addr) throws IOException
    {
/*
 * Send the address bytes with length being a single byte - assumes address 
 * length is <= 255.
 */
    final byte[] addrAsBytes = addr.getAddress();
    
    // writeByte keeps only the low 8 bits of the length, so a length above 255 would not read back
    // correctly.
    dataOutput.writeByte(addrAsBytes.length);
    dataOutput.write(addrAsBytes, 0, addrAsBytes.length);
    }

/*
 * ***************************************************************************
 * ** W R I T E   I P   A D D R E S S   A R R A Y ********************************
 * Write an IP addresses array to the data output stream. Sends the number 
 * of addresses first as a byte. Only handles 255 addresses max in array.
 * ***************************************************************************
 */
  public static void writeIPAddressArray(DataOutput dataOutput, 
    java.net.InetAddress[] array) throws IOException
    {
/*
 * The array must not be null.
 */
    Debug.assert_(array != null);
    
    final int len = array.length;
    
    // Only the low 8 bits of len are written. An array longer than 255 writes every address but a
    // wrong count.
    dataOutput.writeByte(len);
      
    for (int i = 0; i < len; ++i)
      writeIPAddress(dataOutput, array[i]);
    }
  }
