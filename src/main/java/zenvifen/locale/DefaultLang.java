/*
 * Fills a caller-supplied map from integer message ids to display texts with built-in defaults,
 * mostly Italian wording for a checkout application: dialog titles with their questions, prompts,
 * receipt labels, error lines, and sentence pieces meant to be joined with other values. The one
 * static method writes only through HashMap.putIfAbsent, so the map passed in is both input and
 * output, and any text already loaded for an id stays in place. No state is held between calls.
 * After one call every id below maps to a non-null text, so a second call on the same map changes
 * nothing.
 */
package zenvifen.locale;

import zenvifen.MsgConstants;

import java.util.HashMap;

/**
 * Declares no fields and no instance methods, so nothing has to be created or set up before set is
 * called. It implements MsgConstants, yet every key written below is a plain int literal autoboxed
 * to Integer. Renumbering a constant in that interface would therefore not move any entry here.
 */
public class DefaultLang implements MsgConstants {
    // Default Italian texts by message id; entries already present are kept.
    public static void set(HashMap<Integer, String> defaultLang) {
        // A worked case of the keep-existing rule: if the caller has already put 30 mapped to
        // "Okay", the call for 30 below leaves "Okay", while 31 and 29 are added only if absent.
        // HashMap.putIfAbsent treats a key mapped to null as absent, so such a key does receive
        // the default. A null map makes this first call throw NullPointerException before any
        // entry is written.
        defaultLang.putIfAbsent(31, "Attenzione!");
        defaultLang.putIfAbsent(29, "Articolo non trovato...");
        // The value putIfAbsent returns, the earlier mapping or null, is dropped on every line, so
        // the method reports nothing about which ids it filled. Comparing the map's size before
        // and after the call is one way for a caller to tell how many were added.
        defaultLang.putIfAbsent(30, "OK");

        // Lines are grouped loosely by topic, not by id. HashMap keeps no insertion order, so the
        // sequence of calls has no effect on lookups. A new entry can go anywhere in the method as
        // long as its id is not already written here, because a later call for an id that is
        // already filled does nothing.
        defaultLang.putIfAbsent(61, "Negozio");
        defaultLang.putIfAbsent(62, "Cassa");

        // Only seven ids lie below 100: 29, 30, 31, 61, 62, 82 and 83. Every other key in the
        // method is 50000 or above. The map gives these ranges no meaning, so a lookup for 82
        // works the same way as one for 52201.
        defaultLang.putIfAbsent(82, "Ritorno alla vendita non consentito");
        defaultLang.putIfAbsent(83, "Devi prima annullare i pagamenti!");

        // The trailing space is part of the stored value. When a caller appends another value with
        // plain concatenation, that space keeps the two words apart, so trimming texts like this
        // one would run them together.
        defaultLang.putIfAbsent(50000, "Annullamento riga del pagamento ");
        // The space before the question mark is kept as written. No entry is trimmed, normalised
        // or escaped on its way into the map.
        defaultLang.putIfAbsent(50001, "Sicuro di voler annullare la riga ?");

        // Another short heading paired with a longer line at the next id. Nothing in the method
        // ties the two together: they are separate keys, and overriding one leaves the other
        // untouched.
        defaultLang.putIfAbsent(50002, "Vendita non consentita");
        defaultLang.putIfAbsent(50003, "Durante pagamento Buono di vendita");

        // These two texts name a specific cash device. They are ordinary string values, so
        // changing how the device is named on screen means editing the strings while the ids stay
        // the same.
        defaultLang.putIfAbsent(50018, "Ripartenza FCC GLORY");
        defaultLang.putIfAbsent(50019, "Sei sicuro di voler riavviare il GLORY FCC?");

        defaultLang.putIfAbsent(50021, "Stampante non trovata");
        // Accented letters such as the è here become Java chars decoded from the source file. The
        // file must be compiled with the encoding it was saved in, or the stored text comes out
        // garbled for every accented entry in the method.
        defaultLang.putIfAbsent(50022, "Non è possibile stampare gli scontrini. Vuoi uscire per riprovare la connessione alla stampante?");

        // The angle brackets and the spaces inside them are literal characters of the title, not
        // markup or a placeholder.
        defaultLang.putIfAbsent(50023, "> Chiusura Transazione <");
        defaultLang.putIfAbsent(50024, "Pagare tutti gli articoli rimasti?");

        // 50025 ends with a space and 50026 starts in lower case, so shown one after the other
        // they read as one question. The map still holds them as two independent entries.
        defaultLang.putIfAbsent(50025, "Spesa già pagata online ");
        defaultLang.putIfAbsent(50026, "è stata consegnata con successo ?");

        defaultLang.putIfAbsent(50027, "Transazione negativa");
        // The text ends with "di " and a space, leaving the sentence open for a value appended
        // after it. No amount is formatted or inserted here.
        defaultLang.putIfAbsent(50028, "Stampare buono di Reso del valore di ");

        // Many of the following blocks use two consecutive ids: a short title at the lower id and
        // a question or explanation at the next one. The pairing is only a numbering habit,
        // because lookups go by single id.
        defaultLang.putIfAbsent(50029, "Forzatura peso");
        defaultLang.putIfAbsent(50030, "Confermare peso ultimo articolo?");

        defaultLang.putIfAbsent(50031, "Modalità supervisore");
        defaultLang.putIfAbsent(50032, "Vuoi prendere il controllo della stazione?");

        // Both texts end with a space, so whatever the caller appends does not touch the last
        // word.
        defaultLang.putIfAbsent(50033, "Richiesta di autorizzazione per ");
        defaultLang.putIfAbsent(50034, "Richiesta da ");

        defaultLang.putIfAbsent(50070, "Chiusura giornaliera");
        defaultLang.putIfAbsent(50071, "Sei sicuro di voler fare la chiusura fiscale?");

        defaultLang.putIfAbsent(50127, "Attesa report");
        defaultLang.putIfAbsent(50128, "L'attesa si protrae, vuoi continuare ad aspettare?");

        // A title followed by a yes/no question. The question carries its own question mark, as do
        // most confirmation texts in the method, so the stored wording is complete on its own.
        defaultLang.putIfAbsent(50129, "Sistema Offline");
        defaultLang.putIfAbsent(50130, "Vuoi fare la dichiarazione iniziale anche se in offline?");

        defaultLang.putIfAbsent(50131, "Pagamento SEQR terminato");
        defaultLang.putIfAbsent(50132, "Annullare pagamento ?");

        defaultLang.putIfAbsent(50133, "Errore stampante");
        defaultLang.putIfAbsent(50134, "Vuoi ristampare lo scontrino?");

        // Seven consecutive ids, 50135 to 50141, hold texts for the return flow. 50138 starts in
        // lower case, so it reads as a hint under a heading rather than a sentence of its own.
        defaultLang.putIfAbsent(50135, "Motivare Reso");
        defaultLang.putIfAbsent(50136, "Scegliere prima un motivo e poi un articolo");

        defaultLang.putIfAbsent(50137, "Dettagli Cliente per Reso");
        defaultLang.putIfAbsent(50138, "inserire nome e cognome");
        defaultLang.putIfAbsent(50139, "Continuare procedura di reso in offline?");
        defaultLang.putIfAbsent(50140, "Reso da scontrino");
        defaultLang.putIfAbsent(50141, "Inserire codice barcode scontrino originale");

        defaultLang.putIfAbsent(50275, "Gift card  o Articolo");
        defaultLang.putIfAbsent(50276, "Vuoi vendere una Gift Card?");

        // The first text ends with a colon and the second begins with a space. Joined directly,
        // they give one line with a single space after the colon.
        defaultLang.putIfAbsent(50346, "P.IVA non congrua come Italiana:");
        defaultLang.putIfAbsent(50347, " si desidera proseguire per emettere fattura a cliente estero?");

        // The reset, lock and unlock actions each get a title with a confirmation question at the
        // next id: 50352/50353, 50356/50357, 50358/50359 and 50360/50361. 50354 is a title alone,
        // and 50355 is filled much further down with its own text.
        defaultLang.putIfAbsent(50352, "Reset Macchina");
        defaultLang.putIfAbsent(50353, "Sei sicuro di voler eseguire il reset?");

        defaultLang.putIfAbsent(50354, "Reset GLORY");

        defaultLang.putIfAbsent(50356, "Blocco Cassa");
        defaultLang.putIfAbsent(50357, "Sei sicuro di voler eseguire il blocco di questa cassa?");

        defaultLang.putIfAbsent(50358, "Sblocco Cassa");
        defaultLang.putIfAbsent(50359, "Sei sicuro di voler eseguire lo sblocco di questa cassa?");

        defaultLang.putIfAbsent(50360, "Reset Pesi");
        defaultLang.putIfAbsent(50361, "Sei sicuro di voler eseguire il reset dei pesi registrati?");

        // Ids drop back to 50004 here. Because the map is keyed by id and not by position in the
        // method, this block fills ids that lie between ones written earlier, with no interaction
        // with them.
        defaultLang.putIfAbsent(50004, "Limite forme di pagamento");
        defaultLang.putIfAbsent(50005, "Raggiunto limite di pagamenti parziali! Completare Pagamento.");

        defaultLang.putIfAbsent(50006, "Nessun Ingresso");
        defaultLang.putIfAbsent(50007, "La forma di pagamento selezionata non permette input");

        defaultLang.putIfAbsent(50008, "Ammontare eccessivo");
        // 50009 ends without a full stop or trailing space. Any value a caller appends sits
        // directly against the last word.
        defaultLang.putIfAbsent(50009, "Non permette di aver resto perchè eccede");

        defaultLang.putIfAbsent(50010, "Pagamento Non permesso");
        defaultLang.putIfAbsent(50011, "Scegliere altra forma di pagamento");

        defaultLang.putIfAbsent(50012, "Ammontare obbligatorio");
        defaultLang.putIfAbsent(50013, "Immettere prima ammontare e poi scegliere pagamento");

        defaultLang.putIfAbsent(50014, "Resto non permesso");
        defaultLang.putIfAbsent(50015, "Immettere ammontare non superiore al totale della transazione");

        defaultLang.putIfAbsent(50016, "Ammontare oltre il limite consentito");
        // Opens with a space and closes with a colon. This is the shape used for a label that
        // follows earlier text on the same line and comes before a value.
        defaultLang.putIfAbsent(50017, " Limite forma di pagamento:");

        defaultLang.putIfAbsent(50020, "Richiesta non autorizzata");

        // Texts ending in a colon, with or without a space after it, are labels. The value to show
        // beside them is never part of the entry.
        defaultLang.putIfAbsent(50035, "Risultato query :");
        defaultLang.putIfAbsent(50036, "Buono di Vendita");
        defaultLang.putIfAbsent(50037, "ATTENZIONE: buono di vendita ");
        defaultLang.putIfAbsent(50038, "Errore recuperando buono di vendita");

        defaultLang.putIfAbsent(50039, "CHIUSURA DICHIARAZIONE");

        // The asterisk is part of the stored text. No character in any entry has a special meaning
        // to this method.
        defaultLang.putIfAbsent(50040, "Selezione Cliente*");
        defaultLang.putIfAbsent(50041, "Selezione errata. Prego ripetere!");

        defaultLang.putIfAbsent(50042, "Fattura");
        defaultLang.putIfAbsent(50043, "C.F./P.IVA non presenti");

        defaultLang.putIfAbsent(50044, "Centro di manutenzione dati");
        defaultLang.putIfAbsent(50045, "Azione non gestita");
        defaultLang.putIfAbsent(50046, "Fattura da scontrino");
        defaultLang.putIfAbsent(50047, "Scontrino non trovato");
        defaultLang.putIfAbsent(50048, "Errore controllando storico fatture");
        defaultLang.putIfAbsent(50049, "Scontino già fatturato");

        defaultLang.putIfAbsent(50050, "Nuova gestione degli input generici");
        // The wording mentions null but is only message text. The method itself checks nothing
        // beyond the NullPointerException a null map would raise.
        defaultLang.putIfAbsent(50051, "Il campo Callback è null. Niente di buono");
        defaultLang.putIfAbsent(50052, "Callback non gestito");

        // 50053 to 50069 run without gaps and mix gift-card, printing, email, transaction and
        // e-commerce texts. An id's neighbours give no hint of its topic.
        defaultLang.putIfAbsent(50053, "Gestione GiftCard");
        defaultLang.putIfAbsent(50054, "Funzione non disponibile offline");
        defaultLang.putIfAbsent(50055, "GiftCard");
        defaultLang.putIfAbsent(50056, "Saldo attuale euro");
        defaultLang.putIfAbsent(50057, "Carta non trovata");
        defaultLang.putIfAbsent(50058, "Credito insufficente");
        defaultLang.putIfAbsent(50059, "Stampa");
        defaultLang.putIfAbsent(50060, "Salvata nel file");
        // "Errore di stampa " keeps a trailing space, and 50065 puts a space before its colon.
        // Both are stored exactly so.
        defaultLang.putIfAbsent(50061, "Errore di stampa ");
        defaultLang.putIfAbsent(50062, "Operazione non consentita");
        defaultLang.putIfAbsent(50063, "con la transazione in corso");
        defaultLang.putIfAbsent(50064, "Servizio Email");
        defaultLang.putIfAbsent(50065, "Email spedita a :");
        defaultLang.putIfAbsent(50066, "Prego, procedere con la fase di Pagamento o Annullo");
        defaultLang.putIfAbsent(50067, "Ordine da E-Commerce");
        defaultLang.putIfAbsent(50068, "ORDINE ACCETTATO");
        defaultLang.putIfAbsent(50069, "Sospendi transazione");

        defaultLang.putIfAbsent(50142, "Spiacenti lo scontrino richiesto non è stato trovato");

        defaultLang.putIfAbsent(50275, "Error Voucher");
        defaultLang.putIfAbsent(50276, "Codice ammesso solo come forma di pagamento Voucher Reso");

        // 50316 ends with "num. " and a space, ready for a number appended after it. The next text
        // is a full sentence that stands alone.
        defaultLang.putIfAbsent(50316, "Errore num. ");
        defaultLang.putIfAbsent(50317, "Impossibile ottenere numero fattura, riprovare.");
        defaultLang.putIfAbsent(50341, "Errore Immissione");
        defaultLang.putIfAbsent(50342, "Il codice immesso non è corretto. Riprovare.");
        defaultLang.putIfAbsent(50349, "ATTENZIONE: servizio non attivo avvisare sede");

        defaultLang.putIfAbsent(50350, "Errore recuperando Cliente ");

        // 50362 and 50363 mirror 51399 and 51400 further down: an "in corso" line naming the kind
        // of transaction under way, then a warning that the other kind is not allowed. One pair is
        // for a return, the other for a sale.
        defaultLang.putIfAbsent(50362, "Transazione di Reso in corso");
        defaultLang.putIfAbsent(50363, "Attenzione: vendita non consentita ");

        defaultLang.putIfAbsent(50072, "Cash Management non configurato");
        defaultLang.putIfAbsent(50073, "Forma di pagamento non supportata");
        defaultLang.putIfAbsent(50074, "Scegli un'altra forma di pagamento");

        // The three texts 50075 to 50077 are stored in capitals. 50076 ends with a space, so the
        // first two can be shown as consecutive lines of one instruction.
        defaultLang.putIfAbsent(50075, "INSERIRE BANCOMAT");
        defaultLang.putIfAbsent(50076, "O CARTA DI CREDITO ");
        defaultLang.putIfAbsent(50077, "AUTORIZZATO !!!");

        // 50078 and 50079 have the same words as 50310 and 50311, differing only by a trailing
        // space in the first and a final full stop in the later ids. They are separate keys, and
        // each must be edited on its own.
        defaultLang.putIfAbsent(50078, "Richiesta di annullo non andata a buon fine ");
        defaultLang.putIfAbsent(50079, "Premere tasto per tornare indietro");

        defaultLang.putIfAbsent(50080, "Articoli venduti");
        defaultLang.putIfAbsent(50081, "Totale Transazione");
        // Asterisks frame the text as a printed marker line. They are stored as ordinary
        // characters.
        defaultLang.putIfAbsent(50082, "***transazione sospesa***");


        defaultLang.putIfAbsent(50083, "PAGAMENTO");

        // 50085 to 50094 are progress lines for requests sent to a fiscal printer. 50089 is an
        // abbreviated label with no trailing space.
        defaultLang.putIfAbsent(50085, "Richiesta totale fiscale giornaliero");

        defaultLang.putIfAbsent(50086, "Attendere Prego");
        defaultLang.putIfAbsent(50087, "NESSUNO");
        defaultLang.putIfAbsent(50088, "Richiesta numero chiusura fiscale");
        defaultLang.putIfAbsent(50089, "Tot.Fisc.");

        defaultLang.putIfAbsent(50090, "Richiesta numero seriale");
        defaultLang.putIfAbsent(50091, "Chiusura");
        defaultLang.putIfAbsent(50092, "Richiesta scontrini fiscali");
        defaultLang.putIfAbsent(50093, "Richiesta scontrini non fiscali");
        defaultLang.putIfAbsent(50094, "Esecuzione chiusura fiscale (Z-Read)");


        // 50096 begins with two spaces, which stay as leading blanks wherever the text is shown or
        // printed unchanged.
        defaultLang.putIfAbsent(50095, "Chiusura fiscale (Z-READ) Eseguita!");
        defaultLang.putIfAbsent(50096, "  Premere un tasto per concludere");

        // 50097 to 50099 form one message across three lines. The third is padded with spaces and
        // asterisks around its instruction.
        defaultLang.putIfAbsent(50097, "Errore di comunicazione con la stampante.");
        defaultLang.putIfAbsent(50098, "Controllare che sia accesa e collegata");
        defaultLang.putIfAbsent(50099, " ***  Premere OK e poi riprovare ***");


        // 50101 begins with a long run of spaces. These are part of the value, like the two at the
        // start of 50096.
        defaultLang.putIfAbsent(50100, "Errore durante la stampa della Z-READ.");
        defaultLang.putIfAbsent(50101, "       Controllare stampante");

        defaultLang.putIfAbsent(50102, "Funzione non ammessa");
        defaultLang.putIfAbsent(50103, "Funzione permessa solo su device di tipo Home Delivery");
        defaultLang.putIfAbsent(50104, "Funzione disponibile solo dopo il recupero ordine.");
        defaultLang.putIfAbsent(50105, "Funzione non permessa. Pagamento già effettuato.");

        // 50109 "Il codice " and 50110 " non è un buono sconto." are the two halves of one
        // sentence, with the code placed between them. The space at the end of the first and at
        // the start of the second frame the inserted value.
        defaultLang.putIfAbsent(50106, "Immettere codice buono spesa");
        defaultLang.putIfAbsent(50107, "Codice Buono");
        defaultLang.putIfAbsent(50108, "Codice non valido");
        defaultLang.putIfAbsent(50109, "Il codice ");
        defaultLang.putIfAbsent(50110, " non è un buono sconto.");
        defaultLang.putIfAbsent(50111, "Vendita non permessa!");

        defaultLang.putIfAbsent(50112, "Informazioni aggiuntive");
        defaultLang.putIfAbsent(50113, "Nessuna informazione aggiuntiva");
        // Ends with a space so that an item reference appended after it stays separate.
        defaultLang.putIfAbsent(50114, "per articolo ");


        // Framed by asterisks and opened by two spaces. The padding is stored and not computed.
        defaultLang.putIfAbsent(50115, "  *** Mancata erogazione contanti ***");

        defaultLang.putIfAbsent(50116, " Transazione Originale: ");
        // The labels 50117 to 50120 are padded so their colons line up. " Terminale  " is one
        // space, nine letters and two spaces, twelve characters. " Totale     " is one space, six
        // letters and five spaces, also twelve. So the colon is the thirteenth character in all
        // four. 50116 is longer and sits outside this alignment.
        defaultLang.putIfAbsent(50117, " Terminale  : ");
        defaultLang.putIfAbsent(50118, " Operatore  : ");
        defaultLang.putIfAbsent(50119, " Totale     : ");
        defaultLang.putIfAbsent(50120, " Depositato : ");

        // 50121 to 50123 each open with a space. 50123 ends in ": " for an amount.
        defaultLang.putIfAbsent(50121, " ERRORE. Rivolgersi in cassa centrale");
        defaultLang.putIfAbsent(50122, " Stima denaro non reso impossibile!");
        defaultLang.putIfAbsent(50123, " Stima denaro non reso: ");

        // "Euro " keeps a trailing space before whatever figure follows.
        defaultLang.putIfAbsent(50124, "Euro ");

        defaultLang.putIfAbsent(50125, "Annullo parziale");
        defaultLang.putIfAbsent(50126, "Quanti articoli vuoi mantenere?");

        // 50144 "peso rilevato " ends with a space for a weight value after it.
        defaultLang.putIfAbsent(50143, "Rimuovi il sacchetto dal piatto");
        defaultLang.putIfAbsent(50144, "peso rilevato ");

        defaultLang.putIfAbsent(50145, "AIUTO");

        // Start-screen texts 50146 to 50149. 50148 tells the user to press the button whose label,
        // "AVVIA", is stored separately at 50149, so changing one without the other leaves them
        // out of step.
        defaultLang.putIfAbsent(50146, "Spesa Self");
        defaultLang.putIfAbsent(50147, "Per iniziare");
        defaultLang.putIfAbsent(50148, "premere il tasto AVVIA");

        defaultLang.putIfAbsent(50149, "AVVIA");
        defaultLang.putIfAbsent(50150, "METTI ARTICOLO SULLA BILANCIA");
        defaultLang.putIfAbsent(50151, "Insacchettare articolo ");
        defaultLang.putIfAbsent(50152, "CONTROLLA ARTICOLO SULLA BILANCIA");

        // Supervisor texts 50153 to 50157 share a numbering run with 50157, which asks for a
        // customer code instead.
        defaultLang.putIfAbsent(50153, "Conferma contenitori cliente");
        defaultLang.putIfAbsent(50154, "Codice Supervisore per confermare");

        defaultLang.putIfAbsent(50155, "Intervento supervisore");
        defaultLang.putIfAbsent(50156, "Immetti codice Supervisore");
        defaultLang.putIfAbsent(50157, "Inserire Codice Cliente");

        // E-commerce order and customer entry prompts 50158 to 50162. 50161 has the same text as
        // 51649 further down.
        defaultLang.putIfAbsent(50158, "ORDINE E-COMMERCE");
        defaultLang.putIfAbsent(50159, "Inserire Numero D'Ordine");
        defaultLang.putIfAbsent(50160, "Inserimento Id Cliente");
        defaultLang.putIfAbsent(50161, "Nome e Cognome");

        defaultLang.putIfAbsent(50162, "Dati Cliente");

        // 50166 and 50167 read as one sentence across two lines. 50168 is complete on its own.
        defaultLang.putIfAbsent(50163, "Inserisci codice regalo ");
        defaultLang.putIfAbsent(50164, "Ricarica GIFT CARD");
        defaultLang.putIfAbsent(50165, "Immettere ammontare da caricare");
        defaultLang.putIfAbsent(50166, "Grazie per aver utilizzato");
        defaultLang.putIfAbsent(50167, "la Sua Fidelity Card!");
        defaultLang.putIfAbsent(50168, "La Fidelity Card ti ha fatto risparmiare");

        // 50249 and the two card-code texts after it are written out of id order. Position in the
        // method has no effect on the map.
        defaultLang.putIfAbsent(50249, "Cassa: ");
        defaultLang.putIfAbsent(50314, "Codice carta non valido");
        defaultLang.putIfAbsent(50315, "Check digit Errato");


        // Customer record checks 50169 to 50177. 50175 " non valido" starts with a space and reads
        // as a suffix to one of the "Verificare" labels before it.
        defaultLang.putIfAbsent(50169, "Anagrafica cliente errata");
        defaultLang.putIfAbsent(50170, "Verificare ");
        defaultLang.putIfAbsent(50171, "Verificare  Nome ");
        defaultLang.putIfAbsent(50172, "Verificare  Cognome");
        defaultLang.putIfAbsent(50173, " Verificare Partita Iva o codice fiscale non validi");
        defaultLang.putIfAbsent(50174, " Verificare Cap ");
        defaultLang.putIfAbsent(50175, " non valido");
        defaultLang.putIfAbsent(50176, " Verificare Città ");
        defaultLang.putIfAbsent(50177, " Verificare Indirizzo  ");
        // 50348 has exactly the same wording as 50173, leading space included. As separate keys,
        // both must be changed if the wording changes.
        defaultLang.putIfAbsent(50348, " Verificare Partita Iva o codice fiscale non validi");
        defaultLang.putIfAbsent(50178, "Inviato");
        defaultLang.putIfAbsent(50179, "Risultato");
        defaultLang.putIfAbsent(50180, "ERRORE DI ELABORAZIONE VOUCHER");
        defaultLang.putIfAbsent(50181, "Grazie e Arrivederci");

        // 50183 to 50185 are capital-letter status words. Shown in sequence, they make up one
        // status line.
        defaultLang.putIfAbsent(50182, "nota d'accredito");
        defaultLang.putIfAbsent(50183, "STATO");
        defaultLang.putIfAbsent(50184, "TRANSAZIONE");
        defaultLang.putIfAbsent(50185, "IN ESECUZIONE");


        // The welcome text ends with a long run of spaces that is kept as part of the value.
        defaultLang.putIfAbsent(50188, " *** BENVENUTI ***                      ");

        defaultLang.putIfAbsent(50186, "Elvis Cassa Cucina Offline");
        defaultLang.putIfAbsent(50187, "Stampante cucina carta esaurita");

        // Printer state texts 50189 and 50190, written before 50191 and after 50186 to 50188. Id
        // order is irrelevant.
        defaultLang.putIfAbsent(50189, "Stampante Offline, Controllare stato.");
        defaultLang.putIfAbsent(50190, "Rotolo carta finito o coperchio aperto.");


        // 50233 ends with a space for a code appended after it. 50240 is placed out of order
        // beside it.
        defaultLang.putIfAbsent(50233, "Errore recuperando il codice ");
        defaultLang.putIfAbsent(50234, "ARTICOLO NON TROVATO");
        defaultLang.putIfAbsent(50240, "Elvis Cassa Errore Nessuna transazione sospesa");


        // The same words as 50133 except for a capital S. The two ids are separate, so a lookup
        // for one never returns the other's text.
        defaultLang.putIfAbsent(50191, "Errore Stampante");

        defaultLang.putIfAbsent(50192, "Errore fiscale");

        // Printer recovery texts 50193 to 50196, followed by 50198 and the two platter commands
        // 50199 and 50200 in capitals.
        defaultLang.putIfAbsent(50193, "Attendere allineamento stampante");
        defaultLang.putIfAbsent(50194, "CONTINUA");
        defaultLang.putIfAbsent(50195, "Attesa ripristino stampante");
        defaultLang.putIfAbsent(50196, "Risolvere problema stampante prima di continuare");
        defaultLang.putIfAbsent(50198, "Errore WinEPTS");
        defaultLang.putIfAbsent(50199, "RIMUOVI ARTICOLO DAL PIATTO");
        defaultLang.putIfAbsent(50200, "RIMETTI ARTICOLO SUL PIATTO!");

        // Entries 50213 to 50216 begin with an underscore, stored as the first character. Nothing
        // in this method strips it, so a screen that shows the raw value shows the underscore too.
        defaultLang.putIfAbsent(50213, "_Id Basket ");
        defaultLang.putIfAbsent(50214, "_Inserire Descrizione Gruppo ");
        defaultLang.putIfAbsent(50215, "_Id Gruppo ");
        defaultLang.putIfAbsent(50216, "_Descrizione ");
        // Function search and cash-flow labels. 50351 sits between 50220 and 50221, out of order.
        // Many of these labels end in a space for the value that follows.
        defaultLang.putIfAbsent(50217, "Ricerca della funzione DB");
        defaultLang.putIfAbsent(50218, "Nome funzione");
        defaultLang.putIfAbsent(50219, "Applicata su ");
        defaultLang.putIfAbsent(50220, "Stato funzione ");
        defaultLang.putIfAbsent(50351, "Saldo per il negozio: ");
        defaultLang.putIfAbsent(50221, "Periodo memorizzato ");
        defaultLang.putIfAbsent(50222, " Movimenti");
        defaultLang.putIfAbsent(50223, "Tipo Transazione ");
        defaultLang.putIfAbsent(50224, "Quantità ");
        defaultLang.putIfAbsent(50225, "Flusso di cassa per tender : ");
        defaultLang.putIfAbsent(50226, " Saldo");

        // "Negozio " with a trailing space. Id 61 holds "Negozio" without it, and 50295 holds
        // "Negozio: ". These are three ids with three distinct texts.
        defaultLang.putIfAbsent(50227, "Negozio ");

        defaultLang.putIfAbsent(50228, "SELEZIONA IL TUO ARTICOLO");
        defaultLang.putIfAbsent(50229, "Il codice articolo ");
        // "quatità" is stored as written. Text corrections here change only the default, never an
        // override the caller has already loaded.
        defaultLang.putIfAbsent(50230, "Non può essere venduto a quatità");
        defaultLang.putIfAbsent(50231, "Ripassare articolo a scanner");



        defaultLang.putIfAbsent(50232, "vendita a quantità non ammessa");

        defaultLang.putIfAbsent(50235, "Codice ");
        defaultLang.putIfAbsent(50236, "Indietro");

        // 50242 and 50243 also begin with an underscore, like the 50213 block.
        defaultLang.putIfAbsent(50238, "Immettere Dettagli articolo");
        defaultLang.putIfAbsent(50239, "Unità di misura con decimali");
        defaultLang.putIfAbsent(50241, "DETTAGLI TRANSAZIONE");
        defaultLang.putIfAbsent(50242, "_Comande pendenti");
        defaultLang.putIfAbsent(50243, "_Seleziona Comanda da recuperare");

        defaultLang.putIfAbsent(50251, "Vendita IVA agevolata");
        defaultLang.putIfAbsent(50252, "Percentuale");

        defaultLang.putIfAbsent(50253, "Yellow Box è giù");


        // 50254 is the plain form of the sentence that 51330 wraps in HTML tags. Each is a
        // separate entry.
        defaultLang.putIfAbsent(50254, "Scontrino disponibile in allegato");

        defaultLang.putIfAbsent(50263, "Promozione Sconto per ogni età");
        defaultLang.putIfAbsent(50264, "Inserire età Cliente ");

        defaultLang.putIfAbsent(50265, "Vendita a Reparto");
        defaultLang.putIfAbsent(50266, "Cod. Reparto");
        defaultLang.putIfAbsent(50267, "Descrizione");

        defaultLang.putIfAbsent(50268, "Vendita non consentita mentre si attende un operatore!");

        // This text contains an HTML line-break tag. The map stores the tag as ordinary characters
        // and does nothing to render it.
        defaultLang.putIfAbsent(50269, "Assicurati di aver passato il barcode corretto.<br>Verifica se ci sono altri barcode sulla confezione.");
        defaultLang.putIfAbsent(50270, "Non è possibile vendere questo articolo a quantità. Vendere singolarmente.");
        defaultLang.putIfAbsent(50271, "Errore");

        defaultLang.putIfAbsent(50279, "Transazione di Reso libero");

        defaultLang.putIfAbsent(50279, "Transazione di Reso libero");
        defaultLang.putIfAbsent(50284, "Prezzo");
        defaultLang.putIfAbsent(50285, "Attivo");
        defaultLang.putIfAbsent(50286, "Attesa esito stampante");
        defaultLang.putIfAbsent(50287, "Inviata chiusura scontrino");
        defaultLang.putIfAbsent(50288, " Attendere prego.");

        // Three texts about a busy payment station: a title, a short wait line and a full
        // sentence, followed by an acknowledgement at 50302.
        defaultLang.putIfAbsent(50299, "Stazione di Pagamento occupata!");
        defaultLang.putIfAbsent(50300, "Attendere prego, stazione di pagamento occupata");
        defaultLang.putIfAbsent(50301, "La Stazione di Pagamento è al momento occupata. Attendere o riprovare con un altro metodo di pagamento.");
        defaultLang.putIfAbsent(50302, "Ho Capito");
        // 50303 holds the same text as id 31. The two are looked up independently.
        defaultLang.putIfAbsent(50303, "Attenzione!");
        defaultLang.putIfAbsent(50304, "Metodo di Pagamento non Disponibile");
        defaultLang.putIfAbsent(50305, "Il Metodo di Pagamento non è al momento disponibile. Si prega di usarne un altro.");

        // The same two texts appear again at 51456 and 51457.
        defaultLang.putIfAbsent(50306, "Totale Spesa: ");
        defaultLang.putIfAbsent(50307, "Prego, inserire contanti");

        defaultLang.putIfAbsent(50308, "Buono di reso");
        // This text and 50319 are English, unlike the Italian around them. They are still defaults
        // that a caller's own entries for those ids would replace.
        defaultLang.putIfAbsent(50309, "enter voucher code");
        defaultLang.putIfAbsent(50310, "Richiesta di annullo non andata a buon fine.");
        defaultLang.putIfAbsent(50311, "Premere tasto per tornare indietro.");

        defaultLang.putIfAbsent(50313, "Inserire codice Carta Payback");

        defaultLang.putIfAbsent(50318, "Attesa inizializzazione transazione");
        defaultLang.putIfAbsent(50319, "Please wait...");

        defaultLang.putIfAbsent(50321, "Prelevare Resto");

        defaultLang.putIfAbsent(50355, "Cassa non disponibile.");

        // Prompts 50203 to 50212 ask for one search value each. Most end with a space or a full
        // stop, and some have slightly different spellings of "Inserire", all stored as typed.
        defaultLang.putIfAbsent(50197, "Seleziona articoli da rendere");
        defaultLang.putIfAbsent(50203, "Iserire numero gruppo ");
        defaultLang.putIfAbsent(50204, "Inserire codice articolo ");
        defaultLang.putIfAbsent(50205, "Inserire descrizione Basket.");
        defaultLang.putIfAbsent(50206, "Iserire codice reparto");
        defaultLang.putIfAbsent(50207, "Inserire numero stock ");
        defaultLang.putIfAbsent(50208, "Inserire numero tender ");
        defaultLang.putIfAbsent(50209, "Inserire numero cluster ");
        defaultLang.putIfAbsent(50210, "Inserire codice cliente ");
        defaultLang.putIfAbsent(50211, "Inserire numero cliente ");
        defaultLang.putIfAbsent(50212, "Inserire nome della funzione ");

        defaultLang.putIfAbsent(50283, "Aggiungi art. al menù");

        // 50364 to 50367 are short labels for the item-cancel screen.
        defaultLang.putIfAbsent(50364, "ANNULLO ARTICOLO");
        defaultLang.putIfAbsent(50365, "Seleziona una riga");
        defaultLang.putIfAbsent(50366, "Q.ta");
        defaultLang.putIfAbsent(50367, "Pagato");

        defaultLang.putIfAbsent(50201, "Inserire carta oppure nome ");
        defaultLang.putIfAbsent(50202, "Inserire codice oppure descrizione ");

        // Receipt fragments 50244 to 50262: many start or end with spaces, and 50258 opens with a
        // run of spaces. These widths carry through to any fixed-width output unchanged.
        defaultLang.putIfAbsent(50244, "da richiedere.");
        defaultLang.putIfAbsent(50245, "Ricevuta fiscale N. ");
        defaultLang.putIfAbsent(50246, "del ");
        defaultLang.putIfAbsent(50247, "Scontrino di reso per");
        defaultLang.putIfAbsent(50248, "il cliente  ");
        defaultLang.putIfAbsent(50255, " per il cliente");
        defaultLang.putIfAbsent(50256, " Emesso da:");
        defaultLang.putIfAbsent(50257, "Valido dal :");
        defaultLang.putIfAbsent(50258, "       al :");
        defaultLang.putIfAbsent(50259, " Vale     :");
        defaultLang.putIfAbsent(50260, " sconto percentuale: ");
        defaultLang.putIfAbsent(50261, " Valore   : ");
        defaultLang.putIfAbsent(50262, "- A presto! - ");

        defaultLang.putIfAbsent(50289, "PRELIEVO");
        defaultLang.putIfAbsent(50290, "CHIUSURA TURNO");
        defaultLang.putIfAbsent(50291, "Contante prelevato: EUR ");
        defaultLang.putIfAbsent(50292, "Contante versato: EUR ");
        defaultLang.putIfAbsent(50293, "Cassiere:");
        defaultLang.putIfAbsent(50294, "Data e ora: ");
        defaultLang.putIfAbsent(50295, "Negozio: ");
        defaultLang.putIfAbsent(50296, "Firma responsabile incassi");

        defaultLang.putIfAbsent(50250, "Errore ricarica:");
        // 50272 ends with a comma and space, and 50273 continues the sentence. 50274 has the same
        // text as 50273 under its own id.
        defaultLang.putIfAbsent(50272, "in attesa di ricollegarsi, ");
        defaultLang.putIfAbsent(50273, " un attimo di pazienza...");
        defaultLang.putIfAbsent(50274, " un attimo di pazienza...");

        defaultLang.putIfAbsent(50280, "Reso Articolo");
        defaultLang.putIfAbsent(50281, "Selezionare almeno un articolo");
        defaultLang.putIfAbsent(50282, "Funzione non possibile");

        defaultLang.putIfAbsent(50297, "Stampa fattura");
        defaultLang.putIfAbsent(50298, "Attesa dati fattura...");

        defaultLang.putIfAbsent(50320, "Resto Erogato!");

        // 50322 to 50329 report requests sent to a cash device and their results. 50328 and 50329
        // are label pieces for appended values.
        defaultLang.putIfAbsent(50322, "Inventario GLORY");
        defaultLang.putIfAbsent(50323, "Richiesta inventario inoltrata");
        defaultLang.putIfAbsent(50324, "Richiesta Reboot inoltrata");
        defaultLang.putIfAbsent(50325, "Richiesta reset hardware inoltrata");
        defaultLang.putIfAbsent(50326, "Risultato richiesta Reset");
        defaultLang.putIfAbsent(50327, "Risultato richiesta Reboot");
        defaultLang.putIfAbsent(50328, "Eccezione: ");
        defaultLang.putIfAbsent(50329, " - da versare ");

        defaultLang.putIfAbsent(50343, "Pagamento Split");
        defaultLang.putIfAbsent(50344, "Forma di pagamento split non definita");
        defaultLang.putIfAbsent(50345, "Funzione non ammessa!");

        // 50330 to 50340 are status lines for a cash device payment flow. 50338 and 50339 end in
        // ": " for a value.
        defaultLang.putIfAbsent(50330, "Cancel Richiesto");
        defaultLang.putIfAbsent(50331, "Glory non disponibile!");
        defaultLang.putIfAbsent(50332, "Cancel riuscito!");
        defaultLang.putIfAbsent(50333, "Cancel fallito controllare macchine");
        defaultLang.putIfAbsent(50334, "Deposito completato");
        defaultLang.putIfAbsent(50335, "Pagamento annullato");
        defaultLang.putIfAbsent(50336, "Denaro NON restituito!");
        defaultLang.putIfAbsent(50337, "Glory in stato di errore!");
        defaultLang.putIfAbsent(50338, "Errore Glory: ");
        defaultLang.putIfAbsent(50339, "Resto erogato: ");
        defaultLang.putIfAbsent(50340, "Ritirare denaro restituito");

        defaultLang.putIfAbsent(50368, "Annullare tutti gli articoli sostitutivi:");
        defaultLang.putIfAbsent(50369, "Annullare");

        defaultLang.putIfAbsent(50370, "Vuoi continuare con i resi liberi?");

        // 51280 and 51281 jump to a higher range among the 5037x ids. Id order has no effect.
        defaultLang.putIfAbsent(51280, "Reso da Transazione");
        defaultLang.putIfAbsent(51281, "Sei sicuro di voler fare un reso da transazione?");

        defaultLang.putIfAbsent(50370, "Da Pagare");
        defaultLang.putIfAbsent(50371, "Pagato");

        defaultLang.putIfAbsent(50372, "TOTALE");

        // Six title/instruction pairs in capitals, 50373/50374 through 50383/50384, for receipt
        // extras, prizes and advance payments.
        defaultLang.putIfAbsent(50373, "SCONTRINO PARLANTE");
        defaultLang.putIfAbsent(50374, "INSERIRE C.F. o P.IVA");
        defaultLang.putIfAbsent(50375, "LOTTERIA SCONTRINI");
        defaultLang.putIfAbsent(50376, "INSERIRE CODICE CLIENTE");

        defaultLang.putIfAbsent(50377, "PRENOTAZIONE PREMIO");
        defaultLang.putIfAbsent(50378, "INSERIRE CODICE PREMIO");
        defaultLang.putIfAbsent(50379, "RITIRO PREMIO");
        defaultLang.putIfAbsent(50380, "CONFERMARE PREMIO DA RITIRARE");
        defaultLang.putIfAbsent(50381, "ACCONTO");
        defaultLang.putIfAbsent(50382, "INSERIRE VALORE ACCONTO");
        defaultLang.putIfAbsent(50383, "CONVERTI ACCONTO IN VOUCHER");
        defaultLang.putIfAbsent(50384, "INSERIRE ACCONTO DA CONVERTIRE");

        // 50385 ends with ": " for the code already entered. 50386 asks whether to replace it.
        defaultLang.putIfAbsent(50385, "Codice Inserito: ");
        defaultLang.putIfAbsent(50386, "Vuoi sostituirlo?");
        defaultLang.putIfAbsent(50387, "L'ammontare deve essere minore del totale della transazione");

        // A question at 51282 and its three answer labels at 51283 to 51285.
        defaultLang.putIfAbsent(51282, "Com'e' stata la Customer Experience?");
        defaultLang.putIfAbsent(51283, "Felice!");
        defaultLang.putIfAbsent(51284, "Normale");
        defaultLang.putIfAbsent(51285, "Non soddisfatto");
        // " Prezzo " has a space on both sides. 50284 "Prezzo" and 51589 "PREZZO" are distinct
        // entries.
        defaultLang.putIfAbsent(51286, " Prezzo ");
        defaultLang.putIfAbsent(51287, "Nessun operatore con periodo aperto");

        defaultLang.putIfAbsent(51288, "Indirizzo Cliente non definito");
        defaultLang.putIfAbsent(51289, "Orario di consegna non definito");

        // Loyalty card detail labels 51300 to 51310. Most end with ": " and wait for a number.
        defaultLang.putIfAbsent(51300, "ERRORE");
        defaultLang.putIfAbsent(51301, "CARTA BLOCCATA");
        defaultLang.putIfAbsent(51302, "PUNTI : ");
        defaultLang.putIfAbsent(51303, "PUNTI SPESI : ");
        defaultLang.putIfAbsent(51304, "PUNTI PRENOTATI : ");
        defaultLang.putIfAbsent(51305, "VISITE : ");
        defaultLang.putIfAbsent(51306, "TOTALE ACQUISTI : ");
        defaultLang.putIfAbsent(51307, "SALDO DISPONIBILE : ");
        defaultLang.putIfAbsent(51308, "LIMITE CREDITO : ");
        defaultLang.putIfAbsent(51309, "DETTAGLIO CARTA");
        defaultLang.putIfAbsent(51310, "[PTI DISPONIBILI: ");
        defaultLang.putIfAbsent(51311, "Errore!");
        defaultLang.putIfAbsent(51312, "Passare Carta Fedeltà");
        defaultLang.putIfAbsent(51313, "Non hai abbastanza punti per prenotare questo premio.");
        // 51314 and 51315 are consecutive pieces of one question. The first ends with "di ", and
        // the second begins with the euro sign, so an amount placed between them reads as "... di
        // 5€ per il premio '". The apostrophe at the end is a literal character.
        defaultLang.putIfAbsent(51314, "Vuoi versare il contributo in denaro di ");
        defaultLang.putIfAbsent(51315, "€ per il premio '");
        defaultLang.putIfAbsent(51316, "Prenotazione Premio");
        defaultLang.putIfAbsent(51317, "Ritiro Diretto Premio");
        defaultLang.putIfAbsent(51318, "Quanti premi vuoi consegnare?");

        defaultLang.putIfAbsent(51319, "Valore non valido!");

        defaultLang.putIfAbsent(51320, "Vuole che lo scontrino venga spedito via email");
        defaultLang.putIfAbsent(51321, "INSERIRE UNA MAIL SU CUI SPEDIRE LO SCONTRINO");

        // 51325 to 51327 carry the same words as 51395, 51396 and 51398. Each id must be edited on
        // its own.
        defaultLang.putIfAbsent(51322, "PAGAMENTO CON PUNTI");
        defaultLang.putIfAbsent(51323, "PAGAMENTO A CREDITO");
        defaultLang.putIfAbsent(51324, "Vuole pagare la spesa di : ");
        defaultLang.putIfAbsent(51325, "TOTALE COMPLESSIVO");
        defaultLang.putIfAbsent(51326, "DI CUI IVA");
        defaultLang.putIfAbsent(51327, "Resto");
        defaultLang.putIfAbsent(51328, "Punti Guadagnati: ");

        // A subject-style line, then an HTML body whose tags are stored as plain characters.
        // 51362/51363 and 51384/51385 follow the same shape.
        defaultLang.putIfAbsent(51329, "Il tuo scontrino online");
        defaultLang.putIfAbsent(51330, "<HTML><BODY>Scontrino disponibile in allegato</BODY></HTML>");

        // Cart screen labels, several in lower case. 51338 contains "{@}", which is stored
        // literally, because the method substitutes nothing into any text.
        defaultLang.putIfAbsent(51331, "Annulla");
        defaultLang.putIfAbsent(51332, "CONFERMA");
        defaultLang.putIfAbsent(51333, "cronologia");
        defaultLang.putIfAbsent(51334, "categoria");
        defaultLang.putIfAbsent(51335, "pagamento");
        defaultLang.putIfAbsent(51336, "articoli + venduti");
        defaultLang.putIfAbsent(51337, "carrello");
        defaultLang.putIfAbsent(51338, "{@}x articoli");
        defaultLang.putIfAbsent(51339, "Carrello vuoto, scansiona un prodotto per iniziare");
        defaultLang.putIfAbsent(51340, "totale scontrino");
        defaultLang.putIfAbsent(51341, "da pagare");
        defaultLang.putIfAbsent(51342, "Forme di pagamento");
        defaultLang.putIfAbsent(51343, "pagamenti effettuati");
        // 51344 and 51347 begin with the euro sign and end with ": ". These pieces go after an
        // amount and before a name.
        defaultLang.putIfAbsent(51344, "€ con : ");
        defaultLang.putIfAbsent(51345, "Reparti");
        defaultLang.putIfAbsent(51346, "cerca");
        defaultLang.putIfAbsent(51347, "€ con il credito residuo della carta di : ");


        defaultLang.putIfAbsent(51348, "PAGAMENTO NON PERMESSO");
        defaultLang.putIfAbsent(51349, "NESSUN CLIENTE INSERITO");
        defaultLang.putIfAbsent(51350, "NESSUN CRITERIO DI CONVERSIONE DEFINITO");
        defaultLang.putIfAbsent(51351, "NON HA ABBASTANZA PUNTI PER PAGARE");
        defaultLang.putIfAbsent(51352, "LIMITE CREDITO SUPERATO");
        defaultLang.putIfAbsent(51353, "Totale Parziale");

        // The bold tags are part of the value, like the other markup in this method.
        defaultLang.putIfAbsent(51354, "<b>RECENSIONE</b>");

        defaultLang.putIfAbsent(51355, "funzioni");
        defaultLang.putIfAbsent(51357, "SCONTO A VALORE");
        defaultLang.putIfAbsent(51358, "SCONTO PERCENTUALE");
        defaultLang.putIfAbsent(51359, "FORZA PREZZO");

        defaultLang.putIfAbsent(51360, "Codice Articolo");
        defaultLang.putIfAbsent(51361, "Codice Interno");

        defaultLang.putIfAbsent(51362, "Il tuo voucher online");
        defaultLang.putIfAbsent(51363, "<HTML><BODY>Voucher disponibile in allegato</BODY></HTML>");

        defaultLang.putIfAbsent(51364, "CARTA IN QUARANTENA");
        defaultLang.putIfAbsent(51365, " non trovato");

        // 51366 has two spaces between "NON" and "DEFINITO", kept as written.
        defaultLang.putIfAbsent(51366, "INDIRIZZO DI FATTURAZIONE NON  DEFINITO");
        defaultLang.putIfAbsent(51367, "INDIRIZZO NON DEFINITO");

        defaultLang.putIfAbsent(51368, " - Ammontare disponibile Euro ");

        defaultLang.putIfAbsent(51369, "CONTROLLO CASSETTO");
        defaultLang.putIfAbsent(51370, "Superato limite contante, eseguire prelievo!");

        defaultLang.putIfAbsent(51371, "COMPLIMENTI");
        defaultLang.putIfAbsent(51372, "Hai abbastanza punti convertibili in denaro");

        defaultLang.putIfAbsent(51373, "Inserire Cliente per fatturazione!");

        defaultLang.putIfAbsent(51374, "PREGO PASSARE TESSERA CLIENTE!");

        defaultLang.putIfAbsent(51375, "Il Prezzo inserito supera la soglia limite");

        defaultLang.putIfAbsent(51376, "Non ci sono ordini da chiudere");

        // 51377 has the same words as 50140 except for a capital S on "Scontrino".
        defaultLang.putIfAbsent(51377, "Reso da Scontrino");
        // 51378 ends with "<" and 51379 starts with ">", so the two open and close angle brackets
        // around an entered code placed between them.
        defaultLang.putIfAbsent(51378, "Il codice immesso <");
        defaultLang.putIfAbsent(51379, "> non è valido");

        defaultLang.putIfAbsent(51380, "Ammontare oltre il limite");
        defaultLang.putIfAbsent(51381, "Importo massimo per ");

        defaultLang.putIfAbsent(51382, "Forzatura Prezzo");
        // 51383 tells the operator to type the price in cents. The rule lives only in the text:
        // nothing here checks or converts input.
        defaultLang.putIfAbsent(51383, "Attenzione: inserire il prezzo in centesimi (senza virgola)");

        defaultLang.putIfAbsent(51384, "La tua fattura online");
        defaultLang.putIfAbsent(51385, "<HTML><BODY>Fattura disponibile in allegato</BODY></HTML>");

        // Three sentences of the same form, each ending "Vendita non possibile". Only the counted
        // item type differs.
        defaultLang.putIfAbsent(51386, "Ci sono più convenzioni che coperti. Vendita non possibile");
        defaultLang.putIfAbsent(51387, "Ci sono più sconti dipendente che coperti. Vendita non possibile");
        defaultLang.putIfAbsent(51388, "Ci sono più voucher che coperti. Vendita non possibile");

        defaultLang.putIfAbsent(51389, "Seleziona il Reason Code");

        defaultLang.putIfAbsent(51390, "PUNTI DISPONIBILI: ");
        defaultLang.putIfAbsent(51391, "Codice Fiscale:");

        // A receipt total block, 51392 to 51398, sharing several texts with the 5132x ids.
        defaultLang.putIfAbsent(51392, "Sconto");
        defaultLang.putIfAbsent(51393, "Reso");
        defaultLang.putIfAbsent(51394, "SUB TOTALE");
        defaultLang.putIfAbsent(51395, "TOTALE COMPLESSIVO");
        defaultLang.putIfAbsent(51396, "DI CUI IVA");
        defaultLang.putIfAbsent(51397, "Totale Scontrino");
        defaultLang.putIfAbsent(51398, "Resto");

        defaultLang.putIfAbsent(51399, "Transazione di Vendita in corso");
        defaultLang.putIfAbsent(51400, "Attenzione: reso non consentito ");


        // 51403 names a button whose label is stored at 51404. Keeping the two in step is up to
        // whoever edits them.
        defaultLang.putIfAbsent(51401, "Inizializzazione Macchina...");
        defaultLang.putIfAbsent(51402, "Cassa non disponibile!");
        defaultLang.putIfAbsent(51403, "Per iniziare premere il tasto INIZIA SPESA o passare il primo Articolo");
        defaultLang.putIfAbsent(51404, "INIZIA SPESA");

        // Uses the self-closing "<br/>" form, whereas 50269 uses "<br>". Both are stored as typed.
        defaultLang.putIfAbsent(51405, "Passa un Articolo<br/>oppure Termina e Paga");
        defaultLang.putIfAbsent(51406, "Svuotare area sacchetti");

        defaultLang.putIfAbsent(51407, "Assicurati di rimuovere tutti gli oggetti dall'area sacchetti...");
        defaultLang.putIfAbsent(51408, "Posizionare il sacchetto correttamente");

        defaultLang.putIfAbsent(51409, "Hai bisogno di aiuto?");
        defaultLang.putIfAbsent(51410, "Attendere supervisore per rimuovere articolo");

        defaultLang.putIfAbsent(51411, "Attendere supervisore");
        // 51412/51413, 51414/51415 and 51418/51419 are halves that frame an item name: each first
        // half ends with a space and each second half begins with one. 51416 and 51417 are the
        // whole-sentence versions.
        defaultLang.putIfAbsent(51412, "Rimuovi ");
        defaultLang.putIfAbsent(51413, " dall'Area Sacchetti...");

        defaultLang.putIfAbsent(51414, "Rimetti ");
        defaultLang.putIfAbsent(51415, " nell'Area Sacchetti...");

        defaultLang.putIfAbsent(51416, "Rimuovi articolo dall'Area Sacchetti...");
        defaultLang.putIfAbsent(51417, "Rimetti articolo nell'Area Sacchetti...");

        defaultLang.putIfAbsent(51418, "Posizionare ");
        defaultLang.putIfAbsent(51419, " nell'Area Sacchetti");

        defaultLang.putIfAbsent(51420, "Posizionare correttamente ");
        defaultLang.putIfAbsent(51421, "Passare un articolo per verificare il peso");

        defaultLang.putIfAbsent(51422, "Passare l'articolo da annullare");
        defaultLang.putIfAbsent(51423, "Annulla Operazione");

        defaultLang.putIfAbsent(51424, "articolo confermato!");
        defaultLang.putIfAbsent(51425, "Articolo errato!");
        defaultLang.putIfAbsent(51426, "Articolo non valido");
        defaultLang.putIfAbsent(51427, "Vendita a quantità");

        // 51428 begins with a space so that a count placed before it stays separated.
        defaultLang.putIfAbsent(51428, " articoli sul piatto");
        defaultLang.putIfAbsent(51429, "articolo annullato!");

        defaultLang.putIfAbsent(51430, "Operatore in arrivo...");
        defaultLang.putIfAbsent(51431, "Attendere prego, operatore in arrivo");
        defaultLang.putIfAbsent(51432, "Annulla Richiesta");

        defaultLang.putIfAbsent(51433, "Un operatore sta arrivando per sistemare correttamente i tuoi contenitori...");
        defaultLang.putIfAbsent(51434, "Un operatore sta arrivando per verificare la tua spesa...");
        defaultLang.putIfAbsent(51435, "Un operatore sta arrivando per aiutarti con questo articolo.");
        defaultLang.putIfAbsent(51436, "La cassa è bloccata per inattività prolungata!");
        defaultLang.putIfAbsent(51437, "La preghiamo di attendere l'arrivo dell'assistente.");

        // 51438 repeats the text of 51402 under its own id.
        defaultLang.putIfAbsent(51438, "Cassa non disponibile!");
        defaultLang.putIfAbsent(51439, "Verificare sensori di sicurezza!");

        defaultLang.putIfAbsent(51440, "** Conversione buono reso in denaro");

        // Ends with two trailing spaces, both part of the value.
        defaultLang.putIfAbsent(51441, "Articoli nel carrello:  ");

        defaultLang.putIfAbsent(51442, "_Preparazione Report in corso...");

        defaultLang.putIfAbsent(51443, "Esecuzione automatica");
        defaultLang.putIfAbsent(51444, "Periodo:");

        defaultLang.putIfAbsent(51445, "GLORY non pronto!");

        // Two device-kind labels in capitals.
        defaultLang.putIfAbsent(51446, "CASSA SELF");
        defaultLang.putIfAbsent(51447, "CASSA SCO");

        defaultLang.putIfAbsent(51448, "Sconto Manuale");
        defaultLang.putIfAbsent(51449, "Buono di vendita numero:");
        defaultLang.putIfAbsent(51450, "Emissione");
        defaultLang.putIfAbsent(51451, "L'ordine è pronto per il ritiro quando");
        defaultLang.putIfAbsent(51452, " appare il numero sul monitor di sala");
        // 51453 differs from 51427 only by a capital Q.
        defaultLang.putIfAbsent(51453, "Vendita a Quantità");
        defaultLang.putIfAbsent(51454, "Passa un articolo dal tuo carrello, inserisci la quantità desiderata e sistema gli articoli nell'area sacchetti.");
        defaultLang.putIfAbsent(51455, "Passa un articolo e inserisci la quantità");
        defaultLang.putIfAbsent(51456, "Totale Spesa: ");
        defaultLang.putIfAbsent(51457, "Prego, inserire contanti");
        defaultLang.putIfAbsent(51458, "Introdurre Contanti");
        defaultLang.putIfAbsent(51459, " articoli ");


        defaultLang.putIfAbsent(51460, "Procedere a pagare");

        defaultLang.putIfAbsent(51461, "Elemento di riferimento o reparto predefinito non definito");
        defaultLang.putIfAbsent(51462, "Id.");
        defaultLang.putIfAbsent(51463, "Progr.");

        defaultLang.putIfAbsent(51464, "EMAIL NON DEFINITA");

        // The percent sign is stored as an ordinary character. Nothing in this method treats it as
        // a format specifier.
        defaultLang.putIfAbsent(51467, "Immettere % sconto");
        defaultLang.putIfAbsent(51468, "Immettere Ammontare sconto");

        defaultLang.putIfAbsent(51469, "Info Scontrino");

        defaultLang.putIfAbsent(51470, "Messaggi");

        // Authorisation texts 51471 to 51475. 51472 is stored with its spelling as typed.
        defaultLang.putIfAbsent(51471, "Responsabile sicurezza funzione");
        defaultLang.putIfAbsent(51472, "OPERATORE NON TORVATO");
        defaultLang.putIfAbsent(51473, "VENDITA NON AUTORIZZATA");
        defaultLang.putIfAbsent(51474, "NON AUTORIZZATO");
        defaultLang.putIfAbsent(51475, "Autorizzazione Manager");


        defaultLang.putIfAbsent(51476, "stazione pagamento contanti occupata!");


        defaultLang.putIfAbsent(51477, "Stato stampante");

        defaultLang.putIfAbsent(51478, "Eseguire Z-READ per continuare?");

        defaultLang.putIfAbsent(51479, "descrizione mancante");

        defaultLang.putIfAbsent(51480, "Codici Veloci");
        defaultLang.putIfAbsent(51481, "Nessuna Descrizione");
        defaultLang.putIfAbsent(51482, "Nessun Codice");
        defaultLang.putIfAbsent(51483, "Inserisci Nuovo Cliente");
        defaultLang.putIfAbsent(51484, "Inserisci Id Op. Autorizzato");

        defaultLang.putIfAbsent(51485, "CODICE INIZIATIVA ");
        defaultLang.putIfAbsent(51486, "Eliminazione Carta Fedeltà");
        defaultLang.putIfAbsent(51487, "Vuoi eliminare carta Fedeltà?");

        defaultLang.putIfAbsent(51488, "SELEZIONA CIRCUITO");

        // 51489 and 51490 share their second line with 51587 and 51588 further down.
        defaultLang.putIfAbsent(51489, "Transazioni EureCart Sospese");
        defaultLang.putIfAbsent(51490, "Selezionare Transazione da recuperare");

        defaultLang.putIfAbsent(51491, "Recupero Ordini");
        defaultLang.putIfAbsent(51492, "Recupero degli ordini in corso, attendere prego...");
        defaultLang.putIfAbsent(51493, "Non sono presenti ordini da recuperare.");
        defaultLang.putIfAbsent(51494, "Si è verificato un errore durante il recupero degli ordini.");

        defaultLang.putIfAbsent(51495, "Seleziona Reason");
        defaultLang.putIfAbsent(51496, "ID Regalo");

        defaultLang.putIfAbsent(51497, "Stazione pagamento in errore");

        // The trailing dots are literal characters of the value.
        defaultLang.putIfAbsent(51499, "PROMO ENGINE STA PROCESSANDO");
        defaultLang.putIfAbsent(51500, "Per favore aspetta.......");

        defaultLang.putIfAbsent(51501, "* Variazione di prezzo a caldo *");

        defaultLang.putIfAbsent(51502, "Stazione occupata");
        defaultLang.putIfAbsent(51503, "Forzare il rilascio della stazione?");
        defaultLang.putIfAbsent(51504, "Errore immissione");
        // 51505 states a length of eight characters. That rule lives only in the text, since the
        // method checks no input length.
        defaultLang.putIfAbsent(51505, "Deve essere lungo 8 caratteri!");

        defaultLang.putIfAbsent(51506, "Carta PayBack");
        defaultLang.putIfAbsent(51507, "Coupon Digitale");

        // 51508 to 51510 form one message over three lines. 51509 ends with a full stop and a
        // space.
        defaultLang.putIfAbsent(51508, "Forma di pagamento non ammessa");
        defaultLang.putIfAbsent(51509, "senza tessera fidelity. ");
        defaultLang.putIfAbsent(51510, "Chiedere tessera al cliente");

        defaultLang.putIfAbsent(51511, "Passare Buono o digitare numero");
        defaultLang.putIfAbsent(51512, "Verifica validità in corso");
        defaultLang.putIfAbsent(51513, "Mancata connessione");
        defaultLang.putIfAbsent(51514, "Non è possibile verificare il coupon");

        // 51515 to 51517 are three lines of one notice.
        defaultLang.putIfAbsent(51515, "Il coupon risultava bloccato");
        defaultLang.putIfAbsent(51516, "ora è stato sbloccato.");
        defaultLang.putIfAbsent(51517, "Riprovare la procedura.");

        // 51519 "del coupon " continues 51518, and 51520 completes the message.
        defaultLang.putIfAbsent(51518, "Errore verifica");
        defaultLang.putIfAbsent(51519, "del coupon ");
        defaultLang.putIfAbsent(51520, "Non è possibile accettare il coupon");

        defaultLang.putIfAbsent(51521, "Controllare totale transazione se sufficiente");
        defaultLang.putIfAbsent(51522, "Premere un tasto per continuare");

        // 51523 and 51524 are halves of one sentence, each ending in a space where needed.
        defaultLang.putIfAbsent(51523, "Non è possibile accettare");
        defaultLang.putIfAbsent(51524, "altri coupon ");
        defaultLang.putIfAbsent(51525, "Premere un tasto per annullare operazione");

        // 51526 ends with a space for a minimum amount. 51527 and 51528 are halves of one progress
        // line.
        defaultLang.putIfAbsent(51526, "Il totale transazione deve essere almeno ");
        defaultLang.putIfAbsent(51527, "Verifica richiesta coupon ");
        defaultLang.putIfAbsent(51528, "in corso");

        defaultLang.putIfAbsent(51529, "Mancata emissione");

        defaultLang.putIfAbsent(51530, "VENDITE PER ORA");
        defaultLang.putIfAbsent(51531, "TOTALE VENDITE ARTICOLI CLIENTI");

        defaultLang.putIfAbsent(51532, "VARIANTE");
        defaultLang.putIfAbsent(51533, "SELEZIONARE VARIANTE DESIDERATA ");

        defaultLang.putIfAbsent(51534, "Selezione del commerciante");
        defaultLang.putIfAbsent(51535, "Si prega di selezionare il commerciante");

        defaultLang.putIfAbsent(51536, "Chiosco inattivo");
        defaultLang.putIfAbsent(51537, "Vuoi continuare l'ordine ? ");

        defaultLang.putIfAbsent(51538, "Inizializzazione PinPad");

        // The missing space after the comma is only source layout and does not affect the stored
        // values.
        defaultLang.putIfAbsent(51539,"TAVOLO");
        defaultLang.putIfAbsent(51540,"INSERIRE NUMERO DEL TAVOLO");

        defaultLang.putIfAbsent(51541, "Non è possibile aggiungere articoli durante il recupero di un ordine.");

        defaultLang.putIfAbsent(51542,"Importo scontrino superiore al pre-autorizzato!");
        defaultLang.putIfAbsent(51543, "Ordine già inserito!");

        // 51546 "Atteso: " and 51547 " - Rilevato: " frame two values on one line, the expected
        // one and the detected one.
        defaultLang.putIfAbsent(51544, "ARTICOLO VALIDO");
        defaultLang.putIfAbsent(51545, "ARTICOLO NON VALIDO");
        defaultLang.putIfAbsent(51546, "Atteso: ");
        defaultLang.putIfAbsent(51547, " - Rilevato: ");
        defaultLang.putIfAbsent(51548, "Rimuovere articolo dalla bilancia scanner.");


        // Scale zeroing, factory reset and calibration texts 51549 to 51561. 51553 begins with a
        // space and continues 51552.
        defaultLang.putIfAbsent(51549, "AZZERAMENTO BILANCIA");
        defaultLang.putIfAbsent(51550, "Verificare che piatto bilancia sia vuoto");
        defaultLang.putIfAbsent(51551, "Reset impostazioni di fabbrica ");
        defaultLang.putIfAbsent(51552, "Attenzione! Sei Sicuro di voler settare le impostazioni di fabbrica ?");
        defaultLang.putIfAbsent(51553, " Successivamente  è necessario procedere con la calibrazione");

        defaultLang.putIfAbsent(51554, "RESET AI PARAMETRI DI FABBRICA");
        defaultLang.putIfAbsent(51555, "Operazione Eseguita");

        defaultLang.putIfAbsent(51556, "CALIBRAZIONE BILANCIA");
        defaultLang.putIfAbsent(51557, "Posizionare 1Kg esatto sul piatto bilancia");

        defaultLang.putIfAbsent(51558, "TEST BILANCIA");
        defaultLang.putIfAbsent(51559, "Peso Attuale");

        defaultLang.putIfAbsent(51560, "IMPOSTAZIONI DI FABBRICA");
        defaultLang.putIfAbsent(51561, "CALIBRAZIONE E SETTAGGIO");

        // Leading and trailing spaces frame a name or value placed after this label.
        defaultLang.putIfAbsent(51562, " Saldo tender per ");

        // Column headings and titles for gift catalogue, collection and pickup screens, 51563 to
        // 51577.
        defaultLang.putIfAbsent(51563, "RICERCA ARTICOLO REGALO");
        defaultLang.putIfAbsent(51564, "LABEL RICERCA ARTICOLO REGALO");
        defaultLang.putIfAbsent(51565, "CODICE");
        defaultLang.putIfAbsent(51566, "DESCRIZIONE");
        defaultLang.putIfAbsent(51567, "PUNTI");
        defaultLang.putIfAbsent(51568, "PUNTI + CONTRIBUTO");
        defaultLang.putIfAbsent(51569, "PRENOTABILE");
        defaultLang.putIfAbsent(51570, "Solo con Contributo");

        defaultLang.putIfAbsent(51571, "RICERCA COLLEZIONI");
        defaultLang.putIfAbsent(51572, "LABEL RICERCA COLLEZIONI");
        defaultLang.putIfAbsent(51573, "DATA INIZIO");
        defaultLang.putIfAbsent(51574, "DATA FINE");

        defaultLang.putIfAbsent(51575, "RITIRO ARTICOLO REGALO");
        defaultLang.putIfAbsent(51576, "LABEL RITIRO ARTICOLO REGALO");
        defaultLang.putIfAbsent(51577, "DA CONSEGNARE");

        // 51580 "Articolo" and 51581 "NON Trovato!" read as two halves, with a code between them.
        defaultLang.putIfAbsent(51578, "Nessun dato");
        defaultLang.putIfAbsent(51579, "CODICE:");
        defaultLang.putIfAbsent(51580, "Articolo");
        defaultLang.putIfAbsent(51581, "NON Trovato!");

        defaultLang.putIfAbsent(51582, "VERIFICA PESO ARTICOLO");

        defaultLang.putIfAbsent(51583, "Selezionare ");
        defaultLang.putIfAbsent(51584, "Selezionare Articolo");
        defaultLang.putIfAbsent(51585, "Richiamo Scansione Automatica");
        defaultLang.putIfAbsent(51586, "Oridne già processato");
        defaultLang.putIfAbsent(51587, "Transazioni Sospese");
        defaultLang.putIfAbsent(51588, "Selezionare Transazione da recuperare");

        defaultLang.putIfAbsent(51589, "PREZZO");

        // 51590 and 51591 are halves around an amount, with a total appended after the closing
        // colon.
        defaultLang.putIfAbsent(51590, "Pagabili ");
        defaultLang.putIfAbsent(51591, " Euro sul totale spesa di: ");

        defaultLang.putIfAbsent(51592, "Carta Fedeltà già inserita");
        defaultLang.putIfAbsent(51593, "Collegamento Fidelity non disponibile.");

        defaultLang.putIfAbsent(51594, " Tessera accettata con valori di default");
        defaultLang.putIfAbsent(51595, "Carta non trovata. ");
        defaultLang.putIfAbsent(51596, "Errore da centrale. ");

        defaultLang.putIfAbsent(51597, "Tipo Montante");

        defaultLang.putIfAbsent(51598, "CARTA SMARRITA O RUBATA");

        // 51605 and 51606 are halves around a payment type name. 51607 is another suffix starting
        // with a space.
        defaultLang.putIfAbsent(51599, "Azzeramento Effettuato");
        defaultLang.putIfAbsent(51600, "Calibrazione Effettuato");
        defaultLang.putIfAbsent(51601, "SUCCESSO!");
        defaultLang.putIfAbsent(51602, "ARTICOLO ");
        defaultLang.putIfAbsent(51603, "Collezione non definita o Data di scadenza della collezione non esistente");
        defaultLang.putIfAbsent(51604, "Pagamento non accettato perché non c'è un ordine associato");
        defaultLang.putIfAbsent(51605, "Pagamento di tipo ");
        defaultLang.putIfAbsent(51606, " non configurato correttamente");
        defaultLang.putIfAbsent(51607, " non valida");

        defaultLang.putIfAbsent(51608, "Crea ticket");

        defaultLang.putIfAbsent(51609,"MANUTENZIONE Gruppo Negozi");
        defaultLang.putIfAbsent(51610,"LISTA Negozi");
        defaultLang.putIfAbsent(51611,"Negozi NEL GRUPPO");

        defaultLang.putIfAbsent(51612, "Selezionare Operazione");
        defaultLang.putIfAbsent(51613, "Ricerca");

        defaultLang.putIfAbsent(51614,"Selezionare tipo operazione");

        defaultLang.putIfAbsent(51615, "Conto ");

        defaultLang.putIfAbsent(51616, "Immettere Valore");

        defaultLang.putIfAbsent(51617, "Modifica prezzo non consentita");

        defaultLang.putIfAbsent(51618, "Modifica quantità non consentita");

        defaultLang.putIfAbsent(51619,"Sconto manuale applicato");
        defaultLang.putIfAbsent(51620,"Se necessario annullare entrata e ripetere vendita");

        defaultLang.putIfAbsent(51621, "versato: \u20ac ");
        defaultLang.putIfAbsent(51622, "prelevato: \u20ac ");

        defaultLang.putIfAbsent(51623, "VERSAMENTO");

        // 51627 mentions a three-character minimum for searching. As with other limits in these
        // texts, nothing in the method enforces it.
        defaultLang.putIfAbsent(51624,"DICHIARAZIONE INIZIO GIORNO");
        defaultLang.putIfAbsent(51625,"FONDO CASSA");
        defaultLang.putIfAbsent(51626,"Inserire Importo");
        defaultLang.putIfAbsent(51627,"RICERCA ARTICOLI (Inserire almeno 3 caratteri per la ricerca)");
        defaultLang.putIfAbsent(51628,"BARRA RICERCA ARTICOLI");

        defaultLang.putIfAbsent(51629,"RICERCA CLIENTE");
        defaultLang.putIfAbsent(51630,"BARRA RICERCA CLIENTI");

        defaultLang.putIfAbsent(51631,"Non possibile! Codice Fiscale / P. IVA presente");
        defaultLang.putIfAbsent(51632,"RICERCA ARTICOLI REGALO");
        defaultLang.putIfAbsent(51633,"BARRA RICERCA ARTICOLI REGALO");
        // 51634 has the same text as 51571 under a separate id.
        defaultLang.putIfAbsent(51634,"RICERCA COLLEZIONI");
        defaultLang.putIfAbsent(51635,"BARRA RICERCA COLLEZIONI");
        defaultLang.putIfAbsent(51636,"RITIRO ARTICOLI REGALO");
        defaultLang.putIfAbsent(51637,"BARRA RITIRO ARTICOLI REGALO");

        defaultLang.putIfAbsent(51638, "Coupon digitali utilizzati");
        defaultLang.putIfAbsent(51639, "Vuoi continuare con l'annullo dei coupon?");
        defaultLang.putIfAbsent(51640, "Effettuato pagamento elettronico parziale");
        defaultLang.putIfAbsent(51641, "Non è permesso tornare in vendita. Concludere pagamenti");

        defaultLang.putIfAbsent(51642, "Non è possibile annullare l'arrotondamento!");
        defaultLang.putIfAbsent(51643, "Non è possibile annullare un pagamento elettronico!");

        defaultLang.putIfAbsent(51644,"Elaborazione PROMO Pagamenti");
        defaultLang.putIfAbsent(51645,"RESIDUO");

        defaultLang.putIfAbsent(51646,"Quanti Ticket?");
        defaultLang.putIfAbsent(51647,"numero Tickets");

        // 51649 repeats the text of 50161.
        defaultLang.putIfAbsent(51648,"Inserimento dati Cliente");
        defaultLang.putIfAbsent(51649,"Nome e Cognome");
        defaultLang.putIfAbsent(51650,"Codice Finanziamento");
        defaultLang.putIfAbsent(51651,"Num. Accet. + Num. Assegno");

        defaultLang.putIfAbsent(51655,"L'operatore deve essere diverso dal corrente");

        defaultLang.putIfAbsent(51656, "Autorizzazione da Gruppo Autorizzazione");
        defaultLang.putIfAbsent(51657, "Messaggio da Cucina ");

        defaultLang.putIfAbsent(51658, "ORDINE");

        defaultLang.putIfAbsent(51659,"MODIFICA ");

        defaultLang.putIfAbsent(51660, "intendi ricalcolare il prezzo?");

        // 51661 and 51662 differ only in one capitalised word. 51663 is the question shown after
        // either.
        defaultLang.putIfAbsent(51661,"peso SUPERIORE alla label");
        defaultLang.putIfAbsent(51662,"peso INFERIORE alla label");
        defaultLang.putIfAbsent(51663,"confermi il prezzo della label?");

        defaultLang.putIfAbsent(51664,"Vendita a peso");
        defaultLang.putIfAbsent(51665,"Numero Pezzi non ammesso");

        // 51666 and 51667 begin with a space and read as suffixes after a name.
        defaultLang.putIfAbsent(51666," non definito correttamente");
        defaultLang.putIfAbsent(51667," manca unità di misura");
        defaultLang.putIfAbsent(51668,"Transazione eseguita con");
        defaultLang.putIfAbsent(51669,"Per favore");

        defaultLang.putIfAbsent(51670,"sulla bilancia per calcolare il prezzo");
        defaultLang.putIfAbsent(51671,"Conferma Peso");
        defaultLang.putIfAbsent(51672,"Confermi il peso di:");
        defaultLang.putIfAbsent(51673,"rimuovere articolo dalla bilancia");

        defaultLang.putIfAbsent(51674,"Recupero ordine in corso");
        defaultLang.putIfAbsent(51675,"Vuoi comunque vendere questo aticolo?");
        defaultLang.putIfAbsent(51676,"Errore recuperando ordine");
        defaultLang.putIfAbsent(51677,"Ordine già Chiuso!");
        defaultLang.putIfAbsent(51678,"Vuoi comunque recuperare l'ordine?");
        defaultLang.putIfAbsent(51679,"Articolo E-Commerce");
        defaultLang.putIfAbsent(51680,"non trovato.Reset Transazione!");
        defaultLang.putIfAbsent(51681, "ORDINE NON PROCESSABILE");
        defaultLang.putIfAbsent(51682, "Vendita non consentita,Articolo senza reparto");
        defaultLang.putIfAbsent(51683, "Richiesta di conferma");
        defaultLang.putIfAbsent(51684, "Contorno abbinato a un secondo piatto?");
        defaultLang.putIfAbsent(51685, "Il voucher è spendibile da");
        defaultLang.putIfAbsent(51686, "Il voucher era spendibile fino a");
        defaultLang.putIfAbsent(51687, "Escplosione Scontrino");
        defaultLang.putIfAbsent(51688, "Scontrino già Esploso. Vuoi Esploderlo comunque?");
        defaultLang.putIfAbsent(51689, "Articoli non trovati per la transazione:");
        defaultLang.putIfAbsent(51690, "Totale Scontrino esploso e somma articoli differente");
        defaultLang.putIfAbsent(51691, "Articolo del Sacchetto");
        defaultLang.putIfAbsent(51692, "Desideri effettuare una vendita a Reparto?");
        defaultLang.putIfAbsent(51693, "Pagamento Sorgente");
        defaultLang.putIfAbsent(51694, "Pagamento Destinatario");
        // This call repeats the previous line's id and text, so the value for 51694 is the same
        // whichever line runs first.
        defaultLang.putIfAbsent(51694, "Pagamento Destinatario");
        defaultLang.putIfAbsent(51695, "Trasferimento Pagamenti");
        defaultLang.putIfAbsent(51696, "Dal Pagamento Sorgente:");
        defaultLang.putIfAbsent(51697, "Al Pagamento Destinatario:");
        defaultLang.putIfAbsent(51698, "Stato stampante ok");
        defaultLang.putIfAbsent(51699, "Checking printer...");
        defaultLang.putIfAbsent(51700, "Stampa Totali Pagamenti Elettronici");
        defaultLang.putIfAbsent(51701, "Attesa Risposta");
        defaultLang.putIfAbsent(51702, "E-Commerce - Calcolo promozioni");
        defaultLang.putIfAbsent(51703, "Chiusura ordine e-commerce");
        defaultLang.putIfAbsent(51704, "Conferma pagamento in corso.");
        defaultLang.putIfAbsent(51705, "Carte fidelity non disponibili");
        defaultLang.putIfAbsent(51706, "Tessera");
        defaultLang.putIfAbsent(51707, "non definita correttamente");
        // A long unbroken run of ids, 51708 to 51804. Several share wording with earlier entries,
        // such as 51722 with 51755 and 51732 with 51522, and each id still needs its own edit.
        defaultLang.putIfAbsent(51708, "ATTENZIONE");
        defaultLang.putIfAbsent(51709, "DATI NON DISPONIBILI");
        defaultLang.putIfAbsent(51710, "PAGAMENTI GIORNALIERI");
        defaultLang.putIfAbsent(51711, "Tipo Pagamento");
        defaultLang.putIfAbsent(51712, "Ammontare");
        defaultLang.putIfAbsent(51713, "Non possibile! Codice lotteria presente");
        defaultLang.putIfAbsent(51714, "Articolo non scontabile");
        defaultLang.putIfAbsent(51715, "Parametri di Sistema");
        defaultLang.putIfAbsent(51716, "Sistema contabile non definito.");
        defaultLang.putIfAbsent(51717, "Impossibile continuare.");
        defaultLang.putIfAbsent(51718, "RICEVUTO LOGOFF FORZATO!!!");
        defaultLang.putIfAbsent(51719, "INDICAZIONI TAVOLO");
        defaultLang.putIfAbsent(51720, "NUMERO TAVOLO");
        defaultLang.putIfAbsent(51721, "Nessuna transazione sospesa");
        defaultLang.putIfAbsent(51722, "Voucher di reso non disponibile in modalità training");
        defaultLang.putIfAbsent(51723, "ANNULLO transazione precedente");
        defaultLang.putIfAbsent(51724, "Recupero transazione non riuscito");
        defaultLang.putIfAbsent(51725, "Forma di pagamenti per resi non definita");
        defaultLang.putIfAbsent(51726, "Reso NON possibile. Definire pagamento per resi");
        defaultLang.putIfAbsent(51727, "Chiusura Ordini");
        defaultLang.putIfAbsent(51728, "Selezionare almeno un ordine");
        defaultLang.putIfAbsent(51729, "Sono stati chiusi");
        defaultLang.putIfAbsent(51730, "ordini");
        defaultLang.putIfAbsent(51731, "con successo");
        defaultLang.putIfAbsent(51732, "Premere un tasto per continuare");
        defaultLang.putIfAbsent(51733, "Ristampa Eft Billing");
        defaultLang.putIfAbsent(51734, "Scontrino N.");
        defaultLang.putIfAbsent(51735, "non trovato");
        defaultLang.putIfAbsent(51736, "Vuoi Effettuare una vendita a reparto ?");
        defaultLang.putIfAbsent(51737, "Venduti");
        defaultLang.putIfAbsent(51738, "Da rendere?");
        defaultLang.putIfAbsent(51739, "Bilancia attivata.");
        defaultLang.putIfAbsent(51740, "Bilancia disattivata.");
        defaultLang.putIfAbsent(51741, "Bilancia non disponibile! Impossibile continuare!");
        defaultLang.putIfAbsent(51742, "Trovati > 50 ordini da chiudere. Procedere con i primi 50");
        defaultLang.putIfAbsent(51743, "Selezionare tra");
        defaultLang.putIfAbsent(51744, "ordini da chiudere");
        defaultLang.putIfAbsent(51745, "Data");
        defaultLang.putIfAbsent(51746, "N. Ordine");
        defaultLang.putIfAbsent(51747, "Totale");
        defaultLang.putIfAbsent(51748, "N. Articoli");
        defaultLang.putIfAbsent(51749, "N. Trans.");
        defaultLang.putIfAbsent(51750, "Ricerca");
        defaultLang.putIfAbsent(51751, "non è attiva!");
        defaultLang.putIfAbsent(51752, "Reso in modalità offline");
        defaultLang.putIfAbsent(51753, "Passa a scanner gli articoli e immetti il prezzo dello scontrino originale");
        defaultLang.putIfAbsent(51754, "RESO articoli NON possibile");
        defaultLang.putIfAbsent(51755, "Voucher di reso non disponibile in modalità training");
        defaultLang.putIfAbsent(51756, "Stampa Voucher non disponibile in modalità training");
        // 51757 and 51758 are halves around a device name. 51759 is the whole sentence in one
        // text.
        defaultLang.putIfAbsent(51757, "Il device");
        defaultLang.putIfAbsent(51758, "non è definito");
        defaultLang.putIfAbsent(51759, "Il device selezionato non è definito");
        defaultLang.putIfAbsent(51760, "LOGIN FALLITO");
        defaultLang.putIfAbsent(51761, "Operatore senza un gruppo associato");
        defaultLang.putIfAbsent(51762, "Vuoi eliminare TUTTI i dati di vendita?");
        defaultLang.putIfAbsent(51763, "Vuoi pulire anche i periodi?");
        defaultLang.putIfAbsent(51764, "ANNULLO Transazione precedente NON possibile");
        defaultLang.putIfAbsent(51765, "Transazione num.");
        defaultLang.putIfAbsent(51766, "Confermi");
        defaultLang.putIfAbsent(51767, "ANNULLO TRANSAZIONE");
        defaultLang.putIfAbsent(51768, "Sconto Manuale Percentuale");
        defaultLang.putIfAbsent(51769, "Sconto Manuale Valore");
        defaultLang.putIfAbsent(51770, "Manca forma di pagamento per il resto");
        defaultLang.putIfAbsent(51771, "TRASFERIMENTO PAGAMENTO");
        defaultLang.putIfAbsent(51772, "Trasferito Ammontare:");
        defaultLang.putIfAbsent(51773, "Dal pagamento Sorgente:");
        defaultLang.putIfAbsent(51774, "Al pagamento Destinatario:");
        // Asterisks and runs of spaces frame the text as a printed header. All of them are part of
        // the value.
        defaultLang.putIfAbsent(51775, "****    TRANSAZIONE SOSPESA   ****");
        defaultLang.putIfAbsent(51776, "N° Scontrino");
        defaultLang.putIfAbsent(51777, "sospeso");
        defaultLang.putIfAbsent(51778, "CARTA FIDELITY");
        defaultLang.putIfAbsent(51779, "N° Articoli");
        defaultLang.putIfAbsent(51780, "SCONTI CARTA FIDELITY");
        defaultLang.putIfAbsent(51781, "TOT.SC.Carta FIDELITY");
        defaultLang.putIfAbsent(51782, "Punti Articolo:");
        defaultLang.putIfAbsent(51783, "ulteriore sc.");
        defaultLang.putIfAbsent(51784, "ALTRI SCONTI");
        defaultLang.putIfAbsent(51785, "TOT. SCONTI C. PARTNER");
        defaultLang.putIfAbsent(51786, "TOTALE ALTRI SC.");
        defaultLang.putIfAbsent(51787, "Sconto su ammontare scontrino");
        defaultLang.putIfAbsent(51788, "Ammont. scontrino sospeso");
        defaultLang.putIfAbsent(51789, "eventuali sconti manuali");
        defaultLang.putIfAbsent(51790, "non saranno recuperati");
        defaultLang.putIfAbsent(51791, "CASTELLETTO IVA");
        defaultLang.putIfAbsent(51792, "Annullata da Operatore");
        defaultLang.putIfAbsent(51793, "Del");
        defaultLang.putIfAbsent(51794, "Importo");
        defaultLang.putIfAbsent(51795, "Effettuata nel negozio");
        defaultLang.putIfAbsent(51796, "FIRMA ELETTRONICA");
        defaultLang.putIfAbsent(51797, "SCONTRINO ANNULLATO");
        defaultLang.putIfAbsent(51798, "Transazione");
        // 51799 has the same text as 51795.
        defaultLang.putIfAbsent(51799, "Effettuata nel negozio");
        defaultLang.putIfAbsent(51800, "Al terminale");
        defaultLang.putIfAbsent(51801, "per il cliente");
        defaultLang.putIfAbsent(51802, "Emesso da");
        defaultLang.putIfAbsent(51803, "REPARTO");
        defaultLang.putIfAbsent(51804, "Codice attivatore");
        defaultLang.putIfAbsent(51821, "***** COPIA CONFORME SCONTRINO  *****");
        defaultLang.putIfAbsent(51822, "ANNULLO TRANSAZIONE PRECEDENTE");
        // 51823 repeats the wording of 50197.
        defaultLang.putIfAbsent(51823, "Seleziona articoli da rendere");
        defaultLang.putIfAbsent(51824, "Terminale");
        defaultLang.putIfAbsent(51825, "eseguita il");
        defaultLang.putIfAbsent(51828, "DETTAGLIO PUNTI CARTA");
        defaultLang.putIfAbsent(51829, "PUNTI PRECEDENTI");
        defaultLang.putIfAbsent(51830, "PUNTI SCONTRINO");
        defaultLang.putIfAbsent(51831, "TOT.    PUNTI");
        defaultLang.putIfAbsent(51832, "Num.Tot.Bollini");
        defaultLang.putIfAbsent(51833, "OFFERTE CONTINGENTATE");
        defaultLang.putIfAbsent(51834, "RAGGIUNTA QUANTITÀ MASSIMA");
        defaultLang.putIfAbsent(51835, "Valore Consentito");
        defaultLang.putIfAbsent(51836, "Valore Residuo");
        defaultLang.putIfAbsent(51837, "Valore Usufruito");
        defaultLang.putIfAbsent(51838, "Valore Rimanente");
        defaultLang.putIfAbsent(51839, "IVA");
        defaultLang.putIfAbsent(51840, "TOTALI IVA");
        defaultLang.putIfAbsent(51841, "INDIRIZZI NON PRESENTI");
        defaultLang.putIfAbsent(51842, "NOME COMPAGNIA NON CORRETTO");
        defaultLang.putIfAbsent(51843, "Tipo Cliente non supportato");
        defaultLang.putIfAbsent(51844, "INDIRIZZO FATTURAZIONE NON VALIDO");
        defaultLang.putIfAbsent(51845, "Riferimento: FATTURA ACCOMPAGNATORIA");
        defaultLang.putIfAbsent(51846, "Articolo non eliminabile");
        defaultLang.putIfAbsent(51847, "selezionare l'articolo con prezzo zero");
        defaultLang.putIfAbsent(51848, "Errore Bilancia");
        defaultLang.putIfAbsent(51849, "Il peso dell'articolo non è valido");
        defaultLang.putIfAbsent(51850, "Pesare nuovamente");
        defaultLang.putIfAbsent(51851, "prego mettere articolo sul piatto");
        defaultLang.putIfAbsent(51852, "prego mettere articoli sul piatto");
        defaultLang.putIfAbsent(51853, "Articolo collegato non trovato");
        defaultLang.putIfAbsent(51854, "Codice");
        defaultLang.putIfAbsent(51855, "Transazione non trovata");
        defaultLang.putIfAbsent(51856, "Transazione già annullata");
        defaultLang.putIfAbsent(51857, "Errore nella verifica della transazione");
        defaultLang.putIfAbsent(51858, "Transazione con articoli resi");
        defaultLang.putIfAbsent(51859, "Annullo non possibile");
        defaultLang.putIfAbsent(51860, "Transazione di reso non si può annullare");
        defaultLang.putIfAbsent(51861, "Articoli non pagabili con");
        defaultLang.putIfAbsent(51862, "Stampa buono di reso da");
        defaultLang.putIfAbsent(51863, "Non è possibile fatturare se è presente codice lotteria");
        defaultLang.putIfAbsent(51864, "Fattura richiesta. Codice lotteria non ammesso");
        defaultLang.putIfAbsent(51865, "FATTURA RICHIESTA");
        defaultLang.putIfAbsent(51866, "contato: €");
        defaultLang.putIfAbsent(51867, "CONTEGGIO");
        defaultLang.putIfAbsent(51868, "BARCODE NON VALIDO");
        defaultLang.putIfAbsent(51870, "Modifica quantità/peso non consentita");
        defaultLang.putIfAbsent(51871, "INSERIRE PASSWORD OPERATORE");
        defaultLang.putIfAbsent(51874, "PRELIEVO GLORY");
        defaultLang.putIfAbsent(51875, "Trasferiti");
        defaultLang.putIfAbsent(51876, "Contante non definito per questo negozio");
        defaultLang.putIfAbsent(51877, "Annullo Pagamento Elettronico");
        defaultLang.putIfAbsent(51878, "Vuoi procedere con l'annullo?");
        defaultLang.putIfAbsent(51879, "Ammontare da rendere");
        defaultLang.putIfAbsent(51880, "Errore Prelievo");
        defaultLang.putIfAbsent(51881, "Caricamento Manuale Finito");
        defaultLang.putIfAbsent(51882, "Richiesta Fine Caricamento Manuale inviata");
        defaultLang.putIfAbsent(51883, "Fine Caricamento Cassetto Manuale");
        defaultLang.putIfAbsent(51884, "Risposta Fine Caricamento Cassetto Manuale");
        defaultLang.putIfAbsent(51885, "Rilascio Banconote e monete");
        defaultLang.putIfAbsent(51886, "Richiesta Rilascio Banconote e monete inviata");
        defaultLang.putIfAbsent(51887, "Risposta Rilascio Banconote e monete");
        defaultLang.putIfAbsent(51888, "PINPAD non connesso");
        defaultLang.putIfAbsent(51889, "Richiesta Rimborso");
        defaultLang.putIfAbsent(51890, "Vuoi aggiungere un Rimborso?");
        defaultLang.putIfAbsent(51891, "Inserire valore Rimborso");
        defaultLang.putIfAbsent(51892, "Prezzo non modificabile!");
        defaultLang.putIfAbsent(51893, "Buono di reso già utilizzato");
        defaultLang.putIfAbsent(51894, "Vuoi riprendere la transazione utilizzando il Barcode?");
        defaultLang.putIfAbsent(51895, "Modifica quantità non ammessa");
        defaultLang.putIfAbsent(51896, "Vuoi recuperare la transazione dal file di Script PLD ?");
        defaultLang.putIfAbsent(51899, "passare prima carta fedeltà");
        defaultLang.putIfAbsent(51900, "Totale transazione minore dello sconto punti");
        // The capitalised, underscored word looks like an identifier but is stored as ordinary
        // text.
        defaultLang.putIfAbsent(51901, "GIFT_TRIGGER_ITEM già presente");
        defaultLang.putIfAbsent(51902, "Punti Insufficienti");
        defaultLang.putIfAbsent(51903, "Errore validazione Buono Pasto");
        defaultLang.putIfAbsent(51904, "Continuare con altro buono?");
        defaultLang.putIfAbsent(51905, "Valore eccessivo per");
        defaultLang.putIfAbsent(51906, "L'eccesso andrà perso. Continuare?");
        defaultLang.putIfAbsent(51907, "servizio UPB");
        defaultLang.putIfAbsent(51908, "Valore ticket eccede di");
        defaultLang.putIfAbsent(51909, "il totale pagabile.");
        defaultLang.putIfAbsent(51910, "Ticket non accettato!");
        defaultLang.putIfAbsent(51912, "Coupon Catalina");
        defaultLang.putIfAbsent(51913, "Il coupon non è valido");
        defaultLang.putIfAbsent(51914, "Il coupon può essere utilizzato come tipo di pagamento");
        defaultLang.putIfAbsent(51915, "Il coupon può essere utilizzato come sconto");
        defaultLang.putIfAbsent(51916, "Coupon Id");
        defaultLang.putIfAbsent(51917, "Inserisci il codice coupon");
        // 51920 to 51925 are English texts for fingerprint enrolment. Like 50309 and 50319, they
        // are defaults that a caller can replace.
        defaultLang.putIfAbsent(51920, "Ready for Enrollment");
        defaultLang.putIfAbsent(51921, "Identity Verification");
        defaultLang.putIfAbsent(51922, "You cannot enroll your finger twice!");
        defaultLang.putIfAbsent(51923, "Sorry! Fingerprint already enrolled to Operator:");
        defaultLang.putIfAbsent(51924, "Read timed out, do you want to try again?");
        defaultLang.putIfAbsent(51925, "Poor scan quality, please try again!");
        // "CARTA " keeps a trailing space before whatever follows it.
        defaultLang.putIfAbsent(52002, "CARTA ");
        defaultLang.putIfAbsent(52100, "Barcode Bilancia non corretto");
        defaultLang.putIfAbsent(52200, "Stampa avviata");
        // The last write. When the method returns, the map holds a non-null text for every id
        // named above, either the caller's or the default.
        defaultLang.putIfAbsent(52201, "Attesa fine stampa");
    }
}
