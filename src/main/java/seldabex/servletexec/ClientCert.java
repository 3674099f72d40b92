package seldabex.servletexec;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 *  This class implements the X509Certificate interface to provide the
 *  ability to work with the client certficates.
 */


public class ClientCert extends X509Certificate {
  
  protected Date validStart = new Date(0);
  protected Date validEnd = new Date(0);
  protected BigInteger serialNumber = new BigInteger("0");
  protected String issuerDN = "/CN=";
  protected String subjectDN = "/CN=";
  protected String secret_keysize;
  protected String cipher;
  protected String keysize;
  protected String certPEM = null;
  protected String certDER = null;
  protected String certVersion = "-1";
  protected String signatureAlgorithm = null;
  
  private static byte basis_64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

  // Maps a character to its base 64 value; 64 marks characters outside the alphabet.
  private static byte pr2six[] = {
    64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,
    64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,
    64,64,64,64,64,64,64,64,64,64,64,62,64,64,64,63,
    52,53,54,55,56,57,58,59,60,61,64,64,64,64,64,64,
    64, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,10,11,12,13,14,
    15,16,17,18,19,20,21,22,23,24,25,64,64,64,64,64,
    64,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,
    41,42,43,44,45,46,47,48,49,50,51,64,64,64,64,64,
    64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,
    64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,
    64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,
    64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,
    64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,
    64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,
    64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,
    64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64
  };


  /**
   *  Constructor -- creates an empty certificate.
   */

  public ClientCert () {
  }

  /**
   *  ClientCert constructor.  Takes the index into the peer certificate chain (0 is
   *  the leaf) and loads the certificate information by populating the instance
   *  variables with the fields of the certificate.
   *
   *  @param certIndex int - the index into the certificate chain.
   */
  public ClientCert (int certIndex, WAIRequest req) {
    
    this ();
    String certBuf = null;

    if (certIndex == 0) {
      certBuf = req.waiRequest.getClientCertificate();
    }
    
    if (certBuf != null && certBuf.length() > 0) {
      parseCert (certBuf);
    }
  }
  
  public ClientCert (int certIndex, Request req) {
    
    this ();
    String certBuf = "";

    if (ServletExec.context.getServerType() == 2) {
      certBuf = new String(NSAPINativeLib.getClientCertificate(certIndex));
    } else if (ServletExec.context.getServerType() == 0) {
      certBuf = new String(ISAPINativeLib.getClientCertificate(certIndex));
    } else if (ServletExec.context.getServerType() == 6) {
      certBuf = new String(NSAPINativeLib.getClientCertificate(certIndex));
    } else if ((certIndex == 0) && (req instanceof WAIRequest)) {
      certBuf = ((WAIRequest)req).waiRequest.getClientCertificate();
      if (certBuf == null) {
        certBuf = "";
      }
    }

    System.out.println("NATIVE.getClientCertificate complete.");
    System.out.println("certBuf:  " + certBuf + "  lng=" + certBuf.length());

    if (certBuf.length() > 0) {
      System.out.println("certBuf:  " + certBuf.substring(0,certBuf.lastIndexOf("END&") + 4));
      parseCert (certBuf);
    }
  }

