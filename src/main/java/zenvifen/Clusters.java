/*
 * Holds an array of Cluster records as its only field.
 */
package zenvifen;

public class Clusters {
	public Cluster[] clusters;
}
