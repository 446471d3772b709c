/*
 * Records text lines handed to record while recording is on, saves them under the scripts folder
 * with a filename asked from the GUI, and plays a chosen script back by feeding its lines into
 * be.myQ on a background thread. Playback needs two calls in order: selectScript lists the script
 * files to the GUI and fills fileNames, then load(index) reads the chosen file into hmrlist and
 * starts playback. Separately, a recovery file named by pldFileName is appended to one line at a
 * time by recordAndSave and replayed by executePldRecovery, which ends with a CMD_PLD_END command
 * and sets the recovery and transaction flags.
 */
package jwebsocket;

import argo.jdom.JsonObjectNodeBuilder;

import zenvifen.BaseElvis;
import zenvifen.MainElvis;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;

public class ScriptRecorder {
	BaseElvis be;
	Iterator<String> iter;
	/**
	 * Lines captured between startRecording and stopRecording, in arrival order; save writes them
	 * out.
	 */
	LinkedList<String> list = new LinkedList();
	/**
	 * Loaded script lines keyed by line number starting at 1, filled by load and read by the
	 * playback thread.
	 */
	private HashMap<Integer, String> hmrlist = new HashMap();
	/**
	 * Set by load when the chosen filename contains "forever"; makes the playback thread repeat
	 * the whole script.
	 */
	private boolean loopForever = false;
	boolean recording = false;
	/**
	 * Read and written through pldRecording and pldRecordingSet; executePldRecovery sets it true
	 * after replaying the recovery file.
	 */
	private boolean pldRecovery = false;
	private String pldFileName = null;
	/**
	 * Pause in milliseconds after each line replayed by executePldRecovery.
	 */
	private int pldDelay;
	
	private boolean pldTransaction = false;
	/**
	 * Set true when the recovery replay thread starts; cleared only through setPldPlayBackRunning.
	 */
	private boolean pldPlayBackRunning = false; 

	public boolean isPldPlayBackRunning() {
		return pldPlayBackRunning;
	}

	public void setPldPlayBackRunning(boolean pldPlayBackRunning) {
		this.pldPlayBackRunning = pldPlayBackRunning;
	}

	public ScriptRecorder(BaseElvis mainElvis) {
		be = mainElvis;
	}

	public void setPldDelay(int pldDelay) {
		this.pldDelay = pldDelay;
	}

	public int getPldDelay() {
		return pldDelay;
	}

	public String getPldFileName() {
		return pldFileName;
	}

	public void setPldFileName(String pldFileName) {
		this.pldFileName = pldFileName;
	}

	public void pldRecordingSet(boolean pldRecovery) {
		this.pldRecovery = pldRecovery;
	}

	public boolean pldRecording() {
		return pldRecovery;
	}
	
	public boolean isPldTransaction() {
		return pldTransaction;
	}

	public void setPldTransaction(boolean pldTransaction) {
		this.pldTransaction = pldTransaction;
	}

	public void startRecording() {
		MainElvis.logger.info("******** SCRIPT - StartRecording ********");
		// Clearing first means each recording starts empty, so a save writes only lines from this
		// session.
		list.clear();
		recording = true;
	}

	public void stopRecording() {
		MainElvis.logger.info("******** SCRIPT - StopRecording ********");
		recording = false;

		// drop the last recorded line
		try {
			// On an empty list removeLast throws NoSuchElementException, which is ignored so
			// stopping with nothing recorded still reaches save.
			list.removeLast();
		} catch (NoSuchElementException e) {
		}

		// save blocks until the GUI returns a filename, so stopRecording does not return until the
		// user answers.
		save();
	}

	public void startPlayback() {
		selectScript();
	}
	
	private void playback() {
		recording=false;
		MainElvis.logger.info("******** SCRIPT - StartPlayback ********");
		Thread t = new Thread() {
			@Override
			public void run() {
				this.setName(this.getClass().getSimpleName());
				boolean more = true;
				// Keys run 1..n and an Integer hashes to its own value; HashMap capacity always
				// exceeds n, so each key lands in its own bucket and the lines come out in
				// ascending key order, which is file order.
				Set<Integer> kset=hmrlist.keySet();

				do {
					more = true;
					try {
						for (Iterator<Integer> it = kset.iterator(); it.hasNext();) {
							Integer k = it.next();
							String line = hmrlist.get(k);

							MainElvis.logger.info("ind " + k + "]" + " SCRIPT: " + line);
							if(line!=null)
								be.myQ.offer(line);

							// Every line is followed by a fixed 900 ms pause, so a 10-line script
							// takes about 9 s plus the 5 s tail below before it ends or repeats.
							try {
								// wait a bit
								this.sleep(900);
							} catch (InterruptedException e) {
							}
						}
						more = false;
					} catch (NoSuchElementException e) {
						more = false;
					}

					// This 5 s pause runs after each pass, so in forever mode it is also the gap
					// before the script starts again.
					try {
						// wait a bit
						this.sleep(5000);
					} catch (InterruptedException e) {
					}

					if(loopForever)
						MainElvis.logger.info("******** SCRIPT - Loop forever ********");
				} while (loopForever);
				MainElvis.logger.info("******** SCRIPT - Playback completed ********");
			}
		};
		t.start();
	}

