/*
 * Mutable parameter bag for a confirm dialog: callers set public fields directly or through
 * chainable alert presets, and setItemMetadata attaches optional product details that
 * ConfirmDialogHandler serializes.
 */
package Sam.dialogs.confirmDialog;

public class ConfirmDialogParms 
{
	/**
	 * Declared as an inner, non-static class, so each instance is tied to the ConfirmDialogParms
	 * that created it.
	 */
	public class ItemMetadata
	{
		public String Description;
		public String Code;
		public String Image;
		public int Quantity;
		public int Price;
	}
	
	public String Title;
	public String Message;
	public String Loader;
    public String Icon;
    public String IconStatus;
	public String ConfirmLabel;
	public String CancelLabel;
	/**
	 * Both timeouts start at -1 and ReverseButtons at false unless a caller or alertDanger changes
	 * them.
	 */
	public int Timeout 				= -1;
	public int CancelTimeout 		= -1;
	public boolean ReverseButtons 	= false;
	public ItemMetadata ItemMetadata;

    
    // ===========================================================================
    // Constructor
    // ===========================================================================
    public ConfirmDialogParms (String _title)
    {
    	Title = _title;
    }
    
    public ConfirmDialogParms (String _title, String _message)
    {
    	Title   = _title;
    	Message = _message;
    }
    // ===========================================================================

    
    // ===========================================================================
    // Utility Methods
    // ===========================================================================    
	public ConfirmDialogParms alertDanger()
	{
		// Unlike the warning and success presets, this one also reverses the buttons; returning
		// this allows e.g. askConfirm(new ConfirmDialogParms("T", "M").alertDanger()).
		ReverseButtons 	= true;		
		Icon 			= "alert-circle-outline";
		IconStatus		= "danger";
		return this;
	}
	
	public ConfirmDialogParms alertWarning()
	{
		Icon 		= "alert-circle-outline";
		IconStatus	= "warning";
		return this;
	}
	
	public ConfirmDialogParms alertSuccess()
	{
		Icon 		= "checkmark-circle-outline";
		IconStatus	= "success";
		return this;
	}
	// ===========================================================================

	public void setItemMetadata(String _code, String _descr, String _image, int _quantity, int _price)
	{
		// Each call replaces any earlier metadata with a fresh object instead of editing it.
		ItemMetadata = new ItemMetadata();
		ItemMetadata.Description = _descr;
		ItemMetadata.Code = _code;
		ItemMetadata.Image = _image;
		ItemMetadata.Quantity = _quantity;
		ItemMetadata.Price = _price;
	}
}
