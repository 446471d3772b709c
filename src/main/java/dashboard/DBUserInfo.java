/*
 * Empty class; Dashboard uses it as the value type of userMap.
 */
package dashboard;

public class DBUserInfo {
}
