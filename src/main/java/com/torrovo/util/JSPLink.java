package com.torrovo.util;

/**
 * Link from JSP servlet containers to the shared cache buffer.
 */
public final class JSPLink
  {
/*
 * The product code used to initialize the cache buffer for JSP.
 */
  private final static int JSP_PRODUCT = 1;

/*
 * ***************************************************************************
 * ** C O N S T R U C T O R ****************************************************
 * Not allowed to construct this class.
 * ***************************************************************************
 */
  private JSPLink()
    {
    super();
    
    // Construction always throws, so the class is used only through its static methods.
    throw new IllegalStateException();
    }

/**
 * Return the address within the shared cache buffer at which the data 
 * being dumped ends.
 *
 * @return the end address in the buffer.
 */
  public static int getBufferEnd()
    {
    return CacheBuffer.getBufferEnd();
    }

/**
 * Return the address within the shared cache buffer at which the data 
 * being dumped starts.
 *
 * @return the start address in the buffer.
 */
  public static int getBufferStart()
    {
    return CacheBuffer.getBufferStart();
    }

/**
 * Initialize the cache buffer for JSP and enable the global buffer.
 *
 * @return the result of enabling the global buffer.
 */
  public static boolean initialize()
    {
    // JSP_PRODUCT is passed as the product code. The global buffer is enabled only after
    // initialization, and its result is what the caller gets.
    CacheBuffer.initialize(JSP_PRODUCT);

    return CacheBuffer.enableGlobalBuffer();
    }

/**
 * Initialize the cache buffer with the given settings and enable the 
 * global buffer.
 *
 * @param apsProvider the first setting passed to the cache buffer.
 * @param uroProvider the second setting passed to the cache buffer.
 * @param custId the third setting passed to the cache buffer.
 * @return the result of enabling the global buffer.
 */
  public static boolean initialize(String apsProvider, String uroProvider, 
                                   String custId)
    {
    // The three settings are passed through in order, then the global buffer is enabled, the same
    // as in the product-code form.
    CacheBuffer.initialize (apsProvider, uroProvider, custId);

    return CacheBuffer.enableGlobalBuffer();
    }

/**
 * Reset the shared cache buffer.
 */
  public static void resetBuffer()
    {
    CacheBuffer.resetBuffer();
    }
  }
