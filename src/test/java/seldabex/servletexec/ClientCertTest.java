/*
 * Checks that a client certificate given by the web-server module reaches a servlet, and tests
 * ClientCert's Base64 codec, signature check and equality. The first test creates a real EC
 * certificate with keytool, writes it in the module's &-separated text form, hands that file to
 * the web server with -cert, and compares what demo.CertEcho reports.
 */
package seldabex.servletexec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Random;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Secure requests: the certificate the module sends on GET_CERT reaches the servlet.
 */
public class ClientCertTest
{
	@Test
	public void secureRequestGivesTheClientCertificate() throws Exception
	{
		Engine e = new Engine();
		try
		{
			// a real certificate, in the module's text form
			File ks = new File(e.dir, "ks.p12");
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "c",
				"-keyalg", "EC", "-dname", "CN=Ann Client, O=Test", "-validity", "30", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", "secret").redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			p.waitFor();
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new FileInputStream(ks), "secret".toCharArray());
			X509Certificate x = (X509Certificate)store.getCertificate("c");
			// Validity dates in the module's text form are written in GMT with this pattern.
			SimpleDateFormat f = new SimpleDateFormat("MMM dd HH:mm:ss yyyy zzzz");
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			String der = Base64.getEncoder().encodeToString(x.getEncoded());
			// Tag&value pairs: issuer, subject, serial in hex, validity start and end, version,
			// signature algorithm and the DER in Base64, closed by END.
			String text = "IN&/O=Test/CN=Ann Client&DN&/O=Test/CN=Ann Client&SN&" + x.getSerialNumber().toString(16)
				+ "&VS&" + f.format(x.getNotBefore()) + "&VE&" + f.format(x.getNotAfter()) + "&CV&3&SA&"
				+ x.getSigAlgName() + "&CB&" + der + "&END&\n";
			e.webArgs = new String[] { "-cert", Engine.write(e.dir, "client.cert", text).getPath() };
			e.servlet(demo.CertEcho.class).start();
			assertEquals("true|/O=Test/CN=Ann Client|/O=Test/CN=Ann Client|" + x.getSerialNumber().toString(16) + "|3|" + der
				+ "|true|/O=Test/CN=Ann Client|true", Engine.body(e.get("/servlet/demo.CertEcho")));
			// The engine logs the length of the certificate text it received, which must equal the
			// file's text.
			assertTrue(e.output(), e.output().contains("lng=" + text.length()));
			// the signature is checked with the key given: the certificate's own passes, another's fails
			ClientCert c = new ClientCert();
			c.certDER = der;
			c.verify(x.getPublicKey());
			try
			{
				c.verify(KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic());
				fail();
			}
			catch (SignatureException ok) {}
		}
		finally
		{
			e.stop();
		}
	}

	@Test
	public void base64AndEquals()
	{
		ClientCert c = new ClientCert();
		byte[] big = new byte[5000];
		new Random(1).nextBytes(big);
		assertEquals(Base64.getEncoder().encodeToString(big), c.toBase64(big));
		assertArrayEquals(big, c.fromBase64(c.toBase64(big)));
		// Decoding stops at the first character outside the Base64 alphabet, so the part after it
		// is ignored.
		assertArrayEquals("ABC".getBytes(), c.fromBase64("QUJD\u00e9QUJD"));
		// Two empty ClientCerts are equal; setting subjectDN on one makes them differ.
		assertTrue(c.equals(new ClientCert()));
		c.subjectDN = "/CN=Ann";
		assertFalse(c.equals(new ClientCert()));
	}
}
