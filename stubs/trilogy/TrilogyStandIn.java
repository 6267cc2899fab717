/*
 * STAND-IN, not the real program. The micro running-time calculator that
 * com.cymelia.micro.TrilogyManager starts (<baseDir>trilogy/trilogy.jar) cannot be had here, nor
 * the micro infrastructure model it simulates trains on. This stand-in speaks the same folder
 * protocol, so the program's side runs end to end:
 *     java -jar trilogy.jar <micro folder> <rolling stock folder> <input folder>
 * (build the jar from this class, with Main-Class trilogy.TrilogyStandIn).
 * It watches the input folder and answers every train file <name>.train written there, and those
 * already there when it starts, with <name>.flag holding "<name>.train: fail <reason>": without
 * the micro infrastructure there is no running time to calculate, so every calculation is refused
 * and no .times or .steps file is written. It runs until it is stopped.
 */
package trilogy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

public class TrilogyStandIn {

	static final String REASON = "no micro infrastructure model: running times cannot be calculated by this stand-in";

	public static void main(String[] args) throws IOException, InterruptedException {
		if (args.length < 3) {
			System.err.println("Usage: trilogy <micro folder> <rolling stock folder> <input folder>");
			System.exit(1);
		}
		File input = new File(args[2]);
		input.mkdirs();
		try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
			input.toPath().register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
			System.out.println("Watching " + input.getAbsolutePath());
			// Train files written while this program was starting are answered too.
			File[] presenti = input.listFiles((d, n) -> n.endsWith(".train"));
			for (File f : presenti == null ? new File[0] : presenti)
				answer(input, f.getName().substring(0, f.getName().length() - ".train".length()));
			while (true) {
				WatchKey key = watcher.take();
				for (WatchEvent<?> event : key.pollEvents()) {
					if (!(event.context() instanceof Path))
						continue;
					String name = event.context().toString();
					if (name.endsWith(".train"))
						answer(input, name.substring(0, name.length() - ".train".length()));
				}
				key.reset();
			}
		}
	}

	/**
	 * Writes the flag through a temporary file and a move, so it appears complete.
	 */
	static void answer(File input, String name) throws IOException {
		File temp = new File(input, name + ".flag.tmp");
		Files.write(temp.toPath(), (name + ".train: fail " + REASON + "\n").getBytes(StandardCharsets.UTF_8));
		Files.move(temp.toPath(), new File(input, name + ".flag").toPath(), StandardCopyOption.REPLACE_EXISTING,
				StandardCopyOption.ATOMIC_MOVE);
	}
}
