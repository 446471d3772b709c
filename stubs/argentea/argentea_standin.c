/*
 * Stand-in for the Argentea payment terminal and its JNI library (LibArgentea, LibArgenteaGiftCard,
 * LibArgenteaRicariche). It answers at once, as a terminal that has finished the operation:
 * - amounts ending in 99 cents (e.g. 12,99) are REFUSED (status 104, error "05 NEGATA"), all others approved;
 * - card/Satispay payments add to the card totals, BPE (meal voucher) payments to the BPE totals;
 *   RichiestaTotali / TotaliBPE print and reset them; VoidBPE voids the last BPE payment of the same amount;
 * - gift/prepaid cards get their balance from activation, pay from it, and answer balance queries;
 * - paper meal vouchers: the value in cents is the last 4 digits of the code.
 * State (totals, last BPE payment, operation counter, card balances) is kept in the text file
 * $ARGENTEA_STATE (default /tmp/argentea-standin.state), lines "key value [value]".
 * Status codes: 103 waiting, 104 refused, 105 accepted (to confirm), 107 done, 109 totals done;
 * GetStato* returns 1001 when no operation was requested yet.
 * Answers: receipts are '\n'-terminated lines; GetScontrinoChiBPE/GetMsgEsito give
 * "OK|KO$message$n|coupon|coupon$opid$amount$$receipt$$voucher receipt$"; GetDatiOper(BP) fills
 * F3.. with: outcome ("00" done), description, issuer, opid, date, amount, card, PIN, balance
 * of the operation asked by F1 (its id) and F2, among the last operations kept in memory.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define LIB(n) JNICALL Java_it_lorralia_argentea_nativeInterface_LibArgentea_##n
#define GC(n) JNICALL Java_it_lorralia_argentea_nativeInterface_LibArgenteaGiftCard_##n
#define RIC(n) JNICALL Java_it_lorralia_argentea_nativeInterface_LibArgenteaRicariche_##n
#define MAXC 200
#define MAXOP 64

/* operation types: EFTArgentea's ArgenteaOPType codes */
enum { PAYMENT = 5, PAYMENT_COVERFLEX = 10, PAYMENT_EMV = 11, DEMAT_PMV = 12, GIFT_CARD_ACTIVATION = 13,
	MOBILE_CREDIT_ACTIVATION = 14, PREPAID_CARD_ACTIVATION = 15, PREPAID_CARD_BALANCE = 16, PREPAID_CARD_PAYMENT = 17,
	EFT_TOTALS = 30, EFT_EMV_TOTALS = 32, REFUND_EMV = 51, REVERSE_PMV = 52, OPEN_TICKET_BC = 100,
	CLOSE_TICKET_BC = 101, RIALLINEAMENTO_DBP = 102 };

/* the last MAXOP operations, newest at ops[(nops - 1) % MAXOP]; op is the current one */
static struct oper {
	int active, type;
	char status[4], err[16], desc[64], issuer[32], opid[12], when[20], card[40], pin[16];
	char receipt[1500], voucher[300];
	long amount, coupon, balance;
} ops[MAXOP], *op = ops;
static int nops;
static long eftN, eftSum, bpeN, bpeSum, lastBpe, seq;
static char cards[MAXC][40];
static long cardBal[MAXC];
static int ncards;

static const char *statePath(void) {
	const char *p = getenv("ARGENTEA_STATE");
	return p ? p : "/tmp/argentea-standin.state";
}

static void load(void) {
	char k[16], s[40];
	long a, b;
	FILE *f = fopen(statePath(), "r");
	ncards = 0;
	eftN = eftSum = bpeN = bpeSum = lastBpe = seq = 0;
	if (!f) return;
	while (fscanf(f, "%15s", k) == 1) {
		if (!strcmp(k, "card") && fscanf(f, "%39s %ld", s, &a) == 2 && ncards < MAXC) {
			strcpy(cards[ncards], s);
			cardBal[ncards++] = a;
		} else if (!strcmp(k, "eft") && fscanf(f, "%ld %ld", &a, &b) == 2) { eftN = a; eftSum = b; }
		else if (!strcmp(k, "bpe") && fscanf(f, "%ld %ld", &a, &b) == 2) { bpeN = a; bpeSum = b; }
		else if (!strcmp(k, "lastbpe")) fscanf(f, "%ld", &lastBpe);
		else if (!strcmp(k, "seq")) fscanf(f, "%ld", &seq);
	}
	fclose(f);
}

