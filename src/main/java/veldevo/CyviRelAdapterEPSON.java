package veldevo;

import zenvifen.MainElvis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

import bratevex.CyviRelDBException;
import bratevex.CyviRelException;
import bratevex.CyviRelExceptionMissingFiscalDocument;
import bratevex.CyviRelExceptionMissingVatCode;
import bratevex.CyviRelNotInitializedException;
import bratevex.CyviRelTokenException;

import zalsara.CyviRelResponse;
import zalsara.CyviRelResponseServerInfo;
import zalsara.CyviRelResponseSignature;
import zalsara.CyviRelResponseStatus;
import zalsara.CyviRelResponseToken;

import cyvirel.RTConstantsAndEnums;
import cyvirel.RTFiscalDocument;
import cyvirel.RTFiscalDocumentComment;
import cyvirel.RTFiscalDocumentDiscount;
import cyvirel.RTFiscalDocumentItemBase;
import cyvirel.RTFiscalDocumentPayment;
import cyvirel.RTFiscalDocumentSaleItem;
import cyvirel.CyviRelAdapterBase;

public class CyviRelAdapterEPSON extends CyviRelAdapterBase {

    private VeldeVoResponseParser responseParser = new VeldeVoResponseParser();
    /**
     * The answer parser shares dbStatus with this adapter, so last-answer and counter values
     * written by either one are seen by the other.
     */
    private VeldeVoAnswerParser answerParser = new VeldeVoAnswerParser(responseParser, dbStatus);

    /**
     * Create the adapter and initialize the fiscal module
     *
     * @param dateFormat
     * @param dateTimeFormat
     * @throws bratevex.CyviRelException
     */
    public CyviRelAdapterEPSON(String dateFormat, String dateTimeFormat) throws CyviRelException {
        super(dateFormat, dateTimeFormat);
        initialize(false);
    }

    @Override
    public void initialize(boolean forceTokenCreation) throws CyviRelException {
        CyviRelResponseStatus rtStatus = getJSRTStatus();
        boolean bUpdateInitData = false;
        // When the status call returns result code -96, the module is set up with URL and
        // credentials first and the status is read again. Any other failure code skips setup and
        // is reported below.
        if ("-96".equalsIgnoreCase(rtStatus.getResultCode())) {
            initializeJSRT();
            rtStatus = getJSRTStatus();
        }

        // An issue occurred while initialisation
        if (!rtStatus.isSuccess()) {
            throw new CyviRelNotInitializedException("Failed to get JSRT status. Code %s - Message %s", rtStatus.getResultCode(), rtStatus.getResultText());
        }

        // Answers from previous receipts contain error that needs refresh
        if (!forceTokenCreation) {
            // Errors found in earlier receipt answers turn a normal start into a forced token
            // request. A caller that passes true skips this scan.
            VeldeVoAnswerResult answerResult = answerParser.parseAnswers();
            forceTokenCreation = answerResult.isTokenRequestNeeded();
        }

        // If the server is online, the token is present, there is no receipt pending and the answers do not contain error, get the data from the fiscal info
        if (rtStatus.isServerOnline() && rtStatus.isTokenPresent() && (rtStatus.getBufferedReceipts() == 0) && !forceTokenCreation) {
            CyviRelResponseServerInfo serverInfo = getServerInfo();
            if (serverInfo.isSuccess()) {
                dbStatus.n0_zread_nbr = serverInfo.getzNumber();
                dbStatus.n0_doc_number = serverInfo.getDocNumber();
                dbStatus.n2_daily_total = serverInfo.getDailyAmount();
                bUpdateInitData = true;
            }
        } else if (!rtStatus.isTokenPresent() || dbStatus.isFiscalMissing() || forceTokenCreation) {
            // If the token is absent or the Fiscal values has been reset, force a new token creation
            createToken();
            bUpdateInitData = true;
        }

        if (bUpdateInitData) {
            // The first day of the server must always be set to 1
            if (dbStatus.n0_zread_nbr == 0) {
                dbStatus.n0_zread_nbr = 1;
            }

            // Update the values in the DB
            updateDBInitData();
        }

        MainElvis.logger.info("JSRT initialized");
    }

