/*
 * Obscures short identifiers with a character substitution applied repeatedly: encodeChar follows
 * enc_t a given number of times, and decodeChar follows dec_t the same number of times to undo it.
 * encode and decode use a fixed distance for each of the first ten positions and copy later
 * characters unchanged, so decode(encode(s)) returns s. encodeSessionID instead adds a random
 * offset to every distance. init must fill both shared tables before any of these calls, otherwise
 * every character passes through unchanged.
 */
package seldabex.servletexec;

import java.util.Hashtable;
import java.util.Random;

public final class Encrypt {

    /**
     * Maps each of the 64 characters A-Z, a-z, 0-9, '+' and '/' to a character of the same set;
     * since the values are exactly those 64 characters, repeated lookups never leave the table.
     */
    private static Hashtable enc_t   =  new Hashtable(64);
    /**
     * Exact inverse of enc_t, entry for entry, so n lookups here undo n lookups there.
     */
    private static Hashtable dec_t   =  new Hashtable(64);

    /**
     * Shared by every encodeSessionID call to pick its offset.
     */
    private static Random random = new Random();


    /**
     * Calling this again only rewrites the same entries. Each decoding pair is the matching
     * encoding pair reversed, so a change to one table must be mirrored in the other or decode
     * stops reversing encode.
     */
    public static void init() {
	
        enc_t.put("A", "X");
	enc_t.put("B", "F");
	enc_t.put("C", "W");
	enc_t.put("D", "0");
	enc_t.put("E", "d");
	enc_t.put("F", "H");
	enc_t.put("G", "V");
	enc_t.put("H", "5");
	enc_t.put("I", "e");
	enc_t.put("J", "1");
	enc_t.put("K", "L");
	enc_t.put("L", "g");
	enc_t.put("M", "Y");
	enc_t.put("N", "h");
	enc_t.put("O", "k");
	enc_t.put("P", "f");
	enc_t.put("Q", "K");
	enc_t.put("R", "l");
	enc_t.put("S", "c");
	enc_t.put("T", "Z"); 
	enc_t.put("U", "D");
	enc_t.put("V", "I");
	enc_t.put("W", "b");
	enc_t.put("X", "Q");
	enc_t.put("Y", "G");
	enc_t.put("Z", "4"); 
	enc_t.put("a", "+");
	enc_t.put("b", "i");
	enc_t.put("c", "J");
	enc_t.put("d", "n");
	enc_t.put("e", "j");
	enc_t.put("f", "P");
	enc_t.put("g", "o");
	enc_t.put("h", "m");
	enc_t.put("i", "B");
	enc_t.put("j", "/");
	enc_t.put("k", "2");
	enc_t.put("l", "3");
	enc_t.put("m", "t");
	enc_t.put("n", "C");
	enc_t.put("o", "9");
	enc_t.put("p", "s");
	enc_t.put("q", "R");
	enc_t.put("r", "r");
	enc_t.put("s", "x"); 
	enc_t.put("t", "u");
	enc_t.put("u", "E");
	enc_t.put("v", "y");
	enc_t.put("w", "N");
	enc_t.put("x", "q");
	enc_t.put("y", "6");
	enc_t.put("z", "S");
	enc_t.put("0", "z");
	enc_t.put("1", "v"); 
	enc_t.put("2", "M");
	enc_t.put("3", "w");
	enc_t.put("4", "7");
	enc_t.put("5", "T");
	enc_t.put("6", "A");
	enc_t.put("7", "p");
	enc_t.put("8", "a");
	enc_t.put("9", "8");
	enc_t.put("+", "U"); 
	enc_t.put("/", "O");

	dec_t.put("X", "A");
	dec_t.put("F", "B");
	dec_t.put("W", "C");
	dec_t.put("0", "D");
	dec_t.put("d", "E");
	dec_t.put("H", "F");
	dec_t.put("V", "G");
	dec_t.put("5", "H");
	dec_t.put("e", "I");
	dec_t.put("1", "J");
	dec_t.put("L", "K");
	dec_t.put("g", "L");
	dec_t.put("Y", "M");
	dec_t.put("h", "N");
	dec_t.put("k", "O");
	dec_t.put("f", "P");
	dec_t.put("K", "Q");
	dec_t.put("l", "R");
	dec_t.put("c", "S");
	dec_t.put("Z", "T"); 
	dec_t.put("D", "U");
	dec_t.put("I", "V");
	dec_t.put("b", "W");
	dec_t.put("Q", "X");
	dec_t.put("G", "Y");
	dec_t.put("4", "Z"); 
	dec_t.put("+", "a");
	dec_t.put("i", "b");
	dec_t.put("J", "c");
	dec_t.put("n", "d");
	dec_t.put("j", "e");
	dec_t.put("P", "f");
	dec_t.put("o", "g");
	dec_t.put("m", "h");
	dec_t.put("B", "i");
	dec_t.put("/", "j");
	dec_t.put("2", "k");
	dec_t.put("3", "l");
	dec_t.put("t", "m");
	dec_t.put("C", "n");
	dec_t.put("9", "o");
	dec_t.put("s", "p");
	dec_t.put("R", "q");
	dec_t.put("r", "r");
	dec_t.put("x", "s");
	dec_t.put("u", "t"); 
	dec_t.put("E", "u");
	dec_t.put("y", "v");
	dec_t.put("N", "w");
	dec_t.put("q", "x");
	dec_t.put("6", "y");
	dec_t.put("S", "z");
	dec_t.put("z", "0");
	dec_t.put("v", "1");
	dec_t.put("M", "2"); 
	dec_t.put("w", "3");
	dec_t.put("7", "4");
	dec_t.put("T", "5");
	dec_t.put("A", "6");
	dec_t.put("p", "7");
	dec_t.put("a", "8");
	dec_t.put("8", "9");
	dec_t.put("U", "+"); 
	dec_t.put("O", "/");
    }


