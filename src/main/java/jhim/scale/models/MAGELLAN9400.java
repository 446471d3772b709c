/*
 * Runs a serial request-reply exchange with a scale. It forwards stable weights through sendWeight
 * and writes the pending unit price and description to the scale. init opens the port, starts the
 * listen and connection threads on the shared scale object if they are absent, and sends EOT ENQ
 * to begin. The listen thread collects bytes until ETX, ACK or NAK and calls handleMessage, which
 * answers the frame with a price frame or another status request. The connection thread calls
 * checkOffline about once a second, and currentState decides whether price data may be sent.
 */
package jhim.scale.models;

import zenvifen.BaseElvis;
import zenvifen.HexDump;

import java.util.Arrays;
import java.util.Properties;

import jhim.Scale;
import jhim.helpers.DialogSixChecksum;
import jhim.scale.ScaleModel;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.commons.lang3.StringUtils;

public class MAGELLAN9400 extends ScaleModel {
	/**
	 * init sets OPEN, and an ACK or NAK sets READY unless checksum validation is running. Record
	 * 11 replies move the state between CHECKSUM_VALIDATION, READY and CHECKSUM_ERROR.
	 */
	enum MAGELLAN9400State {
		CLOSED, OPEN, CHECKSUM_VALIDATION, CHECKSUM_ERROR, READY
	}

	/**
	 * Line settings reach the port only through setParams in init; setSerialPort only stores new
	 * values.
	 */
	private int baudRate = 9600;
	private int dataBits = 7;
	private int stopBits = SerialPort.STOPBITS_1;
	private int parity = SerialPort.PARITY_ODD;

	Scale scale;
	SerialPort serial;
	String path;

	/**
	 * Outgoing frames start with EOT STX and end with ETX, and ESC separates fields; an incoming
	 * frame ends at ETX, ACK or NAK.
	 */
	private byte STX = 0x02;
	private byte ETX = 0x03;
	private byte EOT = 0x04;
	private byte ENQ = 0x05;
	private byte ACK = 0x06;
	private byte NAK = 0x15;
	private byte ESC = 0x1B;

	/**
	 * Set by init and by each terminated frame in handleMessage; checkOffline on the connection
	 * thread measures its age.
	 */
	Long lastEvent = System.currentTimeMillis();
	MAGELLAN9400State currentState = MAGELLAN9400State.CLOSED;
	/**
	 * Next write position in parsedBuffer; while handleMessage runs it still points at the
	 * terminator byte.
	 */
	int bufferIndex = 0;
	/**
	 * Holds at most 100 bytes; a frame longer than that without a terminator is discarded and
	 * bufferIndex is reset.
	 */
	byte[] parsedBuffer = new byte[100];
	byte[] buffer = new byte[100];

	/**
	 * Properties must be set before getProperty reads the path, and init opens the port at once,
	 * so construction starts the serial exchange.
	 */
	public MAGELLAN9400(Properties props, Scale scale) {
		setProperties(props);
		this.scale = scale;
		this.path = getProperty("path");
		init();
	}

	private void init() {
		scale.stop();

		if (serial != null) {
			try {
				serial.closePort();
			} catch (SerialPortException e) {
			}
		}
		serial = new SerialPort(this.path);
		lastEvent = System.currentTimeMillis();
		offlineNoticeSent = false;
		try {
			// If opening or configuring fails, the exception is only logged and
			// setOnlineState(true) is skipped, but the code below still runs.
			serial.openPort();
			serial.setParams(baudRate, dataBits, stopBits, parity);
			serial.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			BaseElvis.logger.info("Initializing MAGELLAN9400 Scale");
			scale.setOnlineState(true);
		} catch (SerialPortException e) {
			BaseElvis.logger.logException(e);
		}
		// The threads are stored on the shared scale object and created only when absent, so
		// running ones are kept.
		if (scale.connectionThread == null) {
			makeConnectionThread();
		}
		if (scale.listenThread == null) {
			makeListenThread();
		}

		BaseElvis.logger.info("SCALE [" + this.path + "] >> SET MODEL >> "
				+ getProperty("model"));
		// The reply to this status request reaches handleMessage and starts the request-reply
		// cycle.
		currentState = MAGELLAN9400State.OPEN;
		// check status
		try {
			byte[] askStatus = new byte[2];
			askStatus[0] = EOT;
			askStatus[1] = ENQ;
			serial.writeBytes(askStatus);
		} catch (SerialPortException e) {
			BaseElvis.logger.logException(e);
		}
	}

