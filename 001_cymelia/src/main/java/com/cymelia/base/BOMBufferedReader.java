/*
 * A BufferedReader that picks its charset from a leading byte order mark. Every create overload
 * ends in create(InputStream, Charset). There, BOMInputStream looks for a UTF-8, UTF-16 or UTF-32
 * mark; the detected charset is used, or the fallback (the platform default when none is passed)
 * if no mark is found. The detected mark and the chosen charset are kept for getBOM and
 * getCharset.
 */
package com.cymelia.base;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

public class BOMBufferedReader extends BufferedReader {
    
    private final Charset charset;
    private final ByteOrderMark bom;
    
    private BOMBufferedReader(Reader in, ByteOrderMark bom, Charset charset) {
        super(in);
        this.bom=bom;
        this.charset=charset;
    }
    
    public static BOMBufferedReader create(String filename) throws IOException{
        // The filename and File overloads open a FileInputStream that ends up wrapped by the
        // returned reader, so closing the reader closes the file.
        return create(new FileInputStream(filename));
    }
    
    public static BOMBufferedReader create(String filename, Charset fallback) throws IOException{
        return create(new FileInputStream(filename),fallback);
    }
    
    public static BOMBufferedReader create(File file) throws IOException{
        return create(new FileInputStream(file));
    }
    
    public static BOMBufferedReader create(File file, Charset fallback) throws IOException{
        return create(new FileInputStream(file), fallback);
    }
    
    public static BOMBufferedReader create(InputStream fileInputStream) throws IOException{
        return create(fileInputStream, Charset.defaultCharset());
    }
    
    public static BOMBufferedReader create(InputStream fileInputStream, Charset fallback) throws IOException{
        // Passing false strips the mark from the stream, so the decoded text never starts with a
        // BOM character.
        BOMInputStream bomInputStream = new BOMInputStream(fileInputStream, false,
                ByteOrderMark.UTF_8,ByteOrderMark.UTF_16BE,ByteOrderMark.UTF_16LE,
                ByteOrderMark.UTF_32BE,ByteOrderMark.UTF_32LE);
        ByteOrderMark bom = bomInputStream.getBOM();
        String charsetName = bomInputStream.getBOMCharsetName();
        // getBOMCharsetName is null when no mark was found; for example, a file without a BOM and
        // a UTF-8 fallback is read as UTF-8, and getBOM then returns null.
        Charset charset = charsetName == null ? fallback : Charset.forName(charsetName);
        InputStreamReader inputStreamReader = new InputStreamReader(bomInputStream, charset);
        return new BOMBufferedReader(inputStreamReader,bom,charset);
    }
    
    public Charset getCharset(){
        return charset;
    }
    
    public ByteOrderMark getBOM(){
        return bom;
    }
}
