/*
 * Exercises the JFind class finder against a temporary tree built once for the class: loose class
 * files under com/acme, a jar holding JFind.class, and a war whose only entry is that jar.
 * Command-line tests run main with System.out captured and check the printed paths. Window tests
 * start the GUI by calling main with no arguments and reach its widgets by recursive component
 * lookup in layout order. They fill in the folder and key, click the search button, then poll the
 * progress bar until the search ends; jGui is read right after main runs.
 */
package net.ralrovo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JFindTest {
   /**
    * A class rule creates the folder before buildTree runs and deletes it after the last test, so
    * every test shares one tree.
    */
   @ClassRule
   public static TemporaryFolder tmp = new TemporaryFolder();
   private static File dir;
   private static final String JFIND_CLASS = "net/ralrovo/tools/JFind.class";

   /**
    * com/acme/{Widget,Gadget,SuperWidgetX}.class, a jar holding JFind.class and a war holding that jar
    */
   @BeforeClass
   public static void buildTree() throws Exception {
      dir = tmp.getRoot();
      File acme = new File(dir, "com/acme");
      acme.mkdirs();
      for (String name : new String[] {"Widget", "Gadget", "SuperWidgetX"}) {
         new File(acme, name + ".class").createNewFile();
      }
      // The jar is built in memory first so its bytes can become the war's inner.jar entry;
      // inner.jar on disk gets the same single entry. Each entry holds one zero byte, so the tests
      // depend only on entry names.
      ByteArrayOutputStream jar = new ByteArrayOutputStream();
      zip(jar, JFIND_CLASS, new byte[1]);
      zip(new FileOutputStream(new File(dir, "inner.jar")), JFIND_CLASS, new byte[1]);
      zip(new FileOutputStream(new File(dir, "outer.war")), "inner.jar", jar.toByteArray());
   }

   private static void zip(OutputStream out, String name, byte[] content) throws Exception {
      ZipOutputStream zout = new ZipOutputStream(out);
      zout.putNextEntry(new ZipEntry(name));
      zout.write(content);
      // Closing writes the archive's central directory and closes out; closing a
      // ByteArrayOutputStream has no effect, so toByteArray still works afterwards.
      zout.close();
   }

   private static String commandLine(String... args) {
      PrintStream old = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Autoflush and the restore in finally keep later tests printing to the real console even if
      // main throws.
      System.setOut(new PrintStream(out, true));
      try {
         JFind.main(args);
      } finally {
         System.setOut(old);
      }
      return out.toString();
   }

   @Test
   public void commandLinePrintsFolderArchiveAndNestedMatches() {
      String out = commandLine("widget", dir.getPath());
      assertTrue(out, out.contains(new File(dir, "com/acme/Widget.class").getAbsolutePath()));
      // Matching is not a plain substring test: SuperWidgetX contains widget, yet it must not
      // appear.
      assertFalse(out, out.contains("SuperWidgetX"));

      out = commandLine("net.ralrovo.tools.JFind", dir.getPath());
      // A direct archive hit prints the entry name and the jar path on two lines, while the war's
      // nested hit prints the entry, then in, then the war path, a separator and the inner entry
      // name.
      assertTrue(out, out.contains("ClassName = " + JFIND_CLASS + "\nJarName = " + new File(dir, "inner.jar")));
      assertTrue(out, out.contains(JFIND_CLASS + " in " + new File(dir, "outer.war") + File.separator + "inner.jar"));
      // A backslash-separated key must give output identical to the dotted form.
      assertEquals(out, commandLine("net\\ralrovo\\tools\\JFind", dir.getPath()));
   }

   @Test
   public void helpAndBadDirectoryPrintUsage() {
      assertTrue(commandLine("-h").contains("Usage:"));
      String out = commandLine("widget", new File(dir, "missing").getPath());
      assertTrue(out, out.contains("Usage:"));
      assertFalse(out, out.contains("Widget.class"));
   }

   /**
    * Depth-first in component order, with a container listed before its children, so an index such
    * as get(1) depends on the window's layout.
    */
   private static <T> List<T> find(Container container, Class<T> type) {
      List<T> found = new ArrayList<T>();
      for (Component c : container.getComponents()) {
         if (type.isInstance(c)) found.add(type.cast(c));
         if (c instanceof Container) found.addAll(find((Container) c, type));
      }
      return found;
   }

   private static Container window() {
      JFind.main(new String[0]);
      return JFind.jGui.getContentPane();
   }

   private static String search(Container pane, String key) throws Exception {
      List<JTextField> fields = find(pane, JTextField.class);
      fields.get(0).setText(dir.getPath());
      fields.get(1).setText(key);
      // Index 1 is taken as the search button. invokeAndWait returns once doClick finishes on the
      // event thread, but the search itself may still be running.
      final JButton search = find(pane, JButton.class).get(1);
      SwingUtilities.invokeAndWait(new Runnable() {
         public void run() {
            search.doClick();
         }
      });
      JProgressBar bar = find(pane, JProgressBar.class).get(0);
      // Polls up to 100 times at 100 ms, about ten seconds, while the bar stays indeterminate; the
      // assertion then fails instead of returning partial results.
      for (int i = 0; i < 100 && bar.isIndeterminate(); i++) Thread.sleep(100);
      assertFalse("search still running", bar.isIndeterminate());
      return find(pane, JTextArea.class).get(0).getText();
   }

   @Test
   public void windowSearchShowsOneMatchALineAndTheCount() throws Exception {
      Container pane = window();
      JLabel status = find(pane, JLabel.class).get(0);
      // dget finds only Gadget and Widget, one absolute path per line, and the label shows their
      // count.
      String result = search(pane, "dget");
      List<String> lines = Arrays.asList(result.split("\n"));
      assertEquals(result, 2, lines.size());
      assertTrue(result, lines.contains(new File(dir, "com/acme/Gadget.class").getAbsolutePath()));
      assertTrue(result, lines.contains(new File(dir, "com/acme/Widget.class").getAbsolutePath()));
      assertEquals("Matches Found = 2", status.getText());

      result = search(pane, "jfind");
      assertTrue(result, result.contains(JFIND_CLASS + " in "));
      // The count reflects only the new search and is not added to the earlier 2.
      assertEquals("Matches Found = 2", status.getText());
   }

   @Test
   public void cancelledDirectoryChooserKeepsTheFolder() throws Exception {
      JTextField folder = find(window(), JTextField.class).get(0);
      folder.setText(dir.getPath());
      // launchFileDialog runs on its own thread so the test thread can find the chooser and cancel
      // it before that call returns.
      Thread chooser = new Thread() {
         public void run() {
            JFind.jGui.launchFileDialog();
         }
      };
      chooser.start();
      List<JFileChooser> open = new ArrayList<JFileChooser>();
      for (int i = 0; i < 100 && open.isEmpty(); i++) {
         Thread.sleep(100);
         for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing()) open.addAll(find(w, JFileChooser.class));
         }
      }
      open.get(0).cancelSelection();
      // Waits at most ten seconds for launchFileDialog to return after the cancel.
      chooser.join(10000);
      assertEquals(dir.getPath(), folder.getText());
   }

   @Test
   public void stopEndsTheWalk() {
      window();
      JFind.jGui.clearSearchResult("");
      JFind finder = new JFind("widget", dir);
      // Stopping before the walk starts must keep recursiveFind from writing any Widget.class hit
      // into the cleared result area.
      finder.stop();
      finder.recursiveFind(dir);
      assertFalse(find(JFind.jGui.getContentPane(), JTextArea.class).get(0).getText().contains("Widget.class"));
   }
}
