package net.ralrovo.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Searches a directory tree, and the archives in it, for class files whose path ends with a
 * pattern. The command line runs it on the main thread; the GUI runs it as a Runnable.
 */
public class JFind implements Runnable {
   /**
    * This frame is built when the class loads, even in command-line mode. It is only made visible
    * when no arguments are given.
    */
   public static JFindGUI             jGui = new JFindGUI();
   private static final String   VERSION = "v1.0.1";
   private  boolean              lastWasDot = false;
   private  short                dotLen = 0;
   private final short           MAXDOTLEN = 60;
   private String                pattern = "";
   private File                  rootDirectory = null;
   private int                   matchCount = 0;
   private boolean               stopped = false;
   private static final char     SLASH   = '/';
   private static final char     BSLASH  = '\\';
   private static final char     SYSFILESEP = System.getProperty("file.separator").toCharArray()[0];
   private char                  notSysFileSep;

   private boolean               commandLine = false;  

   /**
    * Start a new name to be found.
    * 
    * @param pattern
    * @param rootDir
    */
   public JFind(String pattern, File rootDir) {
      // Use the opposite file sepatator char as pattern separator
      notSysFileSep = SLASH;
      // Pattern input may use either slash. The one that is not the system separator is mapped
      // onto it by ensureSysFileSep.
      if(SYSFILESEP == SLASH) notSysFileSep = BSLASH;
      
      // Accept class names with no extension, 
      // Replace all type of separators with system separator, force pattern to lower case
      String lowerName = ensureClass(pattern).toLowerCase();
      // ensureClass guarantees the ".class" suffix, so removing 6 characters strips exactly that.
      // Dots can then be treated as package separators without touching the extension.
      String baseName = lowerName.substring(0, lowerName.length()-6);
      // Example on a '/' system: "java.lang.String" becomes "java.lang.string.class", then
      // "java.lang.string", then "java/lang/string", then "java/lang/string.class".
      this.pattern = ensureClass(ensureSysFileSep(baseName.replace('.',SYSFILESEP)));
      rootDirectory = rootDir;
   }
   
   /**
    * @param args javaClass to search [where to start the search]
    */
   public static void main(String[] args) {
      if (args.length >= 1) {
         String name = "";
         File rootDir = new File(".");
         // With a single argument, args[1] throws and the current directory stays the root.
         try {
            rootDir = new File(args[1]);
         } catch(Exception e) {
            // no start directory given, keep the current one
         }
         try {
            name = args[0].toLowerCase();
            if(name.equals("-h") || name.equals("-help") || name.equals("--help")) {
               help();
               return;
            }
            // A missing directory jumps to the catch block, so the usage text is printed.
            if(!rootDir.isDirectory()) {
               jGui.setSearchResult("Missing directory '"+rootDir+"'");
               throw new Exception("Not a directory");
            }
         } catch (Exception e) {
            help();
            return;
         }
         
         JFind finder = new JFind(name,rootDir);
         finder.commandLine = true;
         // This runs synchronously, not through run(), so neither the stop flag nor the progress
         // bar is involved.
         finder.recursiveFind(finder.rootDirectory);
      } else {
         jGui.setVisible(true);
      }
   }
   
   private static void help() {
      System.out.println("JFind - Find Java classes - "+VERSION);
      System.out.println("Usage: \n     java -jar JFind.jar <classname> [<fromDir>]\n           classname is case-insensitive in the form [package]<name>[.class]\n           where the package separator character can be any of .\\/");
   }
   
   /**
    * Search recursively for a .class file.
    * 
    * @param directory
    */
   public void recursiveFind(File directory) {
      File[] contents = directory.listFiles();
      // unreadable directory
      if (contents == null) return;
      // stopped is checked before each element, so stop() takes effect at the next element at any
      // depth.
      for (int i = 0; i < contents.length && !stopped; i++) {
         File element = contents[i];
         if(element.isDirectory()) {
            dot();
            recursiveFind(element);
         } else if(isArchive(element.getName().toLowerCase())) {
            try {
               // found a JAR / WAR / ZIP archive, process it
               ZipFile zf = new ZipFile(element);
               inspectZipFile(zf, element.getPath());
               zf.close();
            } catch(Exception e) {
               print(e.toString());
            }
         } else {
            // Matching is a suffix test on the absolute path, so package directories in the
            // pattern must match the parent folders.
            if(checkFile(element.getAbsolutePath())) {
               print(element.getAbsolutePath());
               // Pre-increment, so the count shown includes this match.
               if(!commandLine) jGui.setStatusMessage("Matches Found = "+ ++matchCount);
            }
         }
      }
   }
   
   /**
    * Inspect the entries of the given zip file; archives found inside it
    * are checked through recursiveCheckArchive.
    * 
    * @param someZipFile
    * @param path
    * @throws Exception
    */
   private void inspectZipFile(ZipFile someZipFile, String path) throws Exception {
      Enumeration entries = someZipFile.entries();
      while (entries.hasMoreElements()) {
         ZipEntry oneEntry = (ZipEntry) entries.nextElement();
         // An archive entry reaches isArchive here and again below, so its marker is printed
         // twice.
         if (!oneEntry.isDirectory() && !isArchive(oneEntry.getName()) && checkFile(oneEntry.getName())) {
            print("ClassName = " + oneEntry.getName() + "\n" +
                                  "JarName = " + path + "\n" +
                                  "----------------" + "\n");
            if(!commandLine) jGui.setStatusMessage("Matches Found = "+ ++matchCount);
         } else {
            if (isArchive(oneEntry.getName())) {
               // found a JAR / WAR / ZIP archive inside the zip, process it
               ZipInputStream zin = new ZipInputStream(someZipFile.getInputStream(oneEntry));
               String nestedPath = path + SYSFILESEP + ensureSysFileSep(oneEntry.getName());
               try {
                  recursiveCheckArchive(zin, nestedPath);
               } catch (Exception e) {
                  e.printStackTrace();
                  // A failure in one nested archive ends the scan of the remaining entries of this
                  // zip.
                  break;
               }
               zin.close();
            }
         }
      }
   }

