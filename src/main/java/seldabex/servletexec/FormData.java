/*
 * Reads one part of a multipart body: the caller supplies the part's headers and a stream
 * positioned at its content. getData returns the content as text, writeData copies its bytes into
 * a file, and flushData discards it; each reads the stream up to the next boundary line, so a
 * second call starts on whatever follows. Failures are printed and reported as null or false.
 * getName and getFileName pull the field name and file name out of the content-disposition header.
 */
package seldabex.servletexec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;

class FormData {

  private BufferedInputStream  inStream;
  /**
   * Boundary text, matched against whole lines by isDelimitor and as a line prefix by the text
   * reader.
   */
  private String               delimitor;
  private Hashtable            headers;
  private static final int     FILEBUFF_SIZE   =  1024;
  private static final int     STRINGBUFF_SIZE =  1024;

  public FormData(BufferedInputStream inStream, String delimitor, Hashtable headers){
    this.inStream    =  inStream;
    this.headers     =  headers;
    this.delimitor   =  delimitor;
  }

  /**
   * The name is lower-cased before lookup, so stored keys must be lower case to be found; a null
   * table gives null.
   */
  public String getHeader(String header){
    if ( headers != null )
      return (String) headers.get(header.toLowerCase());
    else
      return null;
  }

  /**
   * Returns the content without the line ending before the boundary, or null if reading failed.
   */
  public String getData() {
    StringBuffer dataBuffer =  new StringBuffer(STRINGBUFF_SIZE);
    
    if ( readData(dataBuffer) )
      return dataBuffer.toString();
    else
      return null;
  }

  public boolean writeData(String fileName) {
    try {
      FileOutputStream   fileOutputStream =  new FileOutputStream(fileName);
      BufferedOutputStream  dataBufferedOutput   =  new
	BufferedOutputStream(fileOutputStream, FILEBUFF_SIZE);
      
      // The file is closed only on this path; a constructor failure, such as an unwritable path,
      // ends in false.
      boolean result = readData(dataBufferedOutput);
      dataBufferedOutput.close();
      
      return result;
    } catch (Exception e) {
	System.out.println("writeData() exception: "+e);
	e.printStackTrace();
    }
    return false;
  }

  public boolean flushData(){
    return readData();
  }
  
  /**
   * Writes each line but holds back its last two bytes in ends until another non-boundary line
   * arrives, so the two bytes just before the boundary, normally CR,LF, never reach the output.
   * With lines "abc\r\n", "de\r\n" and then the boundary, the output is "abc\r\nde".
   */
  private boolean readData(BufferedOutputStream dataBufferedOutput){
    int result = -55;
    try{

      byte[]         buffer = new byte[4096];
      byte[]         ends = new byte[2];
      boolean        restore = false;

      // the line ending is held back until the next line shows it is not the one before the delimiter
      while( ((result = MultiForm.readLine(inStream, buffer, 0, buffer.length)) != -1) &&
      !isDelimitor(buffer, result) )  {
      	if(restore)
      		dataBufferedOutput.write(ends,0, 2);
      	if(result > 1) {
      		// A line of exactly two bytes is held back whole and writes nothing yet.
      		System.arraycopy(buffer, result - 2, ends, 0, 2);
      		if(result > 2)
      			dataBufferedOutput.write(buffer, 0, result - 2);
      		restore = true;
      	} else { // Do we have only one byte?
      		// A one-byte or empty line has no ending to hold; any ending held from the line before
      		// was already written above.
      		dataBufferedOutput.write(buffer, 0, result);
      		restore = false;
      	}
      }

      // Also true when the stream ends without a boundary; the last held bytes are then dropped.
      return true;

    } catch (Exception e) {
	System.out.println("readData( BufferedOutputStream ) exception: "+e);
	System.out.println("result: "+result);
	e.printStackTrace();
    }
    return false;
  }

  
  /**
   * Decodes each line with the platform default charset and stops at the first line that starts
   * with the delimiter, so a longer line with that prefix also ends the content.
   */
  private boolean readData(StringBuffer dataBuffer){
    int result = -55;
    try {

      byte[]         buffer = new byte[4096];
      
      while( ( result = MultiForm.readLine(inStream, buffer, 0, buffer.length)) != -1) {
		String line = new String(buffer, 0, result);
		if (line.startsWith(delimitor)) {
			// Drops the two bytes before the boundary. If the boundary is the first line, the
			// length is 0, setLength(-2) throws, and the catch makes getData return null.
			dataBuffer.setLength(dataBuffer.length() - 2);
			return true;
		}
		dataBuffer.append(line);

      }


      // Reached when the stream ends without a boundary; everything read is kept, final ending
      // included.
      return true;
    } catch (Exception e){
	System.out.println("readData( StringBuffer ) exception: "+e);
	System.out.println("result: "+result);
	e.printStackTrace();
    }

    return false;
  }

  
  /**
   * Skips the content, leaving the stream just after the boundary line.
   */
  private boolean readData(){
    int result = -55;
    try{
      
      byte[]         buffer = new byte[4096];

      while( ((result = MultiForm.readLine(inStream, buffer, 0, buffer.length)) != -1) &&
      !isDelimitor(buffer, result) ) {
      }

      return true;

    } catch (Exception e) {
	System.out.println("readData() exception: "+e);
	System.out.println("result: "+result);
	e.printStackTrace();
    }
    return false;
  }

  
  /* the delimitor line, or the closing one (delimitor + "--"), with or without its CR,LF */
  private boolean isDelimitor(byte[] buffer, int len) {
    // With delimitor "--b", both "--b\r\n" and "--b--" count as boundaries; the length test avoids
    // building a String for every ordinary line.
    if (len >= 2 && buffer[len - 2] == '\r' && buffer[len - 1] == '\n')
      len -= 2;
    if (len != delimitor.length() && len != delimitor.length() + 2)
      return false;
    String line = new String(buffer, 0, len);
    return line.equals(delimitor) || line.equals(delimitor + "--");
  }

