package drarevio;

import zenvifen.MainElvis;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Questa libreria viene usata per effettuare la stampa delle fatture di elvis
 * <p>
 * La maggior parte dei metodi possono generare una eccezione di tipo PdfException
 * <p>
 * USO
<br>
<b>import drarevio.ElvisPdf;<br></b>
.<br>
.<br>
elvispdf = new ElvisPdf();<br>
elvispdf.start();<br>
elvispdf.setFont(elvispdf.FONT_COURIER);<br>
elvispdf.println("First line");<br>
elvispdf.println("Hello World");<br>
<br>
...<br>
<br>
elvispdf.println("Hello World print center in area");<br>
elvispdf.printLeftInArea("LEFT",desired_area_string_length);<br>
elvispdf.printCenterInArea("CENTER",desired_area_string_length);<br>
elvispdf.printRightInArea("RIGHT",desired_area_string_length);<br>
elvispdf.ln();<br>
elvispdf.println("Last line");<br>
elvispdf.save(filename, store);<br>
 * 
 */

public class ElvisPdf {
	public static final int PAGESIZE_A0 = 0;
	public static final int PAGESIZE_A1 = 1;
	public static final int PAGESIZE_A2 = 2;
	public static final int PAGESIZE_A3 = 3;
	public static final int PAGESIZE_A4 = 4;
	public static final int PAGESIZE_A5 = 5;
	public static final int PAGESIZE_A6 = 6;
	public static final int PAGESIZE_LETTER = 7;
	public static final int PAGESIZE_LEGAL = 8;
	public static final int PAGESIZE_A4_LANDSCAPE = 9;
	
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	
	public static final int NUMFONTS = 4;
	
	public static final int FONT_COURIER = 0;
	public static final int FONT_COURIERBOLD = 1;
	public static final int FONT_HELVETICA = 2;
	public static final int FONT_HELVETICABOLD = 3;
	
	private static final String IOEXCEPTION_MSG="caused by IOException: ";
	private static final int PAGE_HEADER = 0;
	private static final int PAGE_BODY = 1;
	private static final int PAGE_FOOTER = 2;
	
	
	private PDDocument document;
	private PDRectangle pageRect;
	private PDPageContentStream contentStream;
	private PDFont[] pdFonts;
	
	/**
	 * Returns the current PDPageContentStream associated to the current page
	 * USE AT YOUR OWN RISK!!!!!
	 */
	public PDPageContentStream getStream() {
		return this.contentStream;
	}
	
	private float xPos = 0;
	private float yPos = 0;
	private float hPos = 0;
	
	private boolean headerSet = false;
	private String headerLeft = null;
	private String headerCenter = null;
	private String headerRight = null;
	private float headerSize = 12;	
	private PDFont headerFont;
	
	private boolean footerSet = false;
	private String footerLeft = null;
	private String footerCenter = null;
	private String footerRight = null;
	private float footerSize = 12;
	private PDFont footerFont;
	
	private float margin;
	private int pageNumber = 0;
	
	private boolean needLinefeed;
	
	/**
	 * Returns the current page number
	 */
	public int getPageNumber() {
		return this.pageNumber;
	}
	
	private float linefeedAmount = 0.0f;
	
	private PDFont currentFont;
	private float currentFontSize = 12.0f;
	private int defaultR=0, defaultG=0, defaultB=0;
	private PDFont defaultFont;
	private float defaultFontSize = 12.0f;
	
	private int pageArea = PAGE_BODY;

	/**
	 * Construct an ElvisPdf instance with A4 page size
	 */
	public ElvisPdf() throws PdfException {
		this(PAGESIZE_A4);
	}

