/*
 * Carries the delivery mode and, for TCP transfers, the target host and port.
 */
package filemanager;

public class FileManagerTransferOptions {
    FileManagerMode mode = null;
    String host = null;
    int port = -1;
    
    public FileManagerTransferOptions(FileManagerMode _mode) {
        mode = _mode;
    }
    
    public FileManagerTransferOptions(FileManagerMode _mode, String _host, int _port) {
        mode = _mode;
        host = _host;
        port = _port;
    }
}