    /**
     * Positions 0 to 9 are pushed 2, 4, 3, 5, 7, 6, 9, 8, 11 and 10 steps; decode uses the same
     * list, so both must change together. A shorter id just stops early, and an empty id gives an
     * empty string.
     */
    public static String encode( String id ) {
	StringBuffer enc_sb = new StringBuffer("");
	
	if( id.length() > 0 )
	    enc_sb.append( encodeChar( id.charAt( 0 ) , 2 ) );
	
	if( id.length() > 1 )
	    enc_sb.append( encodeChar( id.charAt( 1 ) , 4 ) );

	if( id.length() > 2 )
	    enc_sb.append( encodeChar( id.charAt( 2 ) , 3 ) );

	if( id.length() > 3 )
	    enc_sb.append( encodeChar( id.charAt( 3 ) , 5 ) );
	
	if( id.length() > 4 )
	    enc_sb.append( encodeChar( id.charAt( 4 ) , 7 ) );

	if( id.length() > 5 )	    
	    enc_sb.append( encodeChar( id.charAt( 5 ) , 6 ) );

	if( id.length() > 6 )
	    enc_sb.append( encodeChar( id.charAt( 6 ) , 9 ) );

	if( id.length() > 7 )
	    enc_sb.append( encodeChar( id.charAt( 7 ) , 8 ) );

	if( id.length() > 8 )
	    enc_sb.append( encodeChar( id.charAt( 8 ) , 11 ) );

	if( id.length() > 9 )
	    enc_sb.append( encodeChar( id.charAt( 9 ) , 10 ) );

	// i runs from 11 to length and reads index i-1, so characters from index 10 on are copied
	// without substitution; a 12-character id keeps its last two characters as given.
	for( int i=11 ; i<= id.length() ; i++ )
	    enc_sb.append( id.charAt( i-1 ) );
	
	return enc_sb.toString();
    }

