/*
 * Holds one header block as "Name: value" strings in the order they were added. A block is either
 * parsed from a stream up to its blank line or built with set. It is then looked up by name, or
 * written back with CRLF line ends and a closing blank line, the same form the stream constructor
 * reads.
 */
package CydaNex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class Headers extends Vector {
  final static byte[] eol = {(byte)'\r',(byte)'\n'}; 

  // Reads CRLF-terminated header lines up to the empty line that ends the block
  public Headers(InputStream is) throws java.io.IOException {
    byte[] b = new byte[1];
    // A '\r' as the first byte of a line marks the blank line that ends the block; the read after
    // the loop consumes its '\n'.
    while((is.read(b) != -1) && (b[0] != (byte)'\r')) {
      StringBuffer sb = new StringBuffer();
      sb.append(new String(b));
      while((is.read(b) != -1) && (b[0] != (byte)'\r')) {
        sb.append(new String(b));
      }
      // Skips the '\n' that follows each line's '\r', so it is not stored as the first byte of the
      // next line.
      is.read(b);
      add(sb.toString());
    }
    is.read(b);
  }

  public Headers() {
  }

  public Headers(String type, int length) {
    set("Content-Type",type);
    set("Content-Length",length);
  }

  public Headers(String encoding, String type, int length) {
    set("Content-Encoding",encoding);
    set("Content-Type",type);
    set("Content-Length",length);
  }

  public String get(String header) {
    Enumeration e = elements();
    while(e.hasMoreElements()) {
      String head = (String)(e.nextElement());
      // Compares a case-insensitive prefix of each whole stored line, and the first line added
      // wins; for "content-length" the stored line "Content-Length: 42" matches, and the text
      // after its first space, "42", is returned.
      if(head.toUpperCase().startsWith(header.toUpperCase())) {
        return head.substring(head.indexOf(' ')+1);
      }
    }
    return null;
  }

  public int getInt(String header) {
    String sValue = get(header);
    // -1 means the header is absent; a non-numeric value makes parseInt throw
    // NumberFormatException.
    if(sValue != null) return Integer.parseInt(sValue);
    return -1;
  }

  public void set(String header, String value) {
    // Always appends a line, so setting the same name twice keeps both lines and get returns the
    // earlier one.
    add(new StringBuffer().append(header).append(": ").append(value).toString());
  }

  public void set(String header, int value) {
    set(header,""+value);
  }

  public void write(OutputStream os) throws IOException {
    Enumeration e = elements();
    while(e.hasMoreElements()) {
      os.write(((String)e.nextElement()).getBytes());
      os.write(eol);
    }
    os.write(eol);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    Enumeration e = elements();
    while(e.hasMoreElements()) {
      sb.append((String)(e.nextElement()));
      sb.append('\n');
    }
    return sb.toString();
  }

}
