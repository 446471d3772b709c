package Sam;

/**
 * Pairs an int id with a description; the public fields and the getters expose the same values set
 * by the package-private constructor.
 */
public class OptionList {

  public int Id;
  public String Descr;

  public int getId() {
    return Id;
  }

  public String getDescr() {
    return Descr;
  }
  
  
  
  OptionList(int id,String descr) {
    Id=id;
    Descr=descr;
    
  }
  
  
}