    /**
     * Start a new day and reset the data of the previous day
     *
     * @throws CyviRelDBException
     */
    @Override
    public void startOfDay() throws CyviRelDBException {
        // Only the daily amount is reset here. The Z and document counters change only at closure
        // or when synchronized with the server.
        resetDailyAmount();
    }

    /**
     * Execute the electronic EOD and reset all the associated data
     *
     * @throws CyviRelException
     */
    @Override
    public void endOfDay() throws CyviRelException {
        String command = StringUtils.replace(
                "<createDailyClosure><till tillId=\"@tillID@\" /></createDailyClosure>",
                "@tillID@",
                getTillID());
        String message = sendMessage(command);
        CyviRelResponse response = responseParser.parseBaseResponse(message);

        if (!response.isSuccess()) {
            throw new CyviRelException(
                    CyviRelException.CyviRelExceptionType.DailyClosure,
                    "Daily closure failed. Code %s - Message %s",
                    response.getResultCode(),
                    response.getResultText()
            );
        }
        // Local counters are cleared only after the closure succeeded. A failed closure throws
        // first and leaves them intact.
        resetFiscalData();
    }

    /**
     * Reset all the counters of the fiscal module
     *
     * @throws CyviRelDBException
     */
    @Override
    public void resetFiscalData() throws CyviRelDBException {
        dbStatus.n0_zread_nbr = 0;
        dbStatus.n0_doc_number = 0;
        dbStatus.n2_daily_total = 0;
        updateDBFiscalData();
    }

    /**
     * Store a Fiscal Document in the specific CyviRel
     *
     * @param fiscalDocument
     * @return
     * @throws CyviRelException
     */
    @Override
    public CyviRelResponseSignature storeFiscalDocumentSpecialized(RTFiscalDocument fiscalDocument)
            throws CyviRelException {

        // Check the validity of the fiscal document
        if (fiscalDocument == null || fiscalDocument.isFiscalDocumentMissing()) {
            throw new CyviRelExceptionMissingFiscalDocument(
                    "Fiscal document missing or incomplete. Not possible to store document.");
        }

        // Check that the answers do not contain an error that needs a re-initialization
        VeldeVoAnswerResult answerResult = answerParser.parseAnswers();
        // The answers are checked before anything is sent, so a receipt is never registered while
        // a token refresh is pending. In that case CyviRelTokenException is thrown and the caller
        // must run initialize again.
        if (!answerResult.isTokenRequestNeeded()) {
            // Synchronize the status of the fiscal module
            syncStatus();

            // Set the last parsed file and update the db fiscal data
            dbStatus.sz_jsrt_lastparsedanswer = answerResult.getLastAnswerFile();
            updateDBLastAnswer();

            // Convert the document type from the CyviRel enum to the RT one
            int documentType = convertDocumentType(fiscalDocument.getHeader().getDocumentType());

            // Add the header part specific to the fiscal receipt that is going to be sent
            String strDocument = prepareFiscalReceiptModel(fiscalDocument, documentType);

            // Add the items part of the fiscal receipt that is going to be sent
            strDocument = StringUtils.replace(strDocument, "@itemsBlock@", buildReceiptItemsString(fiscalDocument));

            // Send the message and parse the results
            String message = sendMessage(strDocument);
            CyviRelResponseSignature response = responseParser.parseFiscalDocumentResponse(message);

            // Check whether an error occurred during the fiscal document registration
            if (!response.isSuccess()) {
                throw new CyviRelException(
                        CyviRelException.CyviRelExceptionType.FiscalDocumentRegistration,
                        "Fiscal document registration failed. Code %s - Message %s",
                        response.getResultCode(),
                        response.getResultText()
                );
            }

            return response;
        } else {
            throw new CyviRelTokenException("Found error that needs a new token request");
        }
    }