	public boolean isRecording() {
		return recording;
	}

	public void record(String s) {
		list.add(s);
		MainElvis.logger.info("******** SCRIPT - adding line " + s);
	}

	/**
	 * Filled by selectScript; the index given to load refers into this array, so load must follow
	 * a selectScript call, and a new listing can change which file an index picks.
	 */
	String[] fileNames;
	public void selectScript() {
		File scripts = new File("scripts");
		File[] scriptsDir = scripts.listFiles();

		ArrayList<String> files = new ArrayList<String>();
		
		// listFiles returns null when scripts does not exist or is not a directory; the loop then
		// runs over no files and the GUI gets only the title row.
		for (File f : scriptsDir != null ? scriptsDir : new File[0]) {
			// Subdirectories are left out; only plain files become choices.
			if (f.isFile()) {
				MainElvis.logger.info("FILE: " + f.getName());
				files.add(f.getName());
			}
		}
		
		fileNames = files.toArray(new String[files.size()]);
		
		be.gS.prompt(1, 0, "script", "SELECT", "Script playback", "filename", null, false, false, null, be);

		// send title and type
		JsonObjectNodeBuilder parm = be.jsonFactory.BuildParms(new ParmVal("index", 0), new ParmVal("Title", "Script playback"), 
                                new ParmVal("Label", "filename"), new ParmVal("label1", "|"), new ParmVal("data1", "File"), new ParmVal("label2", "EMPTY"), new ParmVal("data2", "0"),
                                new ParmVal("label3", "EMPTY"), new ParmVal("data3", "0"), new ParmVal("label4", "EMPTY"), new ParmVal("data4", "0"),
                                new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0") );

		// Row 0 carries the title and column header; each file follows as row aa+1, so
		// fileNames[0] is row 1.
		be.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, be);	

		for (int aa = 0; aa < fileNames.length; aa++) {
			if (fileNames[aa] != null) {
				parm = be.jsonFactory.BuildParms(new ParmVal("index", aa+1),
										new ParmVal("label1", "|"), new ParmVal("data1", fileNames[aa]), new ParmVal("label2", "EMPTY"), new ParmVal("data2", "0"),
										new ParmVal("label3", "EMPTY"), new ParmVal("data3", "0"), new ParmVal("label4", "EMPTY"), new ParmVal("data4", "0"),
										new ParmVal("label5", "EMPTY"), new ParmVal("data5", "0") );

				be.jsonFactory.sendJson("GUI", "SEARCH_UPDATE", parm, null, null, 0, be);
			}
		}

		
	}
	
	/**
	 * A missing file logs and returns without starting playback, while a read error partway
	 * through still plays the lines read so far.
	 */
	public void load(int val) {
		int x = 1;
		
		hmrlist.clear();
		BufferedReader reader = null;
		String line = null;

		try {
			reader = new BufferedReader(new FileReader("scripts/" + fileNames[val]));

			while ((line = reader.readLine()) != null) {
				// Turns each literal backslash-n pair written by save back into a newline, so
				// multi-line messages survive a one-line-per-message file.
				line = line.replace("\\n", "\n");
				hmrlist.put(new Integer(x), line);
				x++;
			}
		} catch (FileNotFoundException e) {
			MainElvis.logger.logException(e);
			return;
		} catch (IOException e) {
			MainElvis.logger.logException(e);
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				MainElvis.logger.logException(e);
			}
		}

		// Example: a file named demo_forever.txt loops, demo.txt plays once.
		loopForever = fileNames[val].contains("forever");
		MainElvis.logger.info("Processing script [" + fileNames[val] + "] loopForever = " + loopForever);