static void save(void) {
	FILE *f = fopen(statePath(), "w");
	if (!f) return;
	fprintf(f, "eft %ld %ld\nbpe %ld %ld\nlastbpe %ld\nseq %ld\n", eftN, eftSum, bpeN, bpeSum, lastBpe, seq);
	for (int i = 0; i < ncards; i++) fprintf(f, "card %s %ld\n", cards[i], cardBal[i]);
	fclose(f);
}

static int findCard(const char *s) {
	for (int i = 0; i < ncards; i++) if (!strcmp(cards[i], s)) return i;
	return -1;
}

/* Java char[] -> C string */
static void get(JNIEnv *env, jcharArray a, char *out, int max) {
	int n = 0;
	if (a) {
		jsize len = (*env)->GetArrayLength(env, a);
		jchar *c = (*env)->GetCharArrayElements(env, a, NULL);
		for (; n < len && n < max - 1 && c[n]; n++) out[n] = (char) c[n];
		(*env)->ReleaseCharArrayElements(env, a, c, JNI_ABORT);
	}
	out[n] = 0;
}

/* C string -> caller's buffer, cut to its size and NUL-terminated */
static void put(JNIEnv *env, jcharArray a, const char *s) {
	if (!a) return;
	jsize len = (*env)->GetArrayLength(env, a);
	if (len == 0) return;
	jchar *c = (*env)->GetCharArrayElements(env, a, NULL);
	jsize n = 0;
	for (; n < len - 1 && s[n]; n++) c[n] = (unsigned char) s[n];
	for (; n < len; n++) c[n] = 0;
	(*env)->ReleaseCharArrayElements(env, a, c, 0);
}

static int refused(long amount) { return amount % 100 == 99 || amount % 100 == -99; }

/* New operation of a type: loads state, numbers it, approved (ok) or refused with err */
static void start(int type, long amount, const char *ok, const char *desc, int refuse) {
	time_t t = time(NULL);
	load();
	op = &ops[nops++ % MAXOP];
	memset(op, 0, sizeof *op);
	op->active = 1;
	op->type = type;
	op->amount = amount;
	op->balance = -1;
	sprintf(op->opid, "%06ld", ++seq % 1000000);
	strftime(op->when, sizeof op->when, "%d/%m/%Y %H:%M", localtime(&t));
	strcpy(op->status, refuse ? "104" : ok);
	strcpy(op->err, refuse ? "05 NEGATA" : "");
	snprintf(op->desc, sizeof op->desc, "%s", refuse ? "TRANSAZIONE NEGATA" : desc);
}

static void fail(const char *err, const char *desc) {
	strcpy(op->status, "104");
	snprintf(op->err, sizeof op->err, "%s", err);
	snprintf(op->desc, sizeof op->desc, "%s", desc);
}

static int done(const struct oper *o) { return strcmp(o->status, "104") != 0; }
static int ok(void) { return done(op); }

static void receipt(const char *title) {
	snprintf(op->receipt, sizeof op->receipt, "%s\nDATA %s\nOPER. %s\nIMPORTO EUR %ld,%02ld\n%s\n",
		title, op->when, op->opid, op->amount / 100, labs(op->amount % 100), op->desc);
}

static void totals(const char *title, long n, long sum) {
	snprintf(op->receipt, sizeof op->receipt, "%s\nDATA %s\nNUMERO OPERAZIONI %ld\nTOTALE EUR %ld,%02ld\nCHIUSURA ESEGUITA\n",
		title, op->when, n, sum / 100, labs(sum % 100));
}

static void status(JNIEnv *env, jcharArray out) { put(env, out, op->active ? op->status : ""); }

static void esito(JNIEnv *env, jcharArray out) {
	char buf[2000];
	snprintf(buf, sizeof buf, "%s$%s$%d|%ld|%ld$%s$%ld$$%s$$%s$", ok() ? "OK" : "KO", op->desc, op->coupon > 0,
		op->coupon, op->coupon, op->opid, op->amount, op->receipt, op->voucher[0] ? op->voucher : "NESSUN BUONO\n");
	put(env, out, buf);
}

