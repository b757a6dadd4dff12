package com.zalneno.test.spring.config;

/** The calculator of version 1.0, which cannot add yet. */
public class UnsupportedCalculator implements Calculator
{
	public int add(int x, int y)
	{
		throw new UnsupportedOperationException("1.0");
	}
}
