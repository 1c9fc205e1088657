package app.jaltalia;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {

    /**
     * Returns null for a null path. Otherwise the content is copied into memory and the file is
     * closed before returning, so the caller holds no file handle. A missing file raises
     * FileNotFoundException, rethrown unchecked.
     */
    static ByteArrayInputStream openLimitedStream(String pathTofile, int limit ) {
		InputStream is = null;

		ByteArrayInputStream bis = null;
        try {
        	
            if (pathTofile != null) {
            	is = new FileInputStream(pathTofile);
            	byte[] content = readBytes(is, limit);
            	bis = new ByteArrayInputStream(content);
            	
            }	
        } catch (IOException e) {
            // rethrown unchecked, the method declares no exceptions
            throw FileUtils.<RuntimeException>sneakyThrow(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return bis;
    }
    
    public static boolean fileExists(String path) {

        boolean fileFound = false;
        if (path != null && path.length() > 0) {
        	String cpath = path.replaceFirst("file://", "/");
        	
            File import_file = new File(cpath);
            if (import_file.exists()) {
                fileFound = true;
            }
        }
        return fileFound;
    }

    /**
     * Returns uri unchanged when it has a "file:" prefix, and otherwise joins it to the directory
     * part of path. With a "/" separator, uri "b.png" and path "/data/x/a.xml" give
     * "/data/x/b.png". A null uri, or a path whose only separator is at index 0 such as "/a.xml",
     * gives the empty string.
     */
    public static String resolveRelativePath(String uri, String path) {

        String result = "";
        if (uri == null) {
        } else if (hasFilePrefix(uri)) {
            result = uri;
        } else {

            int n;
            String prefix = "";
            if (path != null && (n = path.lastIndexOf(File.separator)) > 0) {
                prefix = path.substring(0, n);
            }
            if (prefix != null && prefix.length() > 0) {
                result = prefix + File.separator + uri;
            }
        }
        return result;
    }

    /**
     * Read access is allowed in both the mounted and the read-only mounted state; the writable
     * check below accepts only the fully mounted state.
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean hasFilePrefix(String uri) {
        // Compares the first five characters without regard to case, so "FILE:/x" matches. The
        // length test keeps substring in range.
        return uri != null && uri.length() > 4 && "file:".equalsIgnoreCase(uri.substring(0, 5));
    }

    public static String appendSeparator( String path ) {
    	String ret_path = File.separator;
    	if (path != null) {
    		// "/"로 끝나지 않은 경우 붙여서 준다.
    		int char_pos = path.lastIndexOf(File.separatorChar);
    		// With no separator, lastIndexOf gives -1, which differs from the last index of any
    		// non-empty string, so a separator is appended. An empty path gives -1 on both sides
    		// and is returned as is; a null path yields a lone separator.
    		if (char_pos != path.length()-1) {
    			ret_path = path + File.separator;
    		} else {
    			ret_path = path;
    		}
    	}
    	return ret_path;
    }
    
    /**
     * Reads in 8192-byte chunks. With a positive limit it stops after the first chunk that brings
     * the total to the limit, so the result can exceed the limit by up to 8191 bytes. A limit of
     * zero or less reads to the end of the stream.
     */
    private static byte[] readBytes(InputStream instr, int limit) throws IOException {

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final byte[] buf = new byte[8192];

        int nread;

        while ((nread = instr.read(buf)) != -1) {
            baos.write(buf, 0, nread);
            if (limit > 0) {
            	if (baos.size() >= limit ) {
            		break;
            	}
            }
        }
        byte[] out = baos.toByteArray();
        
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
