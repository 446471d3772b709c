/*
 * Holds the opening part of a document as keyed Field entries in a shared ordered map:
 * transmission target, supplier and customer identity and addresses, document type, number and
 * date, version codes and up to ten free-text reasons. A static block builds the map once. The
 * constructor attaches the map and then loads key/value pairs from elvispos/ipa.properties, so the
 * supplier side comes from configuration. Callers then fill the per-document parts with
 * setDocument, setCustomer and setPecSdi, each writing through Field.set by key.
 */
package selmeRo;

import zenvifen.BaseElvis;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Properties;

public class Header extends Section
{
    static final String[] valuesRegimeFiscale = {"RF13", "RF14", "RF15", "RF16", "RF17", "RF18", "RF19"};
    static final String[] valuesTipoDocumento = {"TD01", "TD02", "TD03", "TD04", "TD05", "TD06", "TD20"};
    static final String[] valuesNumeroBollo = {"SI"};
    static final String[] valuesVersione = {"FPA12", "FPR12"};
    static final String[] valuesSocioUnico = {"SU", "SM"};
    /**
     * Shared by all Header objects. The insertion order of the puts below is its iteration order.
     */
    static LinkedHashMap<String, Field> fields;

    /**
     * Runs once at class load. Each Field takes a label, a boolean flag, a type letter (A, N, F or
     * D), two length numbers and an optional code list. valuesVersione serves as the list for both
     * versione and formatoTrasmissione.
     */
    static
    {
        fields = new LinkedHashMap<>();
        // DatiTrasmissione
        fields.put("destinatario", new Field("Destinatario (PASOGEI se Pubblica Amm.)", true, "A", 7, 7, null));
        fields.put("codiceUfficioPA", new Field("Codice Ufficio PA", true, "A", 6, 7, null));
        // CedentePrestatore
        // DatiAnagrafici
        fields.put("idPaeseForn", new Field("IdPaese Forn", true, "A", 2, 2, null));
        fields.put("idCodiceIVAForn", new Field("IdCodice IVA Forn", true, "A", -1, 28, null));
        fields.put("denominazioneForn", new Field("Denominazione Forn", true, "A", -1, 80, null));
        fields.put("regimeFiscaleForn", new Field("RegimeFiscale Forn", true, "A", 4, 4, valuesRegimeFiscale));
        // Sede
        fields.put("indirizzoForn", new Field("Indirizzo Forn", true, "A", -1, 60, null));
        fields.put("CAPForn", new Field("CAP Forn", true, "N", 5, 5, null));
        fields.put("comuneForn", new Field("Comune Forn", true, "A", -1, 60, null));
        fields.put("nazioneForn", new Field("Nazione Forn", true, "A", 2, 2, null));
        // IscrizioneREA
        fields.put("ufficioREAForn", new Field("Ufficio REA Forn", false, "A", 2, 2, null));
        fields.put("numeroREAForn", new Field("Numero REA Forn", false, "A", -1, 20, null));
        fields.put("capitaleSocForn", new Field("Capitale soc. Forn", false, "F", 4, 15, null));
        // CessionarioCommittente
        // DatiAnagrafici
        fields.put("codiceFiscaleCliente", new Field("CodiceFiscale Cliente", true, "A", 11, 16, null));
        fields.put("idPaeseCliente", new Field("IdPaese Cliente", false, "A", 2, 2, null));
        fields.put("idCodiceIVACliente", new Field("IdCodice IVA Cliente", false, "A", -1, 28, null));
        fields.put("denominazioneCliente", new Field("Denominazione Cliente", false, "A", -1, 80, null));
        // Sede
        fields.put("indirizzoCliente", new Field("Indirizzo Cliente", true, "A", -1, 60, null));
        fields.put("CAPCliente", new Field("CAP Cliente", true, "N", 5, 5, null));
        fields.put("comuneCliente", new Field("Comune Cliente", true, "A", -1, 60, null));
        fields.put("nazioneCliente", new Field("Nazione Cliente", true, "A", 2, 2, null));
        // DatiGeneriDocumento
        fields.put("tipoDocumento", new Field("TipoDocumento", true, "A", 4, 4, valuesTipoDocumento));
        fields.put("numeroDocumento", new Field("Numero Documento", true, "A", -1, 20, null));
        fields.put("dataDocumento", new Field("Data Documento", true, "D", -1, -1, null));
        fields.put("divisa", new Field("Divisa", true, "A", 3, 3, null));
        fields.put("numeroBollo", new Field("Numero Bollo", false, "A", 2, 2, valuesNumeroBollo));
        fields.put("importoBollo", new Field("Importo Bollo", false, "F", 4, 15, null));
        fields.put("versione", new Field("Versione", true, "A", 5, 5, valuesVersione));
        fields.put("formatoTrasmissione", new Field("Formato Trasmissione", true, "A", 5, 5, valuesVersione));
        fields.put("PECDestinatario", new Field("PEC Destinatario", false, "A", 7, 256, null));

        fields.put("cessionarioIndirizzo", new Field("Stabile Organizzazione del cessionario: Indirizzo", false, "A", -1, 60, null));
        fields.put("cessionarioCAP", new Field("Stabile Organizzazione del cessionario: CAP", false, "N", 5, 5, null));
        fields.put("cessionarioComune", new Field("Stabile Organizzazione del cessionario: Comune", false, "A", -1, 60, null));
        fields.put("cessionarioProvincia", new Field("Stabile Organizzazione del cessionario: Provincia", false, "A", 2, 2, null));
        fields.put("cessionarioNazione", new Field("Stabile Organizzazione del cessionario: Nazione", false, "A", 2, 2, null));


        fields.put("cessionarioIdPaese", new Field("Rappresentante Fiscale del cessionario: IdPaese", false, "A", 2, 2, null));
        fields.put("cessionarioIdCodice", new Field("Rappresentante Fiscale del cessionario: IdCodice", false, "A", -1, 28, null));
        fields.put("cessionarioDenominazione", new Field("Rappresentante Fiscale del cessionario: Denominazione", false, "A", -1, 80, null));
        fields.put("socioUnico", new Field("SocioUnico", false, "A", 2, 2, valuesSocioUnico));
        fields.put("causale1", new Field("Causale", false, "A", 1, 200, null));
        fields.put("causale2", new Field("Causale (2)", false, "A", 1, 200, null));
        fields.put("causale3", new Field("Causale (3)", false, "A", 1, 200, null));
        fields.put("causale4", new Field("Causale (4)", false, "A", 1, 200, null));
        fields.put("causale5", new Field("Causale (5)", false, "A", 1, 200, null));
        fields.put("causale6", new Field("Causale (6)", false, "A", 1, 200, null));
        fields.put("causale7", new Field("Causale (7)", false, "A", 1, 200, null));
        fields.put("causale8", new Field("Causale (8)", false, "A", 1, 200, null));
        fields.put("causale9", new Field("Causale (9)", false, "A", 1, 200, null));
        fields.put("causale10", new Field("Causale (10)", false, "A", 1, 200, null));
        fields.put("mailToPDF", new Field("MailTo PDF", false, "A", 1, 200, null));

    }