	/**
	 * Construct an ElvisPdf instance specifing the desired page size<br>
	 * The page size is one of the PAGESIZE_ constants.
	 */
	public ElvisPdf(int pageSize) throws PdfException {
		this.document = new PDDocument();
		
		this.pdFonts = new PDFont[NUMFONTS];
		this.pdFonts[FONT_COURIER] = PDType1Font.COURIER;
		this.pdFonts[FONT_COURIERBOLD] = PDType1Font.COURIER_BOLD;
		this.pdFonts[FONT_HELVETICA] = PDType1Font.HELVETICA;
		this.pdFonts[FONT_HELVETICABOLD] = PDType1Font.HELVETICA_BOLD;
		
		this.headerFont = this.pdFonts[FONT_HELVETICA];
		this.footerFont = this.pdFonts[FONT_HELVETICA];
		
		this.defaultFont = this.pdFonts[FONT_HELVETICA];
		
		this.currentFont = this.pdFonts[FONT_HELVETICA];
		
		switch (pageSize) {
			case PAGESIZE_A0:
				this.pageRect = PDRectangle.A0;
				break;
			case PAGESIZE_A1:
				this.pageRect = PDRectangle.A1;
				break;
			case PAGESIZE_A2:
				this.pageRect = PDRectangle.A2;
				break;
			case PAGESIZE_A3:
				this.pageRect = PDRectangle.A3;
				break;
			case PAGESIZE_A4:
				this.pageRect = PDRectangle.A4;
				break;
			case PAGESIZE_A5:
				this.pageRect = PDRectangle.A5;
				break;
			case PAGESIZE_A6:
				this.pageRect = PDRectangle.A6;
				break;
			case PAGESIZE_LETTER:
				this.pageRect = PDRectangle.LETTER;
				break;
			case PAGESIZE_LEGAL:
				this.pageRect = PDRectangle.LEGAL;
				break;
			case PAGESIZE_A4_LANDSCAPE:
				// Landscape A4 is built by hand as a 840 x 594 pt rectangle, width first, so
				// getWidth() returns the long side.
				this.pageRect = new PDRectangle(840,594);
				break;
			default:
				throw new PdfException("Invalid page format");
		}
		// Default margin is a tenth of the page width; for A4, about 595 pt wide, that gives
		// roughly 59.5 pt on every side.
		this.margin = this.getWidth()/10;
	}
	
	/**
	 * Margin, header and footer feed into every position computed on the first page, so they are
	 * frozen once a page exists.
	 */
	private void checkStartOfDoc() throws PdfException {
		if (this.pageNumber>0)
			throw new PdfException("Can be only done before any output");
	}
	
	/**
	 * Ritorna la dimensione del carattere di default
	 */
	public float getDefaultFontSize() {
		return this.defaultFontSize;
	}
	
	/**
	 * Ritorna il valore del margine della pagina
	 */
	public float getPageMargin() {
		return this.margin;
	}
	
	/**
	 * Open a new page and prints the current header
	 * @throws PdfException
	 */
	public void newPage() throws PdfException {
		try {
			// The footer has to be written before the old stream is closed. Switching pageArea to
			// PAGE_FOOTER makes checkPage ignore this output, so the footer cannot trigger another
			// page, and textlen measures with the footer font.
			if (this.pageNumber>0) {
				this.pageArea = PAGE_FOOTER;
				this.printFooter();
				this.pageArea = PAGE_BODY;
				this.contentStream.endText();
				this.contentStream.close();
			}
			PDPage p = new PDPage(this.pageRect);
			this.document.addPage(p);
			this.contentStream = new PDPageContentStream(this.document, p);
			this.contentStream.beginText();
			this.contentStream.setFont(this.currentFont,this.currentFontSize);
			
			this.xPos = 0;
			this.yPos = 0;
			// hPos is the cursor's horizontal offset from the left margin. Starting it at -margin
			// makes the move below bring it to exactly 0.
			this.hPos = -margin;
			
			// After beginText the text origin is the page's bottom-left corner, so this puts the
			// cursor at the top-left corner inside the margins. xPos and yPos then hold absolute
			// page coordinates.
			this.move(margin, this.getHeight()-margin);
			
			this.pageNumber++;
			
			// The first output on a new page, whether header or body, starts one line below the
			// top margin rather than on it.
			this.needLinefeed = true;
			
			this.printHeader();
		} catch (IOException e) {
			throw new PdfException(IOEXCEPTION_MSG+e.getMessage());
		}
	}
	
