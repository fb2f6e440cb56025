package stubserver;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives each account the server signs up (or whose password changes) the same account on the
 * stand-in XMPP server, with `prosodyctl --config stubs/prosody/prosody.cfg.lua register user
 * localhost password` (register overwrites an existing account's password). The config comes
 * from the system property stubserver.prosody.config, else stubs/prosody/prosody.cfg.lua under
 * the working directory; the run directory from PROSODY_RUN_DIR (default /tmp/calvitia-prosody),
 * as stubs/prosody/start.sh uses it. Without prosodyctl or the config it only logs.
 */
public final class Prosody {

	static final Logger LOG = LoggerFactory.getLogger(Prosody.class);

	/** The XMPP domain (BuddyPreferences.getXmppServiceName's default). */
	static final String HOST = "localhost";

	private Prosody() {
	}

	public static void register(String user, String password) {
		File config = new File(System.getProperty("stubserver.prosody.config", "stubs/prosody/prosody.cfg.lua"));
		if (!config.isFile()) {
			LOG.warn("no prosody config at " + config.getAbsolutePath() + "; XMPP account " + user + " not made");
			return;
		}
		String runDir = System.getenv("PROSODY_RUN_DIR") != null ? System.getenv("PROSODY_RUN_DIR")
				: "/tmp/calvitia-prosody";
		try {
			new File(runDir, "data").mkdirs();
			ProcessBuilder pb = new ProcessBuilder("prosodyctl", "--config", config.getAbsolutePath(), "register",
					user.toLowerCase(java.util.Locale.ROOT), HOST, password);
			pb.environment().put("PROSODY_RUN_DIR", runDir);
			pb.redirectErrorStream(true);
			Process p = pb.start();
			String output = new String(p.getInputStream().readAllBytes());
			if (!p.waitFor(20, TimeUnit.SECONDS) || p.exitValue() != 0) {
				LOG.warn("prosodyctl register " + user + " failed: " + output.trim());
			}
		} catch (Exception e) {
			LOG.warn("prosodyctl not run for " + user + ": " + e);
		}
	}
}
