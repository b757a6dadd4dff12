/*
 * Passes single-byte writes and the print and println overloads straight through to a wrapped
 * servlet output stream. close is the one exception: it only flushes the wrapped stream and leaves
 * it open. As a result, code that closes this wrapper does not end the underlying stream, and
 * later writes through the wrapper still reach it.
 */
package com.zalneno.spring.web.filter.compression;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

public class ServletOutputStreamWrapper extends ServletOutputStream {
    /**
     * The wrapped stream; it must be non-null, since every overridden method dereferences it
     * without a check.
     */
    private ServletOutputStream sos = null;
    public ServletOutputStreamWrapper(ServletOutputStream stream){
        super();
        sos = stream;
    }

    public void write(int b) throws IOException {
        sos.write(b);
    }

    /**
     * Flush instead of close, so the stream stays open for whoever owns it.
     */
    public void close() throws IOException {
        sos.flush();
    }

    public void println() throws IOException {
        sos.println();
    }
    
    public void print(char c) throws IOException {
        sos.print(c);
    }
    
    public void println(char c) throws IOException {
        sos.println(c);
    }
    
    public void print(double d) throws IOException {
        sos.print(d);
    }
    
    public void println(double d) throws IOException {
        sos.println(d);
    }
    
    public void print(float f) throws IOException {
        sos.print(f);
    }
    
    public void println(float f) throws IOException {
        sos.println(f);
    }
    
    public void print(int i) throws IOException {
        sos.print(i);
    }
    
    public void println(int i) throws IOException {
        sos.println(i);
    }
    
    public void print(long l) throws IOException {
        sos.print(l);
    }
    
    public void println(long l) throws IOException {
        sos.println(l);
    }
    
    public void print(boolean b) throws IOException {
        sos.print(b);
    }
    
    public void println(boolean b) throws IOException {
        sos.println(b);
    }
    
    public void print(String s) throws IOException {
        sos.print(s);
    }
    
    public void println(String s) throws IOException {
        sos.println(s);
    }
}
