/*
 * Contract for reading a Keys model from a stream, failing only with IOException.
 */
package com.belbeza.lucid.mobile.app.io;

import com.belbeza.lucid.mobile.app.model.Keys;

import java.io.IOException;
import java.io.InputStream;

public interface KeysParser {

	public Keys parseKeys( InputStream input ) throws IOException;

}
