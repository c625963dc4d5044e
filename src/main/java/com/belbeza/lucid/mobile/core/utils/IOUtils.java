/*
 * Provides stream helpers: quiet closing, copying readers and streams in 4096-unit chunks, reading
 * a whole stream into a string, and clearing a directory's files. toString decodes the input
 * through copy into a StringBuilderWriter and returns the gathered text. The int-returning copy
 * methods call copyLarge and fold its long count into an int. No method here closes the streams it
 * is given except the closeQuietly pair.
 */
package com.belbeza.lucid.mobile.core.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

public class IOUtils {

	/**
	 * Size of each read, in chars for readers and in bytes for streams.
	 */
	private static final int BUF_SIZE = 4096;
	
	/**
	 * Works like the Closeable overload: null and close errors are ignored.
	 */
	public static void closeQuietly(InputStream is) {
		if(is != null) {
			try {
				is.close();
			} catch(IOException e) { }
		}
	}

	public static void closeQuietly(Closeable closeable) {
		if(closeable != null) {
			try {
				closeable.close();
			} catch(IOException ioe) { }
		}
	}
	
    public static String toString(InputStream input, String encoding) throws IOException {
        StringBuilderWriter sw =  new StringBuilderWriter();
        copy(input, sw, encoding);
        return sw.toString();
    }
	
	/**
	 * A null encoding falls back to the platform default charset.
	 */
	public static void copy(InputStream input, Writer output, String encoding) throws IOException {
		if(encoding == null) {
			InputStreamReader in = new InputStreamReader(input);
			copy(in, output);
		} else {
	        InputStreamReader in = new InputStreamReader(input, encoding);
	        copy(in, output);	
		}
	}
    
    /**
     * Returns -1 when more than Integer.MAX_VALUE chars were copied, though the copy itself has
     * finished.
     */
    public static int copy(Reader input, Writer output) throws IOException {
        long count = copyLarge(input, output);
        if(count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }
    
    public static long copyLarge(Reader input, Writer output) throws IOException {
        char[] buffer = new char[BUF_SIZE];
        long count = 0L;
        int n = 0;
        while(-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }	
    
	public static int copy(InputStream input, OutputStream output) throws IOException {
        long count = copyLarge(input, output);
        if(count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
	}
	
	public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUF_SIZE];
        long count = 0L;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
	}
	
	/**
	 * Deletes only the direct children and keeps going after a failure; a non-empty subdirectory
	 * cannot be deleted and makes the result false, as does a path that is not a directory.
	 */
	public static boolean emptyDirectory(File directory) {
		boolean success = false;
		if(directory.exists() && directory.isDirectory()) {
			success = true;
			for(File file : directory.listFiles()) {
				if(!file.delete()) {
					success = false;
				}
			}
		}		
		return success;
	}
	
    public static class StringBuilderWriter extends Writer implements Serializable {

        private StringBuilder builder;

        public StringBuilderWriter() {
            builder = new StringBuilder();
        }

        /**
         * close and flush do nothing, so the text stays readable after closing.
         */
        public void close() throws IOException {
        }

        public void flush() throws IOException {
        }

        /**
         * Writer's string and single-char write methods funnel into this one; a null array is
         * ignored.
         */
        public void write(char[] value, int offset, int len) throws IOException {
            if (value != null) {
                builder.append(value, offset, len);
            }
        }

        public String toString() {
            return builder.toString();
        }

    }
    
}
