package SpadObjects;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// Shows the directories and the XML files only
public class FilterXML extends FileFilter {

  /**
   * Directories pass so the user can still browse folders; the extension is matched in any case.
   */
  public boolean accept(File f) {
    return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
  }

  public String getDescription() {
    return "fichiers XML (*.xml)";
  }

}
