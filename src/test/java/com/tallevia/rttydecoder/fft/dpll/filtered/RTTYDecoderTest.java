package com.tallevia.rttydecoder.fft.dpll.filtered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

// Each test plays a signal that it synthesizes into RTTYDecoder.main, through the stand-in sound
// card of stubs/ that AudioSystem.getLine finds, and reads what main prints.
public class RTTYDecoderTest {
	private static final AudioFormat FORMAT = new AudioFormat(48000, 16, 1, true, false);
	private static final int FIGS = 27, LTRS = 31;

	private ByteArrayOutputStream signal = new ByteArrayOutputStream();
	private double phase;

	// Appends a tone of the given length in bits at 45.45 baud: 915 Hz for space (0), 1085 Hz for mark (1).
	private void tone(int bit, double bits) {
		for (int i = 0; i < Math.round(bits * 48000 / 45.45); i++) {
			phase += 2 * Math.PI * (bit == 0 ? 915 : 1085) / 48000;
			int sample = (int) (Math.sin(phase) * 16000);
			signal.write(sample);
			signal.write(sample >> 8);
		}
	}

	// Appends Baudot codes: a start bit, five data bits least significant first, two stop bits.
	private void send(int... codes) {
		for (int code : codes) {
			tone(0, 1);
			for (int i = 0; i < 5; i++)
				tone(code >> i & 1, 1);
			tone(1, 2);
		}
	}

	// Runs main on the signal and presses ENTER once it has printed 'last' (or after 10 s).
	private String decode(String last) throws Exception {
		tone(1, 2);
		File wav = File.createTempFile("signal", ".wav");
		wav.deleteOnExit();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(signal.toByteArray()), FORMAT, signal.size() / 2), AudioFileFormat.Type.WAVE, wav);
		System.setProperty("line.wav", wav.getPath());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		InputStream stdin = System.in;
		System.setOut(new PrintStream(out, true));
		System.setIn(new InputStream() {
			private boolean pressed;

			public int read() {
				if (pressed)
					return -1;
				for (long end = System.currentTimeMillis() + 10000; !out.toString().contains(last) && System.currentTimeMillis() < end;)
					Thread.onSpinWait();
				pressed = true;
				return '\n';
			}
		});
		try {
			RTTYDecoder.main(new String[0]);
		} finally {
			System.setOut(stdout);
			System.setIn(stdin);
		}
		return out.toString();
	}

	// The decoded characters, with the shifts written as ^F^ and ^L^.
	private static String text(String output) {
		StringBuilder text = new StringBuilder();
		Matcher m = Pattern.compile("\\*\\*\\* (.)\\(\\d+\\)|\\^[FL]\\^").matcher(output);
		while (m.find())
			text.append(m.group(1) != null ? m.group(1) : m.group());
		return text.toString();
	}

	@Test(timeout = 30000)
	public void decodesLettersAndFiguresAcrossShifts() throws Exception {
		tone(1, 4);
		send(10, 21, 4, 14, 23, FIGS, 7, 1, 25, LTRS); // R Y space C Q, figures 7 3 ?
		assertEquals("RY CQ^F^73?^L^", text(decode("^L^")));
	}

	@Test(timeout = 30000)
	public void spaceShorterThanHalfABitIsNoStartBit() throws Exception {
		tone(1, 4);
		tone(0, 0.4);
		tone(1, 4);
		send(1); // E
		assertEquals("E", text(decode("*** ")));
	}

	@Test(timeout = 30000)
	public void enterStopsDecoderAndWritesFilteredTrace() throws Exception {
		File trace = new File("output.wav");
		try {
			tone(1, 4);
			send(LTRS);
			assertTrue(decode("^L^").endsWith("Recording stopped." + System.lineSeparator()));

			AudioInputStream in = AudioSystem.getAudioInputStream(trace);
			assertTrue(in.getFormat().matches(FORMAT));
			// Each quarter-bit chunk of 264 samples is low-passed to its mean: idle mark gives a
			// constant negative level, where the tone itself would swing both ways.
			assertTrue(in.getFrameLength() > 0 && in.getFrameLength() % 264 == 0);
			byte[] chunk = new byte[528];
			assertEquals(528, in.read(chunk));
			for (int i = 0; i < chunk.length; i += 2) {
				assertEquals(chunk[0], chunk[i]);
				assertEquals(chunk[1], chunk[i + 1]);
			}
			assertTrue(chunk[1] < 0);
			in.close();
		} finally {
			trace.delete();
		}
	}
}
