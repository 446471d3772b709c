// Stand-in: JavaPOS barcode scanner (no hardware). Each input line "scan <code>" (see StubService) is a scanned
// label; it is delivered as a DataEvent while the device is enabled and DataEventEnabled is set, which (as on a
// real device) is cleared with each delivery, so later labels wait until the application sets it again.
package stubs.jpos;

import java.util.ArrayDeque;
import java.util.Deque;

import jpos.JposException;
import jpos.ScannerConst;

public class ScannerStub extends StubService {
	final Deque<String> queue = new ArrayDeque<>();

	public ScannerStub() {
		props.put("PhysicalDeviceName", "scanner stand-in");
	}

	@Override
	public void setDeviceEnabled(boolean on) throws JposException {
		super.setDeviceEnabled(on);
		deliver();
	}

	public void setDataEventEnabled(boolean on) {
		props.put("DataEventEnabled", on);
		deliver();
	}

	@Override
	void input(String cmd, String arg) {
		if (!cmd.equals("scan") || arg.isEmpty())
			return;
		synchronized (this) {
			queue.add(arg);
		}
		deliver();
	}

	synchronized void deliver() {
		if (!enabled || !Boolean.TRUE.equals(props.get("DataEventEnabled")) || queue.isEmpty())
			return;
		byte[] label = queue.poll().getBytes();
		props.put("DataEventEnabled", false);
		props.put("ScanData", label);
		props.put("ScanDataLabel", label);
		// The type is always unknown here, and the label is the raw data even with DecodeData set.
		props.put("ScanDataType", ScannerConst.SCAN_SDT_UNKNOWN);
		data(0);
	}
}
