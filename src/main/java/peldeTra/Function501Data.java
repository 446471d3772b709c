/*
 * Description, operator number and amount for a function-501 record.
 */
package peldeTra;

public class Function501Data {
    public String sz_description;
    public int n0_operator_no;
    public int ammontare;
}
