package lib.com.sp.common.utils;

public final class MathFunctions {

	/**
	 * Computes the arcsine of a number. The arcsine is the value whose sine is 'y'
	 * @param y - any real number
	 * @return the value in the range -PI/2 through PI/2 whose sine is 'y'
	 */
	public final static double asin( double y ) {

		if( Double.isNaN( y ) || Math.abs( y ) > 1.0 ) {
			return Double.NaN;
		} else if( y == 0.0 ) {
			// Returning y itself keeps the sign of a negative zero.
			return y; // handle +/-0 specially
		} else {
			// asin(y) equals atan2(y, sqrt(1 - y*y)), whose x is never negative for |y| up to 1.
			double xi = Math.sqrt( 1 - y * y );
			return atan2( y, xi );
		}
	}

	/**
	 * Computes the arctangent of a number. 
	 * Math.atan() returns a value between -PI/2 and PI/2 (radians)
	 * 
	 * <pre> 
	 * Domain : [-inf, +inf]
	 * Range  : [-PI/2, PI/2]
	 * </pre>
	 * 
	 * @param a a number
	 * @return the arctangent of a value between -PI/2 and PI/2 (radians)
	 */
	public final static double atan( double a ) {

		final double root_three = 1.732050807569; //Math.sqrt(3);
		final double pi_over_two = 1.5707963267948966;
		final double pi_over_six = 0.5235987755982988;
		final double pi_over_twelve = 0.2617993877991494;

		final double nan = Double.NaN;
		if( Double.isNaN( a ) ) {
			return nan;
		}

		// exactly zero
		if( a == 0.0 ) {
			return a;
		}

		// turn negative into a positive
		boolean negative_a = false;
		if( a < 0.0 ) {
			a = -a;
			negative_a = true;
		}

		// if above one, take reciprocal
		boolean recip_a = false;
		if( a > 1.0 ) {
			// Uses atan(a) = PI/2 - atan(1/a), undone by the recip_a step below.
			a = 1.0 / a;
			recip_a = true;
		}

		int k = 0;

		// shrink domain
		while( a > pi_over_twelve ) {
			k++;
			// Each step applies atan(a) = PI/6 + atan((a*sqrt(3) - 1)/(a + sqrt(3))), so k counts
			// the PI/6 multiples added back afterwards.
			a = (a*root_three-1.0) * (1/(a+root_three));
		}

		// compute with a rational approximation on the reduced range
		double A = a * a;
		// The rational approximation is applied only on the reduced range |a| at most PI/12.
		a = a * ( ( 0.55913709 / ( A + 1.4087812 ) ) + 0.60310579 - 0.05160454 * A );

		// expand domain
		while( k > 0 ) {
			a = a + pi_over_six;
			k--;
		}

		// invert if needed 
		if( recip_a ) {
			a = pi_over_two - a;
		}

		// add sign if needed 
		if( negative_a ) {
			a = -a;
		}

		return a;
	}

	/**
	 * Returns the angle of the point (x, y), in the range -PI through PI.
	 * 
	 * @param y - the coordinate
	 * @param x - the coordinate
	 * @return the arctangent of y / x, adjusted to the quadrant of the point
	 */
	public final static double atan2( double y, double x )
	{
		double z, w;

		if( Double.isNaN( x ) || Double.isNaN( y ) ) {
			return Double.NaN;
		}

		// y is +/- infinity
		if( Double.isInfinite( y ) ) {
			if( y > 0.0 ) {
				if( Double.isInfinite( x ) ) {
					if( x > 0.0 ) {
						// Corner cases for infinite y and infinite x return quadrant diagonals,
						// e.g. (+inf, -inf) gives 3*PI/4.
						return Math.PI / 4.0;
					} else {
						return 3 * ( Math.PI / 4.0 );
					}
				} else if( x != 0.0 ) {
					return Math.PI / 2.0;
				}
			} else {
				if( Double.isInfinite( x ) ) {
					if( x > 0.0 ) {
						return -Math.PI / 4.0;
					} else {
						return -3 * ( Math.PI / 4.0 );
					}
				} else {
					return -Math.PI / 2.0;
				}
			}
		} else {

			// y is +/- 0
			if( y == 0.0 ) {
				if( x >= 0.0 ) {
					// Returning y keeps its sign for positive or zero x, so a zero vector gives 0.
					return y;
				} else if( x < 0.0 ) {
					// Pi
					return Math.PI;
				}
			} else {
				// x is +/- infinity
				if( Double.isInfinite( x ) ) {
					if( x > 0.0 ) {
						if( y > 0.0 ) {
							return 0.0;
						} else if( y < 0.0 ) {
							return -0.0;
						}
					} else {
						if( y > 0.0 ) {
							return Math.PI;
						} else if( y < 0.0 ) {
							return -Math.PI;
						}
					}
				} else {
					// x is +/- 0
					if( x == 0.0 ) {
						if( y > 0.0 ) {
							return Math.PI / 2.0;
						} else if( y < 0.0 ) {
							return -Math.PI / 2.0;
						}
					}
				}
			}
		}

		// Dividing the smaller magnitude by the larger keeps the argument to atan within [-1, 1].
		if( Math.abs( x ) > Math.abs( y ) ) {
			z = atan( y / x );
		} else {
			w = atan( x / y );
			if( w < 0.0 ) {
				z = -Math.PI / 2.0 - w;
			} else {
				z = Math.PI / 2.0 - w;
			}
		}

		// Adjust for cases where arctan returns branch value
		if( x < 0.0 ) {
			if( y < 0.0 ) {
				z = z - Math.PI;
			} else {
				z = z + Math.PI;
			}
		}

		return z;
	}

