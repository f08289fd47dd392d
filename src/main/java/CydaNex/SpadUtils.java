/*
 * Static helpers shared by the server and admin code: directory paths derived from
 * serverDirectory, localized strings from traductTable, an in-memory log of HTML list items,
 * socket message exchange, directory and file choosers, and XML message builders. The path getters
 * concatenate serverDirectory, so setServerDirectory must run first. Log entries go into a 25-slot
 * ring that is appended to logFileName when it fills. Message exchange has two framings: V1 uses a
 * header block plus body, and V2 uses one DataOutputStream.writeUTF string. converse and respond
 * both use V2, and lectureCode reads V2.
 */
package CydaNex;

import SpadObjects.FilterXML;
import SpadObjects.LangTable;
import SpadObjects.SpadFileChooser;

import XMLTools.ParserSpadMSG;

import java.awt.Color;
import java.awt.Component;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Calendar;

import javax.swing.JFileChooser;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;


public class SpadUtils
{
  private final static boolean DEBUG = false;
  public static boolean active = false;
  private final static int MAX = 25;
  /**
   * Ring of HTML log entries; stackCounter is the next slot to write, and slots not yet written
   * stay null.
   */
  public static String[] msgStack = new String[MAX];
  private static int stackCounter = 0;
  final static byte[] eol = { (byte) '\r',(byte) '\n'};
  public static String logFileName = "SpadServerLog.log";
  public static LangTable traductTable;
  protected static String serverDirectory;

  public static void setMod(boolean pb_active) {
    active = pb_active;
  }

  public static void setLangTable(LangTable pb_traductTable)
  {
    traductTable = pb_traductTable;
  }

  public static LangTable getLangTable()
  {
    return traductTable.getLangTable();
  }

  public static String getServerDirectory()
  {
    return serverDirectory;
  }

  public static void setServerDirectory(String path)
  {
    File f = new File(path);
    // A path that does not exist stores null; with a null path, buttonPath_actionPerformed then
    // starts from the working directory.
    if (f.exists())  serverDirectory = path;
    else serverDirectory = null;
  }

  public static String getBinDirectory()
  {
    File file = new File(serverDirectory);
    // Goes two levels up and appends a fixed backslash path; for example, "C:\a\b\server" gives
    // "C:\a\SPAD\bin\".
    String binDirectory = file.getParentFile().getParent()+"\\SPAD\\bin\\";
    return binDirectory;
  }

  public static String getDataDirectory()
  {
    return serverDirectory + "\\data\\";
  }

  public static String getProfileDirectory()
  {
    return serverDirectory + "\\profile\\";
  }

  public static synchronized String getLang(String pb_id)
  {
    return (String) traductTable.get(pb_id);
  }

  public static void setLogFileName(String fileName)
  {
    File file = new File(fileName);
    // Only an existing file is accepted; otherwise the previous name is kept and a message goes
    // onto the stack.
    if (file.exists()) logFileName=fileName;
    else logToMsgStack("le fichier de log :" + fileName + " n'a pas pu être crée");
  }

  public static void log(String msg)
  {
    System.out.println(msg);
  }

  public static void logFinish(){
    int i;
    String html = "<html> <body> <ul> ";
    // Writes only slots below stackCounter in slot order, whereas getAllLog also includes the
    // entries left above stackCounter from before the last wrap.
    for (i=0 ; i<stackCounter;i++){
      if (msgStack[i]!=null) html+=msgStack[i] + "\n";
    }
    html+=" </ul> </body> </html>";
    try{
      // The FileWriter opens in append mode, so each flush adds a new HTML block after the earlier
      // ones.
      PrintWriter logFichier = new PrintWriter(new BufferedWriter(new FileWriter(logFileName,true)));
      logFichier.println(html);
      logFichier.close();
    }
    catch(IOException ex) {
      logToMsgStack("la sauvegarde du fichier de log " + logFileName + " n'a pas pu être faite ["+ex+"]");
    }
  }

  public static Color getColor(String colorName) {
    if (colorName.equalsIgnoreCase("lightBlue")) return new Color(200,231,251);
    else return Color.white;
  }