	/**
	 * Open a new page
	 * @throws PdfException
	 */
	public void pdfNewPage() throws PdfException {
		try {
			if (this.pageNumber>0) {
				this.contentStream.endText();
				this.contentStream.close();
			} else {
				// Before the first page a fresh PDDocument replaces the one made by the
				// constructor. This method skips the header, footer and cursor setup that newPage
				// performs.
				this.document = new PDDocument();
			}
			PDPage p = new PDPage(this.pageRect);
			this.document.addPage(p);
			this.contentStream = new PDPageContentStream(this.document, p);
			this.contentStream.beginText();
			
			this.pageNumber++;
		} catch (IOException e) {
			throw new PdfException("caused by IOException: "+e.getMessage());
		}
	}
	
	private boolean checkPage() throws PdfException {
		if (this.pageArea != PAGE_BODY)
			return false;
		// A page break happens when there is no page yet, or when the baseline has dropped below
		// the bottom margin plus the footer's height, if a footer is set.
		if ( (this.pageNumber==0) || (this.yPos < (this.margin + (this.footerSet?this.footerSize:0f))) ) {
			this.newPage();
			return true;
		}
		return false;
	}
	
	private String replaceCodes(String s) {
		// replaceAll takes a regular expression; "#PAGENUM" contains no metacharacters, so it
		// matches literally. Every occurrence is replaced.
		return s.replaceAll("#PAGENUM",""+this.pageNumber);
	}
	
	/**
	 * Print the current header
	 * @throws PdfException
	 */
	public void printHeader() throws PdfException {
		if (!this.headerSet)
			return;
		
		// The header line is as tall as the header font size.
		this.linefeedAmount = this.headerSize;
		this.lineFeed();
		try {
			this.contentStream.setFont(this.headerFont,this.headerSize);
		} catch (IOException e) {
			throw new PdfException(IOEXCEPTION_MSG+e.getMessage());
		}
		this.pageArea = PAGE_HEADER;
		
		if (this.headerLeft!=null)
			this.print(this.replaceCodes(this.headerLeft));
		
		if (this.headerCenter != null)
			this.printCenter(this.replaceCodes(this.headerCenter));
		
		if (this.headerRight != null)
			this.printRight(this.replaceCodes(this.headerRight));
		this.pageArea = PAGE_BODY;
		
		try {
			this.contentStream.setFont(this.currentFont,this.currentFontSize);
		} catch (IOException e) {
			throw new PdfException(IOEXCEPTION_MSG+e.getMessage());
		}
		
		this.needLinefeed = true;		
	}

	private void printFooter() throws PdfException {
		if (!this.footerSet)
			return;
		// Moving by margin-yPos leaves yPos exactly equal to margin, so the footer baseline always
		// sits on the bottom margin, however full the page is.
		this.move(0, margin-yPos);
		this.needLinefeed = true;
		try {
			this.contentStream.setFont(this.footerFont,this.footerSize);
		} catch (IOException e) {
			throw new PdfException(IOEXCEPTION_MSG+e.getMessage());
		}
		
		if (this.footerLeft!=null)
			this.print(this.replaceCodes(this.footerLeft));
		
		if (this.footerCenter!=null)
			this.printCenter(this.replaceCodes(this.footerCenter));
		
		if (this.footerRight!=null)
			this.printRight(this.replaceCodes(this.footerRight));
		
		try {
			this.contentStream.setFont(this.defaultFont,this.defaultFontSize);
		} catch (IOException e) {
			throw new PdfException(IOEXCEPTION_MSG+e.getMessage());
		}
	}

	private void _resetFont() throws PdfException {
		this.currentFont = this.defaultFont;
		this.currentFontSize = this.defaultFontSize;
		try {
			this.contentStream.setFont(this.currentFont,this.currentFontSize);
		} catch (IOException e) {
			throw new PdfException(IOEXCEPTION_MSG+e.getMessage());
		}
		this.setFontColor(this.defaultR,this.defaultG,this.defaultB);
	}

