/*
 * Turns text into objects: loadQueryFromFile reads a whole file as a String, and setClass parses a
 * flat query result into new instances of the class of a sample object, filling its declared
 * fields by reflection. In setClass the result is split on the prefix "<SimpleName>_". Each
 * non-empty token is matched by position to the next declared field. Every block of as many tokens
 * as there are fields becomes one object. Errors go to the ElvisLogger given to the constructor
 * and usually cost one token or a null result rather than an exception.
 */
package zenvifen;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class ClassManager {

	/**
	 * Receives every exception and parse message from both methods; set once by the constructor.
	 */
	ElvisLogger logger;
	
	public ClassManager(ElvisLogger log) {
		logger = log;
	}

	
	/**
	 * Reads the file with one read call into a buffer sized to its length and decodes the bytes
	 * with the platform default charset. If opening or reading throws, it logs and returns null,
	 * and the finally block closes the file in either case.
	 */
	public String loadQueryFromFile( String fname ){
        File f = null;
        RandomAccessFile m_file = null;

        try {
            f = new File( fname );
            m_file = new RandomAccessFile( f, "r" );
            int len = (int) m_file.length();
            byte[] array = new byte[len];
            m_file.read( array );
            String str = new String( array );
            return str;
        }
        catch ( IOException e ) {
            logger.logException(e);
            return null;
        }
        finally {
            if ( m_file != null ) {
                try {
                    m_file.close();
                }
                catch ( IOException e ) {
                    logger.logException(e);
                }
            }
        }
	}

    /*
     * Update the class field with the result of the query
     * */
    public Object[] setClass(Object obj, String q_result) {
        String className = null;
        String[] fieldsName = new String[100];
        int fields_cnt = 0;

        Field[] fieldlist = null;
        Class cls = null;
        ArrayList<Object> al = new ArrayList<>();
        String result = "";
        //
        //     Do reflection as soon as possible
        //
        try {
            // The loop below leaves fields_cnt equal to the number of declared fields, which later
            // sets how many tokens make up one object; the field order is whatever
            // getDeclaredFields returns.
            cls = obj.getClass();
            className = obj.getClass().getSimpleName();
            fieldlist = cls.getDeclaredFields();
            fieldsName = new String[fieldlist.length];

            for (fields_cnt = 0; fields_cnt < fieldlist.length; fields_cnt++) {
                Field fld = fieldlist[fields_cnt];
                // Without setAccessible the later set calls would throw on private fields.
                fld.setAccessible(true);              
                fieldsName[fields_cnt] = fld.getName();
                result += fieldsName[fields_cnt];
                result += ", ";
            }
        } catch (Exception e) {
            logger.logException(e);
        }
        //
        // At the moment assume that the names of the database fields are the same as the field of class xxxx
        //
        //           Parse the query rusult
        //
        String delimeter = className + "_";
        // split treats the delimiter as a regular expression; for class Cluster,
        // "Cluster_n0_id=5\nCluster_sz_description=abc\n" gives the tokens "", "n0_id=5\n" and
        // "sz_description=abc\n".
        String[] tokens = q_result.split(delimeter);
        //        Fill the array list with the tokens that represent the field list
        //
        int foundData = 0;
        int fieldId = 0;
        int cnt = tokens.length;
        // split drops trailing empty strings, so a result made only of delimiters yields zero
        // tokens and ends here with null.
        if (cnt < 1) {
            logger.info("Error parsing query result, empty data set");
            return null;
        }
        Object o = null;
        try {
            // The first non-empty token always starts a fresh object, so this instance is never
            // filled; creating it here makes the method return null early when the class cannot be
            // instantiated.
            o = cls.newInstance();
        } catch (Exception e) {
            logger.logException(e);
            return null;
        }
        for (int i = 0; i < cnt; i++) {
            if (tokens[i].length() == 0)
                continue;
            // Every fields_cnt-th non-empty token starts a new object: with 6 fields and 12
            // tokens, tokens 0 and 6 create the two objects that are added to the list.
            if ((foundData % fields_cnt) == 0) {
                try {
                    o = cls.newInstance();
                    al.add(o);
                } catch (Exception e) {
                    logger.logException(e);
                }
            }

            try {
                // Token k fills field k % fields_cnt, so tokens must arrive in declared-field
                // order with none missing; one gap shifts every later value into the wrong field.
                fieldId = (foundData % fields_cnt);
                foundData++;

                String delim_field = fieldsName[fieldId] + "=";
                // Example: token "n0_id=5\n" split on "n0_id=" gives "" and "5\n", and trim leaves
                // "5"; any other part count leaves fv null and only logs.
                String[] field_value = tokens[i].split(delim_field);
                String fv = null;
                if (field_value.length != 2) {
                    String msg = "Error parsing query result looking for field " +
                            delim_field +
                            " at line " +
                            foundData +
                            " assigning null default value";
                    logger.severe( msg);

                } else {
                    fv = field_value[1].trim();
                }

                Object ftype =  fieldlist[fieldId].getType();
                // Class.toString gives "class java.lang.String" for String and the bare name, such
                // as "int", for primitives, and the cases match on these strings.
                switch( ftype.toString() ) {
                    case "class java.lang.String":
                        if (fv != null && fv.endsWith("\n")) {
                            fv = fv.substring(0, fv.length() - 1);
                        }
                        fieldlist[fieldId].set(o, fv);
                        break;
                    case "boolean":
                        boolean bval;
                        if (fv == null) {
                            bval = false;
                        } else if (fv.startsWith("t")) {
                            bval = true;
                        } else if (fv.startsWith("f")) {
                            bval = false;
                        } else {
                           bval = Integer.parseInt(fv) != 0;
                        }
                        fieldlist[fieldId].setBoolean(o, bval);
                        break;
                    case "int":
                        // A null fv, or the text "null" in any case, stores 0 instead of throwing.
                        if ("null".equalsIgnoreCase(fv) || fv == null) {
                            fieldlist[fieldId].set(o, 0);
                        } else {
                            fieldlist[fieldId].set(o, Integer.parseInt(fv));
                        }
                        break;
                    case "short":
                        if ("null".equalsIgnoreCase(fv) || fv == null) {
                            fieldlist[fieldId].set(o, (short) 0);
                        } else {
                            fieldlist[fieldId].set(o, Short.parseShort(fv));
                        }
                        break;
                    case "long":
                        if ("null".equalsIgnoreCase(fv) || fv == null) {
                            fieldlist[fieldId].set(o, 0);
                        } else {
                            fieldlist[fieldId].set(o, Long.parseLong(fv));
                        }
                        break;
                    case "byte":
                        // There is no null check here: a null or non-numeric value throws, is
                        // logged, and the field keeps 0.
                        fieldlist[fieldId].set(o, Byte.parseByte(fv));
                        break;
                    case "class [S" :
                    case "class [I" :
                    case "class [B" :
                    case "class [J" :
                    case "class [Z" :
                    // Array fields and every other type fall through to the warning and keep their
                    // default value.
                    default:
                        logger.warning( "Field Type " + ftype.toString() +" not supported!");
                }
            } catch (Exception e) {
                logger.logException(e);
            }
		}
//            Covert the array list into an array og objects ready for send YB
        return al.toArray((Object[]) Array.newInstance(cls, al.size()));
	}
}