  public static synchronized String createLogMsg(String action, String evenement, String id,
                                                 String file, int errorNum, String errorMsg,
                                                 String commentaire){
    Calendar calendar = Calendar.getInstance();
    // MONTH is zero-based, hence the +1; fields are not zero-padded, so 9:07:03 is written as
    // "9:7:3".
    String dateTime = calendar.get(Calendar.DAY_OF_MONTH)+"/"+
          (calendar.get(Calendar.MONTH)+1)+"/"+
          calendar.get(Calendar.YEAR)+" - "+
          calendar.get(Calendar.HOUR_OF_DAY)+":"+
          calendar.get(Calendar.MINUTE)+":"+
          calendar.get(Calendar.SECOND);

    // Each non-null argument adds one fragment, while the date always appears; errorNum is printed
    // only when errorMsg is non-null. For example, only commentaire "x" gives " <li><i>[date]</i>
    // - <font color=\"#009966\">x</font></li>".
    String msg = " <li><i>";
    if (action!=null) msg+= action;
    msg+= "[" + dateTime +"]</i> ";
    if (evenement!=null) msg +="- <font color=\"#FF0000\">" + evenement + "</font> ";
    if (id!=null) msg+="- <i>id</i> <font color=\"#0000FF\">" + id + "</font> ";
    if (file!=null) msg+="- <i>user</i> <font color=\"#0000FF\">" + file + "</font> ";
    if (errorMsg!=null) msg+="- <i>errorMsg</i> ["+errorNum +"] <font color=\"#0000FF\">" + errorMsg + "</font> ";
    if (commentaire!=null) msg+="- <font color=\"#009966\">" + commentaire +"</font>";
    msg+="</li>";

    return msg;
  }

  public static synchronized void saveMsgStack(){
    try
    {
      PrintWriter logFichier = new PrintWriter(new BufferedWriter(new FileWriter(logFileName,true)));
      logFichier.println(getAllLog());
      logFichier.close();

    }
    catch(IOException ex) {
      logToMsgStack("la sauvegarde du fichier de log " + logFileName + " n'a pas pu être faite ["+ex+"]");
    }
  }

  public static synchronized void logToMsgStack(String commentaire){
    // When all 25 slots are used, the counter is reset before saving, so getAllLog's first loop
    // runs over slots 0 to 24 in order and the full ring is appended. New entries then overwrite
    // from slot 0. If the save fails, this method is re-entered with the counter at 0, so it does
    // not loop.
    if (stackCounter>= MAX) {
      stackCounter=0;
      saveMsgStack();
    }
    msgStack[stackCounter] = createLogMsg(null, null, null, null, 0, null, commentaire);
    stackCounter++;
  }

  public static synchronized void logToMsgStack(String action, String evenement, String id,
                                                String file,  int errorNum, String errorMsg, String commentaire){
    // Same wrap-and-save rule as the single-argument overload.
    if (stackCounter>= MAX) {
      stackCounter=0;
      saveMsgStack();
    }
    msgStack[stackCounter] = createLogMsg(action, evenement, id, file, errorNum, errorMsg, commentaire);
    stackCounter++;
  }

  public static String getAllLog(){
    int i;
    String html = "<html> <body> <ul> ";
    // Writes the oldest entries first: slots from stackCounter upward were filled before the last
    // wrap. For example, with stackCounter 3 the order is slots 3 to 24, then 0 to 2; null slots
    // are skipped.
    for (i=stackCounter ; i<MAX;i++){
      if (msgStack[i]!=null) html+=msgStack[i] + "\n";
    }
    for (i=0 ; i<stackCounter;i++){
      if (msgStack[i]!=null) html+=msgStack[i] + "\n";
    }
    html+=" </ul> </body> </html>";
    return html;
  }

  public static void logDebug(String commentaire){
  }
  public static void errorLog(String data, String fileName)
  {
    try
    {
      // The FileWriter is not in append mode, so each call replaces the file's contents with data.
      BufferedWriter output = new BufferedWriter(new FileWriter(fileName));
      output.write(data);
      output.close();
    }
    catch (IOException e) {
      String msg = " I/O Exception for the error log #["+ e + "]";
      System.out.println(msg);
      return;
    }
  }

  public static String getServerErrorLogFile(){
    return "ErrorSpadServer.log";
  }

  public static String getSpadAdminErrorLogFile(){
    return "ErrorSpadAdmin.log";
  }

