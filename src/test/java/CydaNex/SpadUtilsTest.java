/*
 * Exercises SpadUtils: its two socket conversations against a one-shot loopback server, message
 * reading and building, the message stack and its log file, the error log, translations, the
 * directory layout, elapsed-time text and colours. Several SpadUtils fields are static and shared
 * between tests, so each test that changes one saves it first and restores it in a finally block.
 * stackCounter is private and is reached by reflection.
 */
package CydaNex;

import static org.junit.Assert.*;

import SpadObjects.LangTable;

import XMLTools.ParserSpadMSG;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXException;

public class SpadUtilsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A functional interface of its own so the server lambdas can throw checked exceptions.
   */
  interface Server { void answer(Socket s) throws Exception; }

  // Serves one connection on the loopback, in a thread of its own
  private static int serveOnce(Server server) throws IOException {
    ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    new Thread(() -> {
      // try-with-resources closes the listening socket after the single accepted connection.
      // Server exceptions are only printed, so a failing server shows up as a client error or as a
      // poll that times out.
      try (ServerSocket closing = ss; Socket s = ss.accept()) {
        server.answer(s);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }).start();
    // The socket is already bound and listening, so a client may connect before the thread reaches
    // accept; the backlog of one queues it.
    return ss.getLocalPort();
  }

  /**
   * writeUTF prefixes a two-byte length to modified UTF-8, the framing lectureCode expects from a
   * client.
   */
  private static InputStream writtenUTF(String s) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new DataOutputStream(out).writeUTF(s);
    return new ByteArrayInputStream(out.toByteArray());
  }

  // What the server reads once it has answered: -1 when the client has closed its socket
  private static int readAfterReply(Socket s) throws IOException {
    // The 5 s timeout turns a client that keeps its socket open into a SocketTimeoutException; the
    // queue then stays empty and the poll in the test gets null.
    s.setSoTimeout(5000);
    return s.getInputStream().read();
  }

  private static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  @Test
  public void converseGetsTheAnswerOfRespond() throws Exception {
    BlockingQueue<Integer> afterReply = new ArrayBlockingQueue<Integer>(1);
    int port = serveOnce(s -> {
      String request = new DataInputStream(s.getInputStream()).readUTF();
      SpadUtils.respond(s.getOutputStream(), "réponse à " + request);
      // -1 here shows converse closed its socket after reading the reply.
      afterReply.add(readAfterReply(s));
    });
    assertEquals("réponse à ping", SpadUtils.converse("127.0.0.1", port, "ping"));
    assertEquals(Integer.valueOf(-1), afterReply.poll(10, TimeUnit.SECONDS));
  }

  @Test
  public void converseV1SendsAndReadsHeaderBlocks() throws Exception {
    BlockingQueue<Integer> afterReply = new ArrayBlockingQueue<Integer>(1);
    int port = serveOnce(s -> {
      DataInputStream in = new DataInputStream(s.getInputStream());
      // Content-Length sizes the body buffer, so the body is read exactly.
      byte[] body = new byte[new Headers(in).getInt("Content-Length")];
      in.readFully(body);
      // The test expects converseV1 to send two more bytes after the body; they are consumed
      // before answering.
      in.readFully(new byte[2]);
      SpadUtils.respondV1(s.getOutputStream(), "echo " + new String(body));
      afterReply.add(readAfterReply(s));
    });
    assertEquals("echo <a>é</a>", SpadUtils.converseV1("127.0.0.1", port, "<a>é</a>"));
    assertEquals(Integer.valueOf(-1), afterReply.poll(10, TimeUnit.SECONDS));
  }

  @Test
  public void lectureCodeReadsTheMessageOfAClient() throws Exception {
    ParserSpadMSG msg = SpadUtils.lectureCode(writtenUTF(SpadUtils.createXAction("admin", "secret", "start")));
    assertEquals("admin", msg.getLogin());
    assertEquals("secret", msg.getPassword());
    assertEquals("start", msg.getAction());
    // A null login and password produce no user element, so both getters give null.
    msg = SpadUtils.lectureCode(writtenUTF(SpadUtils.createXAction(null, null, "stop")));
    assertNull(msg.getLogin());
    assertNull(msg.getPassword());
    assertEquals("stop", msg.getAction());
    // An empty stream gives null instead of an exception.
    assertNull(SpadUtils.lectureCode(new ByteArrayInputStream(new byte[0])));
  }

  @Test(expected = SAXException.class)
  public void lectureCodeRefusesMalformedXml() throws Exception {
    SpadUtils.lectureCode(writtenUTF("<spadMSG><action>"));
  }

  @Test
  public void messagesHaveTheirOptionalParts() {
    // Values are wrapped in CDATA, and a null password alone drops the whole user element.
    assertTrue(SpadUtils.createXAction("admin", "secret", "start").contains(
        "<user><login><![CDATA[admin]]></login><password><![CDATA[secret]]></password></user><action><![CDATA[start]]></action>"));
    assertFalse(SpadUtils.createXAction("admin", null, "start").contains("<user>"));
    // Error number 3 with a message adds an error element, and true becomes running yes.
    assertTrue(SpadUtils.createXReply(3, "panne", true, "start").endsWith(
        "<error num=\"3\"><![CDATA[panne]]></error><running>yes</running><action>start</action></spadMSG>"));
    // Error number 0 leaves the error element out even though a message is given, and false gives
    // running no.
    assertTrue(SpadUtils.createXReply(0, "panne", false, "start").endsWith(
        "<spadMSG versionProtocole=\"1.0\"><running>no</running><action>start</action></spadMSG>"));
    // The three-argument form has no running element.
    assertTrue(SpadUtils.createXReply(3, "panne", "stop").endsWith(
        "<error num=\"3\"><![CDATA[panne]]></error><action>stop</action></spadMSG>"));
    // A null message leaves the error element out even with number 3.
    assertFalse(SpadUtils.createXReply(3, null, "stop").contains("<error"));
  }

  @Test
  public void theFullStackGoesToTheLogFile() throws Exception {
    Field counter = SpadUtils.class.getDeclaredField("stackCounter");
    counter.setAccessible(true);
    int savedCounter = counter.getInt(null);
    String[] savedStack = SpadUtils.msgStack.clone();
    String savedName = SpadUtils.logFileName;
    try {
      // Starts from an empty stack so the count of 25 below matches what the test sees.
      counter.setInt(null, 0);
      Arrays.fill(SpadUtils.msgStack, null);
      File log = tmp.newFile("spad.log");
      SpadUtils.setLogFileName(log.getPath());
      // 25 messages fill the stack without writing anything, so the file stays empty.
      for (int i = 1; i <= 25; i++) SpadUtils.logToMsgStack("message " + i + ".");
      assertEquals("", read(log));
      // The 26th message makes the 25 held messages go to the file; it stays in memory only.
      SpadUtils.logToMsgStack("start", null, "id7", null, 4, "panne", "message 26.");
      String saved = read(log);
      assertTrue(saved.contains("message 1.") && saved.contains("message 25.") && !saved.contains("message 26."));
      String all = SpadUtils.getAllLog();
      // getAllLog keeps the 25 newest entries: message 1 is gone, and message 2 comes before the
      // new entry.
      assertTrue(all.indexOf("message 2.") < all.indexOf("start[") && !all.contains("message 1."));
      assertTrue(all.contains("- <i>id</i> <font color=\"#0000FF\">id7</font> - <i>errorMsg</i> [4] <font color=\"#0000FF\">panne</font> "));
      // The null user part is left out of the formatted entry.
      assertFalse(all.contains("<i>user</i>"));

      // logFinish appends what the file still lacks, here message 26.
      SpadUtils.logFinish();
      String finished = read(log);
      assertTrue(finished.startsWith(saved) && finished.substring(saved.length()).contains("message 26."));

      // A log file that does not exist is refused: the old name stays, and the refusal is noted in
      // the log.
      SpadUtils.setLogFileName(new File(tmp.getRoot(), "absent.log").getPath());
      assertEquals(log.getPath(), SpadUtils.logFileName);
      assertTrue(SpadUtils.getAllLog().contains("absent.log"));

      // a log file that can't be written, when the stack is full
      SpadUtils.logFileName = tmp.getRoot().getPath();
      // 25 more messages force a write, which fails because the name is a directory; the failure
      // is recorded in the log rather than thrown.
      for (int i = 1; i <= 25; i++) SpadUtils.logToMsgStack("message " + i + ".");
      assertTrue(SpadUtils.getAllLog().contains("n'a pas pu être faite"));
    }
    finally {
      // Restores the counter, stack contents and file name so later tests see the earlier state.
      counter.setInt(null, savedCounter);
      System.arraycopy(savedStack, 0, SpadUtils.msgStack, 0, savedStack.length);
      SpadUtils.logFileName = savedName;
    }
  }

  @Test
  public void errorLogWritesItsFile() throws IOException {
    // getServerErrorLogFile gives a relative name, placed here inside the temporary folder.
    File f = new File(tmp.getRoot(), SpadUtils.getServerErrorLogFile());
    SpadUtils.errorLog("erreur grave", f.getPath());
    // The file holds the message exactly, with no prefix or line end added.
    assertEquals("erreur grave", read(f));
  }

  @Test
  public void translationsComeFromTheLangTable() {
    LangTable saved = SpadUtils.traductTable;
    LangTable table = new LangTable();
    table.put("quit", "Quitter");
    table.put("save", "Enregistrer");
    // The table is static state, swapped here and restored in finally.
    SpadUtils.setLangTable(table);
    try {
      assertEquals("Quitter", SpadUtils.getLang("quit"));
      assertEquals("Enregistrer", SpadUtils.getLang("save"));
      // A key that is not in the table gives null.
      assertNull(SpadUtils.getLang("open"));
      // The getter returns the same instance, not a copy.
      assertSame(table, SpadUtils.getLangTable());
    }
    finally {
      SpadUtils.setLangTable(saved);
    }
  }

  @Test
  public void directoriesFollowAnExistingServerDirectory() throws IOException {
    String saved = SpadUtils.serverDirectory;
    File server = tmp.newFolder("SPAD", "server");
    try {
      SpadUtils.setServerDirectory(server.getPath());
      assertEquals(server.getPath(), SpadUtils.getServerDirectory());
      // For tmp/SPAD/server, bin is its sibling tmp\SPAD\bin\, while data and profile sit inside
      // it; separators are backslashes on every platform.
      assertEquals(tmp.getRoot().getPath() + "\\SPAD\\bin\\", SpadUtils.getBinDirectory());
      assertEquals(server.getPath() + "\\data\\", SpadUtils.getDataDirectory());
      assertEquals(server.getPath() + "\\profile\\", SpadUtils.getProfileDirectory());
      SpadUtils.setServerDirectory(new File(server, "absent").getPath());
      // A directory that does not exist leaves getServerDirectory returning null.
      assertNull(SpadUtils.getServerDirectory());
    }
    finally {
      SpadUtils.serverDirectory = saved;
    }
  }

  @Test
  public void elapsedTimeUnderUtcPlusOne() {
    TimeZone saved = TimeZone.getDefault();
    // The expected strings hold under this zone; the default is restored in finally.
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
    try {
      // 3600 + 1800 + 15 = 5415 s, that is 5,415,000 ms, which reads as 1 h 30 and 15 seconds.
      long time = (3600 + 30 * 60 + 15) * 1000L;
      assertEquals("  1 h 30  (15)", SpadUtils.getTimeInMinute(time));
      // The same milliseconds given as a String through the Object overload give the same text.
      assertEquals("  1 h 30  (15)", SpadUtils.getTimeInMinute((Object) String.valueOf(time)));
      // Hours are not wrapped at a day: 25 h stays 25 h.
      assertEquals("  25 h 0  (0)", SpadUtils.getTimeInMinute(25 * 3600 * 1000L));
      assertEquals("  23 h 10  (0)", SpadUtils.getTimeInMinute((23 * 60 + 10) * 60 * 1000L));
    }
    finally {
      TimeZone.setDefault(saved);
    }
  }

  @Test
  public void lightBlueInAnyCaseElseWhite() {
    // The name matches whatever its case, and an unknown name gives white.
    assertEquals(new Color(200, 231, 251), SpadUtils.getColor("LIGHTBLUE"));
    assertEquals(Color.white, SpadUtils.getColor("red"));
  }

}