	/**
	 * Returns the length of the given string applying the current font to the desired string length
	 * @throws PdfException 
	 */
	public float textlen(String s) throws PdfException {
		PDFont sFont;
		float sSize;
		
		switch (this.pageArea) {
			case PAGE_HEADER:
				sFont = this.headerFont;
				sSize = this.headerSize;
				break;
			case PAGE_FOOTER:
				sFont = this.footerFont;
				sSize = this.footerSize;
				break;
			default:
				sFont = this.currentFont;
				sSize = this.currentFontSize;			
		}
		try {
			// Font widths are in thousandths of the font size; a glyph width sum of 500 at size 12
			// gives 500/1000*12 = 6 pt. The text is measured after sanitize, so it matches what is
			// actually drawn.
			return sFont.getStringWidth(this.sanitize(s)) / 1000 * sSize;
		} catch (IOException e) {
			throw new PdfException("caused by IOException: "+e.getMessage());
		}
		
	}
	
	private void lineFeed() throws PdfException {
		// Returns to the left margin by undoing hPos and drops one line.
		this.move(-hPos,-this.linefeedAmount);
		// When the drop pushed past the bottom and a new page was opened, the cursor is lowered
		// once more so the next text sits under the header.
		if (this.checkPage())
			this.move(0.0f, -this.linefeedAmount);
		this.needLinefeed = false;		
	}
	
	/**
	 * Move by the given amount
	 * @throws PdfException 
	 */
	public void move(float x,float y) throws PdfException {
		this.hPos+=x;
		this.xPos+=x;
		this.yPos+=y;
		try {
			this.contentStream.newLineAtOffset(x,y);
		} catch (IOException e) {
			throw new PdfException(IOEXCEPTION_MSG+e.getMessage());
		}
		// Any explicit move counts as positioning, so a pending linefeed is cancelled.
		this.needLinefeed = false;
		
	}
	
	private void checkLinefeed() throws PdfException {
		if (this.needLinefeed) {
			// The line height equals the current font size, with no extra leading.
			this.linefeedAmount = this.currentFontSize;
			this.lineFeed();
		}
	}
	
	/**
	 * Returns the current page width
	 */
	public float getWidth() {
		return this.pageRect.getWidth();
	}
	
	/**
	 * Returns the current page height
	 */
	public float getHeight() {
		return this.pageRect.getHeight();
	}
	
	/**
	 * Choose the default font used. The given font stays active until another font is chosen.<br>
	 * parameter font values:
	 * <ul>
	 * <li> ElvisPdf.FONT_COURIER Courier font
	 * <li> ElvisPdf.FONT_COURIERBOLD Courier Bold font
	 * <li> ElvisPdf.FONT_HELVETICA Helvetica font
	 * <li> ElvisPdf.FONT_HELVETICABOLD Helvetica Bold font
	 * </ul>
	 */
	public void setDefaultFont(int font) throws PdfException {
		
		if (font>=0 && font<NUMFONTS) {
			this.defaultFont = this.pdFonts[font];
			// setFont writes to the content stream, so default fonts and sizes can only be changed
			// after start() has created a page.
			this.setFont(font);
		}
		else
			throw new PdfException("Invalid parameter");
		
	}
	
	/**
	 * Choose the default font size used. The font size stays active until another font size is chosen.
	 */
	public void setDefaultFontSize(float size) throws PdfException {
		
		this.defaultFontSize = size;
		this.setFontSize(size);
	
	}
	
	/**
	 * Choose the default text color<br>
	 * Parameters are Red, Green and Blue.<br>
	 * (0,0,0) = BLACK<br>
	 * (255,255,255) = WHITE<br>
	 */
	public void setDefaultTextColor(int r,int g,int b) throws PdfException {
		
		this.defaultR=r;
		this.defaultG=g;
		this.defaultB=b;
		this.setFontColor(r,g,b);
			
	}
	
