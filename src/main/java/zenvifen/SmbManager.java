package zenvifen;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jcifs.smb.NtlmAuthenticator;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

public class SmbManager extends NtlmAuthenticator {
    /**
     * Connection settings that getPath and getAuth read on every call; they are neither private
     * nor final, so a change made here affects every later call.
     */
    String user;
    String password;
    String server;
    String folder;
    String domain;

    /**
     * The domain stays null with this constructor, so getAuth sends an empty domain.
     */
    public SmbManager(String user, String password, String server, String folder) {
        this.user = user;
        this.password = password;
        this.server = server;
        this.folder = folder;
    }

    public SmbManager(String user, String password, String server, String folder, String domain) {
        this.user = user;
        this.password = password;
        this.server = server;
        this.folder = folder;
        this.domain = domain;
    }

    /**
     * Drops the last '/' segment, so "a/b/c.txt" gives "a/b", and a name with no '/' gives "".
     * String.split discards trailing empty parts, so "a/b/" gives "a". A leading slash is kept:
     * "/a/b" splits into "", "a", "b" and yields "/a".
     */
    public String getFolderFromPath (String path){
        if (path == null){
            MainElvis.logger.info("path is null " );
            return "" ;
        }

        String[] splittedFilename = path.split("/");
        String ret = "" ;
        if ( splittedFilename.length > 1) {
            for (int i = 0; i < splittedFilename.length - 1; i++) {
                ret = ret.concat(i > 0 ? "/" : "").concat(splittedFilename[i]);
                MainElvis.logger.info("i " + i + " " + splittedFilename[i] + " ret " + ret);
            }

            return ret;
        }else{
            return ret;
        }
    }

    private NtlmPasswordAuthentication getAuth(){
        // A missing domain becomes an empty string rather than null.
        return new NtlmPasswordAuthentication(domain != null ? domain : "", user, password);
    }

    public boolean renameFile (String oldName, String newName, boolean appendName){
        return renameFile(oldName, newName, appendName, false);
    }

    /**
     * The source is resolved under server and folder. The new name is either server + oldName +
     * newName (appendName) or newName alone, optionally with a time suffix, and is then joined
     * onto the source's parent directory.
     */
    public boolean renameFile (String oldName, String newName, boolean appendName, boolean concatTimestamp){
        try {
            SmbFile sourceFile = new SmbFile(getPath(oldName), getAuth());
            String newFilePath = (appendName ? server.concat(oldName).concat(newName) : newName);

            if (concatTimestamp){
                String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                timeStamp = timeStamp.replace(" ", "."); //2017-01-01.13:20:01
                timeStamp = timeStamp.replace(":", "-"); //2017-01-01.13-20-01

                newFilePath = newFilePath+ "." + timeStamp;
            }
            // Paths.get merges repeated slashes, so the "//" after "smb:" comes out as a single
            // slash; the next step puts it back so jcifs gets a valid URL.
            String destPath = Paths.get(sourceFile.getParent(), newFilePath).toString();
            
            if (!destPath.contains("smb://")) {
            	destPath = destPath.replace("smb:/", "smb://");
            }
            
            SmbFile destFile = new SmbFile(destPath, getAuth());

            MainElvis.logger.info("rename " + sourceFile.getPath() + " to " + destFile.getPath());

            // A missing source is raised as an IOException so that it ends in the same catch as a
            // failed renameTo, and the method returns false.
            if (sourceFile.exists()) {
                sourceFile.renameTo(destFile);
                return true;
            } else {
                throw new IOException("source file not exists");
            }

        }catch(IOException smbExc) {
            MainElvis.logger.info("Samba Error " + smbExc.getMessage());
        }

        return false;
    }

