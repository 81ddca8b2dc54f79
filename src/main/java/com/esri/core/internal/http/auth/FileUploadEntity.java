package com.esri.core.internal.http.auth;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * HttpEntity for uploading files to the REST API.
 *
 */
public final class FileUploadEntity implements HttpEntity {

    /**
     * The whole multipart body is built in memory by the constructor, so the length is known and
     * the entity can be written more than once.
     */
    File file;

    String contentType;

    /**
     * The boundary is this prefix followed by the decimal millisecond timestamp. getContentType
     * and every delimiter in the body must use these same two parts.
     */
    static final byte[] boundaryPrefix = "---------------------------".getBytes();
    final byte[] timestamp;
    final byte[] body;

    /**
     * Default ctor.
     *
     * @param file The file to send.
     * @param contentType The attachment's (file's) content type.
     * @throws IOException When the provided file cannot be read.
     */
    public FileUploadEntity(File file, String contentType) throws IOException {
        this.file = file;
        this.contentType = contentType;
        // Fixed once per instance so the header and the body agree on the boundary.
        this.timestamp = Long.toString(System.currentTimeMillis()).getBytes();

        //construct the multipart body once so we can determine
        //the content length while we write it out
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write('-');
        baos.write('-');
        baos.write(boundaryPrefix);
        baos.write(timestamp);
        baos.write(0x0D);//carriage return \r
        baos.write(0x0A);//line feed \n

        //filename
        baos.write("Content-Disposition: form-data; name=\"attachment\"; filename=\"".getBytes());
        // The name and content type are converted with the platform default charset.
        baos.write(this.file.getName().getBytes());//file name
        baos.write("\"\r\n".getBytes());

        //multipart header
        baos.write("Content-Type: ".getBytes());//Content-Type: image/jpeg
        baos.write(this.contentType == null ? "application/octet-stream".getBytes() : this.contentType.getBytes());
        baos.write(0x0D);//carriage return \r
        baos.write(0x0A);//line feed \n
        // The blank line (CRLF CRLF) ends the part headers; the file bytes follow at once.
        baos.write(0x0D);//carriage return \r
        baos.write(0x0A);//line feed \n
        // Reads the whole file into memory; an IOException here escapes the constructor.
        baos.write(readFile(this.file));
        // This CRLF belongs to the next delimiter, not to the file content.
        baos.write(0x0D);
        baos.write(0x0A);

        //String f=json
        baos.write('-');
        baos.write('-');
        baos.write(boundaryPrefix);
        baos.write(timestamp);
        baos.write(0x0D);
        baos.write(0x0A);
        baos.write("Content-Disposition: form-data; name=\"f\"\r\n".getBytes());
        baos.write("\r\njson\r\n".getBytes());
        //closing boundary
        baos.write('-');
        baos.write('-');
        baos.write(boundaryPrefix);
        baos.write(timestamp);
        baos.write('-');
        baos.write('-');
        baos.flush();
        baos.close();

        this.body = baos.toByteArray();
    }

    //old school byte array concatenation to build the multipart body
    private byte[] buildBody() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write('-');
        baos.write('-');
        baos.write(boundaryPrefix);
        baos.write(timestamp);
        baos.write(0x0D);//carriage return \r
        baos.write(0x0A);//line feed \n

        //filename
        baos.write("Content-Disposition: form-data; name=\"attachment\"; filename=\"".getBytes());
        baos.write(file.getName().getBytes());//file name
        baos.write("\"\r\n".getBytes());

        //multipart header
        baos.write("Content-Type: ".getBytes());//Content-Type: image/jpeg
        baos.write(this.contentType == null ? "application/octet-stream".getBytes() : contentType.getBytes());
        baos.write(0x0D);//carriage return \r
        baos.write(0x0A);//line feed \n
        baos.write(0x0D);//carriage return \r
        baos.write(0x0A);//line feed \n
        baos.write(readFile(file));
        baos.write(0x0D);
        baos.write(0x0A);

        //String f=json
        baos.write('-');
        baos.write('-');
        baos.write(boundaryPrefix);
        baos.write(timestamp);
        baos.write(0x0D);
        baos.write(0x0A);
        baos.write("Content-Disposition: form-data; name=\"f\"\r\n".getBytes());
        baos.write("\r\njson\r\n".getBytes());
        //closing boundary
        baos.write('-');
        baos.write('-');
        baos.write(boundaryPrefix);
        baos.write(timestamp);
        baos.write('-');
        baos.write('-');
        baos.flush();
        baos.close();
        return baos.toByteArray();
    }

    //read the given file into a byte array
    private static final byte[] readFile(File file) throws IOException {
        // Reads in 1024-byte chunks; the finally block closes the file even when a read fails.
        byte[] result = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int read = 0;
            while ((read = fin.read(buf)) != -1) {
                baos.write(buf, 0, read);
            }
            baos.close();
            result = baos.toByteArray();
        } finally {
            if (fin != null) {
                fin.close();
            }
        }
        return result;
    }

    @Override
    public final boolean isRepeatable() {
        // True because the bytes live in memory; this also makes isChunked and isStreaming false.
        return true;
    }

    @Override
    public final boolean isChunked() {
        return !isRepeatable();
    }

    @Override
    public final long getContentLength() {
        // body is always set by the constructor, so this is the full byte count.
        return body == null ? 0 : body.length;
    }

    @Override
    public final Header getContentType() {
        // The header names the boundary without the leading "--" that the body puts before each
        // delimiter.
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + new String(boundaryPrefix) + new String(timestamp));
    }

    @Override
    public final Header getContentEncoding() {
        return null;
    }

    @Override
    public final InputStream getContent() throws IllegalStateException {
        // Callers must use writeTo instead.
        throw new UnsupportedOperationException("Multipart form entity does not implement #getContent()");
    }

    @Override
    public final void writeTo(OutputStream outputStream) throws IOException {
        outputStream.write(this.body);
        outputStream.flush();
        // The stream handed in is closed after writing.
        outputStream.close();
    }

    @Override
    public final boolean isStreaming() {
        return !isRepeatable();
    }

    @Override
    public final void consumeContent() {
        // Never throws, because isStreaming is always false.
        if (isStreaming()) {
            throw new UnsupportedOperationException("Streaming entity does not implement #consumeContent()");
        }
    }
}