	/**
	 * Choose the font used. The given font stays active until another font is chosen.<br>
	 * parameter font values:
	 * <ul>
	 * <li> ElvisPdf.FONT_COURIER Courier font
	 * <li> ElvisPdf.FONT_COURIERBOLD Courier Bold font
	 * <li> ElvisPdf.FONT_HELVETICA Helvetica font
	 * <li> ElvisPdf.FONT_HELVETICABOLD Helvetica Bold font
	 * </ul>
	 */
	public void setFont(int font) throws PdfException {
		
		if (font>=0 && font<NUMFONTS) {
			this.currentFont = this.pdFonts[font];
			try {
				this.contentStream.setFont(this.currentFont,this.currentFontSize);
			} catch (IOException e) {
				throw new PdfException(IOEXCEPTION_MSG+e.getMessage());
			}
		}
		else
			throw new PdfException("Invalid parameter");
		
	}
	
	/**
	 * Choose the font size. The font size stays active until another font size is chosen.
	 */
	public void setFontSize(float size) throws PdfException {
		
		this.currentFontSize = size;
		try {
			this.contentStream.setFont(this.currentFont,this.currentFontSize);
		} catch (IOException e) {
			throw new PdfException(IOEXCEPTION_MSG+e.getMessage());
		}
	
	}
	
	/**
	 * Choose the text color<br>
	 * Parameters are Red, Green and Blue.<br>
	 * (0,0,0) = BLACK<br>
	 * (255,255,255) = WHITE<br>
	 */
	public void setFontColor(int r,int g,int b) throws PdfException {
		
		try {
			this.contentStream.setNonStrokingColor(r,g,b);
		} catch (IOException e) {
			throw new PdfException(IOEXCEPTION_MSG+e.getMessage());
		}
			
	}
	
	/**
	 * Choose the page margin. The margin stays active until another margin is set.
	 */
	public void setMargin(float size) throws PdfException {
		
		// A negative margin is rejected; zero is allowed.
		this.checkStartOfDoc();
		if (size<0)
			throw new PdfException("Invalid parameter");
		this.margin = size;
	
	}
	
	/**
	 * Set the desired header to be printed on every page.
	 * <p>
	 * Use #PAGENUM in the content to be replaced by the current page number
	 * <p>
	 * Current alignment supported are:
	 * <ul>
	 * <li> 0 = left aligned
	 * <li> 1 = centered text
	 * <li> 2 = right aligned
	 * </ul>
	 */
	public void setHeader(int position, String content) throws PdfException {
		
		this.checkStartOfDoc();
		switch (position) {
			case 0:
				this.headerLeft = content;
				break;
			case 1:
				this.headerCenter = content;
				break;
			case 2:
				this.headerRight = content;
				break;
			default:
				throw new PdfException("Invalid parameter");
		}
		this.headerSet = true;
	}
	
	/**
	 * Set the desired footer to be printed on every page.
	 * <p>
	 * Use #PAGENUM in the content to be replaced by the current page number
	 * <p>
	 * Current alignment supported are:
	 * <ul>
	 * <li> 0 = left aligned
	 * <li> 1 = centered text
	 * <li> 2 = right aligned
	 * </ul>
	 */
	public void setFooter(int position, String content) throws PdfException {
		
		this.checkStartOfDoc();
		switch (position) {
			case 0:
				this.footerLeft = content;
				break;
			case 1:
				this.footerCenter = content;
				break;
			case 2:
				this.footerRight = content;
				break;
			default:
				throw new PdfException("Invalid parameter");
		}
		this.footerSet = true;
	}


	
	//PRINTING METHODS START
	//print methods starts here
	
	/**
	 * Start printing the PDF document
	 */
	public void start() throws PdfException {		
		// checkPage sees pageNumber 0 and opens the first page, printing the header. All
		// stream-based methods need this to have run.
		checkPage();
	}

