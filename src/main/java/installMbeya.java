/*
 * Installs the Mbeya2 MySQL database as root and fills it with sample data. checkDB probes a fixed
 * list of host strings and stores the first reachable one in the static hostname. instDB then
 * connects to the mysql system database, inserts user and db grant rows, and runs mysqladmin
 * through the shell to reload and create the database. It finishes with fillDB, which issues every
 * statement through callMySQL. Shared static state ties the steps together: hostname must be set
 * before instDB runs, and fehler is reset just before fillDB so it reports only failures from that
 * batch.
 */
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * All members except run are static, so each install shares one set of fields. run and main are
 * the two entry points and read args the same way: args[0] is the root password and args[2] is the
 * folder that holds syn_dbhost.
 */
public class installMbeya {
	static Connection serverConnection;
	/**
	 * Reused by every callMySQL call, so it only ever refers to the statement most recently
	 * prepared.
	 */
	static PreparedStatement Befehl;
	static Driver dbDriver;
	/**
	 * Set by checkDB to the first host string that accepted a root connection, then passed by run
	 * and main to instDB. testDB also sets it to localhost on every successful probe, and checkDB
	 * overwrites that right after. If no probe succeeds it keeps its earlier value, which is null
	 * on a first run.
	 */
	static String hostname;
	/**
	 * Set to true by callMySQL on any SQLException and reset by instDB just before fillDB.
	 * Failures in the user and grant inserts, which run before the reset, therefore never count.
	 */
	static boolean fehler;	// schlug ein mySQL-Befehl fehl?

	/**
	 * Installer entry point with the same flow as main minus main's script fallback. It reports
	 * the outcome through the handler as a notification or an error dialog instead of the console.
	 */
	public void run(AbstractUIProcessHandler handler, String[] args) {
		
		// checkDB must run first because it fills the static hostname that instDB receives. An
		// args array with fewer than three elements throws ArrayIndexOutOfBoundsException here or
		// below.
		boolean ok = checkDB(args[0]);	// MySQL in Betrieb?
		if (ok) {	// wenn die Verbindung zum MySQL-Server klappt...
			System.out.println("Connected to mySQL-server. Trying to install database \"Mbeya2\"...");
			ok = instDB(args[0], hostname, args[1], args[2]);
			if (ok)
				handler.emitNotification("Database \"Mbeya\" has been successfully installed.");
			else
				handler.emitError("Some problems occurred during the installation of the database.", "The database has to be installed manually!\nPlease execute the script \"make_mbeya.sh\" in the program folder of synapsen.\nVisit www.notes-home.example/synapsen/DBInstUnix_e.html for further information.");
		}
		else
			handler.emitError("Some problems occurred during the installation of the database.", "The mySQL server is not accessible. Install a fully working mySQL package on your system first! \nVisit www.notes-home.example/synapsen/DBInstUnix_e.html for further information.");
			
	}
	
    /**
     * Tries four host strings in a fixed order and stops at the first one testDB reaches: the
     * loopback IP, the loopback IP on port 8889, an empty host, then localhost. Each probe opens
     * and closes its own root connection to the test database. A connection that fails for any
     * reason, such as a wrong password or a missing test database, counts as unreachable, and the
     * next candidate is tried.
     */
    public static boolean checkDB(String rootpw) {
        // Versuch einer Verbindung zum mySQL-Server, den Datenbanknamen "test" angebend.
        // Nur wenn die Verbindung klappt, ist ein mySQL-Server aktiv! Erfahre den Hostnamen!
        
        boolean ok = false;
        // testDB returns the literal "unerreicht" on failure. Identical string literals are the
        // same interned object, so this reference comparison detects that marker. A successful
        // probe returns the host argument, a different literal.
        if (testDB(rootpw, "127.0.0.1") != "unerreicht") {
            hostname = "127.0.0.1";
            ok = true;
        }
        else if (testDB(rootpw, "127.0.0.1:8889") != "unerreicht") {
            hostname = "127.0.0.1:8889";
            ok = true;
        }
        else if (testDB(rootpw, "") != "unerreicht") {
            hostname = "";
            ok = true;
        }
        else if (testDB(rootpw, "localhost") != "unerreicht") {
            hostname = "localhost";
            ok = true;
        }
        else {
            System.err.println("mySQL-server not accessible. Database could not be installed!");
            
        }
        System.out.println("Hostname: " + hostname);
        return ok;
    }
    
    
	public static boolean mampSelected (String pfad) {
		// Meldet zurück, ob mysql 4 über MAMP standardmäßig bei der Installation
		// ausgewählt worden war.
		
		boolean ok = false;
		String host = null;

		try {
			File syn_db = new File(pfad + "/syn_dbhost");
			BufferedReader buf = new BufferedReader(new FileReader(syn_db));
			host = buf.readLine();
			buf.close(); // Datei schließen
		} catch (FileNotFoundException e) {
			System.err.println("Could not determine if MAMP is selected.");
			// A plain loopback host is substituted so the comparison below runs and reports false.
			host = "127.0.0.1";
		} catch (IOException e) {
			System.out.println(e);
		}
		
		// The null check is needed because readLine returns null for an empty file, and the
		// IOException path leaves host null.
		if (host != null && host.equalsIgnoreCase("127.0.0.1:8889")) {
			ok = true;
			System.out.println("MAMP is selected.");
		}
		else
			System.out.println("MAMP is not selected.");

		return ok;
	}