    /**
     * Get the Status of the Local fiscal Module
     *
     * @return
     * @throws bratevex.CyviRelException
     */
    private CyviRelResponseStatus getJSRTStatus() throws CyviRelException {
        String message = sendMessage("<infoJSRT />");
        return responseParser.parseLocalStatusResponse(message);
    }

    /**
     * Get the Server Info
     *
     * @return
     * @throws CyviRelException
     */
    private CyviRelResponseServerInfo getServerInfo() throws CyviRelException {
        String command = "<createReport><fiscalInformation tillId=\"@tillID@\" /></createReport>";
        command = StringUtils.replace(command,
                "@tillID@",
                getTillID()
        );
        String message = sendMessage(command);
        CyviRelResponseServerInfo response = responseParser.parseFiscalInfoResponse(message);

        return response;
    }

    /**
     * Initialize the Fiscal Module by setting up the URL and Credentials
     *
     * @throws CyviRelException
     */
    private void initializeJSRT() throws CyviRelException {
        String message = sendMessage(getInitCommand());
        CyviRelResponse response = responseParser.parseBaseResponse(message);

        if (!response.isSuccess()) {
            throw new CyviRelNotInitializedException("Failed to initialize JSRT. Code %s - Message %s", response.getResultCode(), response.getResultText());
        }
    }

    /**
     * Request a new token for the Fiscal Module
     *
     * @throws CyviRelException
     */
    private void createToken() throws CyviRelException {
        String message = sendMessage(getCreateTokenCommand());
        CyviRelResponseToken response = responseParser.parseTokenResponse(message);

        if (!response.isSuccess()) {
            throw new CyviRelNotInitializedException("Failed to create token. Code %s - Message %s", response.getResultCode(), response.getResultText());
        }

        // After a new token, the answer position is reset and saved, so errors from before the
        // token do not trigger another token request.
        answerParser.initLastAnswer();
        dbStatus.sz_jsrt_lastparsedanswer = answerParser.getLastParsedFile();
        updateDBLastAnswer();

        // The counters returned with the token replace the local ones. initialize then writes them
        // to the DB through updateDBInitData.
        dbStatus.sz_server_rt_id = response.getSerialNumber();
        dbStatus.n2_daily_total = response.getDailyAmount();
        dbStatus.n0_zread_nbr = response.getZNumber();
        dbStatus.n0_doc_number = response.getDocumentNumber();
        dbStatus.dt_last_upd_token = new Date();
    }

    /**
     * Get the Init command for the CyviRel
     *
     * @return
     */
    private String getInitCommand() {
        String model = "<setupJSRT><info URL=\"@serverUrl@\" timeout=\"@timeout@\" user=\"@userID@\" pasw=\"@password@\" /></setupJSRT>";
        // Values are XML-escaped because they are placed inside quoted attributes.
        model = StringUtils.replace(model, "@serverUrl@", StringEscapeUtils.escapeXml(dbStatus.sz_server_url));
        model = StringUtils.replace(model, "@userID@", StringEscapeUtils.escapeXml(dbStatus.sz_user));
        model = StringUtils.replace(model, "@password@", StringEscapeUtils.escapeXml(dbStatus.sz_pw));
        // The timeout sent to the module is the server timeout, not the socket timeout used in
        // sendMessage.
        model = StringUtils.replace(model, "@timeout@", String.valueOf(dbStatus.n0_server_timeout));

        return model;
    }

    /**
     * Get the create token command for the CyviRel
     *
     * @return
     */
    private String getCreateTokenCommand() {
        String model = "<createToken><till tillId=\"@tillID@\" /></createToken>";
        model = StringUtils.replace(model, "@tillID@", getTillID());

        return model;
    }

