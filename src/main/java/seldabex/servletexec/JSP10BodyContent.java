/*
 * Buffers everything a tag body writes in memory rather than passing it to the enclosing JspWriter
 * given to the constructor. Every print and println appends to one StringBuffer, and println and
 * newLine add the system line.separator. getString and getReader expose the collected text, clear
 * and clearBuffer discard it, and writeOut copies it into another Writer. Nothing leaves the
 * buffer any other way.
 */
package seldabex.servletexec;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

public final class JSP10BodyContent extends BodyContent {
    /**
     * Holds all text written since construction or the last clear; every writer method reads or
     * changes only this buffer.
     */
    private StringBuffer content;

    public JSP10BodyContent(JspWriter prev)
    {
        super(prev);
        content = new StringBuffer();
    }
    /**
     * Both clearing methods behave the same: they empty the buffer and keep its capacity, and
     * nothing is flushed anywhere.
     */
    public void clear()
        throws IOException
    {
        content.setLength(0);
    }
    public void clearBuffer()
        throws IOException
    {
        content.setLength(0);
    }
    /**
     * Nothing is written on close; BodyContent.flush() is illegal inside a tag.
     */
    public void close()
        throws IOException
    {
    }
    /**
     * The buffer grows without limit, so no fixed remaining capacity is reported.
     */
    public int getRemaining()
    {
        return 0;
    }
    /**
     * Each call returns a new reader over a snapshot of the current text; later writes do not
     * appear in it.
     */
    public Reader getReader()
    {
        return new StringReader(content.toString());
    }
    public String getString()
    {
        return content.toString();
    }
    public void newLine()
        throws IOException
    {
        content.append ( System.getProperty ( "line.separator" ) );
    }
    public void print(boolean value)
        throws IOException
    {
        content.append(value);
    }
    public void print(char value)
        throws IOException
    {
        content.append(value);
       
    }
    public void print(int value)
        throws IOException
    {
        content.append(value);
    }
    public void print(long value)
        throws IOException
    {
        content.append(value);
    }
    public void print(float value)
        throws IOException
    {
        content.append(value);
    }
    public void print(double value)
        throws IOException
    {
        content.append(value);
    }
    public void print(char[] value)
        throws IOException
    {
        content.append(value);
    }
    public void print(String value)
        throws IOException
    {
        content.append(value);
    }
    /**
     * StringBuffer.append(Object) uses String.valueOf, so a null object is stored as "null".
     */
    public void print(Object value)
        throws IOException
    {
        content.append(value);
    }
    public void println()
        throws IOException
    {
        content.append ( System.getProperty ( "line.separator" ) );
    }
    public void println(boolean value)
        throws IOException
    {
        content.append(value);
        content.append ( System.getProperty ( "line.separator" ) );
    }
    public void println(char value)
        throws IOException
    {
        content.append(value);
        content.append ( System.getProperty ( "line.separator" ) );
    }
    public void println(int value)
        throws IOException
    {
        content.append(value);
        content.append ( System.getProperty ( "line.separator" ) );
    }
    public void println(long value)
        throws IOException
    {
        content.append(value);
        content.append ( System.getProperty ( "line.separator" ) );
    }
    public void println(float value)
        throws IOException
    {
        content.append(value);
        content.append ( System.getProperty ( "line.separator" ) );
    }
    public void println(double value)
        throws IOException
    {
        content.append(value);
        content.append ( System.getProperty ( "line.separator" ) );
    }
    public void println(char[] value)
        throws IOException
    {
        content.append(value);
        content.append ( System.getProperty ( "line.separator" ) );
    }
    public void println(String value)
        throws IOException
    {
        content.append(value);
        content.append ( System.getProperty ( "line.separator" ) );
    }
    public void println(Object value)
        throws IOException
    {
        content.append(value);
        content.append ( System.getProperty ( "line.separator" ) );
    }
    public void write(char[] value, int start, int length)
    {
        // Copies at most up to the end of the array. For example, with a 5-element array, start 3
        // and length 10, only indices 3 and 4 are appended.
        for(int i=0; i<length && i+start<value.length; i++ ) {
            content.append(value[start+i]);
        }
    }
    public void writeOut(Writer out)
        throws IOException
    {
        // The buffer is not cleared here, so calling it twice writes the text twice.
        out.write(content.toString());

    }
}