	/**
	 * Runs make_mbeya.sh through Runtime.exec and echoes its standard output line by line. A
	 * nonzero exit code is printed but not returned; nothing tells the caller whether the script
	 * succeeded. The bare script name is resolved by the operating system's command lookup and is
	 * not joined with any install path.
	 */
	public static void installMampDB() {
		// Installiert die Datenbank via MAMP, indem das Skript make_mbeya.sh ausgeführt wird.
		
		try {
			System.out.println("Try to install db via mySQL & MAMP on the fly...");
			Runtime runtime = Runtime.getRuntime();
			Process proc = runtime.exec("make_mbeya.sh");
			InputStream inputstream = proc.getInputStream();
			InputStreamReader inputstreamreader = new InputStreamReader(
					inputstream);
			BufferedReader bufferedreader = new BufferedReader(
					inputstreamreader);
	
			// read the script output
			String line;
			// Standard output is drained before waitFor so the child cannot block on a full pipe
			// while this thread waits for it to exit.
			while ((line = bufferedreader.readLine()) != null) {
				System.out.println(line);
			}
	
			// check for failure
			try {
				// Once waitFor has returned, exitValue can be called without an exception and
				// gives the same code.
				if (proc.waitFor() != 0) {
					System.err.println("exit value = " + proc.exitValue());
				}
			} catch (InterruptedException e) {
				System.err.println(e);
			}
			// Printed whatever the exit code was.
			System.out.println("Hope it works now.");
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	
	/**
	 * Returns the mysqladmin path that instDB hands to mysqladmin(). When mampSelected finds the
	 * port 8889 host in instpath/syn_dbhost, it returns the fixed bundle path without running
	 * anything. Otherwise it runs locate and scans its output, and it returns
	 * /usr/local/mysql/bin/mysqladmin when locate cannot be started or the wait is interrupted.
	 */
	public static String getAdminPath (String instpath) {
        // findet den Pfad zum mySQLadmin-Tool heraus
		
		String pfad = null;
		if (mampSelected(instpath))
			pfad = "/Applications/MAMP/bin/mysql4/bin/mysqladmin";
		else {		
	        try {
	            Runtime runtime = Runtime.getRuntime();
	            // Runtime.exec splits this string on whitespace, so locate receives mysqladmin as
	            // its single argument.
	            Process proc = runtime.exec("locate mysqladmin");
	            InputStream inputstream = proc.getInputStream();
	            InputStreamReader inputstreamreader = new InputStreamReader(inputstream);
	            BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
	            
	            // read the locate output
	            String line;
	    		// The whole output is read before waitFor below so that locate cannot stall on a
	    		// full pipe.
	    		while ((line = bufferedreader.readLine()) != null) {
	    			if (line.lastIndexOf("bin/mysqladminn") != -1)
	    				pfad = line;
	           }
	            // check for failure
	            try {
	                if (proc.waitFor() != 0) {
	                    System.err.println("exit value = " + proc.exitValue());
	                }
	                pfad = "/usr/local/mysql/bin/mysqladmin";
	            } catch (InterruptedException e) {
	                System.err.println(e);
	                pfad = "/usr/local/mysql/bin/mysqladmin";
	            }
	        } catch (IOException e) {
	            System.err.println(e);
	            pfad = "/usr/local/mysql/bin/mysqladmin";
	        }
		}
        System.out.println("Path to mysql bin: " + pfad);
        return pfad;
    }
    
    
    /**
     * Runs the admin tool as root with rootpw appended directly after -p and arg as the
     * subcommand. Because exec splits the whole command string on whitespace, arg may carry
     * several words, such as create Mbeya2. The method returns nothing, and every path ends in the
     * same fixed pause.
     */
    public static void mysqladmin(String rootpw, String arg, String pfad) {
        // Nutzt mysqladmin aus der Konsole
        
        try {
            Runtime runtime = Runtime.getRuntime();
            Process proc = runtime.exec(pfad + " -uroot -p"+ rootpw + " " + arg) ;
            InputStream inputstream = proc.getInputStream();
            InputStreamReader inputstreamreader = new InputStreamReader(inputstream);
            BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
            
            // read the mysqladmin output
            String line;
            // Output is drained before waitFor so the child cannot block on a full stdout pipe.
            while ((line = bufferedreader.readLine()) != null) {
                System.out.println(line);
            }
            
            // check for failure
            try {
                if (proc.waitFor() != 0) {
                    System.err.println("exit value = " + proc.exitValue() + ". Database exists already.");
                }
            } catch (InterruptedException e) {
                System.err.println("1: " + e);
            }
        } catch (IOException e) {
            System.err.println(e + "...new attempt.");
            // Dann nochmal versuchen über MAMP
            try {
                Runtime runtime = Runtime.getRuntime();
                runtime.exec("/Applications/MAMP/bin/mysql4/bin/mysqladmin -uroot -p"+ rootpw + " " + arg) ;

            }
            catch (Exception er) {
                //Macht nichts...dann gibt es eben kein MAMP hier, bitte!
                System.err.println("Attention, mysqladmin could not be started: " + er);
            }
        }

        // The pause runs after every call, success or failure, so each call costs at least 3500 ms
        // before instDB issues its next statements.
        try {
            // sleep is a static method, so calling it through currentThread still pauses the
            // calling thread.
            Thread.currentThread().sleep(3500); // kurze Pause nach dem mysqladmin-Aufruf
            System.out.println("OK.");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
    
    
    /**
     * Loads the driver class by name, opens a root connection to host/test, and closes it again in
     * finally. On success it returns host unchanged and sets the static hostname to localhost. On
     * any exception it returns the literal "unerreicht", which checkDB compares against.
     */
    public static String testDB(String rootpw, String host)   {
        // Versuch einer Verbindung zum MySQL Server
        Connection con = null;
        
        try{
            // Loading the class registers the driver with DriverManager. The extra instance made
            // by newInstance is discarded.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            con = DriverManager.getConnection("jdbc:mysql://" + host + "/test", "root", rootpw);
            if (!con.isClosed()) {
                hostname = "localhost";
                System.out.println("Successfully connected to mySQL server using TCP/IP...");
            }
        } catch (Exception e) {
            // Reassigning the parameter is how the failure marker reaches the return statement
            // below.
            host = "unerreicht";
        }
        
        finally {
            // con is still null when getConnection threw, which is why the close is guarded.
            try {
                if (con != null)
                    con.close();
            } catch (SQLException ignored) {
            }
        }
        
        return host;
    }
    
      
    /**
     * Rebuilds Mbeya2 from scratch on con: it drops and recreates the database, switches to it,
     * and recreates four tables with sample rows. Any data already in Mbeya2 is lost by the first
     * statement. Each statement goes through callMySQL, which logs SQL errors instead of throwing,
     * so a failure does not stop the statements after it and shows up only through fehler.
     */
    public static void fillDB(Connection con, String cmd) {
        // Legt die Datenbank Mbeya2 an und füllt sie mit Tabellen und Beispieldaten
        
        // bisher vorhandene Datenbank ggf. loeschen...
        callMySQL(con, "DROP DATABASE IF EXISTS Mbeya2;");
        
        // ...und erneut anlegen
        callMySQL(con, "CREATE DATABASE IF NOT EXISTS Mbeya2 CHARACTER SET utf8;");
        // USE changes the default database of con itself. Without it, the unqualified table names
        // below would resolve in the mysql database the connection was opened on.
        callMySQL(con, "USE Mbeya2;");
        
        callMySQL(con, "DROP TABLE IF EXISTS `desc_biblio`;");
        // keyword is UNIQUE, so each sample row needs a distinct keyword. desc_conns links to
        // these rows by that keyword text, not by n_id.
        callMySQL(con, "CREATE TABLE `desc_biblio` (`n_id` INTEGER NOT NULL AUTO_INCREMENT,   `keyword` VARCHAR(80),   `type` VARCHAR(15),   `author` VARCHAR(150),   `title` VARCHAR(255),   `editor` VARCHAR(150),   `booktitle` VARCHAR(255),   `journal` VARCHAR(80),   `volume` VARCHAR(30),   `enumero` VARCHAR(30),   `month` VARCHAR(30),   `publisher` VARCHAR(80),   `address` VARCHAR(80),   `series` VARCHAR(100),   `edition` VARCHAR(150),   `pages` VARCHAR(30),   `url` VARCHAR(255),   `annote` VARCHAR(255),   `location` VARCHAR(255),   `year` VARCHAR(12),   `report` TEXT,   `etext` INTEGER,   `datum` DATETIME,   `bes` INTEGER,   `bericht` TEXT,   UNIQUE (`keyword`),  INDEX (`n_id`), PRIMARY KEY (`n_id`)) TYPE=MyISAM DEFAULT CHARSET=utf8;");
        // Values are given by position, in column declaration order, with explicit n_id values.
        // Adding or reordering columns in the CREATE above means changing every one of these value
        // lists.
        callMySQL(con, "INSERT INTO `desc_biblio` VALUES (1,'bickenbach+stolzke:1996','WWW','Bickenbach, Matthias und Michael Stolzke','Schrott. Bilder aus der Geschwindigkeitsfabrik. Eine fragmentarische Kulturgeschichte des Autounfalls','textur. Magazin für experimentelle Literatur','http://www.textur.com',NULL,NULL,NULL,NULL,'World Wide Web','22.12.2005','','12.10.1998',NULL,'http://www.textur.com/schrott/',' ','Archiv/AUF 210','1996','\n\n',0,'2006-01-01 00:00:00',0,'{\\rtf1\\ansi\n{\\fonttbl\\f0\\fnil Monospaced;\\f1\\fnil Lucida Grande;\\f2\\fnil Dialog;}\n{\\colortbl\\red0\\green0\\blue0;\\red51\\green51\\blue51;}\n{\\stylesheet{\\s1\\f1\\fs26\\i0\\b0\\cf0 default;}{\\s2\\f1\\cf0 normal;}}\n\n\\li0\\ri0\\fi0\\f2\\fs24\\i0\\b0\\ul0\\cf1\\par\n\\f1\\cf0\\par\n\\li0\\ri0\\fi0\\fs24\\i0\\b0\\ul0\\par\n}\n');");
        callMySQL(con, "INSERT INTO `desc_biblio` VALUES (2, 'zettel:synapsen', 'Zettel', 'Mustermann, Erika', 'synapsen. Ein hypertextueller Zettelkasten', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'http://www.notes-home.example/synapsen', NULL, '30.10.1999', NULL, 'http://www.notes-home.example/synapsen', NULL, NULL, '1999', 'Willkommen zu synapsen. Ein hypertextueller Zettelkasten\\n\\nN\u00E4here Informationen zur Benutzung entnehmen Sie bitte dem Handbuch, dessen sorgf\u00E4ltige Lekt\u00FCre Ihnen hiermit empfohlen sei. Oder besuchen Sie die synapsen-HomePage unter\\n\\nwww.notes-home.example/synapsen/\\n\\nViel Spa\u00DF mit Ihrer Verzettelung, w\u00FCnscht\\nErika.Mustermann@mail.example\\n\\n(Bitte l\u00F6schen Sie diesen Zettel nicht, da er vom Programm ben\u00F6tigt wird)\\n\\n', NULL, '2005-01-22 00:00:00', 0, '{\\\\rtf1\\\\ansi\\n{\\\\fonttbl\\\\f0\\\\fnil Monospaced;\\\\f1\\\\fnil Dialog;\\\\f2\\\\fnil SansSerif;}\\n{\\\\colortbl\\\\red0\\\\green0\\\\blue0;\\\\red51\\\\green51\\\\blue51;\\\\red0\\\\green150\\\\blue100;}\\n\\n\\\\li0\\\\ri0\\\\fi0\\\\f2\\\\fs28\\\\i0\\\\b0\\\\ul0\\\\cf1 Willkommen zu \\\\i synapsen. Ein hypertextueller Zettelkasten\\\\par\\n\\\\fs24\\\\i0\\\\par\\nN\\\\\\'e4here Informationen zur Benutzung entnehmen Sie bitte dem Handbuch, dessen sorgf\\\\\\'e4ltige Lekt\\\\\\'fcre Ihnen hiermit empfohlen sei. Oder besuchen Sie die synapsen-HomePage unter\\\\par\\n\\\\par\\n\\\\cf2 www.notes-home.example/synapsen/\\\\par\\n\\\\cf0\\\\par\\nViel Spa\\\\\\'df mit Ihrer Verzettelung, w\\\\\\'fcnscht\\\\par\\nErika.Mustermann@mail.example\\\\par\\n\\\\par\\n(Bitte l\\\\\\'f6schen Sie diesen Zettel nicht, da er vom Programm ben\\\\\\'f6tigt wird)\\\\par\\n\\\\par\\n\\\\li0\\\\ri0\\\\fi0\\\\fs24\\\\i0\\\\b0\\\\ul0\\\\par\\n}\\n');");
        callMySQL(con, "INSERT INTO `desc_biblio` VALUES (3, 'doeblin:1978', 'INBOOK', 'D\u00F6blin, Alfred', 'Der Bau des epischen Werks', NULL, 'Berlin Alexanderplatz. Die Geschichte vom Franz Biberkopf. Mit einer Dokumentation. Hg von Manfred Beyer', NULL, NULL, NULL, NULL, 'R\u00FCtten & Loening', 'Berlin', NULL, '3., erweiterte', '607--636', NULL, NULL, 'BStB: Cm 11902c', '1978', 'Kein Bericht\\n\\nvgl. auch [walser:1908]', NULL, '2005-01-22 00:00:00', 0, '{\\\\rtf1\\\\ansi\\n{\\\\fonttbl\\\\f0\\\\fnil Monospaced;\\\\f1\\\\fnil Dialog;\\\\f2\\\\fnil SansSerif;}\\n{\\\\colortbl\\\\red0\\\\green0\\\\blue0;\\\\red51\\\\green51\\\\blue51;\\\\red0\\\\green0\\\\blue255;}\\n{\\\\stylesheet{\\\\s1\\\\f1\\\\fs24\\\\i0\\\\b0\\\\cf1 default;}{\\\\s2\\\\f2\\\\cf0 normal;}}\\n\\n\\\\li0\\\\ri0\\\\fi0\\\\f2\\\\fs24\\\\i0\\\\b0\\\\ul0\\\\cf0 Kein Bericht\\\\par\\n\\\\f1\\\\cf1\\\\par\\n\\\\li0\\\\ri0\\\\fi0\\\\f2\\\\cf0 vgl. auch \\\\fs24\\\\i0\\\\b0\\\\ul0 [\\\\cf2 walser:1908\\\\cf0 ]\\\\par\\n}\\n');");
        callMySQL(con, "INSERT INTO `desc_biblio` VALUES (4, 'foucault:1982', 'INCOLLECTION', 'Foucault, Michel', 'Andere R\u00E4ume', 'Karlheinz Barck, Peter Gente, Heidi Paris und Stefan Richter', 'Aisthesis. Wahrnehmung heute oder Perspektiven einer anderen \u00C4sthetik', NULL, '1352', NULL, NULL, 'Reclam', 'Leipzig', 'Reclam-Bibliothek', '5., durchgesehene', '34--46', NULL, NULL, 'MKR-Bib', '1982/1993', 'Kein Bericht\\n', NULL, '2005-01-22 00:00:00', 0, '{\\\\rtf1\\\\ansi\\n{\\\\fonttbl\\\\f0\\\\fnil Monospaced;\\\\f1\\\\fnil Dialog;\\\\f2\\\\fnil SansSerif;}\\n{\\\\colortbl\\\\red0\\\\green0\\\\blue0;\\\\red51\\\\green51\\\\blue51;}\\n\\n\\\\li0\\\\ri0\\\\fi0\\\\f2\\\\fs24\\\\i0\\\\b0\\\\ul0\\\\cf0 Kein Bericht\\\\par\\n\\\\f1\\\\ul0\\\\cf1\\\\par\\n}\\n');");
        callMySQL(con, "INSERT INTO `desc_biblio` VALUES (5, 'kluge+mueller:1996', 'BOOK', 'Kluge, Alexander und Heiner M\u00FCller', 'Ich schulde der Welt einen Toten. Gespr\u00E4che', NULL, NULL, NULL, '1054', NULL, NULL, 'Rotbuch-Verlag', 'Hamburg', 'Rotbuch-Taschenbuch', NULL, NULL, NULL, NULL, 'MKR-Bib', '1996', '\u00BBDie Politiker haben auf jeden Fall immer alle versagt. Es ist \\nihre Aufgabe zu versagen\u00AB (30)\\n\\n\u00BBKluge: Verbrannt?\\nM\u00FCller: Ja, als ich es angez\u00FCndet habe, war so viel Benzin \\n\u00FCbergelaufen, da\u00DF meine Hand in Flammen stand. Das \\nsah sehr gut aus.\u00AB (41)\\n\\n\u00BBIn M\u00FCnchen im Geb\u00E4ude der Deutschen Bank steht ein brutaler\\nSpruch: Aus Ideen werden M\u00E4rkte\u00AB (51)\\n\\n\u00BBKunst ist letztlich nicht kontrollierbar. Oder kann sich st\u00E4ndig der Kontrolle entziehen. Und deswegen war sie in so einer Struktur fast automatisch subversiv.\u00AB (57)\\n\\n\u00BBKultur kommt nur von den Verlieren und aus der Niederlage. Das\\nproduziert Kultur. Die Sieger haben noch nie Kultur produziert.\u00AB (81)\\n\\n\\n', NULL, '2005-01-22 00:00:00', 0, '{\\\\rtf1\\\\ansi\\n{\\\\fonttbl\\\\f0\\\\fnil Monospaced;\\\\f1\\\\fnil Dialog;\\\\f2\\\\fnil SansSerif;}\\n{\\\\colortbl\\\\red0\\\\green0\\\\blue0;\\\\red51\\\\green51\\\\blue51;}\\n\\n\\\\li0\\\\ri0\\\\fi0\\\\f2\\\\fs24\\\\i0\\\\b0\\\\cf0\\\\\\'bb\\\\ul0 Die Politiker haben auf jeden Fall immer alle versagt. Es ist \\\\par\\nihre Aufgabe zu versagen\\\\\\'ab (30)\\\\par\\n\\\\par\\n\\\\ul0\\\\\\'bb\\\\ul0 Kluge: Verbrannt?\\\\par\\nM\\\\\\'fcller: Ja, als ich es angez\\\\\\'fcndet habe, war so viel Benzin \\\\par\\n\\\\\\'fcbergelaufen, da\\\\\\'df meine Hand in Flammen stand. Das \\\\par\\nsah sehr gut aus.\\\\\\'ab (41)\\\\par\\n\\\\par\\n\\\\ul0\\\\\\'bb\\\\ul0 In M\\\\\\'fcnchen im Geb\\\\\\'e4ude der Deutschen Bank steht ein brutaler\\\\par\\nSpruch: Aus Ideen werden M\\\\\\'e4rkte\\\\\\'ab (51)\\\\par\\n\\\\par\\n\\\\ul0\\\\\\'bb\\\\ul0 Kunst ist letztlich nicht kontrollierbar. Oder kann sich st\\\\\\'e4ndig der Kontrolle entziehen. Und deswegen war sie in so einer Struktur fast automatisch subversiv.\\\\\\'ab (57)\\\\par\\n\\\\par\\n\\\\ul0\\\\\\'bb\\\\ul0 Kultur kommt nur von den Verlieren und aus der Niederlage. Das\\\\par\\nproduziert Kultur. Die Sieger haben noch nie Kultur produziert.\\\\\\'ab (81)\\\\par\\n\\\\par\\n\\\\par\\n\\\\li0\\\\ri0\\\\fi0\\\\fs24\\\\i0\\\\b0\\\\ul0\\\\par\\n}\\n');");
        callMySQL(con, "INSERT INTO `desc_biblio` VALUES (6, 'ermann+simon:1892', 'ARTICLE', 'Ermann, Wilhelm und Heinrich Simon', 'Ueber die Verwendung von Schreibmaschinen f\u00FCr bibliothekarishe Katalogisirungsarbeiten', NULL, NULL, 'Zentralblatt f\u00FCr Bibliothekswesen', '9', '4', 'April', NULL, NULL, NULL, NULL, '180--185', NULL, NULL, 'Archiv/AUF 102', '1892', 'Kein Bericht\\n', NULL, '2005-01-22 00:00:00', 0, '{\\\\rtf1\\\\ansi\\n{\\\\fonttbl\\\\f0\\\\fnil Monospaced;\\\\f1\\\\fnil Dialog;\\\\f2\\\\fnil SansSerif;}\\n{\\\\colortbl\\\\red0\\\\green0\\\\blue0;\\\\red51\\\\green51\\\\blue51;}\\n\\n\\\\li0\\\\ri0\\\\fi0\\\\f2\\\\fs24\\\\i0\\\\b0\\\\ul0\\\\cf0 Kein Bericht\\\\par\\n\\\\f1\\\\ul0\\\\cf1\\\\par\\n}\\n');");
        callMySQL(con, "INSERT INTO `desc_biblio` VALUES (7, 'walser:1908', 'BOOK', 'Walser, Robert', 'Der Geh\u00FClfe', NULL, NULL, NULL, '1110', NULL, NULL, 'Suhrkamp Verlag', 'Frankfurt am Main', 'st', NULL, NULL, NULL, NULL, 'Eigene Bibliothek', '1908/1985', 'Das Telephon und die M\u00F6glichkeit, Gesch\u00E4fte zu t\u00E4tigen (86); \\nSchnee und Ger\u00E4usch (271);\\n', NULL, '2005-01-22 00:00:00', 0, '{\\\\rtf1\\\\ansi\\n{\\\\fonttbl\\\\f0\\\\fnil Monospaced;\\\\f1\\\\fnil Dialog;\\\\f2\\\\fnil SansSerif;}\\n{\\\\colortbl\\\\red0\\\\green0\\\\blue0;\\\\red51\\\\green51\\\\blue51;}\\n\\n\\\\li0\\\\ri0\\\\fi0\\\\f2\\\\fs24\\\\i0\\\\b0\\\\ul0\\\\cf0 Das Telephon und die M\\\\\\'f6glichkeit, Gesch\\\\\\'e4fte zu t\\\\\\'e4tigen (86); \\\\par\\nSchnee und Ger\\\\\\'e4usch (271);\\\\par\\n\\\\f1\\\\ul0\\\\cf1\\\\par\\n}\\n');");
        callMySQL(con, "DROP TABLE IF EXISTS `desc_conns`;");
        // Each row links a headword to a desc_biblio entry by keyword string, with no foreign key.
        // For example, row 1 points at the walser:1908 entry inserted above, and several headwords
        // may point at the same entry.
        callMySQL(con, "CREATE TABLE `desc_conns` (  `id` INTEGER NOT NULL AUTO_INCREMENT,   `headword` VARCHAR(80),   `keyword` VARCHAR(80),   INDEX (`headword`),   INDEX (`id`),   INDEX (`keyword`),   PRIMARY KEY (`id`)) TYPE=MyISAM DEFAULT CHARSET=utf8;");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (1, 'Gesch\u00E4ft', 'walser:1908');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (2, 'Kluge, Alexander', 'kluge+mueller:1996');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (3, 'Bibliothekswissenschaft', 'ermann+simon:1892');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (4, 'Foucault, Michel', 'kluge+mueller:1996');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (5, 'Politiker', 'kluge+mueller:1996');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (6, 'Ger\u00E4usch', 'walser:1908');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (7, 'Interview', 'kluge+mueller:1996');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (8, 'Schnee', 'walser:1908');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (9, 'M\u00FCller, Heiner', 'kluge+mueller:1996');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (10, 'Foucault, Michel', 'foucault:1982');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (11, 'Dilettant', 'doeblin:1978');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (12, 'Poetologie', 'doeblin:1978');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (13, 'Demo-Eintrag', 'foucault:1982');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (14, 'Sprachstil', 'doeblin:1978');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (15, 'Niederlage', 'kluge+mueller:1996');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (16, 'Katalogisierung', 'ermann+simon:1892');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (17, 'Demo-Eintrag', 'ermann+simon:1892');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (18, 'Katalogisierung', 'foucault:1982');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (19, 'Sieg', 'kluge+mueller:1996');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (20, 'Demo-Eintrag', 'bickenbach+stolzke:1996');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (21, 'Walser, Robert', 'walser:1908');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (22, 'Demo-Eintrag', 'walser:1908');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (23, 'Dilettantismus', 'doeblin:1978');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (24, 'Telephon', 'walser:1908');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (25, 'Demo-Eintrag', 'doeblin:1978');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (26, 'Schreibmaschine', 'ermann+simon:1892');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (27, 'Demo-Eintrag', 'kluge+mueller:1996');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (28, 'Automobil', 'bickenbach+stolzke:1996');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (29, 'Benzin', 'kluge+mueller:1996');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (30, 'Automobil', 'foucault:1982');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (31, 'D\u00F6blin, Alfred', 'doeblin:1978');");
        callMySQL(con, "INSERT INTO `desc_conns` VALUES (32, 'Unfall', 'bickenbach+stolzke:1996');");
        callMySQL(con, "DROP TABLE IF EXISTS `etexte`;");
        // Created without rows.
        callMySQL(con, "CREATE TABLE `etexte` (  `keyword` VARCHAR(80),   `texte` TEXT) TYPE=MyISAM DEFAULT CHARSET=utf8;");
        callMySQL(con, "DROP TABLE IF EXISTS `prefs`;");
        // A general settings table: project names the kind of row, such as publisher, library or a
        // single named setting, and the remaining columns hold that row's values by position.
        callMySQL(con, "CREATE TABLE `prefs` (  `project` VARCHAR(80),   `ArchivN` INTEGER,   `keyword` VARCHAR(80),   `cordy` INTEGER,   `address` VARCHAR(80), `bibform` TEXT) TYPE=MyISAM DEFAULT CHARSET=utf8;");
        callMySQL(con, "INSERT INTO `prefs` VALUES ('publisher', NULL, 'Reclam Verlag', 'Leipzig', NULL, NULL);");
        callMySQL(con, "INSERT INTO `prefs` VALUES ('publisher', NULL, 'Suhrkamp Verlag', 'Frankfurt am Main', NULL, NULL);");
        callMySQL(con, "INSERT INTO `prefs` VALUES ('publisher', NULL, 'S. Fischer Verlag', 'Frankfurt am Main', NULL, NULL);");
        callMySQL(con, "INSERT INTO `prefs` VALUES ('publisher', NULL, 'Campus Verlag', 'Frankfurt am Main, New York', NULL, NULL);");
        callMySQL(con, "INSERT INTO `prefs` VALUES ('publisher', NULL, 'Insel Verlag', 'Frankfurt am Main', NULL, NULL);");
        callMySQL(con, "INSERT INTO `prefs` VALUES ('publisher', NULL, 'Akademie Verlag', 'Berlin', NULL, NULL);");
        callMySQL(con, "INSERT INTO `prefs` VALUES ('publisher', NULL, 'Merve Verlag', 'Berlin', NULL, NULL);");
        callMySQL(con, "INSERT INTO `prefs` VALUES ('publisher', NULL, 'Wilhelm Fink Verlag', 'M\u00FCnchen', NULL, NULL);");
        callMySQL(con, "INSERT INTO `prefs` VALUES ('publisher', NULL, 'Rowolth Verlag', 'Reinbek bei Hamburg', NULL, NULL);");
        callMySQL(con, "INSERT INTO `prefs` VALUES ('library', NULL, 'Eigene Bibliothek', 'Bib', NULL, NULL);");
        callMySQL(con, "INSERT INTO `prefs` VALUES ('library', 1, 'Eigenes Archiv', 'Arc/AUF', NULL, NULL);");
        callMySQL(con, "INSERT INTO `prefs` VALUES ('library', NULL, 'Staatsbibliothek 1', 'Stabi I: ', NULL, NULL);");
        callMySQL(con, "INSERT INTO `prefs` VALUES ('library', NULL, 'Staatsbibliothek 2', 'Stabi II: ', NULL, NULL);");
        callMySQL(con, "INSERT INTO `prefs` VALUES ('publisher', NULL, 'dtv', 'M\u00FCnchen', NULL, NULL);");
        
        // Picks one editor row from the os.name system property. Any platform that is neither of
        // the two named values gets the third row.
        if (System.getProperty("os.name").equalsIgnoreCase("Mac OS X"))
            callMySQL(con, "INSERT INTO `prefs` VALUES ('EdProg', NULL, NULL, '/Applications/TextEdit.app/Contents/MacOS/TextEdit', NULL, NULL);");
        else if (System.getProperty("os.name").equalsIgnoreCase("Linux"))
            callMySQL(con, "INSERT INTO `prefs` VALUES ('EdProg', NULL, NULL, 'kWrite', NULL, NULL);");
        else
            callMySQL(con, "INSERT INTO `prefs` VALUES ('EdProg', NULL, NULL, 'Notepad.exe', NULL, NULL);");
        
        callMySQL(con, "INSERT INTO `prefs` VALUES ('AusGabe', NULL, NULL, 'synapsen.rtf', NULL, NULL);");
        callMySQL(con, "INSERT INTO `prefs` VALUES ('library', 1, 'Own Archive', 'Arc/AUF', NULL, NULL);");
        callMySQL(con, "INSERT INTO `prefs` VALUES ('AutoAutor', NULL, NULL, 'true', NULL, NULL);");
    }
    
    
    /**
     * Prepares and executes one statement on con through the shared Befehl field, prints any
     * connection warnings, and closes the statement. On SQLException it prints the message and
     * sets fehler instead of rethrowing, so callers go on to their next statement.
     */
    public static void callMySQL(Connection con, String cmd) {
        // führt einzelne mySQL-Befehle aus
        
        try {
            Befehl =con.prepareStatement(cmd);
            Befehl.execute();
            // Only the connection's warning chain is checked here, not warnings held on Befehl.
            if (con.getWarnings() != null)
                System.out.println(con.getWarnings());
            Befehl.close();
            
        } catch (SQLException e) {
            System.err.println("mySQL-Error: " + e.getMessage());
            fehler = true;
        }
    }
    
    
    /**
     * Runs the install against host as root. It connects to the mysql system database, inserts
     * user rows, reloads through mysqladmin, creates Mbeya2, adds db grant rows, reloads again,
     * and fills the database. It returns true only when the connection opened and no statement in
     * the fill phase failed. Any exception, such as a missing driver or a refused connection, is
     * caught and printed, and the result is false.
     */
    public static boolean instDB(String rootpw, String host, String mamp, String instpath) {
        
        Connection con = null;
        boolean ok = false;
        System.out.println("rootpw: ********");
        
        try{
            // Versuch einer Verbindung zum MySQL Server
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            // The mysql database is needed because the user and db inserts below use its grant
            // tables by unqualified name.
            con = DriverManager.getConnection("jdbc:mysql://" + host + "/mysql", "root", rootpw);
            
            if (!con.isClosed()) {
                
                System.out.println("Try to install \"synapsen\" user...");
                //Richte einen User "synapsen" mit dem Passwort "synapsen" für die Datenbankverwaltung ein!
                callMySQL(con, "INSERT INTO user (Host,User,Password,Select_priv,Insert_priv,Update_priv,Delete_priv,Create_priv,Drop_priv,Reload_priv,Alter_priv) VALUES ('"+ host + "','synapsen',password('synapsen'),'Y','Y','Y','Y','Y','Y','Y','Y');");
                callMySQL(con, "INSERT INTO user (Host,User,Password,Select_priv,Insert_priv,Update_priv,Delete_priv,Create_priv,Drop_priv,Reload_priv,Alter_priv) VALUES ('localhost','synapsen',password('synapsen'),'Y','Y','Y','Y','Y','Y','Y','Y');");
                
                // Reads instpath/syn_dbhost again to decide which mysqladmin path to use.
                String pfad = getAdminPath(instpath);

                System.out.print("Try to reload mySQL server...");
                // reload makes the server reread the grant tables, so the new user rows take
                // effect.
                mysqladmin(rootpw, "reload", pfad);

                System.out.println("Try to install new database \"Mbeya2\"...");
                // Die Datenbank wird per mysqladmin angelegt, danach erhält der User "synapsen" Rechte darauf
                
                mysqladmin(rootpw, "create Mbeya2", pfad);
                
                callMySQL(con, "INSERT INTO db (Host,Db,User,Select_priv,Insert_priv,Update_priv,Delete_priv,Create_priv,Drop_priv,Alter_priv) VALUES ('"+host+"','Mbeya2','synapsen','Y','Y','Y','Y','Y','Y','Y');");
                callMySQL(con, "INSERT INTO db (Host,Db,User,Select_priv,Insert_priv,Update_priv,Delete_priv,Create_priv,Drop_priv,Alter_priv) VALUES ('localhost','Mbeya2','synapsen','Y','Y','Y','Y','Y','Y','Y');");
                // The % host pattern matches any client host, so together with the two rows above
                // the user gets the listed privileges on Mbeya2 from any host once the server
                // reloads.
                callMySQL(con, "INSERT INTO db (Host,Db,User,Select_priv,Insert_priv,Update_priv,Delete_priv,Create_priv,Drop_priv,Alter_priv) VALUES ('%','Mbeya2','synapsen','Y','Y','Y','Y','Y','Y','Y');");
                
                System.out.print("Try to reload mySQL server...");
                mysqladmin(rootpw, "reload", pfad);
                
                System.out.print("Try to fill database \"Mbeya2\"...");
                // Resetting fehler here means only statements issued inside fillDB decide the
                // returned result.
                fehler = false;
                fillDB(con, "SOURCE " + instpath + "/fill_Mbeya2.sql;");
                ok = !fehler;
                System.out.println(ok ? "OK." : "failed.");
            }
            
        } catch(Exception e) {
            System.err.println("mySQL-Error: " + e.getMessage());
        }
        
        finally {
            // The finally block closes the root connection on every path, including when an
            // exception occurred after it opened. con is null if the connection never opened.
            try {
                if (con != null)
                    con.close();
            } catch (SQLException e1) {
                System.err.println("mySQL-Error: " + e1.getMessage());
            }
        }
            
        return ok;
    }
    
    

    
	/**
	 * Console entry point that takes the same argument order as run. Unlike run, when the install
	 * fails and syn_dbhost in args[2] names the port 8889 host, it runs make_mbeya.sh as a
	 * fallback. All outcomes are printed to standard output or standard error.
	 */
	public static void main (String[] args) {
		
		boolean ok = checkDB(args[0]);	// MySQL in Betrieb?
        if (ok) {	// wenn die Verbindung zum MySQL-Server klappt...
            System.out.println("Connected to mySQL-server. Trying to install database \"Mbeya2\"...");
            ok = instDB(args[0], hostname, args[1], args[2]);
            if (ok)
            	System.out.println("Database \"Mbeya\" has been successfully installed.");
            else if (mampSelected(args[2]))
        		//install via mampDB
        		installMampDB();
            else
                System.err.println("Some problems occurred during the installation of the database.\nThe database probably has to be installed manually!\nPlease execute the script \"make_mbeya.sh\" in the program folder of synapsen.\nVisit www.notes-home.example/synapsen/DBInstUnix.html for further information.");
        }
        else 
        	System.err.println("Some problems occurred during the installation of the database.\nThe mySQL server is not accessible. Install a fully working mySQL package on your system first! \nVisit www.notes-home.example/synapsen/DBInstUnix.html for further information.");
    
	}
}