	private void makeListenThread() {
		scale.listenThread = new Thread() {
			@Override
			public void run() {
				while (scale.isOnline()) {
					try {
						// Waits up to 1000 ms for one byte; a timeout throws into the empty catch
						// and the loop reads again while the scale is online.
						buffer = serial.readBytes(1, 1000);
						if (buffer[0] != 0) {
							parsedBuffer[bufferIndex] = buffer[0];

							if (parsedBuffer[bufferIndex] == ETX
									|| parsedBuffer[bufferIndex] == ACK
									|| parsedBuffer[bufferIndex] == NAK) {
								// END of BUFFER!!
								handleMessage();
								// The reset has to come after handleMessage, which reads the
								// terminator at parsedBuffer[bufferIndex].
								bufferIndex = 0;
								parsedBuffer = new byte[100];

							} else {
								bufferIndex++;
								if (bufferIndex >= parsedBuffer.length) {
									bufferIndex = 0;
									parsedBuffer = new byte[100];
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}
		};
		scale.listenThread.start();
	}

	private void makeConnectionThread() {
		scale.connectionThread = new Thread() {
			@Override
			public void run() {
				while (scale.isOnline()) {
					try {
						checkOffline();
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
			}
		};
		scale.connectionThread.start();
	}

	public void setSerialPort(int baudRate, int dataBits, int stopBits,
			int parity) {
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	/**
	 * Left-pads to six characters with spaces, e.g. "199" becomes "   199"; a longer price is not
	 * cut, and a null price ends in the catch and returns null.
	 */
	public byte[] getPriceBytes() {
		try {
			String paddedPrice = StringUtils.leftPad(currentPLUUnitPrice, 6, " ");
			BaseElvis.logger.info("PRICE STRING IS: $" + paddedPrice + "$");
			return paddedPrice.getBytes();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Cuts the description to 13 characters and right-pads it to 13, e.g. "APPLE" gains eight
	 * spaces; a null description returns null.
	 */
	public byte[] getDescriptionBytes() {
		try {
			String trimmedDescr = currentPLUDescription.substring(0, Math.min(13, currentPLUDescription.length()));
			String paddedDescr = StringUtils.rightPad(trimmedDescr, 13, " ");
			BaseElvis.logger.info("DESCRIPTION STRING IS: $" + paddedDescr + "$");
			return paddedDescr.getBytes();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Acts only while PLU data is pending and the last frame is over 3000 ms old; it sets and
	 * sends -1. offlineNoticeSent stops repeats unless Scale.sendWeightToSam is set, in which case
	 * -1 is sent on every pass.
	 */
	private void checkOffline() {

		Long lastEventDelta = System.currentTimeMillis() - lastEvent;
		if (lastEventDelta > 3000 && (!offlineNoticeSent || Scale.sendWeightToSam)) {
			if (currentPLUUnitPrice != null && currentPLUDescription != null) {
				// probably offline
				BaseElvis.logger.info("Not sending ENQ to Scanner Scale because offline...");
				scale.setCurrentWeight(-1);
				sendWeight(-1, "Scale", callbackMethod);
				offlineNoticeSent = true;
			}
		}
	}

	private void setState(MAGELLAN9400State _state) {
		currentState = _state;
	}

	private void handleMessage() {

		lastEvent = System.currentTimeMillis();
		int currentWeight = Scale.lastWeight;
		// A bare ACK or NAK cannot end checksum validation; only a record 11 reply does.
		if (parsedBuffer[bufferIndex] == NAK || parsedBuffer[bufferIndex] == ACK) {
			try {
				if (currentState != MAGELLAN9400State.CHECKSUM_VALIDATION) {
					setState(MAGELLAN9400State.READY);
				}
			} catch (Exception e) {
				BaseElvis.logger.logException(e);
			}
		}
		if (parsedBuffer[bufferIndex] == ETX) {
			try {
				// The two ASCII digits after the first byte give the record type, e.g. '0' '2'
				// gives 0*10 + 2 = 2. In a record 2, bytes 6 to 10 are the weight, e.g. "00125"
				// gives 125; a non-numeric field throws and is logged.
				int recordType = ((parsedBuffer[1] - 0x30) * 10)
						+ (parsedBuffer[2] - 0x30);

				switch (recordType) {
				case 2:
					byte[] weightBytes = Arrays.copyOfRange(parsedBuffer, 6,
							11);
					currentWeight = Integer.parseInt(new String(weightBytes));

					break;
				case 9:
					currentWeight = 0; // Reset Weight
					BaseElvis.logger.info("Status Request Response: " + parsedBuffer[5] + parsedBuffer[6]);
					break;
				case 11:
					// Checksum request
					handleChecksumRequest();
					break;
				}

			} catch (Exception e) {
				BaseElvis.logger.warning("Failed to parse Scale Weight from MAGELLAN9400!");
				HexDump.toString(parsedBuffer, parsedBuffer.length);
			}
		}

		// If config is set to send weight to scanner scale
		// and we found a different weight (meaning a new stable weight)
		// send weight
		if (Scale.sendWeightToSam && currentWeight != Scale.lastWeight) {
			BaseElvis.logger.info("<<<< ==== SCANNER SCALE STABLE");
			BaseElvis.logger.info("<<<< weight: " + currentWeight);
			BaseElvis.logger.info("<<<< descr: " + currentPLUDescription + " price: " + currentPLUUnitPrice);

			// Storing the sent weight in Scale.lastWeight means the same weight in the next frame
			// is not sent again.
			scale.setCurrentWeight(currentWeight);
			Scale.lastWeight = currentWeight;
			sendWeight(Scale.lastWeight, "Scale", callbackMethod);
			
		}

		try {
			if (currentState == MAGELLAN9400State.CHECKSUM_VALIDATION) {
				// do not send commands if in checksum validation phase
				return;
			}
			// If we have a plu description and price to send
			if (currentPLUUnitPrice != null && currentPLUDescription != null && currentState == MAGELLAN9400State.READY) {
				// Frame is EOT STX, two ASCII digits, the six-character price, ESC, the
				// 13-character description, ETX.
				byte[] start = new byte[4];
				start[0] = EOT;
				start[1] = STX;
				start[2] = 0x30;
				start[3] = 0x34;

				byte[] end = new byte[1];
				end[0] = ETX;

				byte[] sep = new byte[1];
				sep[0] = ESC;

				serial.writeBytes(start);
				serial.writeBytes(getPriceBytes());
				serial.writeBytes(sep);
				serial.writeBytes(getDescriptionBytes());
				serial.writeBytes(end);

				BaseElvis.logger.info("Sent Unit Price / Description to Scanner Scale and reset last weight...");
				// set last weight to zero, and reset PLU data for next ask.
				Scale.lastWeight = 0;
				cleanPLUData();
			} else {
				// Check for connection
				byte[] askStatus = new byte[2];
				// Without pending data or outside READY, each frame gets another status request,
				// which keeps lastEvent fresh while the scale replies.
				askStatus[0] = EOT;
				askStatus[1] = ENQ;
				serial.writeBytes(askStatus);
			}
			// Pauses the listen thread 50 ms before it reads again.
			Thread.sleep(50);
		} catch (Exception e) {
		}
	}

	/**
	 * The ASCII digit at index 4 selects the case: '2' is a challenge, '1' accepted, '0' rejected;
	 * any other value leaves the state as it is.
	 */
	private void handleChecksumRequest() {
		try {
			if (parsedBuffer[4] == 0x32) {
				BaseElvis.logger.info("Scale Checksum Request...");
				setState(MAGELLAN9400State.CHECKSUM_VALIDATION);
				// reply to the scale with the calculated checksum
				String checksum = DialogSixChecksum.calculate(parsedBuffer[5],
						parsedBuffer[6]);
				BaseElvis.logger.info("Calculated Checksum is: " + checksum);

				// Reply is EOT STX '1' '0' ESC, the checksum text computed from bytes 5 and 6,
				// ETX.
				byte[] start = new byte[5];
				start[0] = EOT;
				start[1] = STX;
				start[2] = 0x31;
				start[3] = 0x30;
				start[4] = 0x1B;

				byte[] end = new byte[1];
				end[0] = ETX;

				serial.writeBytes(start);

				serial.writeBytes(checksum.getBytes());

				serial.writeBytes(end);

				// Blocks reading for a second; the state stays CHECKSUM_VALIDATION until a '1' or
				// '0' reply arrives.
				Thread.sleep(1000);

				// Check for connection
				byte[] askStatus = new byte[2];
				askStatus[0] = EOT;
				askStatus[1] = ENQ;
				serial.writeBytes(askStatus);

			} else if (parsedBuffer[4] == 0x31) {
				BaseElvis.logger.info("Checksum Response: OK!");
				setState(MAGELLAN9400State.READY);
			} else if (parsedBuffer[4] == 0x30) {
				BaseElvis.logger.info("Checksum Response: KO!");
				// A later ACK or NAK still moves the state from CHECKSUM_ERROR to READY.
				setState(MAGELLAN9400State.CHECKSUM_ERROR);
			}
		} catch (Exception e) {
			BaseElvis.logger.info("Error while calculating Checksum!");
			BaseElvis.logger.logException(e);
		}
	}

}
