/*
 * Checks that Headers reads a block only up to its blank line, leaving the stream at the body.
 * Names are looked up whatever their case, and a missing integer header gives -1. A built block is
 * written with CRLF endings and a closing blank line, while toString uses LF only.
 */
package CydaNex;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class HeadersTest {

  @Test
  public void readsBuildsAndWritesHeaderBlocks() throws IOException {
    InputStream is = new ByteArrayInputStream("Content-Length: 12\r\nContent-Type: XML\r\n\r\nbody".getBytes());
    Headers read = new Headers(is);
    assertEquals(2, read.size());
    assertEquals("XML", read.get("content-type"));
    assertEquals(12, read.getInt("CONTENT-LENGTH"));
    assertEquals(-1, read.getInt("Content-Encoding"));
    // Reading 'b' shows the stream stopped right after the blank line.
    assertEquals('b', is.read());

    Headers built = new Headers("none", "XML", 5);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    built.write(out);
    assertEquals("Content-Encoding: none\r\nContent-Type: XML\r\nContent-Length: 5\r\n\r\n", out.toString());
    assertEquals("Content-Encoding: none\nContent-Type: XML\nContent-Length: 5\n", built.toString());
  }

}
