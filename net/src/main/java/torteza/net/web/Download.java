/*
 * Fetches the resource behind each URI arriving on the input pin and emits its bytes, content type
 * and content length on three output pins. execute runs a loop that handles one URI per pass. Each
 * pass converts the URI to a URL, opens a connection, drains the response fully into memory, then
 * reads the headers and writes the three values. A bad URI or a failed fetch is reported through
 * temporaryException and the loop moves on to the next URI. The loop ends when the input can no
 * longer be read or when no output accepts a value.
 */
package torteza.net.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import torteza.core.DataObject;
import torteza.core.InputPin;
import torteza.core.Node;
import torteza.core.OutputPin;
import torteza.core.exceptions.ConverterException;
import torteza.core.exceptions.NodeInitException;
import torteza.core.exceptions.NodeRuntimeException;
import torteza.core.exceptions.NodeShutdownException;
import torteza.core.exceptions.PinReadException;
import torteza.core.exceptions.PinWriteException;

/**
 * Downloads data from URIs.
 *
 */
public class Download extends Node {
    private static final long serialVersionUID = -6982382400308547703L;
    private InputPin inputURI;
    private OutputPin outputData;
    private OutputPin outputContentType;
    private OutputPin outputContentLength;

    /**
     * Constructor.
     */
    public Download() {
        inputURI = new InputPin("URI", java.net.URI.class);
        outputData = new OutputPin("Data", byte[].class);
        outputContentType = new OutputPin("Content Type", String.class);
        outputContentLength = new OutputPin("Content Length", Number.class);
        addPin(inputURI);
        addPin(outputData);
        addPin(outputContentType);
        addPin(outputContentLength);
    }

    public void init() throws NodeInitException {
    }

    /**
     * {@inheritDoc }
     */
    public void execute() throws NodeRuntimeException {
        // Each pass handles exactly one URI, and nothing is carried over from one pass to the
        // next.
        while (true) {
            java.net.URI uri;
            try {
                // A PinReadException ends execute, while a value that cannot be converted to a URI
                // is reported and skipped.
                uri = inputURI.readObject().as(java.net.URI.class);
            } catch (PinReadException ex) {
                return;
            } catch (ConverterException ex) {
                temporaryException("Invalid data (" + ex.getMessage() + ").");
                continue;
            }

            // The 64 KiB sizes only set the chunk size and the starting capacity; a 150000-byte
            // body takes at least three reads, and the output stream grows as needed.
            byte[] buffer = new byte[65536];
            URL url;
            URLConnection conn;
            int len;
            InputStream in;
            ByteArrayOutputStream out;
            String type;
            Number length;

            try {
                // toURL throws IllegalArgumentException for a URI that is not absolute and
                // MalformedURLException when no protocol handler exists; both are caught below and
                // skip this URI.
                url = uri.toURL();
                conn = url.openConnection();
                in = conn.getInputStream();
                out = new ByteArrayOutputStream(65536);

                // The stream is closed however the read ends, which releases the connection
                try (in) {
                    // The loop stops when read returns -1 at end of stream, so the whole body is
                    // held in memory before anything is written.
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }

                // The headers are read after the body. getContentType may be null and
                // getContentLength is -1 when the length is unknown, and both values are passed on
                // unchanged.
                type = conn.getContentType();
                length = conn.getContentLength();
            } catch (IllegalArgumentException ex) {
                temporaryException("Invalid URL (" + ex.getMessage() + ").");
                continue;
            } catch (MalformedURLException ex) {
                temporaryException("Malformed URL (" + ex.getMessage() + ").");
                continue;
            } catch (IOException ex) {
                temporaryException("Cannot retrieve data (" + ex.getMessage() + ").");
                continue;
            }

            // success becomes true if any one of the three writes succeeds, so a refused Data
            // write alone does not stop the node. For example, if Data fails but Content Type
            // succeeds, the next URI is read; execute returns only when all three writes fail.
            boolean success = false;

            try {
                outputData.writeObject(new DataObject(out.toByteArray()));
                success = true;
            } catch (PinWriteException ex) {
            }
            try {
                outputContentType.writeObject(new DataObject(type));
                success = true;
            } catch (PinWriteException ex) {
            }
            try {
                outputContentLength.writeObject(new DataObject(length));
                success = true;
            } catch (PinWriteException ex) {
            }

            if (!success) {
                return;
            }
        }
    }

    public void shutdown() throws NodeShutdownException {
    }
}
