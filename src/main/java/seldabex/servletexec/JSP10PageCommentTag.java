package seldabex.servletexec;

public final class JSP10PageCommentTag extends JSP10Tag
{
  /**
   * Comment text is dropped entirely; returns the index past "--%>", or -1 when it is missing.
   */
  public int parse( JSP10ParseInfo jpi )
  {
    // Initialize.
    filedata = jpi.filedata;

    // The search starts after "<%--" so that the opening and closing markers cannot overlap.
    int nextComment = filedata.indexOf( "--%>" , jpi.nextpos + "<%--".length() );

    if ( nextComment == -1 )
    {
      System.out.println( "JSP10Servlet:  failed to find end of comment tag" );
      return -1;
    }

    // No body of a comment tag is copied over; skip past it.
    return (nextComment + "--%>".length());
  }
}
