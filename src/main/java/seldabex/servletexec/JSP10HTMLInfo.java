/*
 * Holds a begin and end index pair, both set once by the constructor.
 */
package seldabex.servletexec;

public final class JSP10HTMLInfo
{
  public int begin;
  public int end;

  public JSP10HTMLInfo( int b , int e )
  {
    begin = b;
    end = e;
  }
}
