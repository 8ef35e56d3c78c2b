/*
 * A fixed-layout Swing window that collects a start directory and a class name, runs a JFind
 * search on its own thread and shows what that search reports. The directory field is seeded from
 * a user preference that the folder chooser updates, and beginSearch hands the two field values to
 * a new JFind and starts it. The search then calls back into setSearchResult, setStatusMessage and
 * stopProgressBar; the last of these clears searchStarted so another search can begin. A resize
 * listener shifts and stretches the absolutely placed components by the change since the last
 * accepted frame size.
 */
package net.ralrovo.tools;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class JFindGUI extends JFrame {

	private static final long serialVersionUID = 7712877565844243151L;
	private JPanel        frameContentPane = null;
	/**
	 * Per-user preference node; the key "lastFilePath" is read to seed the directory field and the
	 * chooser, and written after each directory choice.
	 */
	private Preferences   userPrefs = Preferences.userNodeForPackage(JFindGUI.class);
	private JButton       directory = null;
	private JTextField    searchString = null;
	private JTextField    selectedDirectory = null;
	private JButton       beginSearch = null;
	/**
	 * Set when a search thread starts and cleared only by stopProgressBar, so pressing Search or
	 * Enter while a search runs does nothing.
	 */
	private boolean       searchStarted = false;
	private JTextArea     searchResult = null;
	
	/**
	 * Frame size read right after setBounds in initialize, 451 by 228; restoreSize will not let
	 * the frame shrink below it.
	 */
	private int           initialWidth = 0;
	private int           initialHeight = 0;
	JScrollPane           scroll = null;
	/**
	 * Frame size at the last accepted resize; restoreSize moves components by the difference from
	 * these values, not from the initial size.
	 */
	private int           lastDefinedWidth = 0;
	private int           lastDefinedHeight = 0;
	private JLabel        statusMessage = null;
	private JProgressBar  jProgressBar = null;

	/**
	 * This is the default constructor
	 */
	public JFindGUI() {
		super();
		initialize();	
    }
    
	/**
	 * This method initialises frameContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJFrameContentPane() {
		// Built once; statusMessage is created only here, so setStatusMessage and
		// clearStatusMessage work only after initialize has installed this pane.
		if (frameContentPane == null) {
		   statusMessage = new JLabel();
		   statusMessage.setBounds(new java.awt.Rectangle(7, 173, 212, 19));
		   statusMessage.setText("");
		   frameContentPane = new JPanel();
		   frameContentPane.setName("JFrameContentPane");
		   // initialize sets initialWidth and initialHeight before calling this, so the minimum
		   // size here is the real starting size rather than zero.
		   frameContentPane.setMinimumSize(new java.awt.Dimension(initialWidth, initialHeight));
		   // With no layout manager every child keeps the bounds set in its getter, which is why
		   // restoreSize has to move and resize them by hand.
		   frameContentPane.setLayout(null);
		   frameContentPane.add(getSelectedDirectory(), null);
		   frameContentPane.add(getDirectory(), null);
		   frameContentPane.add(getSearchString(), null);
		   frameContentPane.add(getBeginSearch(), null);
		   frameContentPane.add(getSearchResult(), null);
		   frameContentPane.add(statusMessage, null);
		   frameContentPane.add(getJProgressBar(), null);
		   frameContentPane.addComponentListener(
		     new java.awt.event.ComponentAdapter() {
		      public void componentResized(java.awt.event.ComponentEvent e) {
		         return;
		      }
		   }
		   );
		}
		return frameContentPane;
	}
	
	/*
	 * This method resizes and moves the elements to follow the frame size,
	 * or restores the initial size if the frame gets smaller than that
	 */
	private void restoreSize() {
	   int changedWidth = (int) getSize().getWidth();
	   int changedHeight = (int) getSize().getHeight();
	   // A frame narrower or lower than the start size in either direction is set back to that
	   // size; the lastDefined values stay unchanged, so the next accepted size is measured from
	   // the last accepted one.
	   if((changedWidth < initialWidth) || (changedHeight < initialHeight)) {
	      setSize(initialWidth, initialHeight);
	   } else {
	      frameContentPane.setSize(new Dimension(changedWidth, changedHeight));
	      Rectangle rect = scroll.getBounds();
	      // Example: growing from 451x228 to 551x328 gives diffs of 100 and 100, so the 425x100
	      // result pane becomes 525x200, the status label moves from y 173 to 273 and both buttons
	      // move from x 346 to 446.
	      int heightDiff = (changedHeight - lastDefinedHeight);
	      int widthDiff  = (changedWidth  -lastDefinedWidth);
	      rect.height += heightDiff;
	      rect.width += widthDiff;
	      Dimension dimension = searchResult.getSize();
	      dimension.height += heightDiff;
	      dimension.width  += widthDiff;
	      searchResult.setSize(dimension);
	      scroll.setBounds(rect);
	      // Widen the text fields and the status label by the diff
	      dimension = selectedDirectory.getSize();
	      dimension.width += widthDiff;
	      selectedDirectory.setSize(dimension);
	      dimension = searchString.getSize();
	      dimension.width += widthDiff;
	      searchString.setSize(dimension);
	      dimension = statusMessage.getSize();
	      dimension.width += widthDiff;
	      statusMessage.setSize(dimension);
	      Point p = statusMessage.getLocation();
	      p.y += heightDiff;
	      statusMessage.setLocation(p);
	      p = directory.getLocation();
	      p.x += widthDiff;
	      directory.setLocation(p);
        p = beginSearch.getLocation();
        p.x += widthDiff;
	      beginSearch.setLocation(p);
	      p = jProgressBar.getLocation();
	      p.x += widthDiff;
	      p.y += heightDiff;
	      jProgressBar.setLocation(p);
	   
	      // Recording the accepted size keeps the next resize incremental; without it each event
	      // would add the whole growth again.
	      lastDefinedHeight = changedHeight;
	      lastDefinedWidth = changedWidth;
	   }
	   
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setName("JFrame1");
		// Closing disposes the window instead of calling System.exit.
		this.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
		this.setBounds(45, 25, 451, 228);
		initialWidth =  (int) getSize().getWidth();
		initialHeight = (int) getSize().getHeight();
		lastDefinedHeight = initialHeight;
		lastDefinedWidth = initialWidth;
		this.setContentPane(getJFrameContentPane());
		this.setTitle("JFind");
        // Every frame resize goes through restoreSize.
        this.addComponentListener(
           new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent e) {
            	restoreSize();
            }
         }
         );

	}

	/**
	 * This method initializes directory
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getDirectory() {
		if (directory == null) {
			directory = new JButton("Directory");
			directory.setBounds(new java.awt.Rectangle(346,5,86,26));
			directory.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(java.awt.event.ActionEvent e) {
					launchFileDialog();
				}
			});
		}
		return directory;
	}

	/**
	 * Opens a graphical dialog box and shows a file selection dialog.  
	 * If the user makes a selection, that file location is returned.
	 * @return java.lang.String
	 */
	public String launchFileDialog() {
		String selectedPath="";
		String lastPath = "";
		try {
         // The chooser opens in the last chosen folder; the default applies until a choice has
         // been stored.
         lastPath = userPrefs.get("lastFilePath", "c:\\");
         JFileChooser fc = new JFileChooser(lastPath);
         fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
         // On cancel or close the field is left as it was and its current text is returned.
         if (fc.showOpenDialog(frameContentPane) != JFileChooser.APPROVE_OPTION) {
            return selectedDirectory.getText();
         }
			
			File selFile = fc.getSelectedFile();
			try {
			   // The canonical form goes into the field while the absolute form is stored; if
			   // canonicalisation throws, selectedPath stays empty and the field is cleared at the
			   // end.
			   selectedPath = selFile.getCanonicalPath();
			   userPrefs.put("lastFilePath", selFile.getAbsolutePath());
			} catch (java.io.IOException e) {}
			if (selectedPath == null) {
				System.exit(1);
			}
      } catch (Exception e) {
      }
		selectedDirectory.setText(selectedPath);
		return selectedPath;
	}

	/**
	 * This method initializes searchString
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getSearchString() {
		if (searchString == null) {
			searchString = new JTextField("Search String", 30);
			searchString.setBounds(new java.awt.Rectangle(7, 39, 334, 20));
			searchString.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					beginSearch();
				}
			});
			// Clicking clears the field, so the "Search String" placeholder goes away on first
			// click; beginSearch also rejects that placeholder as a key.
			searchString.addMouseListener(
			      new java.awt.event.MouseAdapter() {
			         public void mouseClicked(java.awt.event.MouseEvent e) {
			            searchString.setText("");
		         }
		      }
		   ); 
		}
		return searchString;
	}

	/**
	 * This method initializes selectedDirectory
	 *
	 * @return javax.swing.JTextField
	 */
	private JTextField getSelectedDirectory() {
		if (selectedDirectory== null) {
         // Starts from the stored last directory.
         String text = userPrefs.get("lastFilePath", "c:\\");
			selectedDirectory = new JTextField(text, 30);
			selectedDirectory.setBounds(new java.awt.Rectangle(7, 8, 334, 20));
			selectedDirectory.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					launchFileDialog();
				}
			});
			selectedDirectory.addMouseListener(
			      new java.awt.event.MouseAdapter() {
			         public void mouseClicked(java.awt.event.MouseEvent e) {
			            // A click opens the chooser only when the field is empty; Enter always
			            // opens it.
			            if(selectedDirectory.getText().length() <= 0) launchFileDialog();
		         }
		      }
		   ); 
		}
		return selectedDirectory;
	}

	/**
	 * This method initializes beginSearch
	 *
	 * @return javax.swing.JButton
	 */
	private JButton getBeginSearch() {
		if (beginSearch == null) {
			beginSearch = new JButton(" Search   ");
			beginSearch.setBounds(new java.awt.Rectangle(346, 36, 87, 26));
			beginSearch.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					beginSearch();
				}
			});
		}
		return beginSearch;
	}

	/**
	 * This method starts the progress bar
	 *
	 */
	public void startProgressBar() {
	   jProgressBar.setIndeterminate(true);
	}

   public void stopProgressBar() {
      jProgressBar.setIndeterminate(false);
      searchStarted = false;
   }
   
	/**
	 * Set the progressbar indeterminable until search is completed.
	 * Execute the actual search
	 */
	public void beginSearch() {
	   String rootDir = selectedDirectory.getText();
	   String searchKey = searchString.getText();
	   // The guard comes after the fields are read, so a press during a running search changes
	   // nothing.
	   if(searchStarted) return;
	   // The finder and its thread are built before validation; when validation fails they are
	   // dropped without being started.
	   JFind finder = new JFind(searchKey,new File(rootDir));
	   
	   Thread find = new Thread(finder);
	   // Old results are cleared even when validation then fails and only the error dialog is
	   // shown.
	   clearSearchResult("");
	   if(rootDir.length() <= 0 || searchKey.length() <= 0 || searchKey.equals("Search String")) {
	      JOptionPane.showMessageDialog(null, "Directory Not Selected / SearchString empty", "JFind - Error", JOptionPane.INFORMATION_MESSAGE);
	   } else {
	      setStatusMessage("Searching.... ");
	      startProgressBar();
	      // Set before start, so the flag is already true by the time the worker thread could
	      // finish and clear it through stopProgressBar.
	      searchStarted = true;
	      find.start();
	   }
	}

	/**
	 * This method initializes searchResult
	 *
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getSearchResult() {
		// getJFrameContentPane calls this once; that first call keeps the scroll pane in the
		// scroll field, which restoreSize later resizes.
		if (searchResult == null) {
			searchResult = new JTextArea("Please Select the directory to be searched", 2, 30);
			searchResult.setLineWrap(true);
         searchResult.setWrapStyleWord(true);
			searchResult.setEditable(false);
         searchResult.setFont(new java.awt.Font("Courier New", java.awt.Font.BOLD, 12));
			scroll = new JScrollPane(searchResult);
			scroll.setBounds(new java.awt.Rectangle(7, 67, 425, 100));
		    return scroll;
		}
		return new JScrollPane();
	}
	public void setSearchResult(String result) {
		// The search thread calls this for each hit and each error; update with the component's
		// own graphics paints the new text at once instead of waiting for a queued repaint.
		searchResult.append(result);
		searchResult.update(searchResult.getGraphics());  
	}
   public void setStatusMessage(String result) {
      // JFind calls this with a running count such as "Matches Found = 3", replacing the previous
      // message.
      clearStatusMessage();
      statusMessage.setText(result);
      statusMessage.update(statusMessage.getGraphics());  
   }
   public void clearStatusMessage() {
      statusMessage.setText("");
      statusMessage.update(statusMessage.getGraphics());  
   }
   public void clearSearchResult(String result) {
      searchResult.setText("");
      searchResult.update(searchResult.getGraphics());
   }

	/**
	 * This method initializes jProgressBar
	 *
	 * @return javax.swing.JProgressBar
	 */
	private JProgressBar getJProgressBar() {
		if (jProgressBar == null) {
			jProgressBar = new JProgressBar();
			// Same row as the status label, at y 173; restoreSize moves it right and down with the
			// frame.
			jProgressBar.setBounds(new java.awt.Rectangle(225, 173, 206, 19));
		}
		return jProgressBar;
	}
}