    /**
     * Get the Till ID
     *
     * @return
     */
    private String getTillID() {
        // The till ID is the store ID and the POS ID, each zero-padded to four digits. For
        // example, store 12 and POS 3 give "00120003".
        return String.format("%04d%04d",
                dbStatus.n0_store_id,
                dbStatus.n0_pos_id
        );
    }

    /**
     * Synchronize the status of the fiscal module of the current object
     */
    private void syncStatus() {
        // Failures are only logged, so a resync problem does not block receipt registration. The
        // counters are updated only under the same online, token and empty-buffer rules as in
        // initialize.
        try {
            CyviRelResponseStatus rtStatus = getJSRTStatus();
            if ("-96".equalsIgnoreCase(rtStatus.getResultCode())) {
                initializeJSRT();
                rtStatus = getJSRTStatus();
            }

            // If the server is online, the token is present and the server does not have any buffered receipt,
            // re-synchronize the status
            if (rtStatus.isSuccess() && rtStatus.isServerOnline() && rtStatus.isTokenPresent() && (rtStatus.getBufferedReceipts() == 0)) {
                CyviRelResponseServerInfo serverInfo = getServerInfo();
                if (serverInfo.isSuccess()) {
                    dbStatus.n0_zread_nbr = serverInfo.getzNumber();
                    dbStatus.n0_doc_number = serverInfo.getDocNumber();
                    dbStatus.n2_daily_total = serverInfo.getDailyAmount();
                }
            }
        } catch (CyviRelException e) {
            MainElvis.logger.severe(String.format("Error during status resync: %s", e.getMessage()));
        }
    }

    /**
     * Return the model specific to the document type of the Fiscal document
     *
     * @param fiscalDocument
     * @param documentType
     * @return
     * @throws CyviRelException
     */
    private String prepareFiscalReceiptModel(RTFiscalDocument fiscalDocument, int documentType) throws CyviRelException {
        // The switch is on the enum, not on the converted code. Selling sends a plain begin tag,
        // while Void and Return carry the reference to the original receipt.
        switch (fiscalDocument.getHeader().getDocumentType()) {
            case Selling:
                return "<printerFiscalReceipt><beginFiscalReceipt />@itemsBlock@<endFiscalReceipt /></printerFiscalReceipt>";

            case Void:
            case Return:
                return prepareRefundOrVoidReceiptModel(fiscalDocument, documentType);

            default:
                throw new CyviRelException(
                        CyviRelException.CyviRelExceptionType.DocumentTypeUnknown,
                        "Document type %s is unknown",
                        fiscalDocument.getHeader().getDocumentType()
                );
        }
    }

    /**
     * Return the model for a fiscal receipt of type Refund or Void
     *
     * @param fiscalDocument
     * @param documentType
     * @return
     */
    private String prepareRefundOrVoidReceiptModel(RTFiscalDocument fiscalDocument, int documentType) {
        String model = "<printerFiscalReceipt><beginFiscalReceipt docType=\"@docType@\" refZRepNum=\"@refZRepNum@\" refRecNum=\"@refRecNum@\" refDate=\"@refDate@\" refTillID=\"@refTillID@\" />@itemsBlock@<endFiscalReceipt /></printerFiscalReceipt>";
        model = StringUtils.replace(model, "@docType@", String.valueOf(documentType));
        // Reference numbers are zero-padded to four digits, so 7 becomes "0007". Larger values are
        // written in full, not cut.
        model = StringUtils.replace(model, "@refZRepNum@", String.format("%04d", fiscalDocument.getHeader().getRefZNumber()));
        model = StringUtils.replace(model, "@refRecNum@", String.format("%04d", fiscalDocument.getHeader().getRefDocNumber()));
        model = StringUtils.replace(model, "@refDate@", getFormattedDate(fiscalDocument.getHeader().getRefDocDateTime()));
        // The reference till ID uses the same eight-digit layout as getTillID, built from the
        // original receipt's store and POS.
        model = StringUtils.replace(model, "@refTillID@", String.format("%04d%04d", fiscalDocument.getHeader().getRefStoreID(), fiscalDocument.getHeader().getRefPosID()));
        return model;
    }

