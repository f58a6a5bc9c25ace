/*
 * Runs GANTest's command line in a child JVM with the test classpath, inside a JUnit temp
 * directory, and checks exit codes, console text and the files left behind. gan captures stdout
 * and stderr through files, images writes random PNGs, and assertTrained checks that a run saved
 * both networks and printed a finite loss. The cases cover help, device listing, CPU cores, one
 * and two OpenCL devices, and rejected arguments.
 */
package zenneLio.lstmStuff.main;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts GANTest in a child JVM, as its users do, in a scratch directory.
 */
public class GANTestJobsTest {

	/**
	 * A fresh directory for each test; it is both the child's working directory and the place
	 * where its outputs land.
	 */
	@TempDir
	Path dir;

	static class Run {
		int exit;
		String out;
		String err;
	}

	Run gan(String... args) throws Exception {
		// Uses the same java binary and classpath as the test JVM, so the child sees the same
		// classes.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), GANTest.class.getName()));
		cmd.addAll(List.of(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile());
		// Asks PoCL for two pthread devices, which the two-device and clList cases need.
		pb.environment().put("POCL_DEVICES", "pthread pthread");
		File out = dir.resolve("out.txt").toFile(), err = dir.resolve("err.txt").toFile();
		// Output goes to files, not pipes, so a chatty child cannot block on a full pipe while
		// waitFor waits.
		Process p = pb.redirectOutput(out).redirectError(err).start();
		Run r = new Run();
		r.exit = p.waitFor();
		r.out = Files.readString(out.toPath());
		r.err = Files.readString(err.toPath());
		return r;
	}

	String images(int count) throws Exception {
		File folder = dir.resolve("images").toFile();
		folder.mkdirs();
		Random rng = new Random(1);
		for(int i = 0; i < count; i++) {
			// Even indices are 8x8 and odd ones 8x6.
			BufferedImage img = new BufferedImage(8, i % 2 == 0 ? 8 : 6, BufferedImage.TYPE_INT_RGB);
			for(int x = 0; x < img.getWidth(); x++) {
				for(int y = 0; y < img.getHeight(); y++) {
					img.setRGB(x, y, rng.nextInt(0xFFFFFF));
				}
			}
			ImageIO.write(img, "png", new File(folder, i + ".png"));
		}
		return folder.getPath();
	}

	void assertTrained(Run r) {
		assertEquals(0, r.exit, r.err);
		assertTrue(r.err.contains("WAIT!"), r.err);
		assertTrue(Files.isRegularFile(dir.resolve("Pony_GAN_generator.dat")));
		assertTrue(Files.isRegularFile(dir.resolve("Pony_GAN_discriminator.dat")));
		double loss = Double.NaN;
		for(String line : r.out.split("\n")) {
			// Takes the last stdout line shaped like a decimal, with an optional exponent, as the
			// loss; if no line matches, NaN remains and the check fails.
			if(line.matches("-?[0-9]+\\.[0-9]+(E-?[0-9]+)?")) {
				loss = Double.parseDouble(line);
			}
		}
		assertTrue(Double.isFinite(loss), r.out);
	}

	@Test
	void helpAndWrongArgumentCount() throws Exception {
		Run r = gan("help");
		assertEquals(0, r.exit);
		for(String name : new String[] {"Usage:", "SGD", "RMSProp", "Adam", "AMSGrad"}) {
			assertTrue(r.out.contains(name), name);
		}
		r = gan("a", "b");
		assertEquals(1, r.exit);
		assertTrue(r.err.startsWith("Usage:"), r.err);
	}

	@Test
	void clListPrintsPlatformsAndDevices() throws Exception {
		Run r = gan("clList");
		assertEquals(0, r.exit, r.err);
		assertTrue(r.out.startsWith("0:Portable Computing Language"), r.out);
		for(String s : new String[] {"\t0:pthread", "\t1:pthread", "Work dimensions: ", "Max work size: ", "Global memory: ", "Local memory: "}) {
			assertTrue(r.out.contains(s), s);
		}
	}

	@Test
	void trainsOnTheCpuAndWritesReportImages() throws Exception {
		Files.createDirectory(dir.resolve("GAN"));
		// 128 images, the minimum accepted, as rejectsBadArguments shows.
		assertTrained(gan(images(128), "1", "1", "1", "0.001", "Adam"));
		// The run must leave exactly two files in the GAN folder made beforehand.
		assertEquals(2, dir.resolve("GAN").toFile().list().length);
	}

	@Test
	void trainsOnCpuCoresThenGenerates() throws Exception {
		assertTrained(gan(images(128), "1", "1", "1", "0.001", "SGD", "2"));
		Run r = gan("generate");
		assertEquals(0, r.exit, r.err);
		assertFalse(r.err.contains("WAIT!"), r.err);
		// generate must write 200 images of 64x64 into GAN/, a folder this test never creates.
		for(int i = 1; i <= 200; i++) {
			BufferedImage img = ImageIO.read(dir.resolve("GAN/GAN_output" + i + ".png").toFile());
			assertEquals(64, img.getWidth());
			assertEquals(64, img.getHeight());
		}
	}

	@Test
	void trainsOnOneOpenClDevice() throws Exception {
		assertTrained(gan(images(128), "1", "1", "1", "0.001", "RMSProp", "1", "Portable", "pthread", "0"));
	}

	@Test
	void trainsOnTwoOpenClDevices() throws Exception {
		// -1 as the last argument selects both devices here, where the one-device case passes 0.
		assertTrained(gan(images(128), "1", "1", "1", "0.001", "AMSGrad", "1", "Portable", "pthread", "-1"));
	}

	@Test
	void rejectsBadArguments() throws Exception {
		Run r = gan("missing", "1", "1", "1", "0.001", "Adam");
		assertEquals(1, r.exit);
		assertTrue(r.err.contains("folder not found"), r.err);
		String few = images(10);
		r = gan(few, "1", "1", "1", "0.001", "Adam");
		assertEquals(1, r.exit);
		assertTrue(r.err.contains("128 images minimum"), r.err);
		String enough = images(128);
		r = gan(enough, "1", "1", "1", "0.001", "Nesterov");
		assertEquals(1, r.exit);
		assertTrue(r.err.contains("Invalid optimizer name"), r.err);
		r = gan(enough, "1", "1", "1", "0.001", "Adam", "1", "NoSuchPlatform", "pthread", "0");
		assertEquals(1, r.exit);
		assertTrue(r.err.contains("Error getting OpenCL device"), r.err);
	}
}