/*
 * GetDatiOper(BP): the newest operation whose id is the key (any id when the key is empty) and which is,
 * for GetDatiOperBP, of type n (the ArgenteaOPType asked), for GetDatiOper, a gift/prepaid card or top-up
 * operation of amount n (any amount when n <= 0). None found: outcome "05", OPERAZIONE ASSENTE.
 */
static void datiOper(JNIEnv *env, jcharArray key, long n, int bp, jcharArray *f) {
	char k[24], v[3][24];
	const struct oper *o = NULL;
	get(env, key, k, sizeof k);
	for (int i = 1; i <= nops && i <= MAXOP && !o; i++) {
		const struct oper *c = &ops[(nops - i) % MAXOP];
		if ((!k[0] || !strcmp(c->opid, k)) && (bp ? c->type == n
				: c->type >= GIFT_CARD_ACTIVATION && c->type <= PREPAID_CARD_PAYMENT && (n <= 0 || c->amount == n)))
			o = c;
	}
	if (!o) {
		const char *s[2] = { "05", "OPERAZIONE ASSENTE" };
		for (int i = 0; i < 17; i++) put(env, f[i], i < 2 ? s[i] : "");
		return;
	}
	sprintf(v[0], "%ld", o->amount);
	sprintf(v[1], "%ld", o->balance);
	const char *s[9] = { done(o) ? "00" : "05", o->desc, o->issuer, o->opid, o->when, v[0], o->card, o->pin,
		o->balance >= 0 ? v[1] : "" };
	for (int i = 0; i < 17; i++) put(env, f[i], i < 9 ? s[i] : "");
}

/* ---- card payments and totals (LibArgentea) ---- */

static void payment(JNIEnv *env, long amount, const char *title, jcharArray ticket) {
	start(PAYMENT, amount, "107", "TRANSAZIONE AUTORIZZATA", refused(amount));
	if (ok()) { eftN++; eftSum += amount; }
	receipt(title);
	save();
	put(env, ticket, op->opid);
}

JNIEXPORT jint LIB(Pagamento)(JNIEnv *env, jclass c, jint xact, jint p2, jlong amount, jint p3, jcharArray ticket) {
	payment(env, amount, "PAGAMENTO CARTA", ticket);
	return 0;
}

JNIEXPORT jint LIB(PagamentoADV)(JNIEnv *env, jclass c, jint type, jlong amount, jcharArray a, jcharArray b, jcharArray d, jcharArray ticket) {
	payment(env, amount, "PAGAMENTO SATISPAY", ticket);
	return 0;
}

/* BPE payment: the vouchers pay up to maxEMV, the card the rest */
JNIEXPORT jint LIB(PaymentHybridBPE)(JNIEnv *env, jclass c, jcharArray h, jlong amount, jlong maxEMV, jint type, jcharArray a, jcharArray b, jcharArray d, jcharArray ticket) {
	start(PAYMENT_COVERFLEX, amount, "107", "TRANSAZIONE ESEGUITA", refused(amount));
	if (ok()) {
		op->coupon = maxEMV < amount ? maxEMV : amount;
		bpeN++; bpeSum += op->coupon;
		if (amount > op->coupon) { eftN++; eftSum += amount - op->coupon; }
		snprintf(op->voucher, sizeof op->voucher, "BUONI PASTO ELETTRONICI\nIMPORTO EUR %ld,%02ld\n", op->coupon / 100, op->coupon % 100);
	}
	receipt("PAGAMENTO IBRIDO BPE");
	save();
	put(env, ticket, op->opid);
	return 0;
}

JNIEXPORT jint LIB(PaymentBPE)(JNIEnv *env, jclass c, jlong amount, jcharArray info, jcharArray ticket) {
	start(PAYMENT_EMV, amount, "107", "TRANSAZIONE ESEGUITA", refused(amount));
	if (ok()) {
		op->coupon = amount;
		bpeN++; bpeSum += amount; lastBpe = amount;
		snprintf(op->voucher, sizeof op->voucher, "BUONI PASTO ELETTRONICI\nIMPORTO EUR %ld,%02ld\n", amount / 100, amount % 100);
	}
	receipt("PAGAMENTO BPE");
	save();
	put(env, ticket, op->opid);
	return 0;
}

