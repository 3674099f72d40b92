/*
 * Implements a URLConnection for the ewavejar protocol: the URL's file part is split at the first
 * "!" into a jar file name and an entry name, and any stored resource bytes are served as an
 * in-memory stream. The length, type and stream getters each call connect first when not
 * connected, and connect returns only when already connected, throwing IllegalStateException
 * otherwise. registerHandler appends this package prefix to the protocol handler property, and
 * output is never supported.
 */
package com.torrovo.www.protocol.ewavejar;

import com.torrovo.util.EWaveJarClassLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;
import java.util.Properties;

public final class EWaveJarURLConnection extends URLConnection {
    public static final String protocolName = "ewavejar";
    public static final String entrySeperator = "!";

    private boolean cleanupComplete = false;
    
    private String jarFileName = null;
    private String entryName = null;

    private byte[] resourceData = null;
    private String resourceType = null;

    private EWaveJarClassLoader classLoader = null;

protected EWaveJarURLConnection() {
    super(null);
    throw new IllegalStateException();
}

EWaveJarURLConnection(URL jarURL) throws IOException {
    super(jarURL);

    final String spec = jarURL.getFile();
    // For example "lib.jar!com/x/A.class" yields jarFileName "lib.jar" and entryName
    // "com/x/A.class"; with no "!" the whole spec is the jar name and entryName stays null.
    final int index = spec.indexOf(entrySeperator);
    if( index < 0 ) {
        jarFileName = spec;
        entryName = null;
    }
    else {
        jarFileName = spec.substring(0,index);
        entryName = spec.substring(index + entrySeperator.length());
    }
}

/**
 * The cleanupComplete flag turns later calls, such as the one from finalize, into no-ops, and it
 * is set in finally so it is recorded even if clearing fails.
 */
protected void cleanup() {
    if( cleanupComplete ) {
        return;
    }
   
    try {
        jarFileName = null;
        entryName = null;
        resourceData = null;
        resourceType = null;
        classLoader = null;
    }
    finally {
        cleanupComplete = true;
    }
}

public void connect() throws IOException {
    if( connected )
        return;
    else
        throw new IllegalStateException("Illegal method called");
}

protected void finalize() throws Throwable {
    try {
        cleanup();
    }
    finally {
        super.finalize();
    }
}

/**
 * Only an IOException from connect is mapped to -1 here; the IllegalStateException that connect
 * throws is not caught.
 */
public int getContentLength() {
    try {
        if( !connected )
            connect();

        if( resourceData == null ) {
            return -1;
        }
        else {
            return resourceData.length;
        }
    }
    catch( IOException ioe ) {
        // length is unknown
    }

    return -1;
}

public String getContentType() {
    try {
        if( !connected )
            connect();

        if( resourceData == null ) {
            return null;
        }
        else {
            return resourceType;
        }
    }
    catch( IOException ioe ) {
        // type is unknown
    }

    return null;
}

public InputStream getInputStream() throws IOException {
    if( !connected )
        connect();

    if( resourceData == null ) {
        return null;
    }
    else {
        return new ByteArrayInputStream(resourceData);
    }
}

public OutputStream getOutputStream() throws IOException, UnknownServiceException {
    throw new UnknownServiceException();
}

public static void registerHandler() {
    final String protocolsPropName = "java.protocol.handler.pkgs";
    final String protocolsPropValue = "com.torrovo.www.protocol";
    final String curProtocols = System.getProperty(protocolsPropName);
    final String newProtocols;
    if( curProtocols == null ) {
        newProtocols = protocolsPropValue;
    }
    else if( curProtocols.indexOf(protocolsPropValue) == -1 ) {
        // separate from existing packages with '|'
        newProtocols = ( curProtocols.length() != 0 ?
                        (curProtocols + "|") : curProtocols
                    ) + protocolsPropValue;
    }
    else {
        newProtocols = null;
    }

    if( newProtocols != null ) {
        // The current system properties become defaults of a new Properties object, which is then
        // installed in their place.
        Properties props = new Properties(System.getProperties());
        props.put(protocolsPropName, newProtocols);
        System.setProperties(props);
    }
}
}
