/*
 * Scans the ANSWER folder under the install path for XML answer files and reports whether any
 * answer newer than the last parsed one has the ERROR_SRT_BLOCKCHAINERROR code; "newer" means
 * later in sorted name order. The constructor sets the folder and the last-parsed marker, falling
 * back to the last XML name when the stored one is empty. parseAnswers walks back from the last
 * XML file to that marker, parsing each file through VeldeVoResponseParser. The marker moves
 * forward only when no error is found, so a later call rescans the same files.
 */
package veldevo;

import zenvifen.MainElvis;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import bratevex.CyviRelException;

import zalsara.CyviRelResponse;

import cyvirel.CyviRelDBEntity;

public class VeldeVoAnswerParser {

	private VeldeVoResponseParser responseParser;
	
	/**
	 * Null when the install path is empty; every listing method then does nothing and returns its
	 * default.
	 */
	private Path answersPath;
	private String lastParsedFile;
	
	private final String ANSWERFOLDER = "ANSWER";
	
	public VeldeVoAnswerParser (VeldeVoResponseParser responseParser, CyviRelDBEntity dbStatus) {
		this.responseParser = responseParser;
		if (dbStatus.sz_jsrt_instpath != null && dbStatus.sz_jsrt_instpath.length() > 0) {
			answersPath = Paths.get(dbStatus.sz_jsrt_instpath, ANSWERFOLDER);
		}
		else {
			answersPath = null;
		}
		
		lastParsedFile = dbStatus.sz_jsrt_lastparsedanswer;
		if (lastParsedFile == null || lastParsedFile.length() == 0) {
			initLastAnswer();
		}
	}
	
	public String getLastParsedFile () {
		return lastParsedFile;
	}

	public void setLastParsedFile (String file) {
		lastParsedFile = file;
	}
	
	public VeldeVoAnswerResult parseAnswers() {
		VeldeVoAnswerResult answerResult = new VeldeVoAnswerResult();
		
		if (answersPath != null) {
			try {
				Object[] answers;
				// Path sorting is lexicographic, so the last entry is the greatest name, not the
				// latest modified; try-with-resources closes the directory stream.
				try (Stream<Path> answersStream = Files.list(answersPath).sorted()) {
					answers = answersStream.toArray();
				}
				if (answers.length > 0) {
					int lastFileIndex;
					int i = answers.length;
					String nextErrorFile = null;
					// find last *.xml file
					while (i >= 0 && (nextErrorFile == null || nextErrorFile.endsWith(".xml") == false)) {
						i--;
						if (i >= 0) {
							nextErrorFile = answers[i].toString();
						}
					}
					if (nextErrorFile != null && i >= 0) {
						lastFileIndex = i;
						CyviRelResponse response = null;
						// Compared by exact string equality with Path.toString; with marker a.xml
						// above, c.xml is parsed, b.txt skipped and the loop stops at a.xml, while
						// a marker missing from the listing means every XML file is parsed.
						while (i >= 0 && nextErrorFile.equals(lastParsedFile) == false) {
							if (nextErrorFile.endsWith(".xml")) {
								response = parseAnswer((Path)answers[i]);
								if (response != null) {
									if (VeldeVoConstants.ERROR_SRT_BLOCKCHAINERROR.equals(response.getResultCode())) {
										MainElvis.logger.severe(String.format("Found severe error in RT answer file: %s. Code: %s - %s", nextErrorFile, response.getResultCode(), response.getResultText()));
										answerResult.setTokenRequestNeeded(true);
										break;
									}
								}
							}

							i--;
							if (i >= 0) {
								nextErrorFile = answers[i].toString();
							}
						}
						// Only an error-free scan advances the marker, so the erroneous answer is
						// found again next call; the result names the last XML file either way.
						if (answerResult.isTokenRequestNeeded() == false) {
							lastParsedFile = answers[lastFileIndex].toString();
							answerResult.setLastAnswerFile(lastParsedFile);
							return answerResult;
						}
						else {
							answerResult.setLastAnswerFile(answers[lastFileIndex].toString());
							return answerResult;
						}
					}
				}
			}
			catch (IOException ex) {
				MainElvis.logger.severe(String.format("Error listing SRT answer files: %s", ex.getMessage()));
			}
		}		
		return answerResult;
	}
	
	public void initLastAnswer () {
		String lastAnswer = getLastAnswer();
		if (lastAnswer != null && lastAnswer.length() > 0) {
			lastParsedFile = lastAnswer;
		}
	}
	
	private String getLastAnswer () {
		String lastAnswer = null;
		if (answersPath != null) {
			try {
				Object[] answers;
				try (Stream<Path> answersStream = Files.list(answersPath).sorted()) {
					answers = answersStream.toArray();
				}
				if (answers.length > 0) {
					int i = answers.length;
					String nextErrorFile = null;
					// find last *.xml file
					while (i >= 0 && (nextErrorFile == null || nextErrorFile.endsWith(".xml") == false)) {
						i--;
						if (i >= 0) {
							nextErrorFile = answers[i].toString();
						}
					}
					if (i >= 0) {
						lastAnswer = nextErrorFile;
					}
				}
			}
			catch (IOException e) {
				MainElvis.logger.severe(String.format("Error listing SRT answer files: %s", e.getMessage()));
			}
		}
		return lastAnswer;
	}
	
	/**
	 * Reads the whole file in the platform default charset; a read or parse error is logged and
	 * yields null, which the scan treats as no error.
	 */
	private CyviRelResponse parseAnswer (Path answerPath) {
		CyviRelResponse rtResponse = null;
		try {
			String xmlOrigin = new String(Files.readAllBytes(answerPath));
			rtResponse = responseParser.parseBaseResponse(xmlOrigin);
		} 
		catch (IOException e) {
			MainElvis.logger.severe(String.format("Error reading SRT answer file: %s - %s", answerPath, e.getMessage()));
		}
		catch (CyviRelException e) {
			MainElvis.logger.severe(String.format("Error parsing SRT xml answer: %s - %s",  answerPath, e.getMessage()));
		}
		
		return rtResponse;
	}
}