  public static ParserSpadMSG lectureCode( InputStream is)  throws SAXException, ParserConfigurationException{
    try {
      DataInputStream fromClient = new DataInputStream(is);
      // readUTF expects a two-byte length followed by modified UTF-8, the form respondV2 and
      // converseV2 write. An I/O failure is logged and returns null, while the declared SAX and
      // parser-configuration exceptions pass to the caller.
      String xml = fromClient.readUTF();
      return new ParserSpadMSG(xml);
    }
    catch (IOException e) {
      log("SpadHandler lectureCode : IOException for SpadHandler #["+e+"]");
    }
    return null;
  }

  public static String converseV1(String host, int port, String sRequest) throws Exception
  {
    try (Socket s = new Socket(host,port)) {
      OutputStream os = s.getOutputStream();
      byte[] request = sRequest.getBytes();
      // Content-Length counts the bytes from getBytes, not the characters of sRequest.
      os.write(("Content-Length: "+request.length).getBytes());
      os.write(eol);
      os.write("Content-Type: XML".getBytes());
      os.write(eol);
      os.write("Content-Encoding: none".getBytes());
      os.write(eol);
      os.write(eol);
      os.write(request);
      // A CRLF also follows the body, beyond the declared length.
      os.write(eol);
      os.flush();
      InputStream is = s.getInputStream();
      Headers h = new Headers(is);
      // A missing Content-Length gives -1, so the loop never runs and an empty string is returned.
      int contentLength = h.getInt("Content-Length");
      StringBuffer sb = new StringBuffer();
      byte[] b = new byte[1024];
      int bytesRead;
      // Reads until the declared length is used up or the stream ends; for a declared 1500, reads
      // of 1024 and 476 bring the remainder to 0.
      while((contentLength > 0) && ((bytesRead = is.read(b)) != -1)) {
        sb.append(new String(b,0,bytesRead));
        contentLength -= bytesRead;
      }
      return sb.toString();
    }
  }

  public static String converseV2(String host, int port, String sRequest) throws Exception
  {
    try (Socket s = new Socket(host,port)) {
      OutputStream os = s.getOutputStream();
      DataOutputStream toServer = new DataOutputStream(os);
      // One writeUTF string in each direction, with no header block; writeUTF throws
      // UTFDataFormatException past 65535 encoded bytes.
      toServer.writeUTF(sRequest);

      InputStream is = s.getInputStream();
      DataInputStream fromServer = new DataInputStream(is);
      return fromServer.readUTF();
    }
  }

  public static String converse(String host, int port, String sRequest) throws Exception
  {
    // The peer must answer with the V2 framing that respondV2 writes.
    return converseV2(host,port,sRequest);
  }

  public static void respondV1(OutputStream os, String sReply) throws IOException
  {
    byte[] reply = sReply.getBytes();
    // Writes the Content-Type and Content-Length lines and a blank line before the body; unlike
    // converseV1, no CRLF follows the body.
    new Headers("XML",reply.length).write(os);
    os.write(reply);
    os.flush();
  }

  public static void respondV2(OutputStream os, String sReply) throws IOException
  {
    DataOutputStream toClient = new DataOutputStream(os);
    toClient.writeUTF(sReply);
    toClient.flush();
  }

  public static void respond(OutputStream os, String sReply) throws IOException
  {
    respondV2(os,sReply);
  }

