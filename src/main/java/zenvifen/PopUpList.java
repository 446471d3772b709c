package zenvifen;

/**
 * this class are the parms callbacks for the Functions retriever from db
 * this class implements the data mapping between the jdbc select functions and a callback function name
 * which make a copy of the callback es. (String) but ensure compatibilities when looking for part of the search 
 */

public class PopUpList {
    public int Id;
    public String Descr;
    public String Img;

    public int getId() {
        return Id;
    }

    public String getDescr() {
        return Descr;
    }
    
      public String getImg() {
        return Img;
    }

    /**
     * Img must not be null. Checks are case sensitive and run in order, so "gest" wins over
     * "master" and unmatched names fall back to creditcard.png.
     */
    public PopUpList(int Id, String Descr, String Img) {
        
        // map the card name to its image
        if (Img.contains("visa"))Img = "visa.png";
        else if (Img.contains("gest")) Img = "gestsucc.png";  
           else if (Img.contains("v pay")) Img = "vpay.png"; 
           else if (Img.contains("maestro")) Img = "maestro.png"; 
           else if (Img.contains("bancomat")) Img = "pagobancomat.png"; 
           else if (Img.contains("amex")) Img = "amex.png"; 
           else if (Img.contains("diners")) Img = "diners.png"; 
           else if (Img.contains("master")) Img = "mastercard.png"; 
           else if (Img.contains("lando")) Img = "buonolando.png"; 
           else Img ="creditcard.png";
        
        this.Id = Id;
        this.Descr = Descr;
        this.Img = Img;
        
    }

}