  /**
   *  method which extracts data from the String containing the 
   *  client certificate information.
   *  
   *  @param certBuf - client certificate information.
   */
  private void parseCert (String certBuf) {
    
    String info = null;
    DateFormat certDate = new SimpleDateFormat ("MMM dd HH:mm:ss yyyy zzzz", Locale.US);
    StringTokenizer certToke = new StringTokenizer (certBuf, "&#");
      
    info = certToke.nextToken();
    do {
      if (info.startsWith("IN")) {
	issuerDN = certToke.nextToken();
      } else if (info.startsWith("DN")) {
	subjectDN = certToke.nextToken();
      } else if (info.startsWith("SN")) {
	try {
	  info = certToke.nextToken();
	  serialNumber = new BigInteger (info, 16);
	} catch (Exception e) {
	  e.printStackTrace ();
	  System.out.println ("Invalid serialNumber format: " + info);
	}
      } else if (info.startsWith("VS")) {
	info = certToke.nextToken();
	try {
	  validStart = certDate.parse(info);
	} catch (Exception e) {
	  validStart = new Date(0);
	  e.printStackTrace ();
	  System.out.println ("Invalid start date for Certificate: " + info);
	}
      } else if (info.startsWith("VE")) {
	info = certToke.nextToken();
	try {
	  validEnd = certDate.parse(info);
	} catch (Exception e) {
	  validEnd = new Date(0);
	  e.printStackTrace ();
	  System.out.println ("Invalid end date for Certificate: " + info);
	}
      } else if (info.startsWith("CV")) {
	info = certToke.nextToken();
	certVersion = info;

      } else if (info.startsWith("SA")) {
	info = certToke.nextToken(); 
	signatureAlgorithm = info;

      } else if (info.startsWith("CB")) {
	certDER = certToke.nextToken();
      } else if (info.startsWith("CA")) {
	certPEM = certToke.nextToken();
      } else if (info.startsWith("END")) {
	break;
      } else {
	System.out.println ("Unknown certificate data: " + info);
	certToke.nextToken();  // assume a key, value pair
      }
      info = certToke.nextToken();
    } while (certToke.hasMoreTokens());
  }


