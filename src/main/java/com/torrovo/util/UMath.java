package com.torrovo.util;

/*
 * Math utilities.
 */
public final class UMath
  {
  private UMath()
    {
    super();
    throw new IllegalStateException();
    }

/*
 * Get the smallest prime that is greater than or equal to n.
 */
  public static int nextPrime(int n)
    {
    // Any n of 2 or less, negatives included, gives 2.
    if (n <= 2)
      return 2;

    for (int p = n; ; ++p)
      {
      boolean prime = (p % 2) != 0;

      // Odd divisors up to the square root; d <= p / d stays clear of the overflow d * d could
      // hit.
      for (int d = 3; prime && (d <= p / d); d += 2)
        if (p % d == 0)
          prime = false;

      if (prime)
        return p;
      }
    }
  }
