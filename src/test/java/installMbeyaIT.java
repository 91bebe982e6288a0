/*
 * Runs the packaged installer jar unattended in a child JVM against the local MariaDB and checks
 * what it leaves behind. The install descriptor is copied into a temporary folder with its install
 * path pointed into that folder, and the Mbeya2 schema is first dropped through installMbeyaTest.
 * The test reads the installer's output before waiting for it, then checks the manual-install
 * message, the schema, syn_dbhost and make_mbeya.sh.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the built installer unattended, with src/main/izpack/auto-install.xml, into a temporary folder.
class installMbeyaIT {
	@TempDir
	Path folder;

	@Test
	void installerRunsInstallMbeyaInItsProcessPanel() throws Exception {
		new installMbeyaTest().dropMbeya();
		Path program = folder.resolve("Mbeya2");
		Path auto = folder.resolve("auto-install.xml");
		// Swapping "/tmp/Mbeya2" for the temporary path keeps the unattended install inside the
		// folder JUnit deletes afterwards.
		Files.writeString(auto, Files.readString(Path.of("src/main/izpack/auto-install.xml")).replace("/tmp/Mbeya2", program.toString()));
		Process installer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "target/Mbeya2-installer.jar",
				"-direct", "-mediadir", "target", auto.toString()).redirectErrorStream(true).start();
		// Standard error is merged into this stream, and reading it all before waitFor keeps a
		// full pipe buffer from stalling the child.
		String printed = new String(installer.getInputStream().readAllBytes());
		installer.waitFor();
		// MariaDB refuses the MySQL 4 tables: the job sends the user to make_mbeya.sh
		assertTrue(printed.contains("The database has to be installed manually!"), printed);
		assertTrue(installMbeyaTest.mbeyaExists());
		assertEquals("127.0.0.1", Files.readString(program.resolve("syn_dbhost")).trim());
		assertTrue(Files.isExecutable(program.resolve("make_mbeya.sh")));
	}
}