    /**
     * Build a string for the receipt items part of the fiscal receipt
     *
     * @param fiscalDocument
     * @return
     * @throws CyviRelException
     */
    private String buildReceiptItemsString(RTFiscalDocument fiscalDocument) throws CyviRelException {
        StringBuilder sbItems = new StringBuilder();
        // Items are written in document order, so the order of sales, adjustments, comments and
        // payments in the details list is the order sent to the module. Items of any other type
        // are silently skipped.
        for (RTFiscalDocumentItemBase currentItem : fiscalDocument.getDetails()) {
            // If the item is a sale item
            if (currentItem instanceof RTFiscalDocumentSaleItem) {
                addSaleItemToReceipt(sbItems, (RTFiscalDocumentSaleItem) currentItem, fiscalDocument.getHeader().getDocumentType());
            } else if (currentItem instanceof RTFiscalDocumentDiscount) {
                addAdjustmentItemToReceipt(sbItems, (RTFiscalDocumentDiscount) currentItem);
            } else if (currentItem instanceof RTFiscalDocumentComment) {
                addMessageItemToReceipt(sbItems, (RTFiscalDocumentComment) currentItem);
            } else if (currentItem instanceof RTFiscalDocumentPayment) {
                addPaymentItemToReceipt(sbItems, (RTFiscalDocumentPayment) currentItem);
            }
        }
        // The fiscal information block always comes last, after every item and payment.
        addFiscalInformation(sbItems, fiscalDocument);

        return sbItems.toString();
    }

    /**
     * Add a Sale Item
     *
     * @param sbItems
     * @param currentItem
     * @param documentType
     * @throws CyviRelExceptionMissingVatCode
     */
    private void addSaleItemToReceipt(StringBuilder sbItems, RTFiscalDocumentSaleItem currentItem, RTConstantsAndEnums.FiscalDocumentType documentType)
            throws CyviRelExceptionMissingVatCode {
        String itemModel;
        // A void of the last item sends only the flag. Any other void repeats the VAT, quantity,
        // description and price of the voided line.
        if (currentItem.getVoidEntryId() > 0) {
            if (currentItem.isVoidLastItem()) {
                itemModel = "<printRecItemVoid voidLastItem=\"1\" />";
            } else {
                itemModel = "<printRecItemVoid vatID=\"@vatID@\" quantity=\"@quantity@\" description=\"@description@\" unitPrice=\"@unitPrice@\" />";
            }
        } else {
            itemModel = "<printRecItem vatID=\"@vatID@\" quantity=\"@quantity@\" description=\"@description@\" unitPrice=\"@unitPrice@\" />";
        }
        // Format the fiscal items
        itemModel = StringUtils.replace(itemModel, "@description@", StringEscapeUtils.escapeXml(currentItem.getDescription()));
        itemModel = StringUtils.replace(itemModel, "@quantity@", formatQuantity(currentItem.getQuantity()));
        itemModel = StringUtils.replace(itemModel, "@unitPrice@", formatCurrency(currentItem.getUnitPrice()));
        itemModel = StringUtils.replace(itemModel, "@vatID@", String.valueOf(convertVatID(currentItem.getVatID())));

        sbItems.append(itemModel);
    }