	/**
	 * Insert a linefeed
	 */
	public void ln() throws PdfException {
		this.needLinefeed = true;
		// ln only marks a pending linefeed, which the next print performs. It also restores the
		// default font, size and colour, so per-call styles from print(...) last only until the
		// line ends.
		this._resetFont();
	}
///////////////////////////////////////////////////	
	
	public void printimage(String filename,float w,float h) throws PdfException {
		try {
			// The line reserved for the image is max(h, font size) tall, so the image's bottom
			// edge rests on the new baseline.
			if(h>this.currentFontSize){
				this.linefeedAmount=h;
			}
			else{
				this.linefeedAmount = this.currentFontSize;
			}
			
			this.lineFeed();
			// Images cannot be drawn inside a text object, so the text object is ended before
			// drawing and reopened afterwards.
			this.contentStream.endText();
			PDImageXObject image = PDImageXObject.createFromFile(filename,this.document);

			this.contentStream.drawImage(image,this.xPos,this.yPos,w,h);
			
			this.contentStream.beginText();
			// A new text object starts again from the page origin, so the absolute xPos and yPos
			// put the cursor back where it was. The move then leaves a gap of one font size to the
			// right of the image.
			this.contentStream.newLineAtOffset(this.xPos,this.yPos);
			this.move(w+this.currentFontSize,0.0f);
			
		} catch (IOException e) {
			throw new PdfException("Caused by IOException: "+e.getMessage());
		}
		
	}
	
	public void printimage(String filename,float w,float h,float xposition) throws PdfException {
		try {
			if(h>this.currentFontSize){
				this.linefeedAmount=h;
			}
			else{
				this.linefeedAmount = this.currentFontSize;
			}
			
			this.lineFeed();
			this.contentStream.endText();
			PDImageXObject image = PDImageXObject.createFromFile(filename,this.document);

			// Only the drawing uses xposition; the text cursor still advances from xPos.
			this.contentStream.drawImage(image,xposition,this.yPos,w,h);
			
			this.contentStream.beginText();
			this.contentStream.newLineAtOffset(this.xPos,this.yPos);
			this.move(w+this.currentFontSize,0.0f);
			
		} catch (IOException e) {
			throw new PdfException("Caused by IOException: "+e.getMessage());
		}
		
	}
	
	public void printimage(String filename,float w,float h,float xposition,float yposition) throws PdfException {
		try {
			if(h>this.currentFontSize){
				this.linefeedAmount=h;
			}
			else{
				this.linefeedAmount = this.currentFontSize;
			}
			
			this.lineFeed();
			this.contentStream.endText();
			PDImageXObject image = PDImageXObject.createFromFile(filename,this.document);

			// The image goes at the absolute coordinates given, but a line of height max(h, font
			// size) is still consumed at the cursor.
			this.contentStream.drawImage(image,xposition,yposition,w,h);
			
			this.contentStream.beginText();
			this.contentStream.newLineAtOffset(this.xPos,this.yPos);
			this.move(w+this.currentFontSize,0.0f);
			
		} catch (IOException e) {
			throw new PdfException("Caused by IOException: "+e.getMessage());
		}
		
	}
	
