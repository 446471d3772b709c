/*
 * Plain holder for the status, code and message of a set-paid reply.
 */
package zenvifen.eurecart.models;

public class EureCartSetPaidResponse{
    public String status;
    public String code;
    public String message;
}
