/*
 * Parses a spadMSG XML string into a DOM once, in the constructor, and keeps the text of its
 * login, password and action elements; the getters only return these three strings. An element
 * that is missing gives null, so an action built without login or password reads back with null
 * for both.
 */
package XMLTools;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

// Reads a spadMSG message as SpadUtils.createXAction writes it
public class ParserSpadMSG {
  private String login;
  private String password;
  private String action;

  public ParserSpadMSG(String xml) throws SAXException, ParserConfigurationException, IOException {
    // a spadMSG message has no DOCTYPE: refusing one keeps external entities out
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    // Malformed XML, such as an unclosed element, makes parse throw SAXException.
    Document doc = factory.newDocumentBuilder()
                   .parse(new InputSource(new StringReader(xml)));
    login = getText(doc, "login");
    password = getText(doc, "password");
    action = getText(doc, "action");
  }

  /**
   * getElementsByTagName searches the whole tree in document order, so the first matching element
   * wins wherever it is nested, and getTextContent joins all text beneath it, CDATA included.
   */
  private static String getText(Document doc, String tag) {
    NodeList nodes = doc.getElementsByTagName(tag);
    if (nodes.getLength()==0) return null;
    return nodes.item(0).getTextContent();
  }

  public String getLogin() {
    return login;
  }

  public String getPassword() {
    return password;
  }

  public String getAction() {
    return action;
  }

}
