/*
 * Builds text content in memory and then delivers it either as a file under a data folder or as
 * raw bytes over a TCP connection. Lines are appended to a single string, and finalizeFile picks
 * the delivery route from the mode in a FileManagerTransferOptions. The local route writes a
 * per-instance temporary file under /tmp and then moves it over the final path, so the final path
 * is replaced only after writing has finished. The random fileId keeps the temporary names of
 * separate instances apart.
 */
package filemanager;

import zenvifen.BaseElvis;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Random;

public class FileManager {
    
    /**
     * Grows with each addContentToFile call and is not cleared by finalizing, so finalizing twice
     * sends the same content again.
     */
    private String _fileContent = "";
    private Writer _fileWriter = null;
    
    public String basePath = "/usr/share/elvispos/data/";
    /**
     * Sixteen hex characters set by the constructor, used only in the temporary file name.
     */
    public String fileId = null;
    public String folderName = null;
    public String fileName = null;
    
    public FileManager(String _folderName, String _fileName) {
        fileId = getRandomHexString(16);
        folderName = _folderName;
        fileName = _fileName;
    }
    
    public String getFileContent() {
        return _fileContent;
    }
    
    public boolean outputFileIsPresent() {
        try {
            File finalFile = new File(getFilePath());
            return finalFile.exists();
        } catch(Exception e) {
            return false;
        }
    }
    
    /**
     * Appends the text as given with no separator, so callers must add their own line breaks.
     */
    public void addContentToFile(String line) {
        _fileContent += line;
    }
    
    public boolean finalizeFile(FileManagerTransferOptions _opts) {
        switch(_opts.mode) {
            case LOCAL_FILE: return finalizeLocalFile();
            case TCP_SOCKET_TRANSFER: return finalizeTCPTransfer(_opts);
            default: return false;
        }
    }
    
    /**
     * Shorthand for finalizing to a local file.
     */
    public boolean finalizeFile() {
        return finalizeFile(new FileManagerTransferOptions(FileManagerMode.LOCAL_FILE));
    }
    
    private boolean finalizeLocalFile() {
        try {
            // Both folders are created first so that neither the temporary write nor the move runs
            // into a missing directory.
            prepareFolder(getTmpFolderPath());
            prepareFolder(getFolderPath());

            // The whole content is written as UTF-8 in one call; an exception here or during
            // folder creation returns false without logging.
            _fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getTmpFilePath()), "UTF-8"));
            _fileWriter.write(_fileContent);

            _fileWriter.flush();
            _fileWriter.close();

            String tmpFilePath = getTmpFilePath();
            String finalFilePath = getFilePath();

            try {
                // Example: folderName "x", fileName "a.txt" and fileId "1a2b3c4d5e6f7a8b" move
                // /tmp/x/1a2b3c4d5e6f7a8b_a.txt to basePath + "x/a.txt", overwriting any earlier
                // file there.
                Files.move(Paths.get(tmpFilePath), Paths.get(finalFilePath), StandardCopyOption.REPLACE_EXISTING);
                BaseElvis.logger.info("File " + fileName + " moved!");
                BaseElvis.logger.info(tmpFilePath + " >>> " + finalFilePath);
                return true;
            } catch(Exception e) {
                BaseElvis.logger.info("Unable to move File " + fileName + "!!!");
                BaseElvis.logger.info(tmpFilePath + " >>> " + finalFilePath);
                return false;
            }
        } catch(Exception e) {
            return false;
        }
    }
    
    private boolean finalizeTCPTransfer(FileManagerTransferOptions _opts) {
        Socket socket = null;
        
        try {
            socket = new Socket(_opts.host, _opts.port);
            // The 30-second timeout applies to reads, and this method only writes.
            socket.setSoTimeout(30000);

        } catch(IOException e) {
            BaseElvis.logger.info("I/O EXCEPTION" + e.getMessage());
            return false;
        }
        
        try {
            OutputStream output = socket.getOutputStream();
            // getBytes() uses the platform default charset, whereas the local route writes UTF-8.
            output.write(_fileContent.getBytes());
            output.flush();
            output.close();
            socket.close();
            return true;
        } catch(Exception e) {
            return false;
        }
    }
    
    private String getRandomHexString(int length) {
        Random r = new Random();
        StringBuffer sb = new StringBuffer();

        // Integer.toHexString gives 1 to 8 characters with no leading zeros, so several ints may
        // be needed; for example, pieces of 8, 5 and 7 characters reach 20, and the result is cut
        // to the first 16.
        while(sb.length() < length){
          sb.append(Integer.toHexString(r.nextInt()));
        }

        return sb.toString().substring(0, length);
    }
    
    private String getTmpFolderPath() {
        return "/tmp/" + folderName + "/";
    }
    
    private String getTmpFilePath() {
        return "/tmp/" + folderName + "/" + fileId + "_" + fileName;
    }
    
    private String getFolderPath() {
        return basePath + folderName + "/";
    }
    
    private String getFilePath() {
        return basePath + folderName + "/" + fileName;
    }
    
    private void prepareFolder(String folderPath) {
        File directory = new File(folderPath);
        
        if(!directory.exists()) {
            directory.mkdirs();
        } else {
            BaseElvis.logger.warning("Cartella già creata!");
        }
    }
    
    public void deleteFile() {
        File file = new File(getFilePath());
        file.delete();
    }
}
