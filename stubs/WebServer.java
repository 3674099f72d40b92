import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Stand-in for the web server and its ServletExec module, which are not part of this program. It
 * accepts plain HTTP on a port and forwards each request to ServletExecAS over the framed protocol
 * that seldabex.servletexec.HttpServerRequest reads: the header block, the info block and the body;
 * then it relays the SEND_RESPONSE frames to the client until the engine closes the connection.
 *
 * usage: java WebServer [-port 8080] [-engine 127.0.0.1:8888] [-cert file]
 *   -cert names a file whose text answers the engine's GET_CERT frame; the info block then says
 *   the connection is secure.
 */
public final class WebServer extends Thread
{
	private static int port = 8080;
	private static String engineHost = "127.0.0.1";
	private static int enginePort = 8888;
	private static String certFile = null;

	private Socket client;

	public static void main(String[] args) throws Exception
	{
		for (int i = 0; i + 1 < args.length; i += 2)
		{
			if (args[i].equals("-port"))
				port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("-engine"))
			{
				int colon = args[i + 1].lastIndexOf(':');
				engineHost = args[i + 1].substring(0, colon);
				enginePort = Integer.parseInt(args[i + 1].substring(colon + 1));
			}
			else if (args[i].equals("-cert"))
				certFile = args[i + 1];
		}
		ServerSocket listen = new ServerSocket(port);
		System.out.println("WebServer stand-in on port " + port + ", ServletExec at " + engineHost + ":" + enginePort);
		while (true)
			new WebServer(listen.accept()).start();
	}

	private WebServer(Socket client)
	{
		this.client = client;
	}

	public void run()
	{
		try
		{
			InputStream in = new BufferedInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			String header = readHeader(in);
			if (header == null)
				return;

			// one space after each colon, as the engine reads values from colon+2
			StringBuffer block = new StringBuffer();
			String[] lines = header.split("\r?\n");
			String hostHeader = null;
			int length = 0;
			block.append(lines[0]).append("\r\n");
			for (int i = 1; i < lines.length; i++)
			{
				int colon = lines[i].indexOf(':');
				if (colon <= 0)
					continue;
				String name = lines[i].substring(0, colon).trim();
				String value = lines[i].substring(colon + 1).trim();
				if (name.equalsIgnoreCase("host"))
					hostHeader = value;
				else if (name.equalsIgnoreCase("content-length"))
					length = Integer.parseInt(value);
				block.append(name).append(": ").append(value).append("\r\n");
			}
			block.append("\r\n");

			// info block: remoteAddr, remoteHost, host, port, software, secure
			String addr = client.getInetAddress().getHostAddress();
			String host = (hostHeader != null) ? hostHeader.replaceFirst(":\\d+$", "") : client.getLocalAddress().getHostAddress();
			block.append(addr).append("\r\n").append(addr).append("\r\n").append(host).append("\r\n")
				.append(client.getLocalPort()).append("\r\n").append("WebServerStandIn/1.0\r\n")
				.append(certFile != null).append("\r\n\r\n");

			Socket engine = new Socket(engineHost, enginePort);
			OutputStream toEngine = engine.getOutputStream();
			toEngine.write(block.toString().getBytes("ISO-8859-1"));
			toEngine.flush();
			new Body(in, toEngine, length).start();

			DataInputStream fromEngine = new DataInputStream(new BufferedInputStream(engine.getInputStream()));
			int cmd;
			while ((cmd = fromEngine.read()) != -1)
			{
				if (cmd == 0)			// SEND_RESPONSE
				{
					byte[] data = new byte[fromEngine.readInt()];
					fromEngine.readFully(data);
					out.write(data);
				}
				else if (cmd == 1)		// READ_POST_ARGS: the body thread streams it all anyway
					fromEngine.readInt();
				else if (cmd == 2)		// GET_CERT; with no certificate text the engine connection is closed
				{
					File cert = new File(certFile);
					if (!cert.isFile() || (cert.length() == 0))
					{
						System.out.println("WebServer stand-in: certificate file " + certFile + (cert.isFile() ? " is empty" : " not found"));
						break;
					}
					synchronized (toEngine)
					{
						toEngine.write(Files.readAllBytes(cert.toPath()));
						toEngine.flush();
					}
				}
			}
			out.flush();
			engine.close();
		}
		catch (Exception e)
		{
			System.out.println("WebServer stand-in: " + e);
		}
		finally
		{
			try { client.close(); } catch (Exception e) {}
		}
	}

	/**
	 * The request line and headers, up to the blank line, or null when the stream ends first.
	 */
	private static String readHeader(InputStream in) throws Exception
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c, newlines = 0;
		while ((c = in.read()) != -1)
		{
			buf.write(c);
			if (c == '\n')
			{
				if (++newlines == 2)
					return buf.toString("ISO-8859-1");
			}
			else if (c != '\r')
				newlines = 0;
		}
		return null;
	}

	/**
	 * Streams the request body to the engine, which reads it up to Content-Length.
	 */
	private static final class Body extends Thread
	{
		private InputStream in;
		private OutputStream out;
		private int length;

		Body(InputStream in, OutputStream out, int length)
		{
			this.in = in;
			this.out = out;
			this.length = length;
		}

		public void run()
		{
			try
			{
				byte[] buf = new byte[8192];
				int n;
				while ((length > 0) && ((n = in.read(buf, 0, Math.min(buf.length, length))) != -1))
				{
					synchronized (out)
					{
						out.write(buf, 0, n);
					}
					length -= n;
				}
				synchronized (out)
				{
					out.flush();
				}
			}
			catch (Exception e) {}
		}
	}
}