    /**
     * Add an Adjustment Item
     *
     * @param sbItems
     * @param currentItem
     * @throws CyviRelException
     */
    private void addAdjustmentItemToReceipt(StringBuilder sbItems, RTFiscalDocumentDiscount currentItem) throws CyviRelException {
        String itemModel;
        // A voided adjustment sends an empty tag, so it carries no amount or VAT.
        if (currentItem.getVoidEntryId() > 0) {
            // Add the void discount part
            itemModel = "<printRecItemAdjustmentVoid />";
            sbItems.append(itemModel);
        } else {
            // Add the discount part
            itemModel = "<printRecItemAdjustment vatID=\"@vatID@\" adjustmentType=\"@adjustmentType@\" description=\"@description@\" amount=\"@amount@\" />";
            itemModel = StringUtils.replace(itemModel, "@adjustmentType@", String.valueOf(convertAdjustmentType(currentItem.getAdjustmentType())));
            itemModel = StringUtils.replace(itemModel, "@description@", StringEscapeUtils.escapeXml(currentItem.getDescription()));
            itemModel = StringUtils.replace(itemModel, "@amount@", formatCurrency(currentItem.getAmount()));
            itemModel = StringUtils.replace(itemModel, "@vatID@", String.valueOf(convertVatID(currentItem.getVatID())));

            sbItems.append(itemModel);
        }
    }

    /**
     * Add a Comment
     *
     * @param sbItems
     * @param currentItem
     */
    private void addMessageItemToReceipt(StringBuilder sbItems, RTFiscalDocumentComment currentItem) {
        String itemModel;
        // Add the comment block
        itemModel = "<printRecMessage message=\"@description@\" />";
        itemModel = StringUtils.replace(itemModel, "@description@", StringEscapeUtils.escapeXml(currentItem.getDescription()));

        sbItems.append(itemModel);
    }

    /**
     * Add a Payment block
     *
     * @param sbItems
     * @param currentItem
     * @throws CyviRelException
     */
    private void addPaymentItemToReceipt(StringBuilder sbItems, RTFiscalDocumentPayment currentItem) throws CyviRelException {
        String itemModel;
        // Adding total amount
        itemModel = "<printRecTotal payment=\"@payment@\" description=\"@description@\" paymentType=\"@paymentType@\" />";
        itemModel = StringUtils.replace(itemModel, "@paymentType@", String.valueOf(convertPaymentType(currentItem.getPaymentType())));
        itemModel = StringUtils.replace(itemModel, "@description@", StringEscapeUtils.escapeXml(currentItem.getDescription()));
        itemModel = StringUtils.replace(itemModel, "@payment@", formatCurrency(currentItem.getAmount()));

        sbItems.append(itemModel);
    }

