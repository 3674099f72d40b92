/*
 * Fixed product constants: PRODUCT_TYPE picks one of two codes and both names follow from it, here
 * giving "ServletExec" and "servletexec".
 */
package seldabex.servletexec;

public final class ProductInfo
{
  public static final int SERVLETEXEC = 0;
  public static final int UNIFY = 1;
  public static final int PRODUCT_TYPE = SERVLETEXEC;
  public static final String PRODUCT_NAME = (PRODUCT_TYPE==SERVLETEXEC) ?
                                              "ServletExec" : "Unify eWave";
  public static final String PRODUCT_NAMEl = (PRODUCT_TYPE==SERVLETEXEC) ?
                                              "servletexec" : "unify";
}