	/**
	 * Round a double value half up. 
	 * <p>
	 * When the fraction part is 5 then the number is always rounded up to the next integer. <p>
	 * For example: <pre> 0.5 -> 1; 
	 *         1.001 -> 1; 
	 *         1.5 -> 2; 
	 *         2.5 -> 3; 
	 *         3.8 -> 4; </pre>
	 *         
	 * @param a a number
	 * @return the closest long to the argument, with ties rounding to positive infinity
	 */
	public final static long round( double a ) {
		// Ties go toward positive infinity, e.g. -2.5 becomes -2.
		return (long) Math.floor( a + 0.5d );
	}

	/** 
	* Exponenential function - Raises E to the power of any data.
	* 
	* @param x exponent
	* @return the value of Euler's e constant (approx. 2.718) raised to the power of a given exponent
	*/
	public final static double exp( double x )
	{
		if( x == 0.0 ) 
            return 1.0;
		double sum = 1.0;
		// Negative exponents are computed as 1/exp(|x|), avoiding alternating-sign cancellation in
		// the series.
		int convert = (x<0.0)?1:0;
		if( convert != 0 )
            x = -x;
		double xi = x / 1.0;
		// Sums 49 Taylor series terms, which loses accuracy for large |x|.
		for( long i = 2; i < 50; i++ ) {
			sum += xi;
			xi = xi * x / i;
		}
		return (convert!=0)?1.0/sum:sum;
	}
	
	/** 
	 * Natural Logarithm function. Computes the natural log of a number. 
	 * 
	 * @param x a double value argument
	 * @return ln(x)
	 */
	private final static double naturalLog( double x )
	{
		if( !(x > 0.0)  ) 
            return Double.NaN;
		double sum = 0.0;
		int z = 0;
		// Doubles x until it exceeds 1, then halves it once, leaving x in (0.5, 1] with z halvings
		// counted.
		while( x > 0.0 && x <= 1.0 )
		{
			x *= 2.0;
			z++;
		}
		x /= 2.0;
		z--;
		// Uses ln(x) = 2 * sum of a^i/i over odd i, with a = (x-1)/(x+1).
		double a = (x - 1.0) / (x + 1.0);
		double a2 = a;
		double an = a;
		double a3 = a * a2;
		for( long i = 1; i < 50; i += 2 ) {
			sum += an / i;
			an *= a3;
		}
		sum *= 2.0;
		for( int i = 0; i < z; i++ )
            sum += -0.6931471805599453;
		return sum;
	}

	/** 
	 * Natural Logarithm function. Computes the natural log of a number. 
	 * 
	 * Range : ( 0, POSITIVE_INFINITY ]
	 * 
	 * @param a a double value argument
	 * @return ln(a)
	 */
	public final static double log( double a ) {
		if( !(a > 0.0)  )
            return Double.NaN;
		else if( a == 1.0 )
            return 0.0;
		else if( a > 1.0 )
            return -naturalLog( 1.0 / a );
		else
            return naturalLog( a );
	}

	/** 
	* Power function - raises a value to the power of a given exponent
	* 
	* @param x value to raise to the power
	* @param y exponent
	* @return x raised to the power y; NaN for a non-integer exponent of a non-positive value
	*/
	public final static double pow( double x, double y ) 
	{
		// Special cases
		if( y == 0.0 ) 
            return 1.0;
		else if( y == 1.0 ) 
            return x;
		else if( x == 0.0 ) 
            return 0.0;
		else if( x == 1.0 ) 
            return 1.0;

		// Is it an integer/truncation of Y ?
		long yint = (long) Math.floor( y );
		// Exponents beyond the long range cannot be compared exactly, so very large values go down
		// the repeated-multiplication path.
		boolean y_isint = (y == yint);

		// If Y is integer, do multiplications
		if( y_isint )
		{
			boolean i_swp = false;
			// If Y is negative
			if( y < 0 ) 
            { 
                yint = -yint; 
                i_swp = true; 
            }
			// Init accumulator and initial term value
			// ... and compute
			double z = x;
			// Loops |y| - 1 times, so very large integer exponents are slow.
			for(long i=1; i<yint; i++) 
                z *= x;
			if( i_swp ) 
                z = 1.0/z;
			return z;
		}
		else
		{
			// only positive values have a real power here
			if( !(x > 0) )
                return Double.NaN;

			// .. then compute e^(ln(x)*y)
			return exp( y * log( x ) );
		}
	}

}