	/**
	 * Print the given String with the desired alignment, font, font size and color
	 * Optionally followed by a linefeed
	 * <p>
	 * Parameters are Red, Green and Blue.<br>
	 * (0,0,0) = BLACK<br>
	 * (255,255,255) = WHITE<br>
	 * <p>
	 * Current alignment supported are:
	 * <ul>
	 * <li> 0 = ElvisPdf.ALIGN_LEFT left aligned
	 * <li> 1 = ElvisPdf.ALIGN_CENTER centered text
	 * <li> 2 = ElvisPdf.ALIGN_RIGHT right aligned
	 * </ul>
	 * <p>
	 * Current fonts supported are:
	 * <ul>
	 * <li> 0 = ElvisPdf.FONT_COURIER
	 * <li> 1 = ElvisPdf.FONT_COURIERBOLD
	 * <li> 2 = ElvisPdf.FONT_HELVETICA
	 * <li> 3 = ElvisPdf.FONT_HELVETICABOLD
	 * </ul>
	 * @param s - The string to print
	 * @param align - The desired alignment
	 * @param font - The desired font. See setDefaultFont for available values.
	 * @param fontsize - The desired font size. See setDefaultFontSize for more details.
	 * @param linefeed - true/false
	 * @param r - 0-255 for RED component
	 * @param g - 0-255 for GREEN component
	 * @param b - 0-255 for BLUE component
	 */	
	public void print(String s, int align, int font, float fontsize, boolean linefeed, int r, int g, int b) throws PdfException {
		
		// The font, size and colour set here stay active after the call, unless linefeed triggers
		// ln(), which resets them to the defaults.
		this.setFont(font);
		
		this.setFontSize(fontsize);
		
		this.setFontColor(r,g,b);
		
		switch (align) {
			case 0:
				this.print(s);
				break;
			case 1:
				this.printCenter(s);
				break;
			case 2:
				this.printRight(s);
				break;
			default:
				throw new PdfException("Invalid parameter");
		}

		if (linefeed)
			this.ln();
		
	}
	
	/**
	 * The whole string is tried first for speed. Only when encoding fails is it rebuilt character
	 * by character, with each unencodable character becoming a space, so the length in characters
	 * is kept. The check always uses the body font.
	 */
	private String sanitize(String s) {
		// characters the current font cannot encode are replaced by spaces
		String d=s;
		
		try{
			currentFont.encode(s);
		} catch(Exception e){ 
			d="";
			for(int i=0;i<s.length();i++){
				String c = s.substring(i,i+1);
				try{
					currentFont.encode(c);
					d+=c;
				} catch(Exception e1) {
					d+=" ";
				}		
			}
		}
		return d;
	}
		
	public void safetext(PDPageContentStream ps,String s) throws IOException {
		ps.showText(this.sanitize(s));
	}
	
	/**
	 * Print the given string without linefeed
	 * @param s - The string to print
	 * @throws PdfException 
	 */
	public void print(String s) throws PdfException {
		try {
			this.checkLinefeed();
			this.safetext(this.contentStream,s);
			// The cursor advances by the drawn width, so consecutive print calls continue on the
			// same line.
			this.move(this.textlen(s),0.0f);
		} catch (IOException e) {
			throw new PdfException("caused by IOException: "+e.getMessage());
		}
	}
	
	/**
	 * Print the given string with always linefeed
	 * @param s - The string to print
	 */
	public void println(String s) throws PdfException {
		
		this.print(s);
		this.ln();
		
	}

	////////////////printCenter
	
	public void printCenter(String s) throws PdfException {
		try {
			this.checkLinefeed();
			
			float text_width = this.textlen(s);
			
			// The usable width is the page width minus both margins. The text is centred in what
			// is left after hPos, e.g. page 595, margin 59.5, text 100, hPos 0 gives (595-219)/2 =
			// 188 pt.
			float pos = (this.getWidth()-(2*this.margin+text_width+hPos)) / 2.0f;
			
			this.move(pos,0.0f);
			
			this.safetext(this.contentStream,s);
			
			// The offset is undone afterwards, so centred and right-aligned text leave the cursor
			// where it was.
			this.move(-pos,0.0f);
		} catch (IOException e) {
			throw new PdfException("caused by IOException: "+e.getMessage());
		}
	}

	////////////

	public void printRight(String s) throws PdfException {
		try {
			this.checkLinefeed();
			
			float text_width = this.textlen(s);
			
			// Places the text so that it ends on the right margin, measured from the current hPos.
			float pos = (this.getWidth()-(2.0f*margin+text_width+hPos));
			
			this.move(pos,0.0f);
			
			this.safetext(this.contentStream,s);
			
			this.move(-pos,0.0f);
		} catch (IOException e) {
			throw new PdfException("caused by IOException: "+e.getMessage());
		}
		
	}
	
