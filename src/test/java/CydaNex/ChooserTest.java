/*
 * Tests the Swing chooser helpers of SpadUtils while the test thread is blocked in the modal
 * dialog. For each chooser, a helper thread started by answer finds the dialog, records where it
 * opened, then approves or cancels it on the event thread. The volatile fields carry what that
 * thread saw back to the test. answer must be called before each call that opens a chooser, and
 * each chooser test has a 30 s timeout so a dialog that is never found fails the test instead of
 * hanging it.
 */
package CydaNex;

import static org.junit.Assert.*;

import SpadObjects.FilterXML;

import java.awt.Component;
import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs on a real display (xvfb-run)
public class ChooserTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * volatile because the helper thread writes these fields and the test thread reads them after
   * the blocking SpadUtils call returns.
   */
  private volatile JFileChooser shown;
  private volatile File openedAt, selectedAtOpening;

  // Waits for the showing chooser, then approves the given file, or cancels when it is null
  private void answer(File file) {
    // Reset so the loop waits for the next dialog rather than stopping at once on the chooser
    // found by an earlier answer.
    shown = null;
    new Thread(() -> {
      try {
        while (shown == null) {
          Thread.sleep(100);
          for (Window w : Window.getWindows()) {
            if (!w.isShowing() || !(w instanceof JDialog)) continue;
            // A dialog built by JFileChooser holds the chooser as the first component of its
            // content pane; any other showing dialog fails the instanceof test and is skipped.
            Component c = ((JDialog) w).getContentPane().getComponent(0);
            if (c instanceof JFileChooser) {
              JFileChooser chooser = (JFileChooser) c;
              // Read before answering, so the state captured is the one the chooser opened with.
              openedAt = chooser.getCurrentDirectory();
              selectedAtOpening = chooser.getSelectedFile();
              // Swing components are to be touched on the event dispatch thread; approving or
              // cancelling closes the dialog and lets the SpadUtils call return.
              SwingUtilities.invokeLater(() -> {
                if (file == null) chooser.cancelSelection();
                else {
                  chooser.setSelectedFile(file);
                  chooser.approveSelection();
                }
              });
              shown = chooser;
            }
          }
        }
      }
      catch (InterruptedException e) {
      }
    }).start();
  }

  @Test(timeout = 30000)
  public void pathChooserReturnsTheChosenDirectory() throws Exception {
    File dir = tmp.newFolder("profile");
    answer(dir);
    // The chosen directory's path comes back, and the chooser opened at the path passed in.
    assertEquals(dir.getPath(), SpadUtils.buttonPath_actionPerformed(tmp.getRoot().getPath(), null));
    assertEquals(tmp.getRoot().getCanonicalFile(), openedAt.getCanonicalFile());
    assertEquals(JFileChooser.DIRECTORIES_ONLY, shown.getFileSelectionMode());
    assertEquals("selectionner le répertoire", shown.getApproveButtonText());
    assertTrue(shown.getFileFilter() instanceof FilterXML);
  }

  @Test(timeout = 30000)
  public void fileChooserReturnsTheChosenFileOrNull() throws Exception {
    File xml = tmp.newFile("spad.xml");
    File old = tmp.newFile("old.xml");
    answer(xml);
    assertEquals(xml.getPath(), SpadUtils.buttonFile_actionPerformed(old.getPath(), null, true));
    assertEquals(old, selectedAtOpening);
    assertEquals("selectionner", shown.getApproveButtonText());
    assertTrue(shown.getFileFilter() instanceof FilterXML);

    answer(null);
    // Cancelling makes the file helper return null.
    assertNull(SpadUtils.buttonFile_actionPerformed(xml.getPath(), null, false));
    assertFalse(shown.getFileFilter() instanceof FilterXML);
  }

  @Test(timeout = 30000)
  public void withoutAPathTheChoosersOpenAtTheServerDirectory() throws Exception {
    // serverDirectory is static and shared by all tests, so it is restored in finally.
    String saved = SpadUtils.serverDirectory;
    try {
      File server = tmp.newFolder("server");
      SpadUtils.setServerDirectory(server.getPath());
      answer(null);
      // With a null path, the chooser opens at the server directory set just before.
      assertNull(SpadUtils.buttonPath_actionPerformed(null, null));
      assertEquals(server.getCanonicalFile(), openedAt.getCanonicalFile());
      answer(null);
      assertNull(SpadUtils.buttonFile_actionPerformed(null, null, true));
    }
    finally {
      SpadUtils.serverDirectory = saved;
    }
  }

  @Test
  public void filterXMLTakesDirectoriesAndXmlFiles() {
    FilterXML filter = new FilterXML();
    assertTrue(filter.accept(tmp.getRoot()));
    // The extension check is case-insensitive, and the files need not exist, because isDirectory
    // is just false for them.
    assertTrue(filter.accept(new File("a.XML")));
    assertFalse(filter.accept(new File("a.txt")));
  }

}
