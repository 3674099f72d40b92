/*
 * Test servlet that prints, separated by |, the secure flag, the certificate attribute's subject,
 * issuer, hex serial, version and Base64 encoding, whether it equals a second read of the
 * attribute, the subject of a ClientCert built from the request with 0, and whether the attribute
 * is an X509Certificate.
 */
package demo;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import seldabex.servletexec.ClientCert;
import seldabex.servletexec.Request;

/** Test servlet: shows the client certificate of a secure request. */
public class CertEcho extends HttpServlet
{
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		ClientCert c = (ClientCert)req.getAttribute("javax.servlet.request.X509Certificate");
		try
		{
			c.checkValidity();
		}
		catch (Exception e)
		{
			// An expired or not yet valid certificate ends the request with an IOException, so no
			// fields are printed.
			throw new IOException(e.toString());
		}
		res.getWriter().print(req.isSecure() + "|" + c.getSubjectDN().getName() + "|" + c.getIssuerDN() + "|"
			+ c.getSerialNumber().toString(16) + "|" + c.getVersion() + "|" + c.toBase64(c.getEncoded()) + "|"
			+ c.equals(req.getAttribute("javax.servlet.request.X509Certificate")) + "|"
			+ new ClientCert(0, (Request)req).getSubjectDN() + "|" + (req.getAttribute("javax.servlet.request.X509Certificate") instanceof X509Certificate));
	}
}