  public static String buttonPath_actionPerformed(String path, Component parent)
  {
    String pathFile=path;
    // The start directory is the given path, else serverDirectory, else the working directory when
    // both are null; a path that does not exist falls back to serverDirectory.
    if (path==null && serverDirectory==null) pathFile=System.getProperty("user.dir");
    else if (path==null) pathFile=serverDirectory;
    File file = new File(pathFile);
    if (!file.exists()) pathFile=serverDirectory;
    SpadFileChooser spadFileChooser = new SpadFileChooser(pathFile);
    FilterXML filter = new FilterXML();
    spadFileChooser.setFileFilter(filter);
    spadFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

    int returnVal = spadFileChooser.showDialog(parent,"selectionner le répertoire");
    // Returns the chosen directory path, or null when the dialog is not approved.
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      pathFile = spadFileChooser.getSelectedFile().getPath();
      return pathFile;
    }
    else spadFileChooser.disable();
    return null;
  }


  public static String buttonFile_actionPerformed(String path, Component parent, boolean displayFilterXML)
  {
    String pathFile = path;
    if (path==null) pathFile=serverDirectory;

    File file = new File(pathFile);
    if (!file.exists()) pathFile = serverDirectory;

    SpadFileChooser spadFileChooser = new SpadFileChooser(pathFile);

    // file was built before the fallback, so the given path is still proposed as the selection
    // even when the dialog starts in serverDirectory.
    spadFileChooser.setSelectedFile(file);

    // displayFilterXML decides whether the FilterXML filter is set.
    if (displayFilterXML) {
      FilterXML filter = new FilterXML();
      spadFileChooser.setFileFilter(filter);
    }
    int returnVal = spadFileChooser.showDialog(parent,"selectionner");

    if (returnVal == JFileChooser.APPROVE_OPTION) {
      pathFile = spadFileChooser.getSelectedFile().getPath();
      return pathFile;
    }
    else spadFileChooser.disable();
    return null;
  }

  public static String getTimeInMinute(Object time)
  {
    String valueStr=" ";
    int heures=0;
    long lTime;

    Calendar calendar = Calendar.getInstance();
    // time must be a String of digits; any other object fails the cast or the parse.
    lTime=Long.valueOf((String)time).longValue();
    calendar.setTimeInMillis(lTime);
    if(calendar.get(calendar.DAY_OF_MONTH)>=1) heures=calendar.get(calendar.DAY_OF_MONTH)-1;
    heures=heures*24;
    // Hours are (day of month - 1) * 24 + (hour - 1) in the default time zone. Where epoch 0 reads
    // as day 1, hour 1, 3,723,000 ms gives day 1, hour 2, minute 2, second 3, which is "  1 h 2
    // (3)".
    heures += (calendar.get(calendar.HOUR_OF_DAY)-1) ;
    valueStr=valueStr + " "+ heures+ " h " + calendar.get(calendar.MINUTE) + "  (" + calendar.get(calendar.SECOND) + ")";
    return valueStr;
  }

  public static String getTimeInMinute(long time)
  {
    String valueStr=" ";
    int heures=0;
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    if(calendar.get(calendar.DAY_OF_MONTH)>=1) heures=calendar.get(calendar.DAY_OF_MONTH)-1;
    heures=heures*24;
    heures += (calendar.get(calendar.HOUR_OF_DAY)-1) ;
    valueStr=valueStr + " "+ heures+ " h " + calendar.get(calendar.MINUTE) + "  (" + calendar.get(calendar.SECOND) + ")";
    return valueStr;
  }

  public static String createXReply(int errorNum, String errorMsg, boolean running, String action)
  {
    String xml ="<?xml version=\"1.0\"  ?><spadMSG versionProtocole=\"1.0\">";
    // The error element is added only when errorMsg is non-null and errorNum is non-zero; errorMsg
    // goes inside CDATA, and action is inserted as it stands.
    if ((errorMsg!=null) && (errorNum!=0)) xml +="<error num=\""+errorNum+"\"><![CDATA["+errorMsg+"]]></error>";
    if (running) xml +="<running>yes</running>";
    else xml +="<running>no</running>";
    xml +="<action>"+action+"</action>";
    xml+="</spadMSG>";
    return xml;
  }

  public static String createXReply(int errorNum, String errorMsg, String action)
  {
    String xml ="<?xml version=\"1.0\" ?><spadMSG versionProtocole=\"1.0\">";
    if ((errorMsg!=null) && (errorNum!=0)) xml +="<error num=\""+errorNum+"\"><![CDATA["+errorMsg+"]]></error>";
    xml +="<action>"+action+"</action>";
    xml+="</spadMSG>";
    return xml;
  }

  public static String createXAction(String login, String password, String action)
  {
    String xml ="<?xml version=\"1.0\" ?><spadMSG versionProtocole=\"1.0\">";
    // The user block is written only when both login and password are non-null; all values are
    // wrapped in CDATA.
    if (login!=null && password!=null) {
      xml +="<user>";
      xml +=  "<login><![CDATA["    +login    +"]]></login>";
      xml +=  "<password><![CDATA[" +password +"]]></password>";
      xml +="</user>";
    }
    xml +="<action><![CDATA["+action+"]]></action>";
    xml+="</spadMSG>";
    return xml;
  }

}