   /**
    * Inspect the zipEntries of the given ZipInputStream. 
    * The zipInputStream can contain some directories and archived jars containing files.
    * 
    * @param zin
    * @param path
    * @throws Exception
    */
   private void recursiveCheckArchive(ZipInputStream zin, String path) throws Exception {
      while (true) {
         ZipEntry subEntry;
         try {
            // getNextEntry positions the stream at the next entry; null means the archive is
            // exhausted.
            subEntry = zin.getNextEntry();
            if(subEntry==null) break;
         } catch (IOException e) {
            // the next entry can't be read, stop inspecting this archive
            print(e.toString());
            break;
         }
         String subPath = path + SYSFILESEP + ensureSysFileSep(subEntry.getName());
         if (!subEntry.isDirectory() && !isArchive(subEntry.getName()) && checkFile(subEntry.getName())) {
            print(subEntry.getName() +" in "+path);
            if(!commandLine) jGui.setStatusMessage("Matches Found = "+ ++matchCount);
         } else {
            try {
               ByteArrayOutputStream bout = new ByteArrayOutputStream();
               byte[] someBytes = new byte[1024];
               // ZipInputStream.available() returns 1 until the end of the current entry is
               // reached. This loop copies the whole entry into memory.
               while (zin.available() == 1) {
                  int read = zin.read(someBytes);
                  if (read > 0) {
                     bout.write(someBytes, 0, read);
                  }
               }
               // Every unmatched entry is re-read as a zip. Data that is not a zip yields no
               // entry, which ends this level of recursion.
               ZipInputStream subZin = new ZipInputStream(new ByteArrayInputStream(bout.toByteArray()));
               recursiveCheckArchive(subZin, subPath);
            } catch (Exception e) {
               print("Can't check " + subPath);
                  print(e.toString());
            }
         }
      }
   }
   
   /**
    * Replace every non-system separator with the system file separator
    * 
    * @param path
    * @return the path with the system separator
    */
   private String ensureSysFileSep(String path) {
      return path.replace(notSysFileSep, SYSFILESEP);
   }
   
   /**
    * Check if the given name, compared in lower case, ends with the pattern to be found.
    * 
    * @param nameToCheck
    * @return true if the entry to be checked is the class to search
    */
   private boolean checkFile(String nameToCheck) {
      try {
         // Entry names use '/', which is mapped to the system separator. Both sides are lower
         // case, so matching is case-insensitive.
         if (!ensureSysFileSep(nameToCheck).toLowerCase().endsWith(pattern)) {
            return false;
         }
      } catch(Exception e) {
         // Any failure while testing a name counts as no match.
         return false;
      }
      return true;
   }
   
   /**
    * Check if the given file is a jar, zip, ear or war archive, printing its marker
    * 
    * @param lowfname
    * @return true if the name is an archive
    */
   private boolean isArchive(String lowfname) {
      // The suffix test is case-sensitive. recursiveFind passes lower-cased names, but archive
      // entry names are passed as they are.
      if(lowfname.endsWith(".jar")) {
         dot('j');
         return true;
      }
      if(lowfname.endsWith(".zip")) {
         dot('z');
         return true;
      }
      if(lowfname.endsWith(".ear")) {
         dot('e');
         return true;
      }
      if(lowfname.endsWith(".war")) {
         dot('w');
         return true;
      }
        return false;
    }
   
   private void print(String s) {
      // Ends the current line of dots so the message starts on its own line.
      if(lastWasDot) {
         if(commandLine) System.out.println();
         lastWasDot = false;
         dotLen = 0;
      }
      if(commandLine) System.out.println(s);
      else jGui.setSearchResult(s + "\n");
   }
   
   /**
    * don't print every directory entry, just a nice big dot.
    */
   private void dot() {
      dot('.');
   }
   private void dot(char c) {
      if(!lastWasDot) {
         if(commandLine) System.out.println();
         lastWasDot = true;
      }
      if(commandLine) System.out.print(c);
      dotLen++;
      // Wraps the dot line after 60 markers.
      if(dotLen>=MAXDOTLEN) {
         if(commandLine) System.out.println();
         dotLen = 0;
      }
   }

   /**
    * Accept pattern without the extension so add .class if it's not present
    * 
    * @param value
    * @return the value ending with .class
    */
   private String ensureClass(String value) {
      // The test is case-sensitive, which is why the constructor calls it before lower-casing.
      if (!value.endsWith(".class")) {
         return value + ".class";
      } else {
            return value;
        }
    }
   
   @Override
   public void run() {
      // Resetting here lets the same finder be started again.
      stopped = false;
      matchCount = 0;
      try {
         recursiveFind(rootDirectory);
      } catch(Exception e) {
         System.out.println("Stopping");
         e.printStackTrace();
      }
      // This also clears searchStarted in the frame, which allows the next search to start.
      jGui.stopProgressBar();
   }
   
   public void stop() {
      stopped = true;
   }
}