    /**
     * Works only on the local file system. Files.copy is called without options, so an existing
     * destination or a missing source raises an IOException and the method returns false.
     */
    public boolean copyFromTo (String source, String destination){

        try {

            File fromFile = new File(source);
            File toFile = new File(destination);
            Files.copy(fromFile.toPath(), toFile.toPath());
            return true;

        } catch (FileNotFoundException e) {
            MainElvis.logger.info("Exception during copyNetworkFilesToLocal stream to output, file not found: " + e.getMessage());
        } catch (IOException e) {
            MainElvis.logger.info("Exception during copyNetworkFilesToLocal stream to output, IO problem: " + e.getMessage());
        }
        return false;
    }

    private String getPath(String filename){
        String path = Paths.get(server,folder,filename).toString();
        return "smb://" + path;
    }

    /**
     * Any URL or SMB error counts as "not found". A missing file is logged only at finest level.
     */
    public boolean fileExists(String filename) {
        try {
            MainElvis.logger.info("Checking file: " + getPath(filename));
            SmbFile f = new SmbFile(getPath(filename), getAuth());
            if (f.exists()) {
                MainElvis.logger.info("File Exists: " + getPath(filename));
                return true;
            } else {
                MainElvis.logger.finest("File Not Exists: " + getPath(filename));
            }
        } catch (MalformedURLException | SmbException e) {
            MainElvis.logger.warning("Exception checking file: " + e.getMessage());
        }
        return false;
    }

    /**
     * Streams the remote file in 1024-byte chunks until read returns 0 or less. FileOutputStream
     * truncates an existing local destination. Any exception yields false.
     */
    public boolean copySmbToLocal(String source, String destination) {
        try {

            MainElvis.logger.info("source: " + source);
            SmbFile fromFile = new SmbFile(getPath(source), getAuth());
            MainElvis.logger.info("fromfile: " + fromFile.getPath());

            MainElvis.logger.info("destination: " + destination);
            InputStream in = null;
            OutputStream out = null;
            in = new SmbFileInputStream(fromFile);
            out = new FileOutputStream(destination);


            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();


            return true;
        } catch (FileNotFoundException e) {
            MainElvis.logger.warning("Exception during copyNetworkFilesToLocal stream to output, file not found: " + e.getMessage());
        } catch (IOException e) {
            MainElvis.logger.warning("Exception during copyNetworkFilesToLocal stream to output, IO problem: " + e.getMessage());
        } catch (Exception e) {
            MainElvis.logger.warning("Generic exception during copyNetworkFilesToLocal stream to output, IO problem: " + e.getMessage());
        }
        return false;
    }