	public void printLeftInArea(String str, float w) throws PdfException {
		float strW=textlen(str);
		print(str);
		// Pads after the text, so the cursor always ends w past the starting point, whatever the
		// text's width.
		move(w-strW,0);
	}
	public void printRightInArea(String str, float w) throws PdfException {
		float strW=textlen(str);
		// Pads before the text, so the text ends exactly w past the starting point.
		move(w-strW,0);
		print(str);
	}
	public void printRightInArea(String str, float w,float x) throws PdfException {
		float strW=textlen(str);
		// Subtracting x makes the text end x before the area's right edge.
		move((w-strW)-x,0);
		print(str);
	}
	
	public void printCenterInArea(String str, float w) throws PdfException {
		float strW=textlen(str);
		// Half of the leftover space goes before the text and half after, leaving the cursor w
		// past the start.
		move((w-strW)/2.0f,0);
		print(str);
		move((w-strW)/2.0f,0);
	}
	
	public void printMultiline(String s) throws PdfException {
		throw new PdfException("NOT IMPLEMENTED YET");
	}
	
	/**
	 * Store the PDF file with given filename
	 */
	public void save(String fname, int store) throws PdfException {
		try {
			// The last page's footer is written and the stream is closed before saving; otherwise
			// the final page would lack its footer and content.
			this.pageArea = PAGE_FOOTER;
			this.printFooter();
			this.contentStream.endText();
			this.contentStream.close();
		} catch (IOException e) {
			MainElvis.logger.warning("Caused by IOException: "+e.getMessage());
			throw new PdfException("Caused by IOException: "+e.getMessage());
		}
		try {
			this.document.save(fname);
		} catch (IOException e) {
			// When the first save fails, the folder fatturaElettronica/<store> is created, one
			// level only, and the save is tried once more.
			String path =  "fatturaElettronica/"+store;
			File folder = new File(path);
			if (!folder.exists()) {
				MainElvis.logger.info("create new dir: "+path);
				folder.mkdir();
			}
			try {
				this.document.save(fname);
			} catch (IOException e2) {
				MainElvis.logger.warning("Caused by IOException: "+e.getMessage());
				throw new PdfException("Caused by IOException: "+e.getMessage());
			}
		}
		try {
			// The document is closed after saving, so this instance cannot produce more output.
			this.document.close();
		} catch (IOException e) {
			MainElvis.logger.warning("Caused by IOException: "+e.getMessage());
			throw new PdfException("Caused by IOException: "+e.getMessage());
		}
	}

	/**
	 * Store the PDF file on the given stream
	 */
	public void save(OutputStream ostream) throws PdfException {
		try {
			this.pageArea = PAGE_FOOTER;
			this.printFooter();
			this.contentStream.endText();
			this.contentStream.close();
			this.document.save(ostream);
			this.document.close();
		} catch (IOException e) {
			throw new PdfException("Caused by IOException: "+e.getMessage());
		}		
	}

	public void setHeaderSize(float headerSize) {
		this.headerSize = headerSize;
	}
	
	public void setHeaderFont(int font) {
		// font must be one of the FONT_ constants; the header font is applied only at the next
		// header.
		this.headerFont = this.pdFonts[font];
	}
	
	public void setFooterSize(float footerSize) {
		this.footerSize = footerSize;
	}
	
	public void setFooterFont(int font) {
		this.footerFont = this.pdFonts[font];
	}
	
	/**
	 * Safely print the string 's' at position x,y from coordinates 0,0 (bottom-left)
	 * 
	 * @param x horizontal coordinate on the page
	 * @param y vertical coordinate on the page
	 * @throws PdfException 
	 */
	public void txtAt(float x, float y,String s) throws PdfException {
		try {
			// Restarting the text object resets the text position to the page origin, so x and y
			// are absolute. The tracked xPos, yPos and hPos are not updated.
			this.contentStream.endText();
			this.contentStream.beginText();
			this.contentStream.newLineAtOffset(x, y);
			this.safetext(this.contentStream, s);
		} catch (IOException e) {
			throw new PdfException(e.getMessage());
		}
		
	}
	
}