  public String getFileName(){
    String fName = null;
    String fHeader = getHeader("content-disposition");
    
    if ( fHeader != null ) {
      int index = fHeader.indexOf("filename=");

      if ( index != -1 ) {
        // Skips the nine characters of filename= plus the opening quote; the name runs up to the
        // next quote.
        index += 10;
        int index2 = fHeader.indexOf("\"", index);

        if (index2 != -1) {
          fName = fHeader.substring(index, index2);

          // Strips the client's directory, decodes '+' and %xx, then strips again because decoding
          // can yield '/' or '\' (as from %2F); "C:\dir\a%20b.txt" becomes "a b.txt".
          fName = parseString(lastPathSegment(fName));
          return lastPathSegment(fName);
        }
      }
    }
    return null;
  }
  
  private static String lastPathSegment(String name) {
    int index_u = name.lastIndexOf("/");
    int index_w = name.lastIndexOf("\\");
    return name.substring(Math.max(index_u, index_w) + 1);
  }

  public String getName() {
    String fHeader;
    fHeader = getHeader("content-disposition");
    if ( fHeader != null ) {
      // Takes the first "name=" in the header; adding 6 skips it and the opening quote.
      int index = fHeader.indexOf("name=");
      if ( index != -1 ) {
        index += 6;
        int secondQuote = fHeader.indexOf("\"", index);
        if (secondQuote != -1)
          return fHeader.substring(index, secondQuote);
      }
    }
    return null;
  }
  
  /**
   * Turns '+' into a space and %xx, two hex digits, into the char with that code; a '%' without
   * two hex digits after it stays a literal '%', and the following characters are read normally.
   */
  private static String parseString( String s )
  {
    final int len = s.length();
    final StringBuffer str = new StringBuffer(len);
    for (int i = 0; i < len; ++i)
    {
      final char c = s.charAt(i);
      switch (c)
      {

        case '+':
          // handle plus-sign as space (' ')
          str.append(' ');
        break;

        case '%':
          try
          {
            str.append(
                (char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
            i += 2;
          }
          catch (NumberFormatException e)
          {
            str.append(c);
          }
          catch (StringIndexOutOfBoundsException e)
          {
            str.append(c);
          }
        break;

        default:
          str.append(c);
      }
    }
    return str.toString();
  }
}
