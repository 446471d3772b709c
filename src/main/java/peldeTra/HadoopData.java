/*
 * An exported amount per store, terminal, operator and period, with a processed flag.
 */
package peldeTra;

public class HadoopData {
	public boolean blProcessed;
	public String szDescr;
	public int n0Store;
	public int n0Term;
	public String dtPeriod;
	public int n0Amount;
	public String dtExported;
	public int n0Operator;
}
