package com.zalneno.test.spring.rmi;

import java.io.Serializable;

/**
 * Handed to the client by value, so it is Serializable.
 */
public class Greeter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String greeting;

	public void setGreeting(String greeting)
	{
		this.greeting = greeting;
	}

	public String greet(String name)
	{
		return greeting + ", " + name;
	}
}
