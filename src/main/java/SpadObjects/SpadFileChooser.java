package SpadObjects;

import javax.swing.JFileChooser;

// File chooser of the SPAD tools, opened at the given path
public class SpadFileChooser extends JFileChooser {

  /**
   * The path is the directory the chooser opens at.
   */
  public SpadFileChooser(String path) {
    super(path);
  }

}