    /**
     * Add fiscal information
     *
     * @param sbItems
     * @param fiscalDocument
     * @throws CyviRelDBException
     */
    private void addFiscalInformation(StringBuilder sbItems, RTFiscalDocument fiscalDocument)
            throws CyviRelDBException {
        String model;
        // For a sale, the daily amount sent already includes this receipt's total. For void and
        // return documents, the stored daily amount is sent unchanged. For example, a stored 10000
        // plus a 2550 receipt sends "125,50".
        int dailyAmount = getDailyAmount();
        if (fiscalDocument.getHeader().getDocumentType() == RTConstantsAndEnums.FiscalDocumentType.Selling) {
            model = "<fiscalInformation dailyAmount=\"@dailyAmount@\" tillId=\"@tillID@\" zRepNumber=\"@zRepNumber@\" recNumber=\"@recNumber@\" dateTime=\"@dateTime@\" recAmount=\"@recAmount@\" recVAT = \"@recVAT@\" doctype=\"@docType@\" cashAmount= \"@cashAmount@\" ePayAmount=\"@ePayAmount@\" noPayAmount=\"@noPayAmount@\" changeAmount=\"@changeAmount@\" paidAmount=\"@paidAmount@\"/>";
            // The Selling template is the only one with a doctype attribute, and it is always 0
            // here.
            model = StringUtils.replace(model, "@docType@", String.valueOf(0));
            dailyAmount += fiscalDocument.getHeader().getTotalAmount();
        } else {
            model = "<fiscalInformation dailyAmount=\"@dailyAmount@\" tillId = \"@tillID@\" zRepNumber=\"@zRepNumber@\" recNumber=\"@recNumber@\" dateTime=\"@dateTime@\" recAmount = \"@recAmount@\" recVAT = \"@recVAT@\" cashAmount= \"@cashAmount@\" ePayAmount=\"@ePayAmount@\" noPayAmount=\"@noPayAmount@\" changeAmount=\"@changeAmount@\" paidAmount=\"@paidAmount@\"/>";
        }
        model = StringUtils.replace(model, "@tillID@", getTillID());
        model = StringUtils.replace(model, "@dailyAmount@", formatCurrency(dailyAmount));
        model = StringUtils.replace(model, "@zRepNumber@", String.format("%04d", dbStatus.n0_zread_nbr));
        model = StringUtils.replace(model, "@recNumber@", String.format("%04d", dbStatus.n0_doc_number));
        model = StringUtils.replace(model, "@dateTime@", getFormattedDateTime(fiscalDocument.getHeader().getDocDateTime()));
        model = StringUtils.replace(model, "@recAmount@", formatCurrency(fiscalDocument.getHeader().getTotalAmount()));
        model = StringUtils.replace(model, "@recVAT@", formatCurrency(fiscalDocument.getHeader().getTotalVatAmount()));
        model = StringUtils.replace(model, "@cashAmount@", formatCurrency(fiscalDocument.getHeader().getTotalCashAmount()));
        model = StringUtils.replace(model, "@ePayAmount@", formatCurrency(fiscalDocument.getHeader().getTotalEPayAmount()));
        model = StringUtils.replace(model, "@noPayAmount@", formatCurrency(fiscalDocument.getHeader().getTotalNoPayAmount()));
        model = StringUtils.replace(model, "@changeAmount@", formatCurrency(fiscalDocument.getHeader().getChangeAmount()));
        model = StringUtils.replace(model, "@paidAmount@", formatCurrency(fiscalDocument.getHeader().getTotalPaidAmount()));

        sbItems.append(model);
    }

    /**
     * Convert a document type to the correspondent RT Code
     *
     * @param documentType
     * @return
     */
    private int convertDocumentType(RTConstantsAndEnums.FiscalDocumentType documentType) throws CyviRelException {
        // These codes go into the docType attribute of refund and void receipts. Only those two
        // types use them, since Selling has a fixed model.
        switch (documentType) {
            case Selling:
                return 0;

            case Void:
                return 3;

            case Return:
                return 1;

            default:
                throw new CyviRelException(
                        CyviRelException.CyviRelExceptionType.DocumentTypeUnknown,
                        "Document type %s is unknown",
                        documentType
                );
        }
    }

    /**
     * Convert an Adjustment type to the correspondent RT Code
     *
     * @param adjustmentType
     * @return
     * @throws CyviRelException
     */
    private int convertAdjustmentType(RTConstantsAndEnums.FiscalAdjustmentType adjustmentType) throws CyviRelException {
        // Each adjustment type must map to one of the listed codes. Any other value stops the
        // whole receipt before anything is sent.
        switch (adjustmentType) {
            case DiscountLastItem:
                return 0;

            case DiscountDepartment:
                return 3;

            case UpliftLastItem:
                return 5;

            case UpliftDepartment:
                return 8;

            default:
                throw new CyviRelException(
                        CyviRelException.CyviRelExceptionType.DiscountTypeUnknown,
                        "Adjustment type %s is unknown",
                        adjustmentType
                );
        }
    }

    /**
     * Convert a payment type to the correspondent RT Code
     *
     * @param paymentType
     * @return
     * @throws CyviRelException
     */
    private int convertPaymentType(RTConstantsAndEnums.FiscalPaymentType paymentType) throws CyviRelException {
        // Only Cash, Electronic and NotPaid can be sent. Any other payment type aborts the
        // receipt.
        switch (paymentType) {
            case Cash:
                return 0;

            case Electronic:
                return 2;

            case NotPaid:
                return 3;

            default:
                throw new CyviRelException(
                        CyviRelException.CyviRelExceptionType.PaymentTypeUnknown,
                        "Payment type %s is unknown",
                        paymentType
                );
        }
    }