JNIEXPORT jint LIB(VoidBPE)(JNIEnv *env, jclass c, jlong amount, jcharArray info, jcharArray ticket) {
	start(REFUND_EMV, amount, "107", "STORNO ESEGUITO", 0);
	if (lastBpe > 0 && lastBpe == amount) {
		bpeN--; bpeSum -= amount; lastBpe = 0;
	} else {
		fail("TR.ASSENTE", "TRANSAZIONE DA STORNARE ASSENTE");
	}
	receipt("STORNO BPE");
	save();
	put(env, ticket, op->opid);
	return 0;
}

JNIEXPORT jint LIB(RichiestaTotali)(JNIEnv *env, jclass c, jint pos, jcharArray a, jboolean b) {
	start(EFT_TOTALS, 0, "109", "CHIUSURA ESEGUITA", 0);
	totals("TOTALI CARTE", eftN, eftSum);
	op->amount = eftSum;
	eftN = eftSum = 0;
	save();
	return 0;
}

JNIEXPORT jint LIB(TotaliBPE)(JNIEnv *env, jclass c, jcharArray ticket) {
	start(EFT_EMV_TOTALS, 0, "109", "CHIUSURA ESEGUITA", 0);
	totals("TOTALI BUONI PASTO ELETTRONICI", bpeN, bpeSum);
	op->amount = bpeSum;
	bpeN = bpeSum = lastBpe = 0;
	save();
	put(env, ticket, op->opid);
	return 0;
}

JNIEXPORT jint LIB(GetStato)(JNIEnv *env, jclass c, jint p, jcharArray ticket, jcharArray out) {
	status(env, out);
	return op->active ? 0 : 1001;
}

JNIEXPORT jint LIB(GetStatoChiBPE)(JNIEnv *env, jclass c, jcharArray log, jcharArray ticket, jcharArray out) {
	status(env, out);
	return op->active ? 0 : 1001;
}

JNIEXPORT jint LIB(GetNumErrore)(JNIEnv *env, jclass c, jint p, jcharArray ticket, jcharArray out) {
	put(env, out, op->err);
	return 0;
}

JNIEXPORT jint LIB(GetScontrino)(JNIEnv *env, jclass c, jint p, jcharArray ticket, jcharArray out) {
	put(env, out, op->receipt);
	return 0;
}

JNIEXPORT jint LIB(GetScontrinoDatiAgg)(JNIEnv *env, jclass c, jint p, jcharArray ticket, jcharArray out, jcharArray agg) {
	char buf[40];
	put(env, out, op->receipt);
	snprintf(buf, sizeof buf, "OPID=%s", op->opid);
	put(env, agg, buf);
	return 0;
}

JNIEXPORT jint LIB(GetScontrinoChiBPE__I_3C_3C)(JNIEnv *env, jclass c, jint p, jcharArray ticket, jcharArray out) {
	esito(env, out);
	return 0;
}

JNIEXPORT jint LIB(GetScontrinoChiBPE__J_3C_3C)(JNIEnv *env, jclass c, jlong p, jcharArray ticket, jcharArray out) {
	esito(env, out);
	return 0;
}

JNIEXPORT jint LIB(GetMsgEsito)(JNIEnv *env, jclass c, jcharArray cassa, jcharArray out) {
	esito(env, out);
	return 0;
}

/* ---- gift / prepaid cards and paper meal vouchers (LibArgenteaGiftCard) ---- */

/* activation: test=1 checks (105), test=0 loads the amount on the card (107) */
static void activation(JNIEnv *env, int type, long amount, long test, jcharArray serial, const char *issuer) {
	char s[40];
	get(env, serial, s, sizeof s);
	start(type, amount, test ? "105" : "107", test ? "VERIFICA OK" : "CARTA ATTIVATA", refused(amount));
	strcpy(op->issuer, issuer);
	strcpy(op->card, s);
	if (ok()) {
		int i = findCard(s);
		if (i < 0 && ncards < MAXC) { i = ncards++; strcpy(cards[i], s); cardBal[i] = 0; }
		if (!test) cardBal[i] += amount;
		op->balance = cardBal[i];
	}
	save();
}

