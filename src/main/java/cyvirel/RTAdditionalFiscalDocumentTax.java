package cyvirel;

/**
 * Extra tax line of a VAT group; no adapter fills it yet.
 */
public class RTAdditionalFiscalDocumentTax {
}
