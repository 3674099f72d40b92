package com.torrovo.util;

/*
 * Debug utilities.
 */
public final class Debug
  {
  private Debug()
    {
    super();
    // There are no instances; even a reflective construction throws.
    throw new IllegalStateException();
    }

/*
 * Throw an IllegalStateException when the condition is false.
 */
  public static void assert_(boolean condition)
    {
    if (!condition)
      throw new IllegalStateException("assertion failed");
    }
  }