JNIEXPORT jint GC(Attivazione)(JNIEnv *env, jclass c, jlong amount, jlong test, jcharArray code, jcharArray serial) {
	activation(env, GIFT_CARD_ACTIVATION, amount, test, serial, "GIFT CARD");
	return 0;
}

JNIEXPORT jint GC(GiftCardActivation)(JNIEnv *env, jclass c, jlong amount, jlong test, jcharArray code, jcharArray serial, jcharArray ticket) {
	activation(env, PREPAID_CARD_ACTIVATION, amount, test, serial, "PREPAID CARD");
	put(env, ticket, op->opid);
	return 0;
}

JNIEXPORT jint GC(GiftCardBalance)(JNIEnv *env, jclass c, jcharArray ip, jcharArray serial, jcharArray out) {
	char s[40], b[24];
	get(env, serial, s, sizeof s);
	start(PREPAID_CARD_BALANCE, 0, "107", "SALDO DISPONIBILE", 0);
	strcpy(op->card, s);
	int i = findCard(s);
	if (i < 0) {
		fail("NON ATTIVA", "CARTA NON ATTIVA");
	} else {
		op->balance = cardBal[i];
		op->amount = cardBal[i];
	}
	save();
	sprintf(b, "%ld", op->balance);
	put(env, out, ok() ? b : "");
	return 0;
}

/* payment from the card serial (4th argument): test=1 checks (105), test=0 takes the amount (107) */
JNIEXPORT jint GC(GiftCardPayment)(JNIEnv *env, jclass c, jlong amount, jlong test, jcharArray pin, jcharArray serial, jcharArray info, jcharArray ticket) {
	char s[40];
	get(env, serial, s, sizeof s);
	start(PREPAID_CARD_PAYMENT, amount, test ? "105" : "107", test ? "VERIFICA OK" : "PAGAMENTO ESEGUITO", refused(amount));
	strcpy(op->issuer, "PREPAID CARD");
	strcpy(op->card, s);
	int i = findCard(s);
	if (ok() && i < 0) fail("NON ATTIVA", "CARTA NON ATTIVA");
	else if (ok() && cardBal[i] < amount) fail("SALDO INS.", "SALDO INSUFFICIENTE");
	if (ok()) {
		if (!test) cardBal[i] -= amount;
		op->balance = cardBal[i];
	}
	save();
	put(env, ticket, op->opid);
	return 0;
}

JNIEXPORT jint GC(OpenTicketBC)(JNIEnv *env, jclass c, jlong prog, jcharArray xact, jcharArray dev, jcharArray ticket) {
	start(OPEN_TICKET_BC, 0, "107", "TICKET APERTO", 0);
	save();
	put(env, ticket, op->opid);
	return 0;
}

JNIEXPORT jint GC(CloseTicketBC)(JNIEnv *env, jclass c, jlong prog, jcharArray xact, jcharArray dev, jcharArray ticket) {
	start(CLOSE_TICKET_BC, 0, "107", "TICKET CHIUSO", 0);
	save();
	put(env, ticket, op->opid);
	return 0;
}

/* paper voucher from "COUP_CODE=<code>-...": value = last 4 digits of the code, in cents */
static void voucher(JNIEnv *env, int type, jcharArray in, jcharArray ticket, const char *desc) {
	char s[600], code[100] = "";
	get(env, in, s, sizeof s);
	char *p = strstr(s, "COUP_CODE=");
	if (p) sscanf(p + 10, "%99[^-]", code);
	size_t n = strlen(code);
	long value = (n >= 4 && strspn(code + n - 4, "0123456789") == 4) ? atol(code + n - 4) : 0;
	start(type, value, "107", desc, 0);
	strcpy(op->issuer, "CARTACEO");
	snprintf(op->card, sizeof op->card, "%s", code);
	if (value <= 0) fail("BUONO N.V.", "BUONO PASTO NON VALIDO");
	save();
	put(env, ticket, op->opid);
}

JNIEXPORT jint GC(DematerializzazioneBP)(JNIEnv *env, jclass c, jcharArray in, jcharArray ticket) {
	voucher(env, DEMAT_PMV, in, ticket, "BUONO ACCETTATO");
	return 0;
}

