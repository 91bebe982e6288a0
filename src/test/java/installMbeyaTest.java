/*
 * Tests installMbeya in-process against a local MariaDB reached as root with an empty password.
 * root opens that connection, count runs one-parameter count queries bound to "Mbeya2", and output
 * captures everything a job prints. dropMbeya runs before every test, and the integration test
 * also calls it, so each run starts without the Mbeya2 schema or its mysql.db rows. The tests
 * cover main with good and wrong passwords, the MAMP route chosen from syn_dbhost, and run with a
 * recording handler.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.izforge.izpack.util.AbstractUIProcessHandler;

// Runs the installer against the machine's MariaDB: root with an empty password.
class installMbeyaTest {
	@TempDir
	Path folder;

	static Connection root() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1/test", "root", "");
	}

	/**
	 * The query must have exactly one placeholder, which is always bound to "Mbeya2"; a COUNT
	 * query always returns one row, so the single next call is enough.
	 */
	static int count(String sql) throws Exception {
		try (Connection con = root(); PreparedStatement st = con.prepareStatement(sql)) {
			st.setString(1, "Mbeya2");
			ResultSet rs = st.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	static boolean mbeyaExists() throws Exception {
		return count("SELECT COUNT(*) FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?") == 1;
	}

	// what a job prints on standard output and standard error
	static String output(Runnable job) {
		// The original streams are kept so the finally block can restore them even when the job
		// throws; otherwise later tests would print into this buffer.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Both streams write into one buffer, so the returned text keeps output and errors in the
		// order they were printed.
		PrintStream both = new PrintStream(buf, true);
		System.setOut(both);
		System.setErr(both);
		try {
			job.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	@BeforeEach
	void dropMbeya() throws Exception {
		// DROP DATABASE leaves the database-level grant rows in mysql.db, so they are deleted
		// separately; otherwise the three synapsen rows checked later would pile up across runs.
		try (Connection con = root(); PreparedStatement st = con.prepareStatement("DELETE FROM mysql.db WHERE Db = ?")) {
			con.createStatement().execute("DROP DATABASE IF EXISTS Mbeya2");
			st.setString(1, "Mbeya2");
			st.executeUpdate();
		}
	}

	@Test
	void mainInstallsMbeya2AndReportsTheTablesMariaDBRefuses() throws Exception {
		// The arguments are the root password (empty here), the database host and the install
		// folder.
		String printed = output(() -> installMbeya.main(new String[] {"", "127.0.0.1", folder.toString()}));
		assertTrue(mbeyaExists());
		assertEquals(3, count("SELECT COUNT(*) FROM mysql.db WHERE Db = ? AND User = 'synapsen'"));
		// MariaDB refuses the MySQL 4 tables, so Mbeya2 stays empty and that is no success
		assertEquals(0, count("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = ?"));
		assertFalse(printed.contains("successfully installed"), printed);
		assertTrue(printed.contains("Please execute the script \"make_mbeya.sh\""), printed);
	}

	@Test
	void mainWithWrongRootPasswordReportsServerNotAccessible() throws Exception {
		String printed = output(() -> installMbeya.main(new String[] {"wrong", "127.0.0.1", folder.toString()}));
		assertTrue(printed.contains("The mySQL server is not accessible."), printed);
		assertFalse(mbeyaExists());
	}

	@Test
	void mampRouteReadsSynDbhostAndRunsMakeMbeya() throws Exception {
		String pfad = folder.toString();
		// mampSelected is false with no syn_dbhost at all, still false for a bare host, and true
		// only once the host carries the port 8889.
		assertFalse(installMbeya.mampSelected(pfad));
		Files.writeString(folder.resolve("syn_dbhost"), "127.0.0.1\n");
		assertFalse(installMbeya.mampSelected(pfad));
		Files.writeString(folder.resolve("syn_dbhost"), "127.0.0.1:8889\n");
		assertTrue(installMbeya.mampSelected(pfad));
		installMbeya.installMampDB();
		assertTrue(mbeyaExists());
	}

	@Test
	void runWithWrongRootPasswordEmitsServerNotAccessible() throws Exception {
		// records the errors, standing for the handler that IzPack's ProcessPanel hands in
		List<String> errors = new ArrayList<>();
		// The proxy answers every call with null, which is enough for void methods; emitError's
		// second argument is taken as the message text.
		AbstractUIProcessHandler handler = (AbstractUIProcessHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {AbstractUIProcessHandler.class}, (proxy, method, a) -> {
					if (method.getName().equals("emitError"))
						errors.add((String) a[1]);
					return null;
				});
		new installMbeya().run(handler, new String[] {"wrong", "127.0.0.1", folder.toString()});
		// Exactly one error is expected, so a wrong password must stop the job after its first
		// report.
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).contains("The mySQL server is not accessible."), errors.get(0));
		assertFalse(mbeyaExists());
	}
}