    /**
     * Needs an id of at least 20 characters, else charAt throws StringIndexOutOfBoundsException;
     * characters after the twentieth are dropped.
     */
    public static String encodeSessionID( String id ){
	StringBuffer enc_sb = new StringBuffer( 20 );
	
	// nextInt() % 10 lies in -9..9; flipping the sign and adding one gives j in 1..10, so every
	// distance below is between 1 and 19. Integer.MIN_VALUE % 10 is -8, so the sign flip cannot
	// overflow.
	int j = random.nextInt() % 10;
	if( j < 0 )
	    j *= -1;
	j++;
	
	// j is chosen per call and not written into the result, so the same id can encode to up to ten
	// different strings.
	enc_sb.append( encodeChar( id.charAt( 0 ) , j+2 ) );
	enc_sb.append( encodeChar( id.charAt( 1 ) , j+4 ) );
	enc_sb.append( encodeChar( id.charAt( 2 ) , j+1 ) );
	enc_sb.append( encodeChar( id.charAt( 3 ) , j+3 ) );
	enc_sb.append( encodeChar( id.charAt( 4 ) , j+2 ) );
	enc_sb.append( encodeChar( id.charAt( 5 ) , j ) );
	enc_sb.append( encodeChar( id.charAt( 6 ) , j+2 ) );
	enc_sb.append( encodeChar( id.charAt( 7 ) , j+1 ) );
	enc_sb.append( encodeChar( id.charAt( 8 ) , j+4 ) );
	enc_sb.append( encodeChar( id.charAt( 9 ) , j+2 ) );
	
	enc_sb.append( encodeChar( id.charAt( 10 ) , j+8 ) );
	enc_sb.append( encodeChar( id.charAt( 11 ) , j+2 ) );
	enc_sb.append( encodeChar( id.charAt( 12 ) , j+5 ) );
	enc_sb.append( encodeChar( id.charAt( 13 ) , j ) );
	enc_sb.append( encodeChar( id.charAt( 14 ) , j+9 ) );
	enc_sb.append( encodeChar( id.charAt( 15 ) , j+4 ) );
	enc_sb.append( encodeChar( id.charAt( 16 ) , j+1 ) );
	enc_sb.append( encodeChar( id.charAt( 17 ) , j+7 ) );
	enc_sb.append( encodeChar( id.charAt( 18 ) , j+3 ) );
	enc_sb.append( encodeChar( id.charAt( 19 ) , j+6 ) );

	
	return enc_sb.toString();

    }

    /**
     * Walks enc_t dist times from ch; 'A' with dist 2 goes A to X to Q. A character outside the
     * table, or a dist of 0 or less, comes back unchanged.
     */
    private static char encodeChar( char ch, int dist ) {
	String c = String.valueOf(ch);
	int jmp = dist;
	if( enc_t.containsKey( c ) ) {
	    for( int i=0 ; i<jmp ; i++ ){
		c = ( String ) enc_t.get( c );
	    }
	}
	return c.charAt( 0 );	
    }
   
    /**
     * Uses the same per-position distances as encode but walks dec_t; characters outside the table
     * are left as they are on both sides, so the round trip still holds.
     */
    public static String decode( String id ) {
	StringBuffer enc_sb = new StringBuffer("");
	
	if( id.length() > 0 )
	    enc_sb.append( decodeChar( id.charAt( 0 ) , 2) );

	if( id.length() > 1 )
	    enc_sb.append( decodeChar( id.charAt( 1 ) , 4) );

	if( id.length() > 2 )
	    enc_sb.append( decodeChar( id.charAt( 2 ), 3 ) );

	if( id.length() > 3 )
	    enc_sb.append( decodeChar( id.charAt( 3 ) , 5) );

	if( id.length() > 4 )
	    enc_sb.append( decodeChar( id.charAt( 4 ) , 7) );

	if( id.length() > 5 )
	    enc_sb.append( decodeChar( id.charAt( 5 ) , 6) );
	
	if( id.length() > 6 )
	    enc_sb.append( decodeChar( id.charAt( 6 ) , 9) );
	
	if( id.length() > 7 )
	    enc_sb.append( decodeChar( id.charAt( 7 ) , 8) );

	if( id.length() > 8 )
	    enc_sb.append( decodeChar( id.charAt( 8 ) , 11) );

	if( id.length() > 9 )
	    enc_sb.append( decodeChar( id.charAt( 9 ) , 10) );

	for( int i=11 ; i<= id.length() ; i++ )
	    enc_sb.append( id.charAt( i-1 ) );

	return enc_sb.toString();
    }

    /**
     * Undoes encodeChar for the same dist: 'Q' with dist 2 goes Q to X to A.
     */
    private static char decodeChar( char ch, int dist ) {
	String c = String.valueOf(ch);
	int jmp = dist;
	if( dec_t.containsKey( c ) ) {
	    for( int i=0 ; i<jmp ; i++ ){
		c = ( String ) dec_t.get( c );
	    }
	}
	return c.charAt( 0 );
    }


    
}