JNIEXPORT jint GC(ReverseTransactionDBP)(JNIEnv *env, jclass c, jcharArray in, jcharArray ticket) {
	voucher(env, REVERSE_PMV, in, ticket, "BUONO STORNATO");
	return 0;
}

JNIEXPORT jint GC(RiallineamentoDBP)(JNIEnv *env, jclass c, jcharArray ticket) {
	start(RIALLINEAMENTO_DBP, 0, "107", "ALLINEAMENTO ESEGUITO", 0);
	save();
	return 0;
}

JNIEXPORT jint GC(GetStato)(JNIEnv *env, jclass c, jcharArray ticket, jcharArray out) {
	status(env, out);
	return op->active ? 0 : 1001;
}

JNIEXPORT jint GC(GetStatoRicarica)(JNIEnv *env, jclass c, jcharArray cassa, jcharArray out) {
	status(env, out);
	return op->active ? 0 : 1001;
}

JNIEXPORT jint GC(GetNumErr)(JNIEnv *env, jclass c, jcharArray cassa, jcharArray out) {
	put(env, out, op->err);
	return 0;
}

JNIEXPORT jint GC(GetMsgErr)(JNIEnv *env, jclass c, jcharArray cassa, jcharArray out) {
	put(env, out, op->desc);
	return 0;
}

#define F19 jcharArray f3, jcharArray f4, jcharArray f5, jcharArray f6, jcharArray f7, jcharArray f8, jcharArray f9, jcharArray f10, \
	jcharArray f11, jcharArray f12, jcharArray f13, jcharArray f14, jcharArray f15, jcharArray f16, jcharArray f17, jcharArray f18, jcharArray f19
#define F19V { f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15, f16, f17, f18, f19 }

JNIEXPORT jint GC(GetDatiOper)(JNIEnv *env, jclass c, jcharArray f1, jlong f2, F19) {
	jcharArray f[] = F19V;
	datiOper(env, f1, f2, 0, f);
	return 0;
}

JNIEXPORT jint GC(GetDatiOperBP)(JNIEnv *env, jclass c, jcharArray f1, jlong f2, F19) {
	jcharArray f[] = F19V;
	datiOper(env, f1, f2, 1, f);
	return 0;
}

/* ---- mobile top-ups (LibArgenteaRicariche): request (105), then confirmation (107) gives the PIN ---- */

JNIEXPORT jint RIC(RichiestaPIN)(JNIEnv *env, jclass c, jcharArray cassa, jint p, jcharArray serial, jint amount, jcharArray ticket) {
	char s[40];
	get(env, serial, s, sizeof s);
	start(MOBILE_CREDIT_ACTIVATION, amount, "105", "RICARICA ACCETTATA", refused(amount));
	strcpy(op->issuer, "RICARICA");
	strcpy(op->card, s);
	save();
	put(env, ticket, op->opid);
	return 0;
}

JNIEXPORT jint RIC(GetStatoRicarica)(JNIEnv *env, jclass c, jcharArray cassa, jcharArray out) {
	status(env, out);
	return op->active ? 0 : 1001;
}

JNIEXPORT jint RIC(GetIdOperazione)(JNIEnv *env, jclass c, jcharArray cassa, jcharArray ticket, jcharArray out) {
	put(env, out, op->opid);
	return 0;
}

JNIEXPORT jint RIC(ConfermaRicarica)(JNIEnv *env, jclass c, jcharArray cassa, jint p, jcharArray id, jcharArray code, jint amount) {
	char s[16];
	get(env, id, s, sizeof s);
	if (!op->active || strcmp(s, op->opid) || strcmp(op->status, "105")) return 1;
	strcpy(op->status, "107");
	strcpy(op->desc, "RICARICA EFFETTUATA");
	sprintf(op->pin, "%012lld", (atoll(op->opid) * 982451653LL + time(NULL)) % 1000000000000LL);
	return 0;
}

JNIEXPORT jint RIC(GetNumErr)(JNIEnv *env, jclass c, jcharArray cassa, jcharArray out) {
	put(env, out, op->err);
	return 0;
}
