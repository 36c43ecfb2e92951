// A stand-in sound card for Java Sound, for machines that have none; it is not a device driver.
// Its one mixer hands out a TargetDataLine that plays the frames of the WAV file named by the
// system property line.wav (-Dline.wav=FILE) into the program. The whole file counts as captured
// as soon as the line starts; once it has all been read, no more audio arrives.
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class StandInSoundCard extends MixerProvider {
	private static final Mixer.Info MIXERINFO = new Mixer.Info("Stand-in sound card", "stubs", "Plays the WAV file of -Dline.wav as captured audio", "1.0") { };
	private static final Line.Info LINEINFO = new Line.Info(TargetDataLine.class);

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { MIXERINFO };
	}

	// Only the members that AudioSystem.getLine calls on a mixer are answered.
	public Mixer getMixer(Mixer.Info info) {
		if (info != MIXERINFO)
			throw new IllegalArgumentException("Not this provider's mixer: " + info);
		return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] { Mixer.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "isLineSupported":
				return LINEINFO.matches((Line.Info) args[0]);
			case "getLine":
				return newLine();
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	// Only the members that RTTYDecoder calls on its line are answered.
	private static TargetDataLine newLine() {
		return (TargetDataLine) Proxy.newProxyInstance(TargetDataLine.class.getClassLoader(), new Class<?>[] { TargetDataLine.class }, new InvocationHandler() {
			private ByteArrayInputStream frames;
			private int bufferSize;
			private boolean started;

			public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
				switch (method.getName()) {
				case "open":
					try (AudioInputStream wav = AudioSystem.getAudioInputStream(new File(System.getProperty("line.wav")))) {
						frames = new ByteArrayInputStream(wav.readAllBytes());
					} catch (Exception e) {
						throw (LineUnavailableException) new LineUnavailableException("Cannot play -Dline.wav=" + System.getProperty("line.wav")).initCause(e);
					}
					bufferSize = (Integer) args[1];
					return null;
				case "getBufferSize":
					return bufferSize;
				case "available":
					return started ? frames.available() : 0;
				case "read":
					return started ? Math.max(0, frames.read((byte[]) args[0], (Integer) args[1], (Integer) args[2])) : 0;
				case "start":
				case "stop":
					started = method.getName().equals("start");
					return null;
				case "close":
					started = false;
					frames = null;
					return null;
				default:
					throw new UnsupportedOperationException(method.getName());
				}
			}
		});
	}
}