    /**
     * Decodes the bytes with the platform default charset and splits on the platform line
     * separator. An empty buffer gives a list holding one empty string. Arrays.asList returns a
     * fixed-size list. A null buffer ends in the catch and returns null.
     */
    public List<String> loadUsingBufferSmb(byte[] buffer) {
        try {
            String bufferString = new String(buffer);
            return Arrays.asList(bufferString.split(System.getProperty("line.separator")));
        } catch (Exception e) {
            MainElvis.logger.severe("Generic exception during copyNetworkFilesToLocal stream to output, IO problem: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the bytes from offset to the end of the file. If offset is past the end, it is reset
     * to 0 and the whole file is read. Any failure returns null.
     */
    public byte[] getBufferFromSMBFile(String source, int offset) {
        InputStream in = null;
        try {

            MainElvis.logger.info("source: " + source);
            SmbFile fromFile = new SmbFile(getPath(source), getAuth());

            MainElvis.logger.info("fromfile: " + fromFile.getPath());

            in = new SmbFileInputStream(fromFile);
            int fileLength = fromFile.getContentLength();
            if (fileLength < offset) {
                offset = 0;
            }
            // The buffer is sized from the offset before the adjustment below. With length 100 and
            // offset 40, the buffer holds 60 bytes and the skip is 38, so it receives bytes 38 to
            // 97.
            byte[] buffer = new byte[fileLength - offset];

            MainElvis.logger.info("offset: " + offset + " fileLength: " + fileLength + " buffer: " + buffer.length);

            //workarounf
            if (offset > 0)
                offset -= 2;
            in.skip(offset);
            // readFully fills the whole buffer or throws EOFException, which lands in the
            // IOException catch.
            new DataInputStream(in).readFully(buffer);
            in.close();

            return buffer;
        } catch (FileNotFoundException e) {
            MainElvis.logger.severe("Exception reading file, file not found: " + e.getMessage());
        } catch (IOException e) {
            MainElvis.logger.severe("I/O Exception reading file: " + e.getMessage());
        } catch (Exception e) {
            MainElvis.logger.severe("Generic exception reading file: " + e.getMessage());
        }
        return null;
    }

    /**
     * Failure returns 0, the same value as an empty file.
     */
    public int getFileSize(String source) {

        try {

            MainElvis.logger.info("source: " + source);
            SmbFile fromFile = new SmbFile(getPath(source), getAuth());

            MainElvis.logger.info("fromfile: " + fromFile.getPath());

            int fileLength = fromFile.getContentLength();

            return fileLength;
        } catch (IOException e) {
            MainElvis.logger.severe("I/O Exception getting files size: " + e.getMessage());
        } catch (Exception e) {
            MainElvis.logger.severe("Generic exception getting file size: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Appends the data, encoded with the platform default charset, to server/folder/fname. Returns
     * false if the URL is malformed or any write step fails.
     */
    public boolean writeRemoteFile(String fname, String data) {

        NtlmPasswordAuthentication auth = getAuth();
        MainElvis.logger.info("NtlmPasswordAuthentication - end ");
        String path = fname;
        MainElvis.logger.info("Path is :" + path);
        SmbFile sFile = null;

        try {
            MainElvis.logger.info("new SmbFile - start ");
            sFile = new SmbFile(getPath(path), auth);
            MainElvis.logger.info("new SmbFile - end ");
        } catch (MalformedURLException e) {
            MainElvis.logger.logException(e);
            return false;
        }
        try {
            MainElvis.logger.info("new SmbFileOutputStream - start ");
            SmbFileOutputStream sfos = new SmbFileOutputStream(sFile, true); //true for append
            MainElvis.logger.info("new SmbFileOutputStream - end ");
            MainElvis.logger.info("sfos.write - start ");
            sfos.write(data.getBytes());
            MainElvis.logger.info("sfos.write - end ");
            sfos.close();
            MainElvis.logger.info("sfos.close - start ");
        } catch (IOException e) {
            MainElvis.logger.logException(e);
            return false;
        }
        return true;
    }

    /**
     * Does the same append as writeRemoteFile and then deletes the file, so true means both
     * writing and deleting succeeded. The delete removes the whole file, including any content it
     * held before.
     */
    public boolean testRemoteFile(String fname, String data) {

        NtlmPasswordAuthentication auth = getAuth();
        MainElvis.logger.info("NtlmPasswordAuthentication - end ");
        String path = fname;
        MainElvis.logger.info("Path is :" + path);
        SmbFile sFile = null;

        try {
            MainElvis.logger.info("new SmbFile - start ");
            sFile = new SmbFile(getPath(path), auth);
            MainElvis.logger.info("new SmbFile - end ");
        } catch (MalformedURLException e) {
            MainElvis.logger.logException(e);
            return false;
        }
        try {
            MainElvis.logger.info("new SmbFileOutputStream - start ");
            SmbFileOutputStream sfos = new SmbFileOutputStream(sFile, true); //true for append
            MainElvis.logger.info("new SmbFileOutputStream - end ");
            MainElvis.logger.info("sfos.write - start ");
            sfos.write(data.getBytes());
            MainElvis.logger.info("sfos.write - end ");
            sfos.close();
            MainElvis.logger.info("sfos.close - start ");
            sFile.delete();
            MainElvis.logger.info("sFile.delete()");
        } catch (IOException e) {
            MainElvis.logger.logException(e);
            return false;
        }
        return true;
    }
}
