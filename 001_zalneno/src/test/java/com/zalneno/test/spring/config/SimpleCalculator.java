/*
 * Adds with plain int arithmetic, so sums that overflow wrap around.
 */
package com.zalneno.test.spring.config;

public class SimpleCalculator implements Calculator
{
	public int add(int x, int y)
	{
		return x + y;
	}
}