		playback();
	}
	
	/**
	 * Writes list to scripts/<name>, one message per line, replacing any existing file because
	 * FileWriter is opened without append.
	 */
	public void save() {
		// get the filename
		JsonObjectNodeBuilder parm1 = be.jsonFactory.BuildParms(new ParmVal("Title", "Save script"),
				new ParmVal("Label", "Enter filename"), new ParmVal("Type", "ALPHANUMERIC"), new ParmVal("Mask", "0"),
				new ParmVal("Minlen", "1"), new ParmVal("Maxlen", "20"), new ParmVal("Default", ""));
		be.jsonFactory.sendJson("GUI", "GET_INPUT", parm1, null, null, 0, be);

		// wait for filename callback response
		String filename = be.waitSyncCallBack.execute("GENERIC_INPUT", true);
		// The input dialog is closed before the answer is checked, so it closes on cancel too.
		be.jsonFactory.sendJson("GUI", "GET_INPUT_CLOSE", null, null, null, 0, be);

		// if filename is -1 abort
		if (filename.equals("-1"))
			return;

		File scriptsDir = new File("scripts");
		File f = new File(scriptsDir, filename);
		// Names such as ../x resolve outside scripts after canonicalisation and are refused before
		// any file is opened.
		if (!isInsideFolder(scriptsDir, f)) {
			MainElvis.logger.severe("Invalid script filename <" + filename + ">");
			return;
		}

		BufferedWriter writer = null;

		try {
			writer = new BufferedWriter(new FileWriter(f));

			// The loop stops at the first null entry, so lines after it are not written.
			for (iter = list.iterator(); iter.hasNext();) {
				try {
					String line = iter.next();
					if (line == null) {
						MainElvis.logger.severe("Null string found break!");
						break;
					}
					line = line.replace("\n", "\\n");
					MainElvis.logger.info("saving line <" + line + ">");
					writer.write(line + "\n");
				} catch (NoSuchElementException e) {
					break;
				}
			}

		} catch (Exception e) {
			MainElvis.logger.logException(e);
		} finally {
			try {
				writer.close();
			} catch (Exception e) {
				MainElvis.logger.logException(e);
			}
		}
	}
	
	/**
	 * Appending the separator before the prefix test stops a sibling such as scripts2/x from
	 * matching base scripts; the base folder itself also fails, since its canonical path lacks the
	 * trailing separator. Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File f) {
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			MainElvis.logger.logException(e);
			return false;
		}
	}
	
	public boolean pldFileExist() {
		if(pldFileName == null) {
			MainElvis.logger.info("PLD recovery File not Exist");
			return false;
		}
		
		MainElvis.logger.info("Checking if PLD recovery file exist");
		File f = new File(pldFileName);
		return f.exists();
	}
	
	public void deletePldFile() {
		if(pldFileName == null) {
			MainElvis.logger.info("PLD recovery File not Exist");
			return;
		}
		
		try {
			File f = new File(pldFileName);
			if(f.exists()) {
				MainElvis.logger.info("PLD recovery File Deleted");
				f.delete();
			} else {
				MainElvis.logger.info("PLD recovery File not Exist");
				return;
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends message plus a newline to the recovery file and forces it to the storage device with
	 * sync before returning; does nothing when no recovery file name is set.
	 */
	public void recordAndSave(String message) {
		BufferedWriter writer = null;
		FileOutputStream outputStream = null;
		File f = null;
		
		if(pldFileName == null) {
			MainElvis.logger.info("PLD recovery File not Exist");
			return;
		}
		
		try {
			outputStream = new FileOutputStream(pldFileName, true);
			message = message + "\n";
			
			byte[] strToBytes = message.getBytes();
			outputStream.write(strToBytes);
			outputStream.flush();
			
			outputStream.getFD().sync();
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				outputStream.close();
			} catch (Exception e) {
				MainElvis.logger.logException(e);
			}
		}		
	}
	
	public void executePldRecovery() {
		if(pldFileName == null) {
			MainElvis.logger.info("PLD recovery File not Exist");
			return;
		}
		
		MainElvis.logger.finest("******** SCRIPT - StartPldPlayback ********");
		Thread t = new Thread() {
			@Override
			public void run() {
				boolean more = true;
				setPldPlayBackRunning(true);
				// Every path sets more to false, so the body runs once; a missing or unreadable
				// file still leads to the CMD_PLD_END line and the two flags being set.
				do {
					more = true;
					try {
						MainElvis.logger.finest("Try Executing PLD recovery file");
						BufferedReader reader = new BufferedReader(new FileReader(pldFileName));
						String line = reader.readLine();
						while (line != null) {
							// The delay follows each line, including the last, so n lines take
							// about n times pldDelay milliseconds.
							be.myQ.offer(line);
							line = reader.readLine();
							try {
								// wait a bit
								this.sleep(pldDelay);
							} catch (InterruptedException e) {
							}
							
						}
						reader.close();
						more = false;
					} catch (Exception e) {
						more = false;
					}
					
					String finalLine = "{\"Command\":\"CMD_PLD_END\",\"Val\":\"1\",\"Source\":\"SAM\",\"Destination\":\"SAM\"}";
					be.myQ.offer(finalLine);
					
					pldRecordingSet(true);
					setPldTransaction(true);
					
				} while(more);
			}
			
		};
		
		t.start();
		
	}
}
