/*
 * A PrintStream whose byte-array writes are decoded with the platform default charset and appended
 * to a log service at TRACE.
 */
package com.aliyun.ace4j.log;

import com.alibaba.appengine.api.log.LogService;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Ace4j PrintStream Class for System.out
 */
public class AcePrintStream extends PrintStream{
    private LogService appender;

    public AcePrintStream(OutputStream out, LogService appender) {
        super(out);
        this.appender = appender;
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        try{
            String message = new String(buf, off, len);
            this.appender.append("TRACE", message);
        }catch (Exception e ){
            // ignore exception thrown
        }
    }
}
