/*
 * Writes log output to a file and mirrors each write to the host's native debug output for some
 * server types. It starts a fresh file once the current one passes ServletExec.se_log_rollover
 * kilobytes, and it prefixes a bracketed date to each write that begins a new line. All write
 * overloads funnel into write(byte[]).
 */
package seldabex.servletexec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class SESystemOutputStream extends OutputStream
{
    private boolean writeTimestamp = true;
    private FileOutputStream out;
    private String name;
    private File file;

    public SESystemOutputStream(String path) throws IOException
    {
        name = path;
        init();
    }


    private void init() throws IOException
    {
        file = new File(name);
        // FileOutputStream(name) truncates any existing file at that path, both at construction
        // and after a rollover.
        out = new FileOutputStream(name);
    }


    public void write(int b) throws IOException
    {
        byte[] buf = new byte[1];
        buf[0] = (byte) b;
        write(buf);
    }
    

    public void write(byte buf[]) throws IOException
    {
        // Needs ServletExec.context to be set. Types other than IIS, NS and DB get no mirror, and
        // NS and DB mirror only when the OS name is Mac OS or starts with Windows.
        switch (ServletExec.context.getServerType())
        {
        case SEServletContext.IIS :
            ISAPINativeLib.outputDebugString(buf);
            break;
        case SEServletContext.NS :
            if (ServletExec.OS.equalsIgnoreCase("Mac OS") || ServletExec.OS.startsWith("Windows"))
                NSAPINativeLib.outputDebugString(buf);
            break;
        case SEServletContext.DB :
            if (ServletExec.OS.equalsIgnoreCase("Mac OS") || ServletExec.OS.startsWith("Windows"))
                NSAPINativeLib.outputDebugString(buf);
            break;
        }

        // The size is checked before writing, so a file can end up one buffer larger than the
        // limit; with se_log_rollover 500 the limit is 512000 bytes. writeTimestamp carries over,
        // so a new file may begin mid-line.
        if (file.length() > ServletExec.se_log_rollover * 1024)
        {
            out.close();
            ServletExec.RollOverServletExecLog(name);
            init();
        }
        
        // Only one timestamp is written per call, so line breaks inside the buffer get none.
        if (writeTimestamp)
        {
            String timestamp = new StringBuffer("[").append(new Date()).append("] ").toString();
            out.write(timestamp.getBytes());
            writeTimestamp = false;
        }
        
        out.write(buf);
        
        if (buf.length > 0 && (buf[buf.length - 1] == '\r' || buf[buf.length - 1] == '\n'))
            writeTimestamp = true;
    }


    public void write(byte b[], int off, int len) throws IOException
    {
        byte[] br = new byte[len];
        System.arraycopy(b, off, br, 0, len);
        write(br);
    }
  

    public void close() throws IOException
    {
        out.close();
    }


    public void flush() throws IOException
    {
        out.flush();
    }
}
