// Stands in for the host application's library (jp.elvera.framework); not part of the plug-ins.
package jp.elvera.framework.audio;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

/**
 * Plays the application's sounds.
 */
public class Audio {
	private static final Logger LOGGER = Logger.getLogger(Audio.class.getName());

	public Audio() {
	}

	/**
	 * Plays a sound in the background. The resource is looked up on the class path, then as a file
	 * relative to the working (install) directory. A sound that cannot be found or played is only
	 * logged; this method never throws.
	 *
	 * @param resource e.g. "Sound/complete.wav"
	 */
	public void loadAndPlayAudio(String resource) {
		Thread thread = new Thread(() -> play(resource), "Audio " + resource);
		thread.setDaemon(true);
		thread.start();
	}

	private static void play(String resource) {
		try {
			URL url = Audio.class.getClassLoader().getResource(resource);
			if (url == null) {
				Path file = Path.of(resource);
				if (!Files.isRegularFile(file)) {
					LOGGER.fine(() -> "No sound " + resource);
					return;
				}
				url = file.toUri().toURL();
			}
			try (AudioInputStream in = AudioSystem.getAudioInputStream(url)) {
				Clip clip = AudioSystem.getClip();
				clip.addLineListener(event -> {
					if (event.getType() == LineEvent.Type.STOP)
						clip.close();
				});
				clip.open(in);
				clip.start();
			}
		} catch (Exception | LinkageError e) {
			LOGGER.log(Level.FINE, "Cannot play " + resource, e);
		}
	}
}
