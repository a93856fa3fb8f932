/*
 * Integration tests that run the built plug-in jar end to end. Each test gets a fresh temp
 * directory with the jar under plugins. It starts a separate JVM running
 * net.md_5.bungee.BungeeCord from the host jar and lib, feeds join and command lines on its stdin,
 * and then asserts on the merged console text and on players.yml. Host owns one process, its stdin
 * writer, and a thread that copies each output character into a shared buffer; the output is
 * complete only after finish closes stdin and the process exits. Tests that start two processes in
 * turn share the temp directory, which is how persistence is checked.
 */
package main.titomaren.aipp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the packaged plug-in in the stand-in proxy, as its own process, and reads what it prints
class AccountIPprotectionIT {

	private static final Path TARGET = Path.of("target").toAbsolutePath();
	/**
	 * Full disconnect line for Steve with the default config. The text before "and cannot join"
	 * comes from config.yml, as reloadReadsEditedConfig shows by editing it.
	 */
	private static final String KICK = "[Steve disconnected] This account is protected and cannot join from your IP";

	@TempDir
	Path dir;

	@BeforeEach
	void install() throws IOException {
		Files.createDirectories(dir.resolve("plugins"));
		// Copied from target, so the jar must be built before these tests run.
		Files.copy(TARGET.resolve("AccountIPprotection.jar"), dir.resolve("plugins/AccountIPprotection.jar"));
	}

	@Test
	void startShowsHelpToStaffOnly() throws Exception {
		String out = run("join Admin 10.0.0.1 aipp.all", "join Guest 10.0.0.2", "Admin /aipp", "Guest /aipp");
		assertTrue(Files.exists(dir.resolve("plugins/AccountIPprotection/config.yml")));
		assertTrue(Files.exists(dir.resolve("plugins/AccountIPprotection/players.yml")));
		assertTrue(out.contains("[Admin] /aipp add account <NameAccount> <IpPlayer>"), out);
		assertTrue(out.contains("[Guest] You don't has permission for execute this command"), out);
	}

	@Test
	void eachCommandNeedsItsPermission() throws Exception {
		String out = run("join Staff 10.0.0.2 aipp.notify", "Staff /aipp add account Steve 1.2.3.4",
				"Staff /aipp remove account Steve", "Staff /aipp check Steve", "Staff /aipp reload");
		// A limit of -1 keeps trailing empty pieces, so the piece count minus one is the number of
		// matches; four denials give five pieces. aipp.notify alone grants none of the four
		// commands.
		assertEquals(4, out.split("\\[Staff] You don't has permission for execute this command", -1).length - 1, out);
		assertFalse(players().contains("Steve"), players());
	}

	@Test
	void addAccount() throws Exception {
		String out = run("join Admin 10.0.0.1 aipp.add", "join Bob 10.0.0.3", "Admin /aipp add account Steve 1.2.3.4",
				"Admin /aipp add account Bob 10.0.0.3", "Admin /aipp add account Steve 4.4.4.4",
				"Admin /aipp add account Alex");
		// The double space is matched exactly: the stub prints one after the bracket, and the
		// plug-in's message text begins with the other.
		assertTrue(out.contains("[Admin]  The Steve account has been correctly protected"), out);
		assertTrue(players().contains("- 1.2.3.4"), players());
		assertTrue(out.contains("[Admin]  This player is connected"), out);
		// Bob is online, so protecting him is refused and nothing is stored.
		assertFalse(players().contains("Bob"), players());
		assertTrue(out.contains("[Admin] This account is already protected"), out);
		assertTrue(out.contains("[Admin] The command is misspelled"), out);
		// The duplicate add for Steve left the first IP list unchanged.
		assertFalse(players().contains("4.4.4.4"), players());
	}

