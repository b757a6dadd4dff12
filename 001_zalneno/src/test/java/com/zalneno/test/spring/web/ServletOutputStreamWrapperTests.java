/*
 * Wraps a recording ServletOutputStream and checks two things: every write and print of the
 * wrapper reaches the stream as text, and close only flushes.
 */
package com.zalneno.test.spring.web;

import com.zalneno.spring.web.filter.compression.ServletOutputStreamWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

import junit.framework.TestCase;

public class ServletOutputStreamWrapperTests extends TestCase
{
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final StringBuilder calls = new StringBuilder();

	/**
	 * Written bytes go to bytes, while flush and close only log their names to calls.
	 */
	private final ServletOutputStream wrapped = new ServletOutputStream()
	{
		public void write(int b)
		{
			bytes.write(b);
		}

		public void flush()
		{
			calls.append("flush ");
		}

		public void close()
		{
			calls.append("close ");
		}
	};

	public void testWritesPrintsAndClose() throws IOException
	{
		ServletOutputStreamWrapper wrapper = new ServletOutputStreamWrapper(wrapped);
		wrapper.write('a');
		wrapper.write("bc".getBytes());
		wrapper.print("d");
		wrapper.print('e');
		wrapper.print(1);
		wrapper.print(2L);
		wrapper.print(true);
		wrapper.print(1.5f);
		wrapper.print(2.5d);
		// println(3) writes "3" followed by CRLF, and println() writes a bare CRLF, as the
		// expected string shows.
		wrapper.println(3);
		wrapper.println();
		wrapper.close();
		// Printing after close still reaches the stream, because the wrapped stream was never
		// closed.
		wrapper.print("f");
		assertEquals("abcde12true1.52.53\r\n\r\nf", bytes.toString());
		assertEquals("close只刷新，流保持打开", "flush ", calls.toString());
	}
}
