/*
 * The two delivery routes that finalizeFile can take.
 */
package filemanager;

public enum FileManagerMode {
    LOCAL_FILE,
    TCP_SOCKET_TRANSFER
}