	@Test
	void addIp() throws Exception {
		String out = run("join Admin 10.0.0.1 aipp.add", "Admin /aipp add account Steve 1.2.3.4",
				"Admin /aipp add ip Steve 5.6.7.8", "Admin /aipp add ip Steve 5.6.7.8", "Admin /aipp add ip Alex 1.1.1.1");
		assertTrue(out.contains("[Admin]  IP 5.6.7.8 has been successfully added to the Steve account"), out);
		assertTrue(players().contains("- 1.2.3.4") && players().contains("- 5.6.7.8"), players());
		assertTrue(out.contains("[Admin]  IP 5.6.7.8 is already protecting the Steve account."), out);
		// An IP can only be added to an account that is already protected, so Alex is not created.
		assertTrue(out.contains("[Admin]  This account no protect. Write /aipp add account <PlayerName> <IP>"), out);
		assertFalse(players().contains("Alex"), players());
	}

	@Test
	void removeIp() throws Exception {
		String out = run("join Admin 10.0.0.1 aipp.add aipp.remove", "Admin /aipp add account Steve 1.2.3.4",
				"Admin /aipp add ip Steve 5.6.7.8", "Admin /aipp remove ip Steve 1.2.3.4", "Admin /aipp remove ip Steve 9.9.9.9");
		assertTrue(out.contains("[Admin]  IP 1.2.3.4 has been successfully remove to the Steve account"), out);
		assertFalse(players().contains("1.2.3.4"), players());
		assertTrue(players().contains("- 5.6.7.8"), players());
		assertTrue(out.contains("[Admin]  The IP 9.9.9.9 is not protecting this account"), out);
	}

	@Test
	void removeAccount() throws Exception {
		String out = run("join Admin 10.0.0.1 aipp.all", "Admin /aipp add account Steve 1.2.3.4",
				"Admin /aipp remove account Steve", "Admin /aipp remove account Steve", "Admin /aipp remove account");
		assertTrue(out.contains("[Admin]  Steve account has been successfully removed"), out);
		assertFalse(players().contains("Steve"), players());
		assertTrue(out.contains("[Admin] Steve account was never protected"), out);
		assertTrue(out.contains("[Admin] The command is misspelled"), out);
	}

	@Test
	void check() throws Exception {
		String out = run("join Admin 10.0.0.1 aipp.add aipp.check", "Admin /aipp add account Steve 1.2.3.4",
				"Admin /aipp add ip Steve 5.6.7.8", "Admin /aipp check Steve", "Admin /aipp check Alex");
		// Expected layout: a header, an empty line, then one "- ip" line per protected IP in the
		// order they were added.
		assertTrue(out.contains("[Admin]  Steve account is protected\n[Admin]  \n[Admin]  - 1.2.3.4\n[Admin]  - 5.6.7.8\n"), out);
		assertTrue(out.contains("[Admin]  Alex account is not protected"), out);
	}

	@Test
	void reloadReadsEditedConfig() throws Exception {
		// A Host is used directly because the file has to be edited while the proxy keeps running.
		// The await waits up to 30 seconds for the add to be confirmed, so config.yml exists and
		// the plug-in is past the add before the file changes.
		Host host = new Host(dir);
		host.write("join Admin 10.0.0.1 aipp.all", "Admin /aipp add account Steve 1.2.3.4");
		host.await("correctly protected");
		Path config = dir.resolve("plugins/AccountIPprotection/config.yml");
		Files.writeString(config, Files.readString(config).replace("This account is protected", "Edited"));
		host.write("Admin /aipp reload", "join Steve 9.9.9.9");
		String out = host.finish();
		assertTrue(out.contains("[Admin]  [AIPP] The configuration has been reloaded correctly"), out);
		// The edited text reaching the kick message shows that reload rereads config.yml from
		// disk.
		assertTrue(out.contains("[Steve disconnected] Edited and cannot join from your IP"), out);
	}

	@Test
	void consoleIsRefused() throws Exception {
		// A line that starts with "/" is typed by the console rather than by a player.
		assertTrue(run("/aipp reload").contains("[CONSOLE] This command cannot be run from the console"));
	}