    /**
     * Get the quantity formatted string
     *
     * @param quantity
     * @return
     */
    private String formatQuantity(int quantity) {
        // The quantity is an integer in thousandths, written with a comma and three decimals. For
        // example, 1500 becomes "1,500".
        return toDecimalAmount(quantity, ',', 3);
    }

    /**
     * Get the currency formatted string
     *
     * @param amount
     * @return
     */
    private String formatCurrency(int amount) {
        // The amount is an integer in cents, written with a comma and two decimals. For example,
        // 1999 becomes "19,99".
        return toDecimalAmount(amount, ',', 2);
    }

    /**
     * Send a message and get the answer
     *
     * @param message - the message to send
     * @return the string containing the server response
     */
    private String sendMessage(String message) throws CyviRelException {
        StringBuilder sbResponse = new StringBuilder();
        // Mask the password before logging
        String loggedMessage = StringUtils.replace(message, StringEscapeUtils.escapeXml(dbStatus.sz_pw), "****");
        try {
            MainElvis.logger.info(String.format("Sending message %s to %s:%d", loggedMessage, dbStatus.sz_jsrt_ip, dbStatus.n0_jsrt_port));
            // A new connection is opened for every command, with exactly one message per
            // connection.
            Socket cyviRelSocket = new Socket();
            // The same timeout value bounds both the connect and, on the next line, each blocking
            // read, so a silent module fails with an exception instead of hanging the till.
            cyviRelSocket.connect(new InetSocketAddress(dbStatus.sz_jsrt_ip, dbStatus.n0_jsrt_port), dbStatus.n0_jsrt_timeout);
            cyviRelSocket.setSoTimeout(dbStatus.n0_jsrt_timeout);
            PrintWriter outToServer = new PrintWriter(cyviRelSocket.getOutputStream(), true);
            BufferedReader inFromServer = new BufferedReader(new InputStreamReader(cyviRelSocket.getInputStream()));
            // println adds the line terminator that ends the command. The writer auto-flushes on
            // println.
            outToServer.println(message);
            // The response is read until the module closes the stream, and its lines are joined
            // with no separator, so the parsers receive one continuous string.
            String rtResponseChunk = inFromServer.readLine();
            while (rtResponseChunk != null) {
                sbResponse.append(rtResponseChunk);
                rtResponseChunk = inFromServer.readLine();
            }
            cyviRelSocket.close();
        } catch (IOException e) {
            MainElvis.logger.severe(
                    String.format(
                            "IO exception sending message to from %s:%d: %s",
                            dbStatus.sz_jsrt_ip,
                            dbStatus.n0_jsrt_port,
                            e.getMessage()
                    )
            );
            // An I/O failure is rethrown as a ConnectionException. Callers never receive a partial
            // response.
            throw new CyviRelException(
                    CyviRelException.CyviRelExceptionType.ConnectionException,
                    e.getMessage()
            );
        }

        String response = sbResponse.toString();
        // A response containing success="false" is only logged here. Each caller still parses the
        // response and decides whether to throw.
        if (response != null && response.contains("success=\"false\"")) {
            MainElvis.logger.severe(
                    String.format(
                            "Error received for message %s to %s:%d",
                            loggedMessage,
                            dbStatus.sz_jsrt_ip,
                            dbStatus.n0_jsrt_port
                    )
            );
            MainElvis.logger.severe(
                    String.format(
                            "Error message received %s from %s:%d: ",
                            response, dbStatus.sz_jsrt_ip,
                            dbStatus.n0_jsrt_port
                    )
            );
        } else {
            MainElvis.logger.info(
                    String.format(
                            "Received message %s from %s:%d: ",
                            response, dbStatus.sz_jsrt_ip,
                            dbStatus.n0_jsrt_port
                    )
            );
        }

        return response;
    }

}