  /** Checks that the certificate is currently valid. It is
    * if the current date and time are within the validity period given
    * in the certificate.
    *<p>
    * The validity period consists of two date/time values:
    * the first and last dates (and times) on which the certificate
    * is valid. It is defined in
    * ASN.1 as:
    *<pre>
    *validity             Validity
    *
    *Validity ::= SEQUENCE {
    *    notBefore      CertificateValidityDate,
    *    notAfter       CertificateValidityDate }
    *
    *CertificateValidityDate ::= CHOICE {
    *    utcTime        UTCTime,
    *    generalTime    GeneralizedTime }
    *</pre>
    *
    *@exception CertificateExpiredException if the certificate has expired.
    *@exception CertificateNotYetValidException if the certificate is not
    *  yet valid.
    */
  public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
    checkValidity( new Date() );
  }
  

  /** Checks that the given date is within the certificate's
    * validity period. In other words, this determines whether the
    * certificate would be valid at the given date/time.
    *@param date The Date to check against to see if this certificate
          is valid at that date/time.
    *@exception CertificateExpiredException if the certificate has expired
    *  with respect to the <code>date</code> supplied.
    *@exception CertificateNotYetValidException if the certificate is not
    *  yet valid with respect to the <code>date</code> supplied.
    * @see #checkValidity()
    */
  public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
    if (validStart.compareTo(date) > 0) {
      throw new CertificateNotYetValidException ("X509Certificate");
    } else if (validEnd.compareTo(date) < 0) {
      throw new CertificateExpiredException ("X509Certificate");
    }
      
  }
  /**  Gets the notAfter date from the certificate.
    *
    */
  public Date getNotAfter() {
    return validEnd;
  }


  /**  Gets the notBefore date from the certificate.
    *
    */
  public Date getNotBefore() {
    return validStart;
  }

  /**  Gets the issuer principal for the certificate. 
    *
    */
  public Principal getIssuerDN() {
    return new ClientPrincipal(issuerDN);
  }


  public boolean[] getIssuerUniqueID() {
    return null;
  }


  /** Gets the subject principal for the certificate. */
  public Principal getSubjectDN() {
    return new ClientPrincipal(subjectDN);
	}


  public boolean[] getSubjectUniqueID() {
    return null;
  }

  public int getBasicConstraints() {
    return 0;
  }

  /** The certificate has no KeyUsage extension. */
  public boolean[] getKeyUsage() {
    return null;
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }


  public String getSigAlgName(){
    return signatureAlgorithm;
  }


  public String getSigAlgOID(){
    return null;
  }


  public byte[] getSigAlgParams(){
    return null;
  }


  public byte[] getSignature () {
    return null;
  }

  public byte[] getTBSCertificate () {
    return fromBase64(certDER);
  }


  public byte[] getEncoded() {
    return fromBase64(certDER);
  }


  public int getVersion() {
    return Integer.parseInt(certVersion);
	}

  public PublicKey getPublicKey () {
    return null;
  }


  /**
   * Verifies the certificate's signature with the given key; throws if it was not signed with it.
   * @param key The PublicKey to verify with.
   */
  public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(getEncoded())).verify(key);
  }


  /**
   * Verifies the certificate's signature with the given key; throws if it was not signed with it.
   * @param key The PublicKey to verify with.
   * @param sigProvider The name of the signature provider.
   */
  public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
    CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(getEncoded())).verify(key, sigProvider);
  }


  public Set getCriticalExtensionOIDs(){
    return null;
  }


  public byte[] getExtensionValue(String oid){
    return null;
  }


  public Set getNonCriticalExtensionOIDs(){
    return null;
  }


  public boolean hasUnsupportedCriticalExtension(){
    return false;
  }


  public boolean equals(Object other) {
    return (other instanceof ClientCert) && toString().equals(other.toString());
  }


  public int hashCode(){
    return 0;
  }


  public String toString () {
    String certData = "IssuerDN:\n" + issuerDN + "\n" + "SubjectDN:\n" + subjectDN;
    certData += "\nValid from " + validStart + " to " + validEnd;
    certData += "\n" + "SerialNumber:  " + serialNumber.toString(16);
    certData += "\nPEM:  \n" + certPEM;
    return certData;
  }


  /**
   * Decodes a base 64 string, stopping at the first character that is
   * not part of the base 64 alphabet.
   */
  public byte[] fromBase64(String s){
    int nprbytes = 0;
    byte bufin[] = s.getBytes ();
    int last = s.length() - 1;

    // count the leading characters that belong to the base 64 alphabet
    while (nprbytes < bufin.length && pr2six[bufin[nprbytes] & 0xff] <= 63) {
      nprbytes++;
    }
    int nbytesdecoded = (nprbytes + 3) / 4 * 3;
    byte cout[] = new byte[nbytesdecoded];
    int l = 0;
    int in = 0;

    while (nprbytes > 4) {
      cout[l++] = (byte) (pr2six[bufin[in]] << 2 | pr2six[bufin[in + 1]] >> 4);
      cout[l++] = (byte) (pr2six[bufin[in + 1]] << 4 | pr2six[bufin[in + 2]] >> 2);
      cout[l++] = (byte) (pr2six[bufin[in + 2]] << 6 | pr2six[bufin[in + 3]]);
      in += 4;
      nprbytes -= 4;
    }
    if (nprbytes > 1) {
      cout[l++] = (byte) (pr2six[bufin[in]] << 2 | pr2six[bufin[in + 1]] >> 4);
    }
    if (nprbytes > 2) {
      cout[l++] = (byte) (pr2six[bufin[in + 1]] << 4 | pr2six[bufin[in + 2]] >> 2);
    }
    if (nprbytes > 3) {
      cout[l++] = (byte) (pr2six[bufin[in + 2]] << 6 | pr2six[bufin[in + 3]]);
    }
    nbytesdecoded -= (4 - nprbytes) & 3;
    byte result[] = new byte[nbytesdecoded];
    System.arraycopy (cout, 0, result, 0, nbytesdecoded);
    return result;
  }


  public String toBase64(byte cin[]) {
    int l = 0, i = 0;
    int max = cin.length;
    byte[] cout = new byte[(max + 2) / 3 * 4];

    while (i < max - 2) {
      cout[l++] = basis_64[cin[i] >> 2 & 0x3f];
      cout[l++] = basis_64[(cin[i] & 3) << 4 | (cin[i + 1] & 0xf0) >> 4];
      cout[l++] = basis_64[(cin[i + 1] & 0xf) << 2 | (cin[i + 2] & 0xc0) >> 6];
      cout[l++] = basis_64[cin[i + 2] & 0x3f];
      i += 3;
    }
    if (i < max) {
      cout[l++] = basis_64[cin[i] >> 2 & 0x3f];
      if (i == max - 1) {
	cout[l++] = basis_64[(cin[i] & 3) << 4];
	cout[l++] = (byte) 0x3d;
      }
      else {
	cout[l++] = basis_64[(cin[i] & 3) << 4 | (cin[i + 1] & 0xf0) >> 4];
	cout[l++] = basis_64[(cin[i + 1] & 0xf) << 2];
      }
      cout[l++] = (byte) 0x3d;
    }

    return new String(cout, 0, l);
  }


} // end ClientCert class
