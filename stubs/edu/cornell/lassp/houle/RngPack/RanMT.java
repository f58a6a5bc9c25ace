// Stand-in for RngPack's RanMT (Mersenne Twister), which no registry serves: only what GANTest
// calls, handed on to commons-math3's MersenneTwister.
package edu.cornell.lassp.houle.RngPack;

import org.apache.commons.math3.random.MersenneTwister;

public class RanMT {

	private final MersenneTwister twister = new MersenneTwister();

	/**
	 * A uniform value strictly between 0 and 1.
	 */
	public double raw() {
		double d;
		do {
			d = twister.nextDouble();
		} while(d == 0);
		return d;
	}
}
