/*
 * Holds build version data: a static release string that show() prints, and a shared static table
 * of ten ComponentVersion records. The constructor fills the table, and getComponentVersion looks
 * a record up by name. Because the table is static, it is empty (all null) until the first
 * Versioning is constructed, and every later construction writes the same values into the same
 * objects. The instance fields tablename, dataversion and dbversion are separate per object and
 * start as "EMPTY", 0 and 0.
 */
package zenvifen;

public class Versioning {

 


 public String tablename;
 public int dataversion;
 public int dbversion;


 public static String memphis_version = "Release 2.0.1 Sep 09 2019 - SCO + Monitor";


 /**
  * Size of componentVer. The constructor writes slots 0 to 9 by index and the switch in
  * getComponentVersion returns those slots, so a value below 10 would throw
  * ArrayIndexOutOfBoundsException when constructing.
  */
 private static int howManyComponents = 10;


 /**
  * Static and shared by all instances; each slot stays null until a Versioning constructor runs.
  */
 private static ComponentVersion[] componentVer = new ComponentVersion[howManyComponents];


 public static void show() {
 System.out.println(memphis_version);
 }

 /**
  * Each call refills the shared static table, so it also resets any values changed since the last
  * construction.
  */
 public Versioning()
 {

 this.tablename = "EMPTY";
 this.dataversion = 0;
 this.dbversion = 0;
 // Only empty slots get new objects, so a record already returned by getComponentVersion stays the
 // same object and sees the refreshed values.
 for (int i = 0; i < howManyComponents; i++) {
 if (componentVer[i] == null) {
 componentVer[i] = new ComponentVersion();
 }
 }
 // The slot order here must match the case order in getComponentVersion, where each name maps to a
 // fixed index.
 componentVer[0].componentName = "SERVER";
 componentVer[0].mainVersion = "2";
 componentVer[0].minorVersion = "0";
 componentVer[0].fixVersion = "1";
 componentVer[0].fixDescription = "";
 componentVer[0].fixDate = "2020-09-16 12:00:00";
 componentVer[0].fixDependencies = "NONE";
 componentVer[1].componentName = "CLIENT";
 componentVer[1].mainVersion = "2";
 componentVer[1].minorVersion = "0";
 componentVer[1].fixVersion = "1";
 componentVer[1].fixDescription = "";
 componentVer[1].fixDate = "2020-09-16 12:00:00";
 componentVer[1].fixDependencies = "NONE";
 componentVer[2].componentName = "Elvisdc";
 componentVer[2].mainVersion = "2";
 componentVer[2].minorVersion = "0";
 componentVer[2].fixVersion = "1";
 componentVer[2].fixDescription = "";
 componentVer[2].fixDate = "2020-09-16 12:00:00";
 componentVer[2].fixDependencies = "NONE";
 componentVer[3].componentName = "stager";
 componentVer[3].mainVersion = "2";
 componentVer[3].minorVersion = "0";
 componentVer[3].fixVersion = "1";
 componentVer[3].fixDescription = "";
 componentVer[3].fixDate = "2020-09-16 12:00:00";
 componentVer[3].fixDependencies = "NONE";
 componentVer[4].componentName = "Pim";
 componentVer[4].mainVersion = "2";
 componentVer[4].minorVersion = "0";
 componentVer[4].fixVersion = "1";
 componentVer[4].fixDescription = "";
 componentVer[4].fixDate = "2020-09-16 12:00:00";
 componentVer[4].fixDependencies = "NONE";
 componentVer[5].componentName = "JHIM";
 componentVer[5].mainVersion = "2";
 componentVer[5].minorVersion = "0";
 componentVer[5].fixVersion = "1";
 componentVer[5].fixDescription = "";
 componentVer[5].fixDate = "2020-09-16 12:00:00";
 componentVer[5].fixDependencies = "NONE";
 componentVer[6].componentName = "SAM";
 componentVer[6].mainVersion = "2";
 componentVer[6].minorVersion = "0";
 // This is the only component with fix version "2" and a non-empty fix description.
 componentVer[6].fixVersion = "2";
 componentVer[6].fixDescription    = "Removed static method from TenderHandling";
 componentVer[6].fixDate = "2020-09-17 14:40:00";
 componentVer[6].fixDependencies = "NONE";
 componentVer[7].componentName = "ELFO";
 componentVer[7].mainVersion = "2";
 componentVer[7].minorVersion = "0";
 componentVer[7].fixVersion = "1";
 componentVer[7].fixDescription = "";
 componentVer[7].fixDate = "2020-09-16 12:00:00";
 componentVer[7].fixDependencies = "NONE";
 componentVer[8].componentName = "MONITOR";
 componentVer[8].mainVersion = "2";
 componentVer[8].minorVersion = "0";
 componentVer[8].fixVersion = "1";
 componentVer[8].fixDescription = "";
 componentVer[8].fixDate = "2020-09-16 12:00:00";
 componentVer[8].fixDependencies = "NONE";
 componentVer[9].componentName = "CMSERVER";
 componentVer[9].mainVersion = "2";
 componentVer[9].minorVersion = "0";
 componentVer[9].fixVersion = "1";
 componentVer[9].fixDescription = "";
 componentVer[9].fixDate = "2020-09-16 12:00:00";
 componentVer[9].fixDependencies = "NONE";
 }

 /**
  * Its fields are private, so only code inside the top-level Versioning class can read or set
  * them; the constructor reaches them directly.
  */
 public static class ComponentVersion {

 private String componentName;

 private String mainVersion;

 private String minorVersion;

 private String fixVersion;

 private String fixDescription;

 private String fixDate;
 private String fixDependencies;

 private DriverVersion[] driverVer;
 }


 public static class DriverVersion {

 private String driverName;

 private String driverMainVersion;

 private String driverMinorVersion;

 private String driverFixVersion;

 private String driverFixDescription;

 private String driverFixDate;
 }

 /**
  * Matches the exact, case-sensitive names set in the constructor, so "server" returns null. Any
  * unknown name also gives null. A null argument throws NullPointerException, because switch on a
  * String does so. Before any Versioning has been constructed, even a known name returns null,
  * since the slots are still empty.
  */
 public static ComponentVersion getComponentVersion(String component)
 {
 switch(component)
{
case "SERVER":
	return componentVer[0];
	
case "CLIENT":
	return componentVer[1];
	
case "Elvisdc":
	return componentVer[2];
	
case "stager":
	return componentVer[3];
	
case "Pim":
	return componentVer[4];
	
case "JHIM":
	return componentVer[5];
	
case "SAM":
	return componentVer[6];
	
case "ELFO":
	return componentVer[7];
		
case "MONITOR":
	return componentVer[8];
		
case "CMSERVER":
	return componentVer[9];
	
default:
	return null;
	
}
 }
}
