package jhim;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

import argo.jdom.JdomParser;
import zenvifen.BaseElvis;

/** JHIM's own MAGELLAN9400 and FLINTEC serial code on the pseudo-terminals of the scale stand-ins (stubs/scale). */
class ScaleTest {

	interface Steps {
		void run(Path weight, BlockingQueue<String> toSam) throws Exception;
	}

	/** JHIM's scale of this model on the pseudo-terminal of this stand-in, empty at first, then the steps. */
	static void onScale(String model, String standIn, Steps steps) throws Exception {
		BaseElvis.logger = Jhim.logger;
		Path dir = Files.createTempDirectory("scale"), tty = dir.resolve("tty"), weight = dir.resolve("grams");
		Files.writeString(weight, "0");
		Process p = new ProcessBuilder("python3", System.getProperty("basedir", ".") + "/stubs/scale/" + standIn,
				tty.toString(), weight.toString()).inheritIO().start();
		Scale scale = null;
		try {
			for (int i = 0; i < 50 && !Files.exists(tty); i++)
				Thread.sleep(100);
			BlockingQueue<String> toSam = new LinkedBlockingQueue<>();
			// Set before the Scale is built so its weight messages reach toSam.
			jLock.lastClient = JhimDevicesTest.client(toSam);
			Properties props = new Properties();
			props.setProperty("model", model);
			props.setProperty("path", tty.toString());
			scale = new Scale(props);
			// The first update reflects the initial "0" in the weight file.
			assertEquals(0, JhimDevicesTest.num(JhimDevicesTest.reply(toSam, "onWeightUpdate"), "Weight"));
			steps.run(weight, toSam);
		} finally {
			if (scale != null) {
				scale.stop();
				scale.stopConnectionThread();
			}
			p.destroy();
		}
	}

	@Test
	void aWeightPutOnTheScaleReachesSamAsScaleWeight() throws Exception {
		onScale("MAGELLAN9400", "magellan_scale.py", (weight, toSam) -> {
			Scale.getCurrentWeight(new JdomParser().parse("{\"parms\":{\"mode\":\"SellByWeight\"}}"), null);
			// After the SellByWeight request, a 1250 g load arrives as onScaleWeightUpdate instead
			// of onWeightUpdate.
			Files.writeString(weight, "1250");
			assertEquals(1250, JhimDevicesTest.num(JhimDevicesTest.reply(toSam, "onScaleWeightUpdate"), "Weight"));
		});
	}

	/** FLINTEC with load on its plate: SAM's zero, then calibration with it as the 1000 g weight, and the weights after. */
	int[] flintec(int load, boolean calibrate) throws Exception {
		// Index 0 holds the weight before the command and index 1 the weight after it.
		int[] weights = new int[2];
		onScale("FLINTEC", "flintec_scale.py", (weight, toSam) -> {
			Files.writeString(weight, "" + load);
			weights[0] = JhimDevicesTest.num(JhimDevicesTest.reply(toSam, "onWeightUpdate"), "Weight");
			if (calibrate)
				Scale.sendCalibrationAndSettings(null, null);
			else
				Scale.sendZeroScale(null, null);
			weights[1] = JhimDevicesTest.num(JhimDevicesTest.reply(toSam, "onWeightUpdate"), "Weight");
		});
		return weights;
	}

	@Test
	void flintecZeroFromSamMakesTheLoadOnThePlateZero() throws Exception {
		// A zero with 700 g on the plate makes it read 0.
		assertArrayEquals(new int[] { 700, 0 }, flintec(700, false));
	}

	@Test
	void flintecCalibrationFromSamWeighsTheLoadAsTheCalibrationWeight() throws Exception {
		// Calibrating with 700 g on the plate makes that load read as 1000 g.
		assertArrayEquals(new int[] { 700, 1000 }, flintec(700, true));
	}

	@Test
	void aBizis20ConnectionThreadEndsOnItsStopWithoutAnError() throws Exception {
		BaseElvis.logger = Jhim.logger;
		Properties props = new Properties();
		props.setProperty("model", "BIZIS20");
		props.setProperty("ip", "127.0.0.1");
		// The port is freed again, so nothing listens where the scale connects.
		try (ServerSocket free = new ServerSocket(0)) {
			props.setProperty("port", "" + free.getLocalPort());
		}
		Scale scale = new Scale(props);
		Thread connection = scale.connectionThread;
		List<Throwable> errors = new CopyOnWriteArrayList<>();
		// Any exception escaping the connection thread is collected, not lost.
		connection.setUncaughtExceptionHandler((t, e) -> errors.add(e));
		Thread.sleep(1500);
		scale.stopConnectionThread();
		// Waits at most 3 s for the thread to finish after the stop.
		connection.join(3000);
		assertFalse(connection.isAlive());
		assertEquals(List.of(), errors);
	}
}
