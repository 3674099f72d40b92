package seldabex.servletexec;

import java.util.StringTokenizer;

/**
 * Utility for decoding CGI style data, such as from a form encoded as 
 * application/x-www-form-urlencoded.  See the HTTP 1.1 spec RFC 2396 (URIs) 
 * and section 17.4.1, "application/x-www-form-urlencoded" of RFC 1866 (HTML) of 
 * the W3C recommendation for HTML version 2.0 for details of how this 
 * encoding works.
 *
 * @see seldabex.servletexec.NVPair
 */
public final class Decoder {

    private String args=null;
    private StringTokenizer tokenizer=null;

    /**
     * Constructor.
     * 
     *
     * @param args The initial set of CGI encoded data.
     */
    public Decoder (String args) {
        super();
        this.args = args;
        // Delimiters are returned as tokens, so getNVPair can tell '=' and '&' apart from name and
        // value text.
        tokenizer = new StringTokenizer (this.args, "=&", true);
    }

    /**
     * Resets the object back to its initial condition.
     * 
     */
    public void reset () {
        // Starts a new tokenizer over the same input, so pairs come back again from the first.
        tokenizer = new StringTokenizer (args, "=&", true);
    }

    /**
     * Returns an NVPair containing the next name-value pair in the initial
     * set of CGI encoded data.  If there are no more name-value pairs then
     * <code>null</code> is returned.
     * 
     *
     * @return an NVPair containing the next pair, or <code>null</code> if
     * there are not more name-value pairs.
     */
    public NVPair getNVPair( ) {
        String nameStr, valueStr;

        nameStr = valueStr = null;
        if( tokenizer.hasMoreTokens() ){
        	// Skip blank values
        	String tmp = tokenizer.nextToken();
	          // Runs of '&' are empty pairs and are skipped; if only '&' remain there is no pair
	          // left.
	          while( tmp.equals("&") && tokenizer.hasMoreTokens() ){
           		  tmp = tokenizer.nextToken();
        	  }
            if (tmp.equals("&"))
                return null;
            nameStr = Decoder.decode (tmp);
            if (tokenizer.hasMoreTokens()) {
                // A name followed by '&' or by nothing gets an empty value; the '&' is consumed
                // here.
                if (tokenizer.nextToken().equals("=")) {
                    // The value runs to the next ampersand, which is consumed; an '=' inside it
                    // is part of the value.
                    StringBuffer value = new StringBuffer();
                    // Tokens are joined until the next '&', so "a=b=c" gives name "a" and value
                    // "b=c".
                    while (tokenizer.hasMoreTokens() && !(tmp = tokenizer.nextToken()).equals("&"))
                        value.append(tmp);
                    // "a=" yields an empty value, the same as a missing '='.
                    if (value.length() > 0)
                        valueStr = Decoder.decode (value.toString());
                }
            }
        }
        
        if (nameStr != null) 
            return (valueStr != null) ? new NVPair (nameStr, valueStr)
                                      : new NVPair (nameStr, "");
        else 
            return null;
    }


    /**
     * Decodes a CGI style argument, replacing the plus sign with a space.
     * The encoded string is decoded as follows:
     * <ul>
     * <li> The plus sign ('+') is replaced with an ASCII space.
     * <li> A percent sign ('%') followed by two hexidecimal characters is replaced
     * with the corresponding 8-bit character.  If the two characters following
     * the '%' are not valid hex digits, the '%' is left alone.
     * <li> Any other characters are left alone.
     * </ul>
     * The result is returned.
     * 
     *
     * @param s The CGI argument to be decoded
     * @return The decoded argument.
     */
    public static String decode (String s) {
        return decode(s, false);
    }
    
     /**
     * Decodes a CGI style argument.  The encoded string is decoded as follows:
     * <ul>
     * <li> The plus sign ('+') is replaced with an ASCII space. -- dependent on
     *      <code>keepPlus</code>.
     * <li> A percent sign ('%') followed by two hexidecimal characters is replaced
     * with the corresponding 8-bit character.  If the two characters following
     * the '%' are not valid hex digits, the '%' is left alone.
     * <li> Any other characters are left alone.
     * </ul>
     * The result is returned.
     * 
     *
     * @param s The CGI argument to be decoded
     * @param keepPlus  Determines whether or not the plus character is replaced
     *                  with a space.
     * @return The decoded argument.
     */
    public static String decode (String s, boolean keepPlus) {
        int i, l;
        char c;
        StringBuffer b;

        for (l=s.length(), b=new StringBuffer(l), i=0; i < l; i++) {
            switch (c = s.charAt (i)) {
                case '+':
                    if (keepPlus) {
                        b.append(c);
                    } else {
                        b.append(' ');
                    }
                    break;
                case '%':
                    // Needs both hex characters present; a trailing '%' or '%4' is copied
                    // literally.
                    if (i + 2 < l) {
                        char hi = s.charAt (i+1);
                        char lo = s.charAt (i+2);
                        // Maps 'A'-'F' and 'a'-'f' to 10-15.
                        if (hi >= 'A' && hi <= 'F') hi -= 'A' - 10;
                        else if (hi >= 'a' && hi <= 'f') hi -= 'a' - 10;
                        else if (hi >= '0' && hi <= '9') hi -= '0';
                        else {b.append(c); break;}
                        hi *= 16;
                        if (lo >= 'A' && lo <= 'F') lo -= 'A' - 10;
                        else if (lo >= 'a' && lo <= 'f') lo -= 'a' - 10;
                        else if (lo >= '0' && lo <= '9') lo -= '0';
                        else {b.append(c); break;}
                        // "%2B" gives 2*16+11 = 43; the largest result, from "%FF", is 255.
                        lo += hi;
                        if (lo >= 0 && lo < 256) {
                            c = lo;
                            i+=2;
                        }
                    }
                // Reached by fall-through from '%', appending either the decoded character or the
                // '%' itself.
                default:
                    b.append(c);
                    break;
            }
        }
        return (b.toString());
    }
}//End class definition
