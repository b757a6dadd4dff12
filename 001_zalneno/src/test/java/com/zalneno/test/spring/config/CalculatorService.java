/*
 * Holds one Calculator, which is set and read back through its bean property.
 */
package com.zalneno.test.spring.config;

public class CalculatorService
{
	private Calculator calculator;

	public Calculator getCalculator()
	{
		return calculator;
	}

	public void setCalculator(Calculator calculator)
	{
		this.calculator = calculator;
	}
}
