/*
 * Dialog contents: a title, an image, three info lines, a button and a callback.
 */
package peldeTra;

public class InfoDialog {
    public String Title;
    public String Image;
    public String Info1;
    public String Info2;
    public String Info3;
    public String Button;
    public String Callback;

    /**
     * All seven parameters are Strings, so passing two of them in swapped order still compiles but
     * fills the wrong fields; keep the argument order exactly as declared.
     */
    public InfoDialog(String Title, String Image, String Info1, String Info2, String Info3, String Button, String Callback) {
        this.Title = Title;
        this.Image = Image;
        this.Info1 = Info1;
        this.Info2 = Info2;
        this.Info3 = Info3;
        this.Button = Button;
        this.Callback = Callback;
    }
}
