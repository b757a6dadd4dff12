/*
 * Adds two ints; the tests expect add(1, 1) to return 2.
 */
package com.zalneno.test.spring.config;

public interface Calculator
{
	public int add(int x, int y);
}
