/*
 * Builds Library objects from XML descriptions and keeps every one it loads in a shared static
 * list. The URL overload parses the document with external entities and DTD loading turned off
 * where the parser allows it. It reads the name, description, icon and quick values, creates and
 * registers the library, and then loads each namespaced child "class" or "node" element through
 * NodeClassManager or NodeManager. A child that fails is logged and skipped. The Element overload
 * resolves a src attribute through the class loader and delegates to the URL overload. Both set
 * the static logger first, which the parser's error handler writes to.
 */
package torteza.core;

import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import torteza.core.exceptions.LibraryException;

public class LibraryManager { public static final String NAMESPACE_URI = "http://www.torteza.com/NAMESPACE/library/";

  public static Library loadLibrary(ClassLoader classLoader, URL libraryUrl) throws LibraryException {
    // Both arguments are required: the class loader also resolves the icon and the child
    // templates.
    if (classLoader == null || libraryUrl == null) throw new IllegalArgumentException();

    // Set on each call, before parsing, because MyDocumentBuilderErrorHandler logs through this
    // static field.
    logger = Logger.getLogger("torteza.core.library");
    logger.setLevel(Level.ALL);

    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

    factory.setValidating(false);
    factory.setNamespaceAware(true);
    // keep external entities and DTDs out of the parsed document
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException ex) {
      // the parser keeps its defaults
    }

    Element element = null;

    try {
      DocumentBuilder builder = factory.newDocumentBuilder();

      builder.setErrorHandler(new MyDocumentBuilderErrorHandler());

      Document document = builder.parse(libraryUrl.toString());

      element = document.getDocumentElement();
    } catch (Exception ex) {
      // Any failure while building or parsing becomes a LibraryException carrying the URL and the
      // cause's message.
      throw new LibraryException("Cannot parse " + libraryUrl + ": " + ex.getMessage() + ".");
    }

    String name;
    try {
      // A missing element makes item(0) null, and the resulting NullPointerException leaves the
      // value null.
      name = element.getElementsByTagName("name").item(0).getTextContent();
    } catch (NullPointerException ex) {
      name = null;
    }
    String description;
    try {
      description = element.getElementsByTagName("description").item(0).getTextContent();
    } catch (NullPointerException ex) {
      description = null;
    }

    URL iconUrl = null; try {
      // A missing icon element or src attribute leaves iconUrl null, as does a src the class
      // loader cannot find.
      String iconSrc = element.getElementsByTagName("icon").item(0).getAttributes().getNamedItem("src").getNodeValue();
      iconUrl = classLoader.getResource(iconSrc);
    }
    catch (NullPointerException ex) {}

    boolean quick = false; try {
      // parseBoolean is true only for "true" in any case, so "yes" or "1" gives false.
      quick = Boolean.parseBoolean(element.getElementsByTagName("quick").item(0).getTextContent());
    } catch (Exception ex) {
      quick = false;
    }

    Library library = new Library(name, description, iconUrl, quick);
    // The library is registered before its templates load, so it stays listed even if every child
    // fails.
    addLibrary(library);

    NodeList nodeList = element.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      org.w3c.dom.Node node = nodeList.item(i);

      // Only direct children are examined; text, comments and elements outside NAMESPACE_URI are
      // skipped.
      if (node.getNamespaceURI() == null || !node.getNamespaceURI().equals(NAMESPACE_URI) || node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE)
        continue;  if (node.getLocalName().equals("class")) {

        try {
          NodeClass nodeTemplate = NodeClassManager.loadNodeClass(classLoader, (Element)node);

          library.addNodeTemplate(nodeTemplate);
        } catch (Exception ex) {
          logger.warning("Cannot load node class (" + ex.getMessage() + ").");
          // Skips the "node" test below for a child that already matched "class".
          continue;
        }
      }
      if (node.getLocalName().equals("node")) {

        try {
          Node nodeTemplate = NodeManager.loadNode(classLoader, (Element)node);
          library.addNodeTemplate(nodeTemplate);
        } catch (Exception ex) {
          // A failed node is logged only; the loop continues with the next child.
          logger.warning("Cannot load Node (" + ex.getMessage() + ").");
        }
      }
    }

    return library;
  }

  static Library loadLibrary(ClassLoader classLoader, Element element) throws LibraryException {
    if (classLoader == null || element == null) throw new IllegalArgumentException();

    logger = Logger.getLogger("torteza.core.library");
    logger.setLevel(Level.ALL);

    String librarySrc = element.getAttribute("src");
    // A missing src attribute comes back empty from getAttribute and is rejected here.
    if (librarySrc.isEmpty()) throw new LibraryException("No location for library found.");

    URL libraryUrl = classLoader.getResource(librarySrc);
    // The src is looked up as a class loader resource, so it names a path on that loader's
    // classpath.
    if (libraryUrl == null) throw new LibraryException("Cannot locate " + librarySrc + ".");

    return loadLibrary(classLoader, libraryUrl);
  }

  public static void addLibrary(Library library) {
    libraries.add(library);
  }

  public static int getLibraryCount() {
    return libraries.size();
  }

  public static Enumeration<Library> enumerateLibraries() {
    return libraries.elements();
  }

  /**
   * Shared by all callers for the life of the class; libraries are only ever added, never removed.
   */
  private static Vector<Library> libraries = new Vector<Library>(); private static class MyDocumentBuilderErrorHandler implements ErrorHandler {

    /**
     * All three callbacks only log and throw nothing, so warnings and recoverable errors do not
     * stop the parse.
     */
    public void warning(SAXParseException exception) throws SAXException {
      LibraryManager.logger.warning("Parser warning: " + exception.getMessage());
    }

    public void error(SAXParseException exception) throws SAXException {
      LibraryManager.logger.warning("Parser error: " + exception.getMessage());
    }

    public void fatalError(SAXParseException exception) throws SAXException {
      LibraryManager.logger.warning("Parser fatal error: " + exception.getMessage());
    } }

  /**
   * Null until the first loadLibrary call assigns it.
   */
  private static Logger logger = null;
}