    /**
     * Throws whenever loadConfig cannot read the properties file, in which case no Header is
     * created.
     */
    public Header() throws Exception
    {
        super();
        // Assigned before loadConfig, so the section already carries its map when Field.set is
        // called on it.
        this.flds = fields;
        loadConfig();
    }

    /**
     * Writes PASOGEI into destinatario first and then applies every property as a key/value pair.
     * Because the file is read afterwards, a destinatario line in it overrides that default. Any
     * other key in the file, such as denominazioneForn, lands in the field of the same name.
     */
    private void loadConfig() throws Exception
    {
        Field.set(this, "destinatario", "PASOGEI");
        Properties p = new Properties();
        // The path is relative, so it resolves against the process working directory. The stream
        // is decoded as UTF-8, and try-with-resources closes it on success and on failure.
        try (Reader reader = new InputStreamReader(new FileInputStream("elvispos/ipa.properties"), "UTF-8"))
        {
            p.load(reader);
        }
        catch (Exception e)
        {
            // A missing file and a malformed file are handled alike: the error is logged, then
            // rethrown wrapped, which stops construction.
            BaseElvis.logger.severe("Missing elvispos/ipa.properties !!");
            throw new Exception(e);
        }

        // stringPropertyNames has no fixed order, so the sequence in which keys are written is not
        // defined.
        for (String s : p.stringPropertyNames())
        {
            String v = p.getProperty(s, "");
            Field.set(this, s, v);
        }
    }

    /**
     * Writes type, number and date in that order. The date is turned into text by Field.dForm, and
     * tipo is expected to be one of the valuesTipoDocumento codes, such as TD01.
     */
    void setDocument(String tipo, String numero, Date data) throws Exception
    {
        Field.set(this, "tipoDocumento", tipo);
        Field.set(this, "numeroDocumento", numero);
        Field.set(this, "dataDocumento", Field.dForm.format(data));
    }

    /**
     * Copies nine customer values to their keys one by one. codiceUfficioPA is also written by
     * setPecSdi, so whichever of the two runs later decides its value.
     */
    void setCustomer(String cUffPA, String nome, String codFisc, String pIva, String indirizzo, String CAP, String comune, String nazione, String idPaese) throws Exception
    {
        Field.set(this, "codiceUfficioPA", cUffPA);
        Field.set(this, "denominazioneCliente", nome);
        Field.set(this, "codiceFiscaleCliente", codFisc);
        Field.set(this, "idCodiceIVACliente", pIva);
        Field.set(this, "indirizzoCliente", indirizzo);
        Field.set(this, "CAPCliente", CAP);
        Field.set(this, "comuneCliente", comune);
        Field.set(this, "nazioneCliente", nazione);
        Field.set(this, "idPaeseCliente", idPaese);
    }

    void setPecSdi(String pec, String sdi) throws Exception
    {
        // A null PEC, or one shorter than 8 characters, becomes eight zeros. For example, a
        // 5-character value is replaced, while any string of 8 or more characters is kept.
        if ((pec == null) || (pec.length() < 8)) pec = "00000000";
        // The SDI code must be exactly 7 characters: both ABC12 (5 characters) and a 9-character
        // value become seven zeros.
        if ((sdi == null) || (sdi.length() != 7)) sdi = "0000000";
        Field.set(this, "PECDestinatario", pec);
        // The SDI code is stored under codiceUfficioPA, the same key setCustomer fills from
        // cUffPA.
        Field.set(this, "codiceUfficioPA", sdi);
    }

}
