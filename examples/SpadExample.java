/*
 * Runs a SpadUtils exchange end to end on the loopback interface. A server thread accepts one
 * connection, reads the client's message with lectureCode, logs its action and login, and answers
 * with a reply built from that action. The main thread sends an action built from the three
 * arguments, prints the reply, waits for the server thread, then closes the socket and ends the
 * log.
 */
import CydaNex.SpadUtils;

import XMLTools.ParserSpadMSG;

import java.net.ServerSocket;
import java.net.Socket;

// A client sends an action to a server thread, which answers it; both through SpadUtils.
// java -cp target/classes examples/SpadExample.java LOGIN PASSWORD ACTION
public class SpadExample {

  public static void main(String[] args) throws Exception {
    ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
    Thread serverThread = new Thread(() -> {
      try (Socket client = server.accept()) {
        ParserSpadMSG msg = SpadUtils.lectureCode(client.getInputStream());
        SpadUtils.logToMsgStack("action " + msg.getAction() + " de " + msg.getLogin());
        SpadUtils.respond(client.getOutputStream(),
                          SpadUtils.createXReply(0, null, true, msg.getAction()));
      }
      catch (Exception e) {
        SpadUtils.log("serveur : " + e);
      }
    });
    serverThread.start();

    // Fewer than three arguments throws ArrayIndexOutOfBoundsException here.
    String reply = SpadUtils.converse("127.0.0.1", server.getLocalPort(),
                                      SpadUtils.createXAction(args[0], args[1], args[2]));
    System.out.println(reply);
    serverThread.join();
    server.close();
    SpadUtils.logFinish();
  }

}