	@Test
	void loginGuardKicksAndNotifiesStaff() throws Exception {
		String out = run("join Admin 10.0.0.1 aipp.all", "join Staff 10.0.0.2 aipp.notify", "join Guest 10.0.0.3",
				"Admin /aipp add account Steve 1.2.3.4", "join Steve 9.9.9.9", "join Steve 1.2.3.4",
				"Admin /aipp add account Steve 1.2.3.4");
		assertEquals(1, out.split("\\[Steve disconnected]", -1).length - 1, out);
		assertTrue(out.contains(KICK), out);
		// (?s) lets the dots span line breaks. The logger's warning goes to standard error, which
		// is merged into the captured text.
		assertTrue(out.matches("(?s).*WARNING: .*A person has tried to enter with the .*Steve .*account from ip .*9\\.9\\.9\\.9 .*"), out);
		for (String staff : new String[] { "Admin", "Staff" }) {
			assertTrue(out.contains("[" + staff + "] [AIPP] Someone tried to join with the Steve account\n["
					+ staff + "] [AIPP] from the IP 9.9.9.9 and has been kicked\n"), out);
			assertTrue(out.contains("[" + staff + " title] Account in danger / Steve from 9.9.9.9"), out);
		}
		// Without a permission, Guest receives neither the chat notice nor the title.
		assertFalse(out.contains("[Guest"), out);
		// Steve is online from his listed IP
		assertTrue(out.contains("[Admin]  This player is connected"), out);
	}

	@Test
	void protectionsOutlastARestart() throws Exception {
		run("join Admin 10.0.0.1 aipp.all", "Admin /aipp add account Steve 1.2.3.4", "Admin /aipp add ip Steve 5.6.7.8");
		// The first run's process has exited before this one starts in the same directory, so only
		// players.yml on disk carries the protection over.
		String out = run("join Admin 10.0.0.1 aipp.all", "Admin /aipp check Steve", "join Steve 9.9.9.9");
		assertTrue(out.contains("[Admin]  - 1.2.3.4\n[Admin]  - 5.6.7.8\n"), out);
		assertTrue(out.contains(KICK), out);
	}

	/**
	 * Sends every line at once and returns the whole output after the process ends.
	 */
	private String run(String... lines) throws Exception {
		Host host = new Host(dir);
		host.write(lines);
		return host.finish();
	}

	private String players() throws IOException {
		return Files.readString(dir.resolve("plugins/AccountIPprotection/players.yml"));
	}

	// The stand-in proxy in its own java process, standard error joined to standard output
	static class Host {

		private final Process process;
		private final Writer in;
		private final StringBuffer out = new StringBuffer();
		private final Thread reader;

		Host(Path dir) throws IOException {
			process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
					TARGET.resolve("AccountIPprotection-host.jar") + File.pathSeparator + TARGET.resolve("lib/*"),
					"net.md_5.bungee.BungeeCord").directory(dir.toFile()).redirectErrorStream(true).start();
			in = new OutputStreamWriter(process.getOutputStream());
			// Output is drained on a separate thread so the child never blocks on a full pipe.
			// StringBuffer is synchronized because await reads it while this thread appends.
			reader = new Thread(() -> {
				try (Reader stream = new InputStreamReader(process.getInputStream())) {
					for (int c; (c = stream.read()) != -1;) {
						out.append((char) c);
					}
				} catch (IOException e) {
					out.append(e);
				}
			});
			reader.start();
		}

		void write(String... lines) throws IOException {
			// The trailing newline ends the last line so the proxy's readLine returns it. The
			// flush pushes the buffered text to the process now rather than at close.
			in.write(String.join("\n", lines) + "\n");
			in.flush();
		}

		void await(String text) throws InterruptedException {
			// On timeout this returns without failing; the later assertions then report the
			// missing text together with the output.
			long deadline = System.currentTimeMillis() + 30000;
			while (!out.toString().contains(text) && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
		}

		String finish() throws Exception {
			// Closing stdin gives the proxy end of input, which ends its read loop and lets the
			// process exit.
			in.close();
			if (!process.waitFor(60, TimeUnit.SECONDS)) {
				process.destroyForcibly();
			}
			// A bounded join lets the reader copy the remaining output without hanging the test.
			reader.join(5000);
			return out.toString();
		}
	}
}
